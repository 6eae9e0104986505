// Stand-in for Minecraft's FriendlyByteBuf: Minecraft's encodings over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a netty buffer instead of extending ByteBuf as Minecraft's FriendlyByteBuf does, so
 * callers reach only these methods.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }
    public FriendlyByteBuf() { this(Unpooled.buffer()); }

    public int readableBytes() { return source.readableBytes(); }
    /**
     * Returns a copy of the unread bytes, where ByteBuf.array gives the whole backing array.
     */
    public byte[] array() { byte[] out = new byte[source.readableBytes()]; source.getBytes(source.readerIndex(), out); return out; }

    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public short readShort() { return source.readShort(); }
    public FriendlyByteBuf writeShort(int v) { source.writeShort(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }

    /** readVarInt */
    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) { source.writeByte(value & 0x7F | 0x80); value >>>= 7; }
        source.writeByte(value);
        return this;
    }
    /** readUtf(max) */
    public String m_130136_(int max) {
        int len = m_130242_();
        if (len > max * 4 || len < 0) throw new RuntimeException("string too long: " + len);
        byte[] bytes = new byte[len];
        source.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > max) throw new RuntimeException("string too long: " + s.length() + " > " + max);
        return s;
    }
    /** readUtf */ public String m_130277_() { return m_130136_(32767); }
    /** writeUtf(s, max) */
    public FriendlyByteBuf m_130072_(String s, int max) {
        if (s.length() > max) throw new RuntimeException("string too long: " + s.length() + " > " + max);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }
    /** writeUtf */ public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }
    /** readResourceLocation */ public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }
    /** writeResourceLocation */ public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }
    /** writeComponent: text or key, arguments, style, then siblings */
    public FriendlyByteBuf m_130083_(net.minecraft.network.chat.Component c) {
        // Minecraft sends a component as JSON text, but this writes its own binary layout, which
        // only m_130238_ below reads.
        net.minecraft.network.chat.MutableComponent m = c.m_6881_();
        writeBoolean(m.key() != null);
        m_130070_(m.key() != null ? m.key() : m.contentText());
        Object[] args = m.key() != null ? m.args() : new Object[0];
        m_130130_(args.length);
        for (Object a : args) m_130083_(a instanceof net.minecraft.network.chat.Component ac ? ac : net.minecraft.network.chat.Component.m_237113_(String.valueOf(a)));
        net.minecraft.network.chat.Style style = m.m_7383_();
        writeInt(style.m_131135_() == null ? -1 : style.m_131135_().m_131265_());
        writeBoolean(style.m_131154_());
        writeBoolean(style.m_131161_());
        m_130130_(m.m_7360_().size());
        for (net.minecraft.network.chat.Component sibling : m.m_7360_()) m_130083_(sibling);
        return this;
    }
    /** readComponent */
    public net.minecraft.network.chat.MutableComponent m_130238_() {
        boolean translatable = readBoolean();
        String text = m_130277_();
        Object[] args = new Object[m_130242_()];
        for (int i = 0; i < args.length; i++) args[i] = m_130238_();
        int color = readInt();
        net.minecraft.network.chat.Style style = net.minecraft.network.chat.Style.f_131099_
                .m_131148_(color < 0 ? null : net.minecraft.network.chat.TextColor.m_131266_(color))
                .m_131136_(readBoolean()).m_131155_(readBoolean());
        net.minecraft.network.chat.MutableComponent c = translatable
                ? net.minecraft.network.chat.Component.m_237110_(text, args) : net.minecraft.network.chat.Component.m_237113_(text);
        c.m_6270_(style);
        int siblings = m_130242_();
        for (int i = 0; i < siblings; i++) c.m_7220_(m_130238_());
        return c;
    }
    /** writeItem: empty flag, item id, count and tag */
    public FriendlyByteBuf m_130055_(net.minecraft.world.item.ItemStack stack) {
        writeBoolean(!stack.m_41619_());
        if (!stack.m_41619_()) {
            // Names the item by its id string, where Minecraft writes the item's numeric registry
            // id as a VarInt.
            m_130085_(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
            writeByte(stack.m_41613_());
            m_130079_(stack.m_41783_());
        }
        return this;
    }
    /** readItem */
    public net.minecraft.world.item.ItemStack m_130267_() {
        if (!readBoolean()) return net.minecraft.world.item.ItemStack.f_41583_;
        net.minecraft.world.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(m_130281_());
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item, readByte());
        stack.m_41751_(m_130260_());
        return stack;
    }
    /** readUUID */ public UUID m_130259_() { return new UUID(readLong(), readLong()); }
    /** writeUUID */ public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    /** readNbt */
    public net.minecraft.nbt.CompoundTag m_130260_() {
        if (!readBoolean()) return null;
        try { return net.minecraft.nbt.NbtIo.read(new io.netty.buffer.ByteBufInputStream(source)); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }
    /** writeNbt */
    public FriendlyByteBuf m_130079_(net.minecraft.nbt.CompoundTag tag) {
        // A boolean flag marks null here, where Minecraft writes a single end-tag byte for null
        // and otherwise the full named root.
        writeBoolean(tag != null);
        if (tag != null) try { net.minecraft.nbt.NbtIo.write(tag, new io.netty.buffer.ByteBufOutputStream(source)); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        return this;
    }
    /** readEnum */ public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
    /** writeEnum */ public FriendlyByteBuf m_130068_(Enum<?> v) { return m_130130_(v.ordinal()); }
    /** readVarIntArray */ public int[] m_130100_() { int[] a = new int[m_130242_()]; for (int i = 0; i < a.length; i++) a[i] = m_130242_(); return a; }
    /** writeVarIntArray */ public FriendlyByteBuf m_130089_(int[] a) { m_130130_(a.length); for (int v : a) m_130130_(v); return this; }
    /** readCollection */
    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> factory, Function<FriendlyByteBuf, T> reader) {
        int n = m_130242_();
        C c = factory.apply(n);
        for (int i = 0; i < n; i++) c.add(reader.apply(this));
        return c;
    }
    /** readList */ public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) { return m_236838_(ArrayList::new, reader); }
    /** writeCollection */
    public <T> void m_236828_(Collection<T> c, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(c.size());
        for (T t : c) writer.accept(this, t);
    }

}
