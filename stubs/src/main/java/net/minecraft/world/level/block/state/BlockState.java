// Stand-in for Minecraft's BlockState: the block and its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block) { this(block, Map.of()); }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** getBlock */ public Block m_60734_() { return block; }
    /** is(block) */ public boolean m_60713_(Block b) { return block == b; }
    /** isAir */ public boolean m_60795_() { return block.isAir(); }
    /** isFaceSturdy: the stand-in's blocks are full cubes */
    public boolean m_60783_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) { return !m_60795_(); }
    /** getCollisionShape */
    public net.minecraft.world.phys.shapes.VoxelShape m_60812_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return m_60795_() ? net.minecraft.world.phys.shapes.VoxelShape.EMPTY : net.minecraft.world.phys.shapes.VoxelShape.BLOCK; }
    /** getSoundType */ public net.minecraft.world.level.block.SoundType m_60827_() { return net.minecraft.world.level.block.SoundType.f_56742_; }
    /** getValue: the property's default until it is set */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        // A property the block does not have also gives its default here, where Minecraft throws.
        return v == null ? property.defaultValue() : (T) v;
    }
    /** setValue: a state with the one value changed */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        // Any property is accepted, and each call builds a new state that only equals compares
        // alike. Minecraft rejects a foreign property and returns one shared, precomputed state.
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) { return m_61124_(property, value); }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }
}
