// Stand-in for Minecraft's block state Property: a name and the value a state has until one is set.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final T defaultValue;

    protected Property(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public T defaultValue() { return defaultValue; }
}
