package it.mrt.battleroyale.zone;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.util.Text;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;

/**
 * Controls the shrinking play zone using vanilla world borders.
 *
 * The real world border is set to its maximum size with damage off; each viewer gets a
 * per-player border that animates the contraction client-side via setSize(to, time).
 * From a configurable phase on, the zone center can also drift.
 *
 * The center/size/drift are tracked internally for the BossBar and the outside-zone check.
 */
public class ZoneController {

    /** Single phase config: wait before shrink, shrink duration, target radius. */
    private record Phase(int waitSeconds, int shrinkSeconds, int targetRadius) {}

    /**
     * WAITING counts down to the next shrink; SHRINKING interpolates size, and the center when
     * drifting.
     */
    private enum Step { WAITING, SHRINKING }

    /** Maximum world-border size. */
    private static final double WORLD_BORDER_MAX = 59_999_968.0;

    private final BattleRoyalePlugin plugin;

    private final List<Phase> phases = new ArrayList<>();
    /**
     * One bar is shared by all viewers; updates reach everyone showing it.
     */
    private final BossBar bossBar = BossBar.bossBar(Component.empty(), 1.0f,
            BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);
    private final Set<UUID> bossbarViewers = new HashSet<>();
    /**
     * Tracked separately from bar viewers: only players passed to applyBorderTo receive per-player
     * borders.
     */
    private final Set<UUID> borderViewers = new HashSet<>();

    private World world;
    private double centerX;
    private double centerZ;
    /** Current border diameter. */
    private double currentSize;
    /** Diameter the current shrink started from. */
    private double shrinkFrom;
    /** Target diameter of the current shrink. */
    private double shrinkTo;

    // Drifting-zone state.
    private double mapCenterX;
    private double mapCenterZ;     // worldmap center (for the drift safety leash)
    private double initialRadius;
    private double centerFromX;
    private double centerFromZ;    // zone center at the start of the current shrink
    private double centerToX;
    private double centerToZ;      // zone center at the end of the current shrink
    private boolean driftEnabled;
    /**
     * Compared with phaseIndex + 1.
     */
    private int driftFromPhase;    // 1-based phase index from which the drift starts
    private double driftMaxFactor; // max offset, as a fraction of the target radius

    private int phaseIndex = -1;
    private Step step = Step.WAITING;
    private int timer;
    /**
     * Starts at 1 so progress divisions never divide by zero.
     */
    private int stepTotal = 1;
    private boolean finished;
    private boolean collapsing;

