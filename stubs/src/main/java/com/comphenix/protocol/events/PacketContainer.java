// Stand-in for ProtocolLib's PacketContainer: a packet's fields by kind; the entity metadata packet
// has one integer (the entity id) and one list of data values.
package com.comphenix.protocol.events;

import java.util.ArrayList;
import java.util.List;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedDataValue;

public class PacketContainer {

    private final PacketType type;
    private final List<Integer> integers = new ArrayList<>();
    private final List<List<WrappedDataValue>> dataValues = new ArrayList<>();

    /** An entity metadata packet: the entity's id and its data values. */
    public PacketContainer(PacketType type, int entityId, List<WrappedDataValue> values) {
        this.type = type;
        integers.add(entityId);
        dataValues.add(new ArrayList<>(values));
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<Integer> getIntegers() {
        return new StructureModifier<>(integers);
    }

    public StructureModifier<List<WrappedDataValue>> getDataValueCollectionModifier() {
        return new StructureModifier<>(dataValues);
    }

    /** A copy whose lists can change without touching this packet. */
    public PacketContainer deepClone() {
        return new PacketContainer(type, integers.get(0), dataValues.get(0));
    }
}
