package com.example.mymod.networking;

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

        // ===== server -> client =====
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
