// Stand-in for Minecraft's ArmorMaterials: the vanilla material the mod's plain armour uses.
package net.minecraft.world.item;

public enum ArmorMaterials implements ArmorMaterial {
    NETHERITE("netherite", new int[]{3, 6, 8, 3}),
    /** by type: helmet, chestplate, leggings, boots */ IRON("iron", new int[]{2, 6, 5, 2});

    private final String name;
    private final int[] defense;

    ArmorMaterials(String name, int[] defense) { this.name = name; this.defense = defense; }

    @Override public int m_7366_(ArmorItem.Type type) { return defense[type.ordinal()]; }
    @Override public String m_6082_() { return name; }
}