    public ZoneController(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    /** Starts the match; (centerX, centerZ) is the world border center. */
    public void start(World world, double centerX, double centerZ, double initialRadius, List<Map<?, ?>> phasesConfig) {
        this.world = world;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.mapCenterX = centerX;
        this.mapCenterZ = centerZ;
        // Floored at 2; used only for the drift leash.
        this.initialRadius = Math.max(2, initialRadius);
        this.centerFromX = centerX;
        this.centerFromZ = centerZ;
        this.centerToX = centerX;
        this.centerToZ = centerZ;
        // start always turns drift off, so configureDrift must be called after start to take
        // effect.
        this.driftEnabled = false;
        this.finished = false;
        this.collapsing = false;
        this.phaseIndex = -1;
        this.step = Step.WAITING;
        bossbarViewers.clear();
        borderViewers.clear();
        bossBar.name(Component.empty());
        bossBar.color(BossBar.Color.GREEN);
        bossBar.progress(1f);

        loadPhases(phasesConfig);

        // Diameter, not radius: radius 500 gives a 1000-block border.
        currentSize = Math.max(2, initialRadius * 2.0);
        WorldBorder real = world.getWorldBorder();
        real.setCenter(centerX, centerZ);
        // The real border is pushed to maximum size and made harmless, so only the per-player
        // borders show the zone. Outside-zone handling is left to isOutside.
        real.setSize(WORLD_BORDER_MAX);
        real.setDamageAmount(0.0);
        real.setDamageBuffer(0.0);
        real.setWarningTime(0);
        real.setWarningDistance(0);

        // Enters phase 0 in WAITING.
        advancePhase();
    }

    /** Enables or disables the drifting center zone. */
    public void configureDrift(boolean enabled, int fromPhase, double maxFactor) {
        this.driftEnabled = enabled;
        this.driftFromPhase = Math.max(1, fromPhase);
        this.driftMaxFactor = Math.max(0.0, maxFactor);
    }

    private void loadPhases(List<Map<?, ?>> raw) {
        phases.clear();
        for (Map<?, ?> m : raw) {
            // Non-numeric or missing values fall back to defaults; fractional numbers are
            // truncated, so 12.7 becomes 12.
            int wait = number(m.get("wait-seconds"), 30);
            int shrink = number(m.get("shrink-seconds"), 30);
            int radius = number(m.get("target-radius"), 10);
            phases.add(new Phase(wait, shrink, radius));
        }
        // An empty phase list still yields one default phase.
        if (phases.isEmpty()) {
            phases.add(new Phase(45, 40, 10));
        }
    }

    private int number(Object obj, int def) {
        return obj instanceof Number n ? n.intValue() : def;
    }

    /** Moves to the next phase or enters DeathMatch. */
    private void advancePhase() {
        phaseIndex++;
        // Past the last phase tick() stops, because finished is true.
        if (phaseIndex >= phases.size()) {
            finished = true;
            bossBar.name(Text.mm(plugin.messages().raw("zone.bossbar-deathmatch")));
            bossBar.color(BossBar.Color.PURPLE);
            bossBar.progress(1f);
            return;
        }
        step = Step.WAITING;
        // Floored at 1, so a zero or negative wait still lasts one tick.
        timer = Math.max(1, phases.get(phaseIndex).waitSeconds());
        stepTotal = timer;
    }

    /**
     * Forces an immediate "final collapse" shrink from the current size down to 1 block over
     * {@code seconds}. Does nothing if a collapse is already running.
     */
    public void startFinalCollapse(int seconds) {
        if (world == null || collapsing) {
            return;
        }
        // collapsing is reset only by start, so the collapse can run once per match.
        collapsing = true;
        // Clears finished so tick() resumes. When the collapse ends, advancePhase steps past the
        // last phase and finishes again; phases not yet played are skipped.
        finished = false;
        phaseIndex = phases.size();
        // The collapse closes on the current center, so a drift in progress stops here.
        centerFromX = centerToX = centerX;
        centerFromZ = centerToZ = centerZ;
        step = Step.SHRINKING;
        timer = Math.max(1, seconds);
        stepTotal = timer;
        shrinkFrom = currentSize;
        shrinkTo = 1.0;
        bossBar.color(BossBar.Color.RED);
        bossBar.progress(1f);
        for (UUID id : borderViewers) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                animateBorder(p, shrinkTo, seconds);
            }
        }
    }

    public boolean isCollapsing() {
        return collapsing;
    }

    /** Updates the zone once per second. */
    public void tick() {
        if (finished || world == null) {
            return;
        }
        // Decremented before use: a 30-second wait shows 29 on its first tick and starts shrinking
        // on the 30th.
        timer--;
        if (step == Step.WAITING) {
            bossBar.color(BossBar.Color.YELLOW);
            bossBar.name(Text.mm(plugin.messages().raw("zone.bossbar-waiting"),
                    Text.ph("seconds", Math.max(0, timer))));
            bossBar.progress(clamp((float) timer / stepTotal));
            if (timer <= 0) {
                beginShrink();
            }
        } else {
            // Track the size the client-side animation has reached.
            double progress = stepTotal <= 0 ? 1.0 : (double) (stepTotal - timer) / stepTotal;
            // Example: stepTotal 40 and timer 30 give p = 0.25; shrinking 200 to 100 gives size
            // 175.
            double p = clamp((float) progress);
            currentSize = shrinkFrom + (shrinkTo - shrinkFrom) * p;
            // A shrink counts as drifting when start and target centers differ by more than 0.01
            // blocks.
            boolean drifting = Math.abs(centerToX - centerFromX) > 0.01
                    || Math.abs(centerToZ - centerFromZ) > 0.01;
            if (drifting) {
                // Linearly slide the center and re-issue each viewer's border at the new center,
                // animating to the size expected one second from now.
                centerX = centerFromX + (centerToX - centerFromX) * p;
                centerZ = centerFromZ + (centerToZ - centerFromZ) * p;
                // One second ahead, so each 1-second client animation ends where the next tick's
                // server size will be.
                double nextP = stepTotal <= 0 ? 1.0 : clamp((float) (stepTotal - (timer - 1)) / stepTotal);
                double nextSize = shrinkFrom + (shrinkTo - shrinkFrom) * nextP;
                for (UUID id : borderViewers) {
                    Player pl = Bukkit.getPlayer(id);
                    if (pl != null) {
                        animateBorderAt(pl, centerX, centerZ, currentSize, nextSize, 1);
                    }
                }
            }
            bossBar.color(BossBar.Color.RED);
            bossBar.name(Text.mm(plugin.messages().raw("zone.bossbar-shrinking")));
            bossBar.progress(clamp((float) timer / stepTotal));
            if (timer <= 0) {
                // Snaps to the exact target so rounding can't leave the size just off.
                currentSize = shrinkTo;
                if (drifting) {
                    centerX = centerToX;
                    centerZ = centerToZ;
                    // Aligning the start with the target clears the drifting state, so
                    // applyBorderTo places a static border while waiting.
                    centerFromX = centerToX;
                    centerFromZ = centerToZ;
                }
                advancePhase();
            }
        }
    }

    private void beginShrink() {
        Phase phase = phases.get(phaseIndex);
        step = Step.SHRINKING;
        timer = Math.max(1, phase.shrinkSeconds());
        stepTotal = timer;
        shrinkFrom = currentSize;
        // Radius to diameter, floored at 2.
        shrinkTo = Math.max(2, phase.targetRadius() * 2.0);
        centerFromX = centerX;
        centerFromZ = centerZ;
        // phaseIndex is 0-based and driftFromPhase 1-based: fromPhase 2 starts drift on the second
        // phase's shrink.
        boolean drift = driftEnabled && driftMaxFactor > 0 && (phaseIndex + 1) >= driftFromPhase;
        if (drift) {
            pickDriftTarget(shrinkTo / 2.0);
        } else {
            centerToX = centerX;
            centerToZ = centerZ;
        }
        for (UUID id : borderViewers) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                if (drift) {
                    // Drifting shrinks are driven per tick; only re-seed the current border here.
                    animateBorderAt(p, centerFromX, centerFromZ, currentSize, currentSize, 0);
                } else {
                    animateBorder(p, shrinkTo, phase.shrinkSeconds());
                }
            }
        }
    }

    /** Picks a random target center within the drift factor of the target radius, kept within the safety leash. */
    private void pickDriftTarget(double targetRadius) {
        // Example: target radius 50 with factor 0.5 allows a 25-block offset.
        double maxOffset = targetRadius * driftMaxFactor;
        double ang = ThreadLocalRandom.current().nextDouble() * Math.PI * 2.0;
        // The square root spreads points evenly over the disk's area instead of clustering near
        // the center.
        double dist = Math.sqrt(ThreadLocalRandom.current().nextDouble()) * maxOffset;
        double nx = centerX + Math.cos(ang) * dist;
        double nz = centerZ + Math.sin(ang) * dist;
        // Keep the zone near the worldmap: clamp the new center to within `leash` of the map center.
        double leash = Math.max(0.0, initialRadius - targetRadius);
        double dx = nx - mapCenterX;
        double dz = nz - mapCenterZ;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > leash && d > 0.01) {
            nx = mapCenterX + dx / d * leash;
            nz = mapCenterZ + dz / d * leash;
        }
        centerToX = nx;
        centerToZ = nz;
    }

    /** Client-side animate a border at the current center to {@code size} over {@code seconds}. */
    private void animateBorder(Player player, double size, int seconds) {
        animateBorderAt(player, centerX, centerZ, currentSize, size, seconds);
    }

    /**
     * Builds a new WorldBorder for {@code player} at (cx, cz) starting at {@code fromSize}
     * and animating to {@code toSize} over {@code seconds}, with damage and warnings off.
     * With seconds=0 or equal sizes the border is just placed at {@code fromSize}.
     */
    private void animateBorderAt(Player player, double cx, double cz, double fromSize, double toSize,
            int seconds) {
        WorldBorder pb = org.bukkit.Bukkit.createWorldBorder();
        pb.setCenter(cx, cz);
        // The first call places the start size at once; the second animates from it. Size is never
        // below 1 block.
        pb.setSize(Math.max(1.0, fromSize));
        if (seconds > 0 && Math.abs(toSize - fromSize) > 0.01) {
            pb.setSize(Math.max(1.0, toSize), seconds);
        }
        pb.setDamageAmount(0.0);
        pb.setDamageBuffer(0.0);
        pb.setWarningTime(0);
        pb.setWarningDistance(0);
        // The player-specific border replaces the world border on that client only.
        player.setWorldBorder(pb);
    }

    private float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    public boolean isFinished() {
        return finished;
    }

    public int getPhaseIndex() {
        // -1 once the last phase has ended.
        return finished ? -1 : phaseIndex;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    /** Current zone radius (half the current border diameter). */
    public double currentRadius() {
        return currentSize / 2.0;
    }

    public boolean isShrinking() {
        return !finished && step == Step.SHRINKING;
    }

    public boolean isWaiting() {
        return !finished && step == Step.WAITING;
    }

    /** Remaining seconds of the current phase/step. */
    public int getTimer() {
        return Math.max(0, timer);
    }

    /** True if the location is outside the current border square. */
    public boolean isOutside(Location loc) {
        // Locations in another world never count as outside.
        if (world == null || loc.getWorld() != world) {
            return false;
        }
        double radius = currentSize / 2.0;
        // Square test matching the border's shape: center 0 and size 100 put x = 60 outside even
        // at z = 0.
        return Math.abs(loc.getX() - centerX) > radius || Math.abs(loc.getZ() - centerZ) > radius;
    }

    /* ---------------- per-player BossBar/border ---------------- */

    public void addViewer(Player player) {
        bossbarViewers.add(player.getUniqueId());
        player.showBossBar(bossBar);
    }

    public void removeViewer(Player player) {
        bossbarViewers.remove(player.getUniqueId());
        borderViewers.remove(player.getUniqueId());
        player.hideBossBar(bossBar);
        // null returns the player to the world's own border, which start set to maximum size.
        player.setWorldBorder(null);
    }

    /**
     * Shows the zone as a per-player WorldBorder on this player, with border damage off.
     */
    public void applyBorderTo(Player player) {
        if (world == null) {
            return;
        }
        // addViewer only shows the bar; the border must be applied here separately.
        borderViewers.add(player.getUniqueId());
        boolean drifting = Math.abs(centerToX - centerFromX) > 0.01
                || Math.abs(centerToZ - centerFromZ) > 0.01;
        // A drifting shrink is excluded because tick() re-issues every viewer's border each second
        // anyway.
        if (step == Step.SHRINKING && !finished && !drifting) {
            // Mid-contraction joiner: animate toward the target size for the remaining time.
            animateBorder(player, shrinkTo, timer);
        } else {
            // Waiting, finished or drifting: place the border at the current size without animation.
            animateBorderAt(player, centerX, centerZ, currentSize, currentSize, 0);
        }
    }

    public void clearBorderFrom(Player player) {
        borderViewers.remove(player.getUniqueId());
        player.setWorldBorder(null);
    }
}
