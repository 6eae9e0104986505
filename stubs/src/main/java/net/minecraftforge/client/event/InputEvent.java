// Stand-in for Forge's InputEvent and its InteractionKeyMappingTriggered kind.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    /** The attack, use or pick-block key was pressed; cancel it and the vanilla action doesn't run. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        public enum Kind { ATTACK, USE, PICK_BLOCK }

        private final Kind kind;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(Kind kind, InteractionHand hand) {
            this.kind = kind;
            this.hand = hand;
        }

        public boolean isAttack() { return kind == Kind.ATTACK; }
        public boolean isUseItem() { return kind == Kind.USE; }
        public boolean isPickBlock() { return kind == Kind.PICK_BLOCK; }
        public InteractionHand getHand() { return hand; }
        public boolean shouldSwingHand() { return swingHand; }
        public void setSwingHand(boolean swing) { swingHand = swing; }
    }
}
