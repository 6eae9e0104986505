package com.example.mymod.kingarmor.boss;

import net.minecraft.util.StringRepresentable;

/**
 * The three armies of the old kingdom: the central army (Jinjun), the moon priests (Yueshen)
 * and the tiger guard (Huguan). The ordinal is the synched index and the bit of the HUD masks.
 */
public enum OldKingdomLegionKind implements StringRepresentable {
    JINJUN("jinjun", 0xE0B040),
    YUESHEN("yueshen", 0x9FC8FF),
    HUGUAN("huguan", 0xD8503A);

    private final String id;
    private final int color;

    OldKingdomLegionKind(String id, int color) {
        this.id = id;
        this.color = color;
    }

    public int index() {
        return ordinal();
    }

    public int bit() {
        return 1 << ordinal();
    }

    /** The army's accent colour, 0xRRGGBB. */
    public int color() {
        return color;
    }

    /** Out-of-range indexes fall back to JINJUN. */
    public static OldKingdomLegionKind byIndex(int index) {
        OldKingdomLegionKind[] values = values();
        return index >= 0 && index < values.length ? values[index] : JINJUN;
    }

    @Override
    public String m_7912_() {
        return id;
    }
}
