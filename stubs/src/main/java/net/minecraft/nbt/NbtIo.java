// Stand-in for Minecraft's NbtIo: the binary form of a compound tag, as packets carry it.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes and reads a compound as bare payloads, without the leading type byte and empty name that
 * Minecraft's NbtIo puts before the root.
 */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException { writePayload(tag, out); }

    public static CompoundTag read(DataInput in) throws IOException { return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in); }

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
                for (Tag element : list) writePayload(element, out);
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = (CompoundTag) tag;
                for (String key : compound.m_128431_()) {
                    Tag value = compound.m_128423_(key);
                    out.writeByte(value.m_7060_());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            // Byte-array and long-array types, which Minecraft's NbtIo handles, throw an
            // IOException here and on reading.
            default -> throw new IOException("Unsupported tag type " + tag.m_7060_());
        }
    }

    private static Tag readPayload(byte type, DataInput in) throws IOException {
        return switch (type) {
            case Tag.TAG_BYTE -> new NumericTag(in.readByte(), type);
            case Tag.TAG_SHORT -> new NumericTag(in.readShort(), type);
            case Tag.TAG_INT -> IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG -> new NumericTag(in.readLong(), type);
            case Tag.TAG_FLOAT -> new NumericTag(in.readFloat(), type);
            case Tag.TAG_DOUBLE -> new NumericTag(in.readDouble(), type);
            case Tag.TAG_STRING -> StringTag.m_129297_(in.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                yield new IntArrayTag(values);
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, in));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readPayload(t, in));
                }
                yield compound;
            }
            default -> throw new IOException("Unsupported tag type " + type);
        };
    }
}
