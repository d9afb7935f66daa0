// Stand-in for Bukkit's PersistentDataType: the kinds of value a persistent data container stores, each able to
// read its value back from text.
package org.bukkit.persistence;

import java.util.function.Function;

public final class PersistentDataType<P, C> {

    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>("BYTE", Byte.class, Byte::valueOf);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>("STRING", String.class, s -> s);

    private final String name;
    private final Class<C> complexType;
    private final Function<String, C> parse;

    private PersistentDataType(String name, Class<C> complexType, Function<String, C> parse) {
        this.name = name;
        this.complexType = complexType;
        this.parse = parse;
    }

    public Class<C> getComplexType() {
        return complexType;
    }

    /** Host side: the name written to YAML. */
    public String name() {
        return name;
    }

    /** Host side: the value back from its text. */
    public C parse(String text) {
        return parse.apply(text);
    }

    /** Host side: the type with that name, or null. */
    public static PersistentDataType<?, ?> named(String name) {
        return switch (name) {
            case "BYTE" -> BYTE;
            case "STRING" -> STRING;
            default -> null;
        };
    }
}
