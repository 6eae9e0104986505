// Stand-in for Minecraft's BooleanProperty.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    BooleanProperty(String name) { super(name, false); }
}
