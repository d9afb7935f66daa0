package it.mrt.battleroyale.util;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;

/**
 * MiniMessage helpers shared by every feature: rendering with the {@code <prefix>} tag, the
 * optional small-caps font, placeholders, titles and action bars.
 *
 * <p>Small caps are applied to templates only. Placeholder values (player names, arena names,
 * the prefix) are inserted as they are.</p>
 */
public final class Text {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** Small capitals for a..z; there is no small capital x, so x stays as it is. */
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    private static boolean smallCaps = true;
    private static TagResolver prefix = Placeholder.parsed("prefix", "");

    private Text() {}

    public static void setSmallCaps(boolean enabled) {
        smallCaps = enabled;
    }

    /** Sets the MiniMessage text the {@code <prefix>} tag expands to. */
    public static void setPrefix(String mini) {
        prefix = Placeholder.parsed("prefix", mini == null ? "" : mini);
    }

    /**
     * Turns plain letters into small capitals while small caps are enabled; otherwise returns the
     * text unchanged. MiniMessage tags ({@code <...>}, placeholders included), escaped characters
     * ({@code \<}) and legacy colour codes ({@code §} plus the next character) are copied as they
     * are, so "§aArena <player>" becomes "§aᴀʀᴇɴᴀ <player>". Upper and lower case letters give
     * the same small capital.
     */
    public static String smallCaps(String text) {
        if (!smallCaps || text == null) return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (c == '§' && next != 0 || c == '\\' && (next == '<' || next == '\\')) {
                out.append(c).append(next);
                i++;
                continue;
            }
            if (c == '<') {
                // A '<' without a closing '>' is plain text for MiniMessage too.
                int end = text.indexOf('>', i);
                if (end > i) {
                    out.append(text, i, end + 1);
                    i = end;
                    continue;
                }
            }
            char lower = Character.toLowerCase(c);
            out.append(lower >= 'a' && lower <= 'z' ? SMALL_CAPS.charAt(lower - 'a') : c);
        }
        return out.toString();
    }

    /** Renders a MiniMessage template with the {@code <prefix>} tag and the given resolvers. */
    public static Component mm(String template, TagResolver... resolvers) {
        return MM.deserialize(smallCaps(template), TagResolver.resolver(prefix, TagResolver.resolver(resolvers)));
    }

    /** A placeholder inserted as plain text, so tags in the value are shown, not parsed. */
    public static TagResolver ph(String key, Object value) {
        return Placeholder.unparsed(key, String.valueOf(value));
    }

    /** A placeholder whose value is itself MiniMessage. */
    public static TagResolver phMini(String key, String mini) {
        return Placeholder.parsed(key, mini);
    }

    /** Shows a title; both lines are templates rendered with the same resolvers. */
    public static void title(Player player, String title, String subtitle,
                             Duration fadeIn, Duration stay, Duration fadeOut, TagResolver... resolvers) {
        player.showTitle(Title.title(mm(title, resolvers), mm(subtitle, resolvers),
                Title.Times.times(fadeIn, stay, fadeOut)));
    }

    public static void actionBar(Player player, String template, TagResolver... resolvers) {
        player.sendActionBar(mm(template, resolvers));
    }
}
