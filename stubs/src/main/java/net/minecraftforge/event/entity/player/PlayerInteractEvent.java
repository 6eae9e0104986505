// Stand-in for Forge's PlayerInteractEvent: a player right-clicking something; the entity kinds can be cancelled.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Forge's EntityInteractSpecific also carries the local hit position, but this stub drops it.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;

    protected PlayerInteractEvent(Player player, InteractionHand hand) { super(player); this.hand = hand; }

    public InteractionHand getHand() { return hand; }

    /** Right-clicking an entity. */
    @Cancelable
    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;
        public EntityInteract(Player player, InteractionHand hand, Entity target) { super(player, hand); this.target = target; }
        public Entity getTarget() { return target; }
    }

    /** Right-clicking a particular point of an entity. */
    @Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        private final Entity target;
        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) { super(player, hand); this.target = target; }
        public Entity getTarget() { return target; }
    }

    /** Right-clicking a block. */
    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        private final net.minecraft.core.BlockPos pos;
        /**
         * Forge's takes a hit result with a face, but here only the position is kept.
         */
        public RightClickBlock(Player player, InteractionHand hand, net.minecraft.core.BlockPos pos) { super(player, hand); this.pos = pos; }
        public net.minecraft.core.BlockPos getPos() { return pos; }
    }
}
