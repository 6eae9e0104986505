// Stand-in for Forge's ShieldBlockEvent: a raised shield met a hit; cancel it and the hit is not blocked.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    private float blockedDamage;
    private boolean shieldTakesDamage = true;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked) {
        super(blocker);
        this.source = source;
        this.blockedDamage = blocked;
    }

    public DamageSource getDamageSource() { return source; }
    public float getBlockedDamage() { return blockedDamage; }
    public boolean shieldTakesDamage() { return shieldTakesDamage; }
    public void setShieldTakesDamage(boolean takes) { shieldTakesDamage = takes; }
}
