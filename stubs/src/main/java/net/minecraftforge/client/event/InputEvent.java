// Stand-in for Forge's InputEvent: only what this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    /** Fired when the attack, use or pick key triggers; cancel to stop vanilla handling it. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final InteractionHand hand;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public InteractionHand getHand() { return hand; }
        public void setSwingHand(boolean value) { }
    }

    /** A key went down, up or repeated (GLFW codes). */
    public static class Key extends InputEvent {
        private final int key, action, modifiers;
        public Key(int key, int scanCode, int action, int modifiers) { this.key = key; this.action = action; this.modifiers = modifiers; }
        public int getKey() { return key; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
    }

    /** The mouse wheel turned; cancel to stop vanilla using it. */
    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;
        public MouseScrollingEvent(double scrollDelta, boolean leftDown, boolean middleDown, boolean rightDown, double mouseX, double mouseY) {
            this.scrollDelta = scrollDelta;
        }
        public double getScrollDelta() { return scrollDelta; }
    }
}
