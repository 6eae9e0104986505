// Stand-in for Forge's CriticalHitEvent: whether a player's hit is critical; the result may allow or deny it.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    private final boolean vanillaCritical;

    public CriticalHitEvent(Player player, Entity target, boolean vanillaCritical) {
        super(player);
        this.target = target;
        this.vanillaCritical = vanillaCritical;
    }

    public Entity getTarget() { return target; }
    public boolean isVanillaCritical() { return vanillaCritical; }
}
