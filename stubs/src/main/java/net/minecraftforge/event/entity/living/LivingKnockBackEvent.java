// Stand-in for Forge's LivingKnockBackEvent: only what this mod calls. A knockback about to be applied; listeners may change or cancel it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingKnockBackEvent extends LivingEvent {
    private float strength;
    private double ratioX, ratioZ;

    public LivingKnockBackEvent(LivingEntity target, float strength, double ratioX, double ratioZ) {
        super(target);
        this.strength = strength; this.ratioX = ratioX; this.ratioZ = ratioZ;
    }

    public float getStrength() { return strength; }
    public double getRatioX() { return ratioX; }
    public double getRatioZ() { return ratioZ; }
    public void setStrength(float strength) { this.strength = strength; }
}
