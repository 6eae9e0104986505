/*
 * A value for one or more merged hits on a dummy: the final and raw amounts, a kind code, whether
 * any hit was critical, and how many hits it covers. It is written to and read back from a network
 * buffer, and classify maps a DamageSource to one of the kind codes.
 */
package com.example.mymod.kingarmor.boss.training;

import com.example.mymod.combat.TrueDamageService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

public record TrainingHit(float amount, float raw, int kind, boolean crit, int count) {
    public static final int PHYSICAL = 0;
    public static final int MAGIC = 1;
    public static final int TRUE = 2;
    public static final int FIRE = 3;
    public static final int LIGHTNING = 4;
    /**
     * The number of kind codes, numbered 0 to 4.
     */
    public static final int KINDS = 5;

    public TrainingHit(FriendlyByteBuf buffer) {
        // Fields are read in the same order write emits them; kind travels as a single byte.
        this(buffer.readFloat(), buffer.readFloat(), buffer.readByte(), buffer.readBoolean(), buffer.m_130242_());
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeFloat(amount);
        buffer.writeFloat(raw);
        buffer.writeByte(kind);
        buffer.writeBoolean(crit);
        buffer.m_130130_(count);
    }

    /**
     * Keeps this hit's kind. For example, (5, 6, MAGIC, false, 1) merged with (3, 4, FIRE, true,
     * 2) gives (8, 10, MAGIC, true, 3).
     */
    TrainingHit merge(TrainingHit other) {
        return new TrainingHit(amount + other.amount, raw + other.raw, kind,
                crit || other.crit, count + other.count);
    }

    /**
     * Checks run in precedence order: true damage first, then lightning, fire, magic, and physical
     * otherwise. The path tests catch types by name, so a path "holy_true_burst" is TRUE and
     * "magic_lightning" is LIGHTNING. A source with no key gives an empty path, so only the
     * service and tag checks apply.
     */
    public static int classify(DamageSource source) {
        if (TrueDamageService.isTrueDamage(source)) return TRUE;
        String path = source.m_269150_().m_203543_()
                .map(key -> key.m_135782_().m_135815_()).orElse("");
        if (path.contains("true")) return TRUE;
        if (source.m_269533_(DamageTypeTags.f_268725_) || path.contains("lightning")) return LIGHTNING;
        if (source.m_269533_(DamageTypeTags.f_268745_)) return FIRE;
        if (source.m_269533_(DamageTypeTags.f_268731_) || path.contains("magic")) return MAGIC;
        return PHYSICAL;
    }
}
