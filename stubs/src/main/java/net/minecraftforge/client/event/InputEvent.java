// Stand-in for Forge's InputEvent: keys, the mouse wheel and the attack/use/pick keys as they are pressed.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int key, scanCode, action, modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key; this.scanCode = scanCode; this.action = action; this.modifiers = modifiers;
        }

        public int getKey() { return key; }
        public int getScanCode() { return scanCode; }
        /** 1 press, 0 release, 2 repeat (GLFW). */ public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
    }

    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta, mouseX, mouseY;
        private final boolean leftDown, middleDown, rightDown;

        public MouseScrollingEvent(double scrollDelta, boolean leftDown, boolean middleDown, boolean rightDown, double mouseX, double mouseY) {
            this.scrollDelta = scrollDelta; this.leftDown = leftDown; this.middleDown = middleDown; this.rightDown = rightDown;
            this.mouseX = mouseX; this.mouseY = mouseY;
        }

        public double getScrollDelta() { return scrollDelta; }
        public boolean isLeftDown() { return leftDown; }
        public boolean isMiddleDown() { return middleDown; }
        public boolean isRightDown() { return rightDown; }
        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    /** The attack, use or pick-block key was pressed; cancelling it stops the vanilla action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        public enum Kind { ATTACK, USE, PICK }

        private final Kind kind;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(Kind kind, InteractionHand hand) { this.kind = kind; this.hand = hand; }

        public boolean isAttack() { return kind == Kind.ATTACK; }
        public boolean isUseItem() { return kind == Kind.USE; }
        public boolean isPickBlock() { return kind == Kind.PICK; }
        public InteractionHand getHand() { return hand; }
        public void setSwingHand(boolean value) { swingHand = value; }
        public boolean shouldSwingHand() { return swingHand; }
    }
}
