package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * What the training dummy screen asks of the server: 0 start a trial with the config, 1 cancel
 * (the finished trial's results are closed or cannot be shown: the court is reset), 2 store the
 * config for the next opening.
 */
public record TrainingDummyActionPacket(int action, int entityId, TrainingConfig config) {
    public static final int START = 0;
    public static final int CANCEL = 1;
    public static final int STORE = 2;

    public TrainingDummyActionPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), TrainingDummySnapshotPacket.readConfig(buf));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130130_(entityId);
        TrainingDummySnapshotPacket.writeConfig(buf, config);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player == null) return;
            switch (action) {
                case START -> TrainingGroundManager.start(player, entityId, config);
                case CANCEL -> TrainingGroundManager.releasePlayer(player.m_20148_(), player.f_8924_);
                case STORE -> TrainingGroundManager.saveConfig(player, config);
                default -> {}
            }
        });
        context.setPacketHandled(true);
    }
}
