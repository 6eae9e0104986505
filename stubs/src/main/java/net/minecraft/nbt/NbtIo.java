// Stand-in for Minecraft's NbtIo: writes and reads compound tags as bytes.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {}

    /** write */ public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException { writePayload(tag, out); }
    /** read */ public static CompoundTag m_128928_(DataInput in) throws IOException { return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in); }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag.m_7060_()) {
            case Tag.TAG_BYTE -> out.writeByte(((NumericTag) tag).value.byteValue());
            case Tag.TAG_SHORT -> out.writeShort(((NumericTag) tag).value.shortValue());
            case Tag.TAG_INT -> out.writeInt(((NumericTag) tag).value.intValue());
            case Tag.TAG_LONG -> out.writeLong(((NumericTag) tag).value.longValue());
            case Tag.TAG_FLOAT -> out.writeFloat(((NumericTag) tag).value.floatValue());
            case Tag.TAG_DOUBLE -> out.writeDouble(((NumericTag) tag).value.doubleValue());
            case Tag.TAG_STRING -> out.writeUTF(tag.m_7916_());
            case Tag.TAG_INT_ARRAY -> {
                int[] values = ((IntArrayTag) tag).m_128648_();
                out.writeInt(values.length);
                for (int v : values) out.writeInt(v);
            }
            case Tag.TAG_LIST -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.isEmpty() ? Tag.TAG_END : list.get(0).m_7060_());
                out.writeInt(list.size());
                for (Tag t : list) writePayload(t, out);
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = (CompoundTag) tag;
                for (String key : compound.m_128431_()) {
                    Tag t = compound.m_128423_(key);
                    out.writeByte(t.m_7060_());
                    out.writeUTF(key);
                    writePayload(t, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Unknown tag type " + tag.m_7060_());
        }
    }

    private static Tag readPayload(byte type, DataInput in) throws IOException {
        return switch (type) {
            case Tag.TAG_BYTE -> new NumericTag(in.readByte(), Tag.TAG_BYTE);
            case Tag.TAG_SHORT -> new NumericTag(in.readShort(), Tag.TAG_SHORT);
            case Tag.TAG_INT -> new NumericTag(in.readInt(), Tag.TAG_INT);
            case Tag.TAG_LONG -> new NumericTag(in.readLong(), Tag.TAG_LONG);
            case Tag.TAG_FLOAT -> new NumericTag(in.readFloat(), Tag.TAG_FLOAT);
            case Tag.TAG_DOUBLE -> new NumericTag(in.readDouble(), Tag.TAG_DOUBLE);
            case Tag.TAG_STRING -> StringTag.m_129297_(in.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                yield new IntArrayTag(values);
            }
            case Tag.TAG_LIST -> {
                byte element = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(element, in));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readPayload(t, in));
                }
                yield compound;
            }
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
