package com.example.mymod.gentleman.lance;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The dais, as an entity. It is never saved: it rises when raised, starts to
 * fade as soon as nothing holds it any more, and removes itself once faded.
 */
public class DulcineaDaisEntity extends Entity {

    /**
     * BORN and FADE hold game-time stamps, and 0 means the stamp is unset.
     */
    private static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.m_135353_(DulcineaDaisEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> FADE =
            SynchedEntityData.m_135353_(DulcineaDaisEntity.class, EntityDataSerializers.f_244073_);

    /** Ticks the rise takes. */
    public static final int RISE_TICKS = 8;

    /** Ticks the fade takes once it is no longer held. */
    public static final int FADE_TICKS = 14;

    /** The entity it was raised for; unset until {@link #raise(Entity)}. */
    private UUID owner;

    public DulcineaDaisEntity(EntityType<? extends DulcineaDaisEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity: it stays exactly where it was put.
        this.f_19794_ = true;
        m_20242_(true);
    }

    /**
     * Both stamps start at 0, so the dais begins neither raised nor fading.
     */
    @Override protected void m_8097_() {
        f_19804_.m_135372_(BORN, 0L);
        f_19804_.m_135372_(FADE, 0L);
    }

    /** Bring it up for the given player. */
    public void raise(Player owner) {
        raise((Entity) owner);
    }

    /** Bring it up for the given entity, starting the rise now. */
    public void raise(Entity owner) {
        // The owner is only set here and is not saved. A dais that has not been raised before its
        // first server tick is discarded by that tick.
        this.owner = owner.m_20148_();
        f_19804_.m_135381_(BORN, m_9236_().m_46467_());
    }

    /** Daises, by their own UUID, that are currently held in the world. */
    private static final Set<UUID> HELD = ConcurrentHashMap.newKeySet();

    /** Keep, or stop keeping, the dais with this UUID in the world. */
    public static void hold(UUID dais, boolean held) {
        if (held) HELD.add(dais); else HELD.remove(dais);
    }

    /** Start fading, unless it already is. */
    public void dissolve() {
        // Only the first call stamps FADE. Later calls do not restart the fade, and nothing resets
        // it, so holding the dais again cannot stop a fade once it has begun.
        if (f_19804_.m_135370_(FADE) == 0L) f_19804_.m_135381_(FADE, m_9236_().m_46467_());
    }

    /** Rise fraction for the renderer, 0..1. */
    public float risen(float partialTick) {
        long born = f_19804_.m_135370_(BORN);
        if (born == 0L) return 1F;
        // For example, 4 ticks after BORN with partialTick 0 gives 4 / 8 = 0.5. The result is
        // capped at 1 from tick 8 on.
        return Math.min(1F, (m_9236_().m_46467_() - born + partialTick) / (float) RISE_TICKS);
    }

    /** Fade fraction: 0 while held, 1 once finished sinking. */
    public float faded(float partialTick) {
        long fade = f_19804_.m_135370_(FADE);
        if (fade == 0L) return 0F;
        // For example, 7 ticks into the fade gives 7 / 14 = 0.5.
        return Math.min(1F, (m_9236_().m_46467_() - fade + partialTick) / (float) FADE_TICKS);
    }

    @Override public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        // The client only reads the synced stamps. Removal and the start of the fade are decided
        // on the server.
        if (m_9236_().f_46443_) return;

        long fade = f_19804_.m_135370_(FADE);
        // The dais is removed after FADE_TICKS whole ticks, the same point at which faded()
        // reaches 1.
        if (fade != 0L && m_9236_().m_46467_() - fade >= FADE_TICKS) {
            m_146870_();
        }
        // A dais that was never raised, or has lingered too long, goes.
        if (f_19797_ > 1_000 || owner == null) {
            m_146870_();
        }
        // Start fading once neither the court nor anyone else holds it.
        if (fade == 0L && !CourtOfHonor.held(m_20148_()) && !HELD.contains(m_20148_())) {
            dissolve();
        }
        // Removed this tick: drop it from the held set as well.
        if (m_213877_()) HELD.remove(m_20148_());
    }

    // ---- Not pickable, pushable, damageable or saved; solid only until it fades ----

    @Override public boolean m_6087_() { return false; }
    /**
     * The dais stops being solid on the tick the fade starts, not when it has finished.
     */
    @Override public boolean m_5829_() { return f_19804_.m_135370_(FADE) == 0L; }
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_20147_() { return true; }
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6094_() { return false; }
    /**
     * Loading the dais from a save discards it, so it never comes back across a reload.
     */
    @Override protected void m_7378_(CompoundTag tag) { m_146870_(); }
    @Override protected void m_7380_(CompoundTag tag) { }
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
