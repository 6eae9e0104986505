package com.example.mymod.networking;

import com.example.mymod.baoshi.BaoshiSyncPacket;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.mall.ConscienceMallPacket;
import com.example.mymod.title.TitleNamePacket;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's one network channel. Every packet is registered here with its direction, and every
 * send goes through the methods below. Ids are handed out in registration order, so both sides
 * must register the same packets in the same order.
 */
public class ModMessages {
    private static final String PROTOCOL_VERSION = "1";
    private static SimpleChannel INSTANCE;
    private static int packetId = 0;

    private static int id() {
        return packetId++;
    }

    public static void register() {
        SimpleChannel net = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("fantasyweapons", "messages"),
                () -> PROTOCOL_VERSION,
                PROTOCOL_VERSION::equals,
                PROTOCOL_VERSION::equals);
        INSTANCE = net;

        // ===== client -> server =====
        net.messageBuilder(PlayerChoseLegacyPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PlayerChoseLegacyPacket::new)
                .encoder(PlayerChoseLegacyPacket::toBytes)
                .consumerNetworkThread(PlayerChoseLegacyPacket::handle)
                .add();
        net.messageBuilder(ConscienceMallPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(ConscienceMallPacket::new)
                .encoder(ConscienceMallPacket::toBytes)
                .consumerNetworkThread(ConscienceMallPacket::handle)
                .add();

        net.messageBuilder(TianshuInputPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(TianshuInputPacket::new)
                .encoder(TianshuInputPacket::encode)
                .consumerNetworkThread(TianshuInputPacket::handle)
                .add();

        // ===== server -> client =====
        net.messageBuilder(TriggerAfterimageEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerAfterimageEffectPacket::new)
                .encoder(TriggerAfterimageEffectPacket::toBytes)
                .consumerNetworkThread(TriggerAfterimageEffectPacket::handle)
                .add();
        net.messageBuilder(SyncStasisDataPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncStasisDataPacket::new)
                .encoder(SyncStasisDataPacket::encode)
                .consumerNetworkThread(SyncStasisDataPacket::handle)
                .add();
        net.messageBuilder(StasisFieldPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(StasisFieldPacket::new)
                .encoder(StasisFieldPacket::encode)
                .consumerNetworkThread(StasisFieldPacket::handle)
                .add();
        net.messageBuilder(LancePackets.Cue.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.Cue::new)
                .encoder(LancePackets.Cue::encode)
                .consumerNetworkThread(LancePackets.Cue::handle)
                .add();
        net.messageBuilder(LancePackets.Visual.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.Visual::new)
                .encoder(LancePackets.Visual::encode)
                .consumerNetworkThread(LancePackets.Visual::handle)
                .add();
        net.messageBuilder(LancePackets.State.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.State::new)
                .encoder(LancePackets.State::encode)
                .consumerNetworkThread(LancePackets.State::handle)
                .add();
        net.messageBuilder(GentlemanStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanStatePacket::new)
                .encoder(GentlemanStatePacket::encode)
                .consumerNetworkThread(GentlemanStatePacket::handle)
                .add();
        net.messageBuilder(TianshuVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TianshuVisualPacket::new)
                .encoder(TianshuVisualPacket::encode)
                .consumerNetworkThread(TianshuVisualPacket::handle)
                .add();
        net.messageBuilder(VictoryVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(VictoryVisualPacket::new)
                .encoder(VictoryVisualPacket::encode)
                .consumerNetworkThread(VictoryVisualPacket::handle)
                .add();
        net.messageBuilder(BingJieEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BingJieEffectPacket::new)
                .encoder(BingJieEffectPacket::encode)
                .consumerNetworkThread(BingJieEffectPacket::handle)
                .add();
        net.messageBuilder(BaoshiSyncPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BaoshiSyncPacket::new)
                .encoder(BaoshiSyncPacket::encode)
                .consumerNetworkThread(BaoshiSyncPacket::handle)
                .add();
        net.messageBuilder(TitleNamePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TitleNamePacket::new)
                .encoder(TitleNamePacket::toBytes)
                .consumerNetworkThread(TitleNamePacket::handle)
                .add();
    }

    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }

    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static <MSG> void sendToAll(MSG message) {
        INSTANCE.send(PacketDistributor.ALL.noArg(), message);
    }

    public static <MSG> void sendToDimension(MSG message, ResourceKey<Level> dimension) {
        INSTANCE.send(PacketDistributor.DIMENSION.with(() -> dimension), message);
    }

    public static <MSG> void sendToAllAround(MSG message, ResourceKey<Level> dimension, double x, double y, double z, double radius) {
        INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(x, y, z, radius, dimension)), message);
    }

    public static <MSG> void sendToTrackingEntity(MSG message, Entity entity) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
    }

    public static <MSG> void sendToTrackingAndSelf(MSG message, Entity entity) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }
}
