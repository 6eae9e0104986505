/*
 * Builds the single SimpleChannel fantasyweapons:messages and registers 64 packets on it: 13
 * client-to-server, then 51 server-to-client, each with a decoder, an encoder and a handler.
 * register stores the channel in INSTANCE and draws sequential ids from the shared packetId
 * counter. The static send helpers then route a message through INSTANCE to the server, one
 * player, everyone, one dimension, players near a point or players tracking an entity. register
 * therefore has to run before any of them.
 */
package com.example.mymod.networking;

import com.example.mymod.RebirthSword.RebirthPackets;
import com.example.mymod.baoshi.BaoshiSyncPacket;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.mall.ConscienceMallPacket;
import com.example.mymod.title.TitleNamePacket;
import com.example.mymod.trident.JudgmentPackets;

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
    /**
     * Both acceptance predicates given to newSimpleChannel are PROTOCOL_VERSION::equals, so a peer
     * whose version string differs is refused at connection rather than left to misread packets.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Null until register runs. Every send method dereferences it, so sending before registration
     * throws a NullPointerException.
     */
    private static SimpleChannel INSTANCE;
    /**
     * Shared by every registration in register and never reset, so ids are unique and contiguous,
     * from 0 to 63 for the 64 packets below.
     */
    private static int packetId = 0;

    /**
     * Returns the current count, then increments it: the first call yields 0 and the second yields
     * 1.
     */
    private static int id() {
        return packetId++;
    }

    /**
     * The textual order below is the id order, because each messageBuilder call takes the next
     * id() as it runs. Moving one line renumbers every packet after it.
     */
    public static void register() {
        // The name and version supplier identify the channel to the peer. The first equals test is
        // how a client judges the server's version, and the second is how the server judges the
        // client's.
        SimpleChannel net = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("fantasyweapons", "messages"),
                () -> PROTOCOL_VERSION,
                PROTOCOL_VERSION::equals,
                PROTOCOL_VERSION::equals);
        // Assigned before the registrations, so INSTANCE is the same channel the messages are
        // added to.
        INSTANCE = net;

        // ===== client -> server =====
        net.messageBuilder(PlayerChoseLegacyPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PlayerChoseLegacyPacket::new)
                .encoder(PlayerChoseLegacyPacket::toBytes)
                .consumerNetworkThread(PlayerChoseLegacyPacket::handle)
                .add();
        // ConscienceMallPacket gets id 1, after PlayerChoseLegacyPacket's 0. Each client-to-server
        // packet in this block takes the next number in line.
        net.messageBuilder(ConscienceMallPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(ConscienceMallPacket::new)
                .encoder(ConscienceMallPacket::toBytes)
                .consumerNetworkThread(ConscienceMallPacket::handle)
                .add();

        // TianshuInputPacket, id 2, registers encode as its encoder where the packets above use
        // toBytes. The builder only needs a method taking the message and a buffer, so the name
        // differs from packet to packet.
        net.messageBuilder(TianshuInputPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(TianshuInputPacket::new)
                .encoder(TianshuInputPacket::encode)
                .consumerNetworkThread(TianshuInputPacket::handle)
                .add();

        // Nested types such as RebirthPackets.Input register like top-level classes; this one gets
        // id 3.
        net.messageBuilder(RebirthPackets.Input.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(RebirthPackets.Input::new)
                .encoder(RebirthPackets.Input::encode)
                .consumerNetworkThread(RebirthPackets.Input::handle)
                .add();
        // CelestialRiftAttackPacket, id 4.
        net.messageBuilder(CelestialRiftAttackPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(CelestialRiftAttackPacket::new)
                .encoder(CelestialRiftAttackPacket::encode)
                .consumerNetworkThread(CelestialRiftAttackPacket::handle)
                .add();
        // EmberArenaActionPacket, id 5.
        net.messageBuilder(EmberArenaActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberArenaActionPacket::new)
                .encoder(EmberArenaActionPacket::encode)
                .consumerNetworkThread(EmberArenaActionPacket::handle)
                .add();
        // EmberThroneRoomActionPacket, id 6. Its decoder reads an optional UUID behind a flag, and
        // its handler drops the action when there is no sending player.
        net.messageBuilder(EmberThroneRoomActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberThroneRoomActionPacket::new)
                .encoder(EmberThroneRoomActionPacket::toBytes)
                .consumerNetworkThread(EmberThroneRoomActionPacket::handle)
                .add();
        // TitleScreenActionPacket, id 7.
        net.messageBuilder(TitleScreenActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(TitleScreenActionPacket::new)
                .encoder(TitleScreenActionPacket::toBytes)
                .consumerNetworkThread(TitleScreenActionPacket::handle)
                .add();
        // TrainingDummyActionPacket, id 8.
        net.messageBuilder(TrainingDummyActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(TrainingDummyActionPacket::new)
                .encoder(TrainingDummyActionPacket::toBytes)
                .consumerNetworkThread(TrainingDummyActionPacket::handle)
                .add();
        // WeaponAppearanceActionPacket, id 9.
        net.messageBuilder(WeaponAppearanceActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(WeaponAppearanceActionPacket::new)
                .encoder(WeaponAppearanceActionPacket::toBytes)
                .consumerNetworkThread(WeaponAppearanceActionPacket::handle)
                .add();
        // JudgmentPackets.Input, id 10.
        net.messageBuilder(JudgmentPackets.Input.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(JudgmentPackets.Input::new)
                .encoder(JudgmentPackets.Input::encode)
                .consumerNetworkThread(JudgmentPackets.Input::handle)
                .add();
        // ConceptActionPacket, id 11, decoded as an entry id, a ConceptDeconstructionService
        // action and an int, and handed to that service on the server's main thread.
        net.messageBuilder(ConceptActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(ConceptActionPacket::new)
                .encoder(ConceptActionPacket::toBytes)
                .consumerNetworkThread(ConceptActionPacket::handle)
                .add();
        // CodexActionPacket, id 12, closes the client-to-server block. On the server it marks a
        // codex entry read, or flips the Lone King aura flag when the aura is unlocked.
        net.messageBuilder(CodexActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(CodexActionPacket::new)
                .encoder(CodexActionPacket::toBytes)
                .consumerNetworkThread(CodexActionPacket::handle)
                .add();

        // ===== server -> client =====
        net.messageBuilder(TriggerAfterimageEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerAfterimageEffectPacket::new)
                .encoder(TriggerAfterimageEffectPacket::toBytes)
                .consumerNetworkThread(TriggerAfterimageEffectPacket::handle)
                .add();
        // The server-to-client block continues the same counter: TriggerAfterimageEffectPacket
        // took 13, so SyncStasisDataPacket is 14. Adding a packet to the earlier block would
        // renumber every entry here.
        net.messageBuilder(SyncStasisDataPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncStasisDataPacket::new)
                .encoder(SyncStasisDataPacket::encode)
                .consumerNetworkThread(SyncStasisDataPacket::handle)
                .add();
        // StasisFieldPacket, id 15.
        net.messageBuilder(StasisFieldPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(StasisFieldPacket::new)
                .encoder(StasisFieldPacket::encode)
                .consumerNetworkThread(StasisFieldPacket::handle)
                .add();
        // The three LancePackets nested types take ids 16, 17 and 18, in the order Cue, Visual,
        // State.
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
        // GentlemanStatePacket, id 19.
        net.messageBuilder(GentlemanStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanStatePacket::new)
                .encoder(GentlemanStatePacket::encode)
                .consumerNetworkThread(GentlemanStatePacket::handle)
                .add();
        // TianshuVisualPacket, id 20.
        net.messageBuilder(TianshuVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TianshuVisualPacket::new)
                .encoder(TianshuVisualPacket::encode)
                .consumerNetworkThread(TianshuVisualPacket::handle)
                .add();
        // VictoryVisualPacket, id 21.
        net.messageBuilder(VictoryVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(VictoryVisualPacket::new)
                .encoder(VictoryVisualPacket::encode)
                .consumerNetworkThread(VictoryVisualPacket::handle)
                .add();
        // BingJieEffectPacket, id 22.
        net.messageBuilder(BingJieEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BingJieEffectPacket::new)
                .encoder(BingJieEffectPacket::encode)
                .consumerNetworkThread(BingJieEffectPacket::handle)
                .add();
        // BaoshiSyncPacket, id 23.
        net.messageBuilder(BaoshiSyncPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BaoshiSyncPacket::new)
                .encoder(BaoshiSyncPacket::encode)
                .consumerNetworkThread(BaoshiSyncPacket::handle)
                .add();
        // TitleNamePacket, id 24, registers toBytes as its encoder.
        net.messageBuilder(TitleNamePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TitleNamePacket::new)
                .encoder(TitleNamePacket::toBytes)
                .consumerNetworkThread(TitleNamePacket::handle)
                .add();
        // RebirthPackets.Visual, id 25.
        net.messageBuilder(RebirthPackets.Visual.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(RebirthPackets.Visual::new)
                .encoder(RebirthPackets.Visual::encode)
                .consumerNetworkThread(RebirthPackets.Visual::handle)
                .add();
        // CelestialRiftAnimationPacket, id 26.
        net.messageBuilder(CelestialRiftAnimationPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftAnimationPacket::new)
                .encoder(CelestialRiftAnimationPacket::encode)
                .consumerNetworkThread(CelestialRiftAnimationPacket::handle)
                .add();
        // CelestialRiftIaiPacket, id 27, uses one seventeen-field layout for all six of its kinds
        // and is handed to CelestialRiftIai.receive on the client.
        net.messageBuilder(CelestialRiftIaiPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftIaiPacket::new)
                .encoder(CelestialRiftIaiPacket::encode)
                .consumerNetworkThread(CelestialRiftIaiPacket::handle)
                .add();
        // CelestialRiftVisualPacket, id 28, is decoded from a type byte, a position, a seed and
        // more, then drawn on the client through CelestialRiftIaiFx.legacy.
        net.messageBuilder(CelestialRiftVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftVisualPacket::new)
                .encoder(CelestialRiftVisualPacket::encode)
                .consumerNetworkThread(CelestialRiftVisualPacket::handle)
                .add();
        // CelestialMarkPacket, id 29.
        net.messageBuilder(CelestialMarkPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialMarkPacket::new)
                .encoder(CelestialMarkPacket::encode)
                .consumerNetworkThread(CelestialMarkPacket::handle)
                .add();
        // The EmberArena fans, feed, state and stats packets take ids 30 to 33 in this order, each
        // with encode as its encoder.
        net.messageBuilder(EmberArenaFansPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaFansPacket::new)
                .encoder(EmberArenaFansPacket::encode)
                .consumerNetworkThread(EmberArenaFansPacket::handle)
                .add();
        net.messageBuilder(EmberArenaFeedPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaFeedPacket::new)
                .encoder(EmberArenaFeedPacket::encode)
                .consumerNetworkThread(EmberArenaFeedPacket::handle)
                .add();
        net.messageBuilder(EmberArenaStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaStatePacket::new)
                .encoder(EmberArenaStatePacket::encode)
                .consumerNetworkThread(EmberArenaStatePacket::handle)
                .add();
        net.messageBuilder(EmberArenaStatsPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaStatsPacket::new)
                .encoder(EmberArenaStatsPacket::encode)
                .consumerNetworkThread(EmberArenaStatsPacket::handle)
                .add();
        // EmberTournamentPacket, id 34.
        net.messageBuilder(EmberTournamentPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberTournamentPacket::new)
                .encoder(EmberTournamentPacket::encode)
                .consumerNetworkThread(EmberTournamentPacket::handle)
                .add();
        // EmberArenaHazardPacket, id 35, registers toBytes, unlike the EmberArena packets just
        // above, which use encode.
        net.messageBuilder(EmberArenaHazardPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberArenaHazardPacket::new)
                .encoder(EmberArenaHazardPacket::toBytes)
                .consumerNetworkThread(EmberArenaHazardPacket::handle)
                .add();
        // EmberRewardShopSnapshotPacket, id 36, carries one boolean for
        // ClientPacketHandler.openEmberRewardShop, and its handle returns true after marking the
        // packet handled.
        net.messageBuilder(EmberRewardShopSnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberRewardShopSnapshotPacket::new)
                .encoder(EmberRewardShopSnapshotPacket::toBytes)
                .consumerNetworkThread(EmberRewardShopSnapshotPacket::handle)
                .add();
        // EmberThroneLobbySnapshotPacket, id 37.
        net.messageBuilder(EmberThroneLobbySnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberThroneLobbySnapshotPacket::new)
                .encoder(EmberThroneLobbySnapshotPacket::toBytes)
                .consumerNetworkThread(EmberThroneLobbySnapshotPacket::handle)
                .add();
        // EmberThroneTimerPacket, id 38, flattens its Conditions into four trailing values.
        net.messageBuilder(EmberThroneTimerPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberThroneTimerPacket::new)
                .encoder(EmberThroneTimerPacket::toBytes)
                .consumerNetworkThread(EmberThroneTimerPacket::handle)
                .add();
        // ExpeditionDialoguePacket, id 39, carries two enums, a chat Component and three timings.
        net.messageBuilder(ExpeditionDialoguePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ExpeditionDialoguePacket::new)
                .encoder(ExpeditionDialoguePacket::toBytes)
                .consumerNetworkThread(ExpeditionDialoguePacket::handle)
                .add();
        // FoxHuntPacket, id 40, carries two points, a list of points and an int array besides its
        // kind, entity id and tick count.
        net.messageBuilder(FoxHuntPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(FoxHuntPacket::new)
                .encoder(FoxHuntPacket::toBytes)
                .consumerNetworkThread(FoxHuntPacket::handle)
                .add();
        // GazeShowPacket, id 41, reads and writes its id string with the same argument of 32.
        net.messageBuilder(GazeShowPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GazeShowPacket::new)
                .encoder(GazeShowPacket::encode)
                .consumerNetworkThread(GazeShowPacket::handle)
                .add();
        // GrandJudgmentVisualPacket, id 42.
        net.messageBuilder(GrandJudgmentVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GrandJudgmentVisualPacket::new)
                .encoder(GrandJudgmentVisualPacket::toBytes)
                .consumerNetworkThread(GrandJudgmentVisualPacket::handle)
                .add();
        // GuardianCharmCatalysisOpenPacket, id 43, puts a whole ItemStack on the wire with the
        // slot number.
        net.messageBuilder(GuardianCharmCatalysisOpenPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuardianCharmCatalysisOpenPacket::new)
                .encoder(GuardianCharmCatalysisOpenPacket::toBytes)
                .consumerNetworkThread(GuardianCharmCatalysisOpenPacket::handle)
                .add();
        // The two iron cavalry packets, ids 44 and 45, write no bytes, so their arrival is the
        // whole message.
        net.messageBuilder(IronCavalryStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(IronCavalryStatePacket::new)
                .encoder(IronCavalryStatePacket::toBytes)
                .consumerNetworkThread(IronCavalryStatePacket::handle)
                .add();
        net.messageBuilder(IronCavalryVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(IronCavalryVisualPacket::new)
                .encoder(IronCavalryVisualPacket::toBytes)
                .consumerNetworkThread(IronCavalryVisualPacket::handle)
                .add();
        // LegionArtPacket, id 46.
        net.messageBuilder(LegionArtPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LegionArtPacket::new)
                .encoder(LegionArtPacket::toBytes)
                .consumerNetworkThread(LegionArtPacket::handle)
                .add();
        // LegionSocialVisualPacket, id 47, is also empty on the wire.
        net.messageBuilder(LegionSocialVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LegionSocialVisualPacket::new)
                .encoder(LegionSocialVisualPacket::toBytes)
                .consumerNetworkThread(LegionSocialVisualPacket::handle)
                .add();
        // MeteorFallSoundPacket, id 48, starts or stops a sound keyed by a cast UUID.
        net.messageBuilder(MeteorFallSoundPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(MeteorFallSoundPacket::new)
                .encoder(MeteorFallSoundPacket::toBytes)
                .consumerNetworkThread(MeteorFallSoundPacket::handle)
                .add();
        // MeteorVfxPacket, id 49, carries a Phase enum, a point, a target point, a radius and a
        // tick count.
        net.messageBuilder(MeteorVfxPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(MeteorVfxPacket::new)
                .encoder(MeteorVfxPacket::toBytes)
                .consumerNetworkThread(MeteorVfxPacket::handle)
                .add();
        // OpenLegacyChoiceGuiPacket, id 50.
        net.messageBuilder(OpenLegacyChoiceGuiPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenLegacyChoiceGuiPacket::new)
                .encoder(OpenLegacyChoiceGuiPacket::toBytes)
                .consumerNetworkThread(OpenLegacyChoiceGuiPacket::handle)
                .add();
        // PlayEffectPacket, id 51.
        net.messageBuilder(PlayEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PlayEffectPacket::new)
                .encoder(PlayEffectPacket::toBytes)
                .consumerNetworkThread(PlayEffectPacket::handle)
                .add();
        // SyncErosionLevelToClientPacket, id 52, uses encode where its neighbours use toBytes.
        net.messageBuilder(SyncErosionLevelToClientPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncErosionLevelToClientPacket::new)
                .encoder(SyncErosionLevelToClientPacket::encode)
                .consumerNetworkThread(SyncErosionLevelToClientPacket::handle)
                .add();
        // SyncPlayerDataPacket, id 53.
        net.messageBuilder(SyncPlayerDataPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncPlayerDataPacket::new)
                .encoder(SyncPlayerDataPacket::toBytes)
                .consumerNetworkThread(SyncPlayerDataPacket::handle)
                .add();
        // SyncYingJieAscensionPacket, id 54.
        net.messageBuilder(SyncYingJieAscensionPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncYingJieAscensionPacket::new)
                .encoder(SyncYingJieAscensionPacket::toBytes)
                .consumerNetworkThread(SyncYingJieAscensionPacket::handle)
                .add();
        // TitleCatalogPacket, id 55.
        net.messageBuilder(TitleCatalogPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TitleCatalogPacket::new)
                .encoder(TitleCatalogPacket::toBytes)
                .consumerNetworkThread(TitleCatalogPacket::handle)
                .add();
        // TrainingDummyHitPacket, id 56, and TrainingDummySnapshotPacket, id 57, follow one
        // another.
        net.messageBuilder(TrainingDummyHitPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TrainingDummyHitPacket::new)
                .encoder(TrainingDummyHitPacket::toBytes)
                .consumerNetworkThread(TrainingDummyHitPacket::handle)
                .add();
        net.messageBuilder(TrainingDummySnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TrainingDummySnapshotPacket::new)
                .encoder(TrainingDummySnapshotPacket::toBytes)
                .consumerNetworkThread(TrainingDummySnapshotPacket::handle)
                .add();
        // WatcherSpectatorSnapshotPacket, id 58.
        net.messageBuilder(WatcherSpectatorSnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WatcherSpectatorSnapshotPacket::new)
                .encoder(WatcherSpectatorSnapshotPacket::toBytes)
                .consumerNetworkThread(WatcherSpectatorSnapshotPacket::handle)
                .add();
        // WeaponAppearanceSnapshotPacket, id 59.
        net.messageBuilder(WeaponAppearanceSnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WeaponAppearanceSnapshotPacket::new)
                .encoder(WeaponAppearanceSnapshotPacket::toBytes)
                .consumerNetworkThread(WeaponAppearanceSnapshotPacket::handle)
                .add();
        // YingJieAscensionVisualPacket, id 60.
        net.messageBuilder(YingJieAscensionVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YingJieAscensionVisualPacket::new)
                .encoder(YingJieAscensionVisualPacket::toBytes)
                .consumerNetworkThread(YingJieAscensionVisualPacket::handle)
                .add();
        // JudgmentPackets.Visual, id 61.
        net.messageBuilder(JudgmentPackets.Visual.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(JudgmentPackets.Visual::new)
                .encoder(JudgmentPackets.Visual::encode)
                .consumerNetworkThread(JudgmentPackets.Visual::handle)
                .add();
        // OpenArmyStandardScreenPacket, id 62.
        net.messageBuilder(OpenArmyStandardScreenPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenArmyStandardScreenPacket::new)
                .encoder(OpenArmyStandardScreenPacket::toBytes)
                .consumerNetworkThread(OpenArmyStandardScreenPacket::handle)
                .add();
        // OpenCodexPacket is the last registration, id 63, making 64 packets in all.
        net.messageBuilder(OpenCodexPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenCodexPacket::new)
                .encoder(OpenCodexPacket::toBytes)
                .consumerNetworkThread(OpenCodexPacket::handle)
                .add();
    }

    /**
     * Sends from the client; the message's class selects its id from the registrations above.
     */
    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }

    /**
     * Sends to exactly one player, given through a supplier that returns that player.
     */
    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Every player connected to the server receives the message.
     */
    public static <MSG> void sendToAll(MSG message) {
        INSTANCE.send(PacketDistributor.ALL.noArg(), message);
    }

    /**
     * Every player in the given dimension receives the message.
     */
    public static <MSG> void sendToDimension(MSG message, ResourceKey<Level> dimension) {
        INSTANCE.send(PacketDistributor.DIMENSION.with(() -> dimension), message);
    }

    /**
     * TargetPoint takes the squared radius, so radius is multiplied by itself. For example, a
     * radius of 16 becomes 256, and players within 16 blocks of (x, y, z) in that dimension
     * receive the message.
     */
    public static <MSG> void sendToAllAround(MSG message, ResourceKey<Level> dimension, double x, double y, double z, double radius) {
        INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(x, y, z, radius * radius, dimension)), message);
    }

    /**
     * Players tracking the entity receive the message; unlike sendToTrackingAndSelf below, a
     * tracked player does not get its own copy.
     */
    public static <MSG> void sendToTrackingEntity(MSG message, Entity entity) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
    }

    /**
     * Same as sendToTrackingEntity, but also sends to the entity itself when it is a player.
     */
    public static <MSG> void sendToTrackingAndSelf(MSG message, Entity entity) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }
}
