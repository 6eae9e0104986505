// Stand-in for Minecraft's CompoundTag: named tags with typed getters that answer a default when absent.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps tags in insertion order, where Minecraft's CompoundTag uses a hash map, so key order and
 * the written order here follow the puts.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte m_7060_() { return TAG_COMPOUND; }
    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }
    @Override public String m_7916_() { return toString(); }

    private Number num(String key) { return tags.get(key) instanceof NumericTag n ? n.value : 0; }

    /** put */ public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }
    /** putByte */ public void m_128344_(String key, byte v) { tags.put(key, new NumericTag(v, TAG_BYTE)); }
    /** putInt */ public void m_128405_(String key, int v) { tags.put(key, new NumericTag(v, TAG_INT)); }
    /** putLong */ public void m_128356_(String key, long v) { tags.put(key, new NumericTag(v, TAG_LONG)); }
    /** putFloat */ public void m_128350_(String key, float v) { tags.put(key, new NumericTag(v, TAG_FLOAT)); }
    /** putDouble */ public void m_128347_(String key, double v) { tags.put(key, new NumericTag(v, TAG_DOUBLE)); }
    /** putIntArray */ public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    /** putString */ public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    /** putBoolean */ public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }
    /** putUUID */ public void m_128362_(String key, UUID id) {
        // UUIDs go in as two long tags with Most and Least suffixes, where Minecraft stores one
        // four-int array under the key itself.
        m_128356_(key + "Most", id.getMostSignificantBits());
        m_128356_(key + "Least", id.getLeastSignificantBits());
    }

    /** getByte */ public byte m_128445_(String key) { return num(key).byteValue(); }
    /** getInt */ public int m_128451_(String key) { return num(key).intValue(); }
    /** getLong */ public long m_128454_(String key) { return num(key).longValue(); }
    /** getFloat */ public float m_128457_(String key) { return num(key).floatValue(); }
    /** getDouble */ public double m_128459_(String key) { return num(key).doubleValue(); }
    /** getBoolean */ public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    /** getIntArray */ public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }
    /** getString */ public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }
    /** getCompound */ public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getList(key, element type) */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).m_7060_() == type)) return l;
        return new ListTag();
    }
    /** getUUID */ public UUID m_128342_(String key) { return new UUID(m_128454_(key + "Most"), m_128454_(key + "Least")); }
    /** hasUUID */ public boolean m_128403_(String key) { return tags.containsKey(key + "Most") && tags.containsKey(key + "Least"); }
    /** get */ public Tag m_128423_(String key) { return tags.get(key); }
    /** getTagType: 0 when absent */ public byte m_128435_(String key) { Tag t = tags.get(key); return t == null ? 0 : t.m_7060_(); }
    /** contains */ public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** contains(key, type); 99 is any number */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.m_7060_() == type || (type == 99 && t instanceof NumericTag);
    }
    /** remove */ public void m_128473_(String key) { tags.remove(key); }
    /** getAllKeys */ public Set<String> m_128431_() { return tags.keySet(); }
    /** isEmpty */ public boolean m_128456_() { return tags.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Text is the map's own form with bare numbers, not Minecraft's SNBT with colons and type
     * suffixes.
     */
    @Override public String toString() { return tags.toString(); }
}
