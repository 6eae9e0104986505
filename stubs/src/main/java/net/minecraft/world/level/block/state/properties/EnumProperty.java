// Stand-in for Minecraft's EnumProperty.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    /**
     * Minecraft's enum properties hold their allowed values, not a default.
     */
    public EnumProperty(String name, T defaultValue) { super(name, defaultValue); }
}
