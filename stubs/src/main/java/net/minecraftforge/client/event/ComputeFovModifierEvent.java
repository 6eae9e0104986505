// Stand-in for Forge's ComputeFovModifierEvent: the player's field-of-view modifier, which handlers may change.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class ComputeFovModifierEvent extends Event {
    private final Player player;
    private float newFovModifier;

    public ComputeFovModifierEvent(Player player, float fovModifier) {
        this.player = player;
        // Unlike Forge, the starting value is not kept for getFovModifier.
        this.newFovModifier = fovModifier;
    }

    public Player getPlayer() { return player; }
    public float getNewFovModifier() { return newFovModifier; }
    public void setNewFovModifier(float value) { newFovModifier = value; }
}
