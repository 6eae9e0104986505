// Stand-in for Minecraft's ArmorMaterial.
package net.minecraft.world.item;

public interface ArmorMaterial {
    /** getDefenseForType */ int m_7366_(ArmorItem.Type type);
    /** getName */ String m_6082_();
}
