package com.example.mymod.trident.appearance;

import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.trident.ThunderTrident;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The Thunder Trident's looks -- three slots, each holding one of four named families.
 *
 * <p>Reads the selected family per slot from {@link WeaponAppearanceData} and packs the three
 * families into one int, three bits each. The slot order mirrors
 * {@link JudgmentAppearanceDefinition#SLOTS}.
 */
public final class JudgmentLook {

    // ---- Families ------------------------------------------------------------------------

    public static final int HAOTIAN = 0;
    /**
     * These values are indices into KEYS and must stay in step with it.
     */
    public static final int GAZE = 1;
    public static final int STARFALL = 2;
    public static final int FIRMAMENT = 3;

    /** Option keys used in {@link JudgmentAppearanceDefinition}; index = family id. */
    public static final String[] KEYS = {"haotian", "gaze", "starfall", "firmament"};

    /**
     * A three-bit field holds at most eight families.
     */
    public static final int FAMILIES = KEYS.length;

    // ---- Slots ---------------------------------------------------------------------------

    public static final int SPEAR = 0;
    public static final int VERDICT = 1;
    public static final int JUDGMENT = 2;

    /** Bits one family takes in a packed value. */
    private static final int BITS = 3;
    /**
     * Three bits give MASK 7, room for 0..7, though only 0..3 are used.
     */
    private static final int MASK = (1 << BITS) - 1;

    private JudgmentLook() {
    }

    /**
     * The family a weapon's given slot is currently showing, or {@link #HAOTIAN} if the stack is
     * not a Thunder Trident, nothing is selected, or the selected key is unknown.
     */
    public static int family(ItemStack stack, int slot) {
        // Every fallback returns HAOTIAN, so callers always get an index that is valid for KEYS.
        if (stack == null || !(stack.m_41720_() instanceof ThunderTrident)) {
            return HAOTIAN;
        }
        String selected = WeaponAppearanceData.readOptionId(
                stack, JudgmentAppearanceDefinition.ENTRY_ID, slot);
        if (selected.isEmpty()) {
            return HAOTIAN;
        }
        // Keeps only the text after the last '/', so ".../verdict/gaze" gives "gaze"; an id with
        // no '/' is compared whole.
        int cut = selected.lastIndexOf('/');
        String key = cut < 0 ? selected : selected.substring(cut + 1);
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return i;
            }
        }
        return HAOTIAN;
    }

    public static int spear(ItemStack stack) {
        return family(stack, SPEAR);
    }

    public static int verdict(ItemStack stack) {
        return family(stack, VERDICT);
    }

    public static int judgment(ItemStack stack) {
        return family(stack, JUDGMENT);
    }

    /** The three families of a stack packed into one int. */
    public static int pack(ItemStack stack) {
        return pack(spear(stack), verdict(stack), judgment(stack));
    }

    public static int pack(int spear, int verdict, int judgment) {
        // Inputs are clamped before shifting, so pack(1, 2, 3) = 1 | 16 | 192 = 209, and pack(9,
        // -1, 3) stores 3, 0, 3.
        return clamp(spear) | clamp(verdict) << BITS | clamp(judgment) << (2 * BITS);
    }

    public static int spearOf(int packed) {
        // A hand-built value can hold 4..7 in a field; clamping maps those to FIRMAMENT.
        return clamp(packed & MASK);
    }

    public static int verdictOf(int packed) {
        return clamp(packed >> BITS & MASK);
    }

    public static int judgmentOf(int packed) {
        return clamp(packed >> (2 * BITS) & MASK);
    }

    public static int clamp(int family) {
        return Mth.m_14045_(family, HAOTIAN, FAMILIES - 1);
    }
}
