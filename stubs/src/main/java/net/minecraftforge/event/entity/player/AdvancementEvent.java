// Stand-in for Forge's AdvancementEvent: a player earning an advancement.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class AdvancementEvent extends PlayerEvent {
    public AdvancementEvent(Player player) { super(player); }

    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(Player player) { super(player); }
    }
}
