/*
 * Entry points the networking layer calls on the client when server packets arrive. Most pass the
 * packet or its fields straight on to a client state holder, renderer or HUD; others open or
 * refresh screens through Minecraft.m_91152_. The handlers that refresh screens update a screen
 * already held in f_91080_ when there is one, and build a new one only when the snapshot's
 * openScreen() flag asks for it. Player capability data that arrives before its entity can be
 * matched is parked in PENDING_PLAYER_DATA, retried at the end of every client tick, dropped after
 * ten seconds and cleared on logout.
 */
package com.example.mymod.client;

import com.example.mymod.Divine.GodformHaloRenderer;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmetRenderHandler;
import com.example.mymod.Divine.watcherhelmet.client.GazeDirector;
import com.example.mymod.GoldenRush.RadianceHelper;
import com.example.mymod.HUD.MamasDryFoodBagHUD;
import com.example.mymod.LegacyChoice.LegacyChoiceScreen;
import com.example.mymod.YingJie.AfterimageRenderer;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.charm.client.GuardianCharmCatalysisScreen;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.kingarmor.boss.client.EmberRewardShopScreen;
import com.example.mymod.kingarmor.boss.client.EmberThroneLobbyScreen;
import com.example.mymod.kingarmor.boss.client.ExpeditionDialogueHud;
import com.example.mymod.kingarmor.boss.client.FoxHuntFx;
import com.example.mymod.kingarmor.boss.client.LegionArts;
import com.example.mymod.kingarmor.boss.training.TrainingHit;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyHud;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyMotion;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyScreen;
import com.example.mymod.kingarmor.boss.training.client.TrainingNumbers;
import com.example.mymod.kingarmor.legion.client.ClientLegionIdentityRegistry;
import com.example.mymod.kingarmor.legion.client.MeteorFallSoundManager;
import com.example.mymod.kingarmor.legion.social.client.ClientLegionSocialState;
import com.example.mymod.kingarmor.relic.client.ClientIronCavalryState;
import com.example.mymod.kingarmor.relic.client.IronCavalryVisualRenderer;
import com.example.mymod.kingarmor.relic.client.MeteorVfxRenderer;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;
import com.example.mymod.kingarmor.standard.client.ArmyStandardScreen;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ExpeditionDialoguePacket;
import com.example.mymod.networking.FoxHuntPacket;
import com.example.mymod.networking.GuardianCharmCatalysisOpenPacket;
import com.example.mymod.networking.IronCavalryStatePacket;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.LegionSocialVisualPacket;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.example.mymod.networking.WatcherSpectatorSnapshotPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;
import com.example.mymod.playerdata.PlayerDataProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side handlers for packets received from the server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientPacketHandler {
    /**
     * Milliseconds a parked player-data entry may wait for its entity before
     * flushPendingPlayerData discards it.
     */
    private static final long PENDING_PLAYER_DATA_TTL_MS = 10_000L;
    /**
     * Keyed by player UUID, so it holds at most one parked payload per player and a newer sync
     * replaces an older one.
     */
    private static final Map<UUID, PendingPlayerData> PENDING_PLAYER_DATA = new HashMap<>();

    private ClientPacketHandler() {
    }

    public static void syncGodformFlight(int entityId, UUID playerId, boolean flying) {
        GodformHaloRenderer.updateFlightState(entityId, playerId, flying);
    }

    public static void updateWatcherSpectators(WatcherSpectatorSnapshotPacket packet) {
        WatcherHelmetRenderHandler.updateSpectatorSnapshots(packet.spectators());
    }

    public static void syncLegionIdentity(int entityId, UUID legionId, boolean removed) {
        ClientLegionIdentityRegistry.update(entityId, legionId, removed);
    }

    public static void playLegionSocialVisual(LegionSocialVisualPacket packet) {
        ClientLegionSocialState.handle(packet);
    }

    public static void showExpeditionDialogue(ExpeditionDialoguePacket packet) {
        ExpeditionDialogueHud.show(packet);
    }

    public static void updateIronCavalry(IronCavalryStatePacket.State state) {
        ClientIronCavalryState.update(state);
    }

    public static void playMeteorVfx(MeteorVfxPacket packet) {
        MeteorVfxRenderer.handle(packet);
    }

    public static void playIronCavalryVisual(IronCavalryVisualPacket packet) {
        IronCavalryVisualRenderer.handle(packet);
    }

    public static void playFoxHunt(FoxHuntPacket packet) {
        FoxHuntFx.handle(packet);
    }

    public static void playLegionArt(LegionArtPacket packet) {
        LegionArts.handle(packet);
    }

    public static void updateTrainingDummy(TrainingDummySnapshotPacket packet) {
        TrainingDummyHud.update(packet);
        Minecraft minecraft = Minecraft.m_91087_();
        // The HUD has already taken the snapshot; the view value now picks the screen action. View
        // 2 with no screen open calls finish. View 0, or view 2 while any screen is open, replaces
        // the screen with a new TrainingDummyScreen. View 3 clears the screen only when a
        // TrainingDummyScreen is showing. Any other value changes nothing further.
        if (packet.view() == 2
                && minecraft.f_91080_ == null) {
            TrainingDummyHud.finish(packet);
        } else if (packet.view() == 0
                || packet.view() == 2) {
            minecraft.m_91152_(new TrainingDummyScreen(packet));
        } else if (packet.view() == 3
                && minecraft.f_91080_ instanceof TrainingDummyScreen) {
            minecraft.m_91152_(null);
        }
    }

    public static void showTrainingDummyHits(int dummyId, List<TrainingHit> hits) {
        // The same hit list goes to the HUD, the floating numbers and the dummy's motion, in that
        // order.
        TrainingDummyHud.hits(hits);
        TrainingNumbers.add(dummyId, hits);
        TrainingDummyMotion.struck(dummyId, hits);
    }

    public static void syncYingJieAscension(SyncYingJieAscensionPacket packet) {
        ClientYingJieAscensionState.update(packet);
    }

    public static void playYingJieAscensionVisual(YingJieAscensionVisualPacket packet) {
        ClientYingJieAscensionState.addVisual(packet);
    }

    public static void updateMeteorFallSound(UUID castId, int fallingBladeId,
                                             boolean active, double x, double y, double z) {
        MeteorFallSoundManager.update(castId, fallingBladeId, active, x, y, z);
    }

    public static void openLegacyChoiceScreen(List<ResourceLocation> offer) {
        Minecraft.m_91087_().m_91152_(LegacyChoiceScreen.forOffer(offer));
    }

    public static void openGuardianCharmCatalysis(GuardianCharmCatalysisOpenPacket packet) {
        Minecraft.m_91087_().m_91152_(new GuardianCharmCatalysisScreen(packet));
    }

    public static void triggerMamasBagHud() {
        // Does nothing when there is no local player.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            MamasDryFoodBagHUD.trigger(player);
        }
    }

    public static void openCodexScreen(int totalEntries, List<CodexDiscovery> discoveries) {
        Minecraft.m_91087_().m_91152_(new CodexScreen(
                totalEntries, discoveries));
    }

    /**
     * If a CodexScreen is already showing, the snapshot is applied to it in place. Otherwise the
     * codex is reopened only when openScreen() is true, and the snapshot is applied to the
     * reopened screen. A false flag with no codex showing drops the snapshot.
     */
    public static void updateWeaponAppearance(WeaponAppearanceSnapshotPacket snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof CodexScreen codex) {
            codex.applyAppearance(snapshot);
        } else if (snapshot.openScreen()) {
            CodexScreen codex = CodexScreen.reopen();
            minecraft.m_91152_(codex);
            codex.applyAppearance(snapshot);
        }
    }

    public static void openArmyStandardScreen(boolean active, String legionId,
                                              ArmyStandardSummonMode mode, String command, int cooldownTicks) {
        Minecraft.m_91087_().m_91152_(new ArmyStandardScreen(
                active, legionId, mode, command, cooldownTicks));
    }

    public static void openEmberThroneLobby(EmberThroneLobbySnapshotPacket snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Same pattern as updateWeaponAppearance, except that a new screen is built directly from
        // the snapshot instead of having the snapshot applied afterwards.
        if (minecraft.f_91080_ instanceof EmberThroneLobbyScreen screen) {
            screen.applySnapshot(snapshot);
        } else if (snapshot.openScreen()) {
            minecraft.m_91152_(new EmberThroneLobbyScreen(snapshot));
        }
    }

    public static void openEmberRewardShop(EmberRewardShopSnapshotPacket snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof EmberRewardShopScreen screen) {
            screen.applySnapshot(snapshot);
        } else if (snapshot.openScreen()) {
            minecraft.m_91152_(new EmberRewardShopScreen(snapshot));
        }
    }

    /** Refreshes the open Codex screen with the title catalog, or reopens it when asked to. */
    public static void openTitleCatalog(TitleCatalogPacket snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof CodexScreen codex) {
            codex.applyTitles(snapshot);
        } else if (snapshot.openScreen()) {
            CodexScreen codex = CodexScreen.reopen();
            minecraft.m_91152_(codex);
            codex.applyTitles(snapshot);
        }
    }

    public static void setStepHeight(float height) {
        // Only the local player is changed, through m_274367_; the call is ignored when there is
        // no local player.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.m_274367_(height);
        }
    }

    public static void setRadiance(UUID id, int energy, int capacity) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        // Walks every slot index below m_6643_() and updates only the first stack whose
        // mymod:golden_rush_id value equals id. Stacks without a tag or without that key are
        // skipped. If nothing matches, no stack changes.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41782_() || !stack.m_41783_().m_128403_("mymod:golden_rush_id")) continue;
            if (id.equals(stack.m_41783_().m_128342_("mymod:golden_rush_id"))) {
                RadianceHelper.setSyncedRadiance(stack, energy, capacity);
                return;
            }
        }
    }

    public static void setGlideState(boolean active, long expiry) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        // true stores expiry under mymod:can_glide_until in the player's persistent data; false
        // removes the key instead of writing a value.
        if (active) {
            player.getPersistentData().m_128356_("mymod:can_glide_until", expiry);
        } else {
            player.getPersistentData().m_128473_("mymod:can_glide_until");
        }
    }

    public static void syncDecoy(int key, int playerId, int durationTicks, boolean remove) {
        // Removal needs only the key and works without a level. Adding looks up playerId in the
        // client level and is skipped silently when there is no level or the id does not resolve
        // to a Player.
        if (remove) {
            AfterimageRenderer.removeStationaryDecoy(key);
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) return;
        Entity entity = Minecraft.m_91087_().f_91073_.m_6815_(playerId);
        if (entity instanceof Player player) {
            AfterimageRenderer.addStationaryDecoy(
                    key, player, durationTicks);
        }
    }

    public static void setErosionLevel(int level) {
        GazeDirector.setLevel(level);
    }

    public static void syncPlayerData(int entityId, UUID playerId, CompoundTag nbt) {
        // Any older parked entry for this player is dropped first, so a stale payload cannot be
        // applied after a newer one. If applying fails now, nbt.m_6426_() is parked with the
        // current wall-clock time for later retries.
        PENDING_PLAYER_DATA.remove(playerId);
        if (!applyPlayerData(entityId, playerId, nbt)) {
            PENDING_PLAYER_DATA.put(playerId, new PendingPlayerData(entityId, nbt.m_6426_(),
                    System.currentTimeMillis()));
        }
    }

    public static void flushPendingPlayerData() {
        long now = System.currentTimeMillis();
        var iterator = PENDING_PLAYER_DATA.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PendingPlayerData pending = entry.getValue();
            // The age test runs first and short-circuits, so an entry more than 10,000 ms old is
            // removed without another attempt, while one exactly 10,000 ms old still gets a retry.
            // Entries that apply successfully are removed too. Removal goes through the iterator,
            // which avoids a ConcurrentModificationException during the loop.
            if (now - pending.receivedAt() > PENDING_PLAYER_DATA_TTL_MS
                    || applyPlayerData(pending.entityId(), entry.getKey(), pending.data())) {
                iterator.remove();
            }
        }
    }

    public static void clearPendingPlayerData() {
        // Also called on logout, so entries parked during one connection are never applied in the
        // next.
        PENDING_PLAYER_DATA.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so each parked entry is retried at most once per client
        // tick.
        if (event.phase == TickEvent.Phase.END) flushPendingPlayerData();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearPendingPlayerData();
    }

    private static boolean applyPlayerData(int entityId, UUID playerId, CompoundTag nbt) {
        // Returns false, so the caller parks or keeps the data, when there is no level, when the
        // entity id does not resolve to a Player, or when that player's UUID differs from
        // playerId.
        if (Minecraft.m_91087_().f_91073_ == null) return false;
        Entity entity = Minecraft.m_91087_().f_91073_.m_6815_(entityId);
        if (!(entity instanceof Player player) || !player.m_20148_().equals(playerId)) return false;
        // true means the player matched, not that data was stored. If the capability is absent,
        // ifPresent does nothing and the entry still counts as applied.
        player.getCapability(PlayerDataProvider.CAPABILITY)
                .ifPresent(data -> data.deserializeSyncNBT(nbt));
        return true;
    }

    /**
     * A parked sync: the target entity id, the stored tag, and the System.currentTimeMillis() at
     * receipt that the age check compares against.
     */
    private record PendingPlayerData(int entityId, CompoundTag data, long receivedAt) {
    }
}
