package com.example.mymod.kingarmor.relic;

/**
 * How one wave of a Moon Rite sweep divides its damage between physical and magic. The King's
 * slash turns from steel to moonlight over the three waves; the moon court of the Yueshen
 * champion strikes mostly with moonlight from the start.
 */
public record MoonRiteDamageProfile(float physical, float magic) {
    /** The King's waves: all physical, then half and half, then all magic. */
    public static MoonRiteDamageProfile slash(float damage, int wave) {
        return switch (Math.max(0, Math.min(2, wave))) {
            case 0 -> new MoonRiteDamageProfile(damage, 0.0F);
            case 1 -> new MoonRiteDamageProfile(damage * 0.5F, damage * 0.5F);
            default -> new MoonRiteDamageProfile(0.0F, damage);
        };
    }

    /** A champion's court waves: a quarter physical and three quarters magic, the last wave 1.25 times. */
    public static MoonRiteDamageProfile court(float damage, int wave) {
        float scaled = wave >= 2 ? damage * 1.25F : damage;
        return new MoonRiteDamageProfile(scaled * 0.25F, scaled * 0.75F);
    }

    public float total() {
        return physical + magic;
    }
}
