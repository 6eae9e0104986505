package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The training screen's and HUD's request to the server: action 0 starts a trial on the dummy with
 * the given settings, 1 releases the player's finished trial (its results were not shown), 2
 * stores the settings for next time.
 */
public record TrainingDummyActionPacket(int action, int entityId, TrainingConfig config) {
    public TrainingDummyActionPacket(FriendlyByteBuf buf) {
        // Field order must match toBytes; the config is sanitized as it is read.
        this(buf.readByte(), buf.m_130242_(), TrainingDummySnapshotPacket.readConfig(buf));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(entityId);
        TrainingDummySnapshotPacket.writeConfig(buf, config);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            switch (action) {
                case 0 -> TrainingGroundManager.start(player, entityId, config);
                case 1 -> TrainingGroundManager.releasePlayer(player.m_20148_(), player.m_20194_());
                case 2 -> TrainingGroundManager.saveConfig(player, config);
                default -> { }
            }
        });
        context.setPacketHandled(true);
    }
}
