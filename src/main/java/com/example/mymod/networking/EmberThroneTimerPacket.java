/*
 * Tells a participant's client to start, finish or cancel the Ember Throne combat timer. It
 * carries the encounter id, three tick counts, whether a new record was set and the run's
 * conditions. The nested Conditions is flattened into four trailing values on the wire. The
 * client-only EmberThroneTimerHud.accept receives the whole packet on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.kingarmor.boss.client.EmberThroneTimerHud;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Starts, finishes or cancels the Ember Throne combat timer on a participant's screen. */
public record EmberThroneTimerPacket(UUID encounterId, Action action, long startTick,
                                     long elapsedTicks, long bestTicks, boolean newRecord,
                                     EmberThroneRunRecords.Conditions conditions) {
    public enum Action { START, FINISH, CANCEL }

    public EmberThroneTimerPacket(FriendlyByteBuf buf) {
        // Conditions is rebuilt from the last four values in the order toBytes writes them:
        // hardcore, difficulty, banner, malice. Java evaluates constructor arguments left to
        // right, which is what keeps these nested reads in step with the writes.
        this(buf.m_130259_(), buf.m_130066_(Action.class), buf.readLong(), buf.readLong(), buf.readLong(),
                buf.readBoolean(), new EmberThroneRunRecords.Conditions(buf.readBoolean(), buf.m_130242_(),
                        buf.readBoolean(), buf.m_130242_()));
    }

    /**
     * Every field is written for every action, so a START still sends elapsedTicks, bestTicks and
     * newRecord, and conditions must not be null.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(encounterId);
        buf.m_130068_(action);
        buf.writeLong(startTick);
        buf.writeLong(elapsedTicks);
        buf.writeLong(bestTicks);
        buf.writeBoolean(newRecord);
        buf.writeBoolean(conditions.hardcore());
        buf.m_130130_(conditions.difficulty());
        buf.writeBoolean(conditions.banner());
        buf.m_130130_(conditions.malice());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EmberThroneTimerHud.accept(this)));
        context.setPacketHandled(true);
    }
}
