// Stand-in for ProtocolLib's PacketType: the one packet type the stand-in sends (entity metadata).
package com.comphenix.protocol;

public final class PacketType {

    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class Play {
        public static final class Server {
            public static final PacketType ENTITY_METADATA = new PacketType("ENTITY_METADATA");
        }
    }
}
