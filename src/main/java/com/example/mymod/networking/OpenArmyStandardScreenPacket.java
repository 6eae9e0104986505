/*
 * Carries the army standard's state from server to client and opens the standard's screen there:
 * whether it is active, its legion id, summon mode, command text and cooldown in ticks. The buffer
 * constructor and toBytes must handle the fields in the same order. handle defers the screen
 * opening to the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Opens the army standard's screen on its king's client. */
public record OpenArmyStandardScreenPacket(boolean active, String legionId, ArmyStandardSummonMode mode,
                                           String command, int cooldownTicks) {

    public OpenArmyStandardScreenPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.m_130277_(), buf.m_130066_(ArmyStandardSummonMode.class), buf.m_130277_(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(this.active);
        buf.m_130070_(this.legionId);
        buf.m_130068_(this.mode);
        buf.m_130070_(this.command);
        buf.m_130130_(this.cooldownTicks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Screen code must run on the game thread, not on the network thread the packet arrives
        // on, so the call is queued.
        context.enqueueWork(() -> ClientPacketHandler.openArmyStandardScreen(
                this.active, this.legionId, this.mode, this.command, this.cooldownTicks));
        context.setPacketHandled(true);
        return true;
    }
}
