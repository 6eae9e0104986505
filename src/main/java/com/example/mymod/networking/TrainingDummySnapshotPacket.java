/*
 * Describes a training dummy's state for the client screen: view selects settings, live, result or
 * closed, and the remaining fields carry occupancy, the config, damage totals, per-source entries
 * and timelines. The buffer constructor and toBytes must list fields in identical order, with
 * writeConfig, readConfig and the nested records handling their own parts, since a field added on
 * one side only shifts every later read.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** Live/result snapshot of a training dummy, sent to the client for display. */
public record TrainingDummySnapshotPacket(
        int view,
        int entityId,
        boolean available,
        String occupiedBy,
        int phase,
        int countdownTicks,
        TrainingConfig config,
        int elapsedTicks,
        float totalDamage,
        float virtualHealth,
        float highestHit,
        float lastHit,
        List<Entry> entries,
        List<Series> timeline,
        float previousDps,
        float previousTtk) {

    public static final int SETTINGS = 0;
    public static final int LIVE = 1;
    public static final int RESULT = 2;
    public static final int CLOSED = 3;

    public TrainingDummySnapshotPacket(FriendlyByteBuf b) {
        this(b.m_130242_(), b.m_130242_(), b.readBoolean(), b.m_130136_(64), b.m_130242_(), b.m_130242_(),
                readConfig(b), b.m_130242_(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                b.m_236845_(Entry::new), b.m_236845_(Series::new), b.readFloat(), b.readFloat());
    }

    public void toBytes(FriendlyByteBuf b) {
        // A null occupant goes out as an empty string, so a decoded packet never holds null here.
        b.m_130130_(view); b.m_130130_(entityId); b.writeBoolean(available); b.m_130072_(occupiedBy == null ? "" : occupiedBy, 64);
        b.m_130130_(phase); b.m_130130_(countdownTicks); writeConfig(b, config); b.m_130130_(elapsedTicks);
        b.writeFloat(totalDamage); b.writeFloat(virtualHealth); b.writeFloat(highestHit); b.writeFloat(lastHit);
        // Each list element is written by its record's own write method, matching the Entry and
        // Series constructors used when reading.
        b.m_236828_(entries, (buf, v) -> v.write(buf)); b.m_236828_(timeline, (buf, v) -> v.write(buf));
        b.writeFloat(previousDps); b.writeFloat(previousTtk);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The whole record is passed, so the client handler reads every field from it directly.
        c.enqueueWork(() -> ClientPacketHandler.updateTrainingDummy(this));
        c.setPacketHandled(true);
    }

    public static void writeConfig(FriendlyByteBuf b, TrainingConfig c) {
        // A null config falls back to DEFAULT so the reader always finds the full field set.
        c = c == null ? TrainingConfig.DEFAULT : c;
        b.m_130130_(c.durationSeconds()); b.writeFloat(c.referenceHealth()); b.writeFloat(c.armor());
        b.writeFloat(c.toughness()); b.m_130130_(c.resistanceLevel()); b.m_130130_(c.protectionLevel());
        b.m_130068_(c.mode()); b.m_130068_(c.targetType()); b.writeBoolean(c.undead());
        b.writeBoolean(c.flying()); b.writeBoolean(c.aquatic()); b.writeBoolean(c.lightBlessingCurse());
        b.writeBoolean(c.logosAdventSix()); b.writeBoolean(c.simulatedAttacks());
        b.writeBoolean(c.retainWeaponDebuffs()); b.writeBoolean(c.showLiveDps()); b.writeBoolean(c.showDamageNumbers());
    }

    /**
     * Reads fields in the exact order writeConfig writes them, then passes the result through
     * sanitized before it reaches the client.
     */
    public static TrainingConfig readConfig(FriendlyByteBuf b) {
        return new TrainingConfig(b.m_130242_(), b.readFloat(), b.readFloat(), b.readFloat(),
                b.m_130242_(), b.m_130242_(), b.m_130066_(TrainingConfig.Mode.class),
                b.m_130066_(TrainingConfig.TargetType.class), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                b.readBoolean(), b.readBoolean()).sanitized();
    }

    public record Entry(String sourceId, Component name, int casts, int hits, float damage, float highestHit, float raw, int crits, int kind) {
        /**
         * kind goes out with writeByte and comes back with readByte, which is signed, so only
         * values from -128 to 127 survive the round trip.
         */
        private Entry(FriendlyByteBuf b) { this(b.m_130136_(128), b.m_130238_(), b.m_130242_(), b.m_130242_(), b.readFloat(), b.readFloat(), b.readFloat(), b.m_130242_(), b.readByte()); }
        private void write(FriendlyByteBuf b) { b.m_130072_(sourceId, 128); b.m_130083_(name); b.m_130130_(casts); b.m_130130_(hits); b.writeFloat(damage); b.writeFloat(highestHit); b.writeFloat(raw); b.m_130130_(crits); b.writeByte(kind); }
    }

    public record Series(String sourceId, float[] perSecond) {
        private Series(FriendlyByteBuf b) { this(b.m_130136_(128), readFloats(b)); }
        private void write(FriendlyByteBuf b) {
            // The array length precedes the values so readFloats knows how many floats follow.
            b.m_130072_(sourceId, 128); b.m_130130_(perSecond.length);
            for (float v : perSecond) b.writeFloat(v);
        }
        private static float[] readFloats(FriendlyByteBuf b) {
            // Length is capped to keep a bad count from allocating a huge array.
            float[] out = new float[Math.min(b.m_130242_(), 601)];
            for (int i = 0; i < out.length; i++) out[i] = b.readFloat();
            return out;
        }
    }
}
