// Stand-in for Forge's BlockEvent: a block placed or broken.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final BlockPos pos;

    /**
     * The state is ignored and no level is taken, unlike Forge's BlockEvent, which keeps both.
     */
    public BlockEvent(BlockPos pos, BlockState state) { this.pos = pos; }

    public BlockPos getPos() { return pos; }

    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;
        public EntityPlaceEvent(BlockPos pos, BlockState placed, Entity entity) { super(pos, placed); this.entity = entity; }
        public Entity getEntity() { return entity; }
    }

    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;
        public BreakEvent(BlockPos pos, BlockState state, Player player) { super(pos, state); this.player = player; }
        public Player getPlayer() { return player; }
    }
}
