/*
 * Decoy entity that stays in place and is removed on the server once its tick count reaches
 * LIFETIME. Its three empty data overrides give it no extra state beyond the base entity, and
 * clients learn of it through a standard ClientboundAddEntityPacket.
 */
package com.example.mymod.cloak;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The phantom a cloak leaves behind: a body-sized stand-in that holds its spot
 * and fades after its lifetime.
 */
public class PhantomDecoyEntity extends Entity {
    /** Five seconds. */
    private static final int LIFETIME = 100;

    public PhantomDecoyEntity(EntityType<? extends PhantomDecoyEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // 100 ticks is five seconds at the game's 20 ticks per second. The >= test still removes a
        // decoy whose count has passed LIFETIME.
        if (!m_9236_().m_5776_() && f_19797_ >= LIFETIME) {
            m_146870_();
        }
    }
}
