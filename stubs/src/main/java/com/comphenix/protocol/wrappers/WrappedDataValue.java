// Stand-in for ProtocolLib's WrappedDataValue: one entity metadata entry (index, serializer, value);
// index 0 is the flags byte, whose 0x40 bit is the glowing outline.
package com.comphenix.protocol.wrappers;

public class WrappedDataValue {

    private final int index;
    private final Object serializer;
    private final Object value;

    public WrappedDataValue(int index, Object serializer, Object value) {
        this.index = index;
        this.serializer = serializer;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Object getSerializer() {
        return serializer;
    }

    public Object getValue() {
        return value;
    }
}
