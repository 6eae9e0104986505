package com.example.mymod.kingarmor.boss;

import com.example.mymod.dungeon.DungeonAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Keeps the running Ember Throne encounters: starts them with their party, ticks them, routes the
 * deaths, logins and placed blocks of the arena to them, brings fallen participants back through
 * the shared revives, and returns everyone home when a run ends. Ember Arena squads are listed
 * here too (so encounter lookups find them) but the arena ticks them itself.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NewKingEncounterManager {
    static final String RETURN = "fantasyweapons:ember_throne_return";

    private static final Map<UUID, NewKingEncounter> ENCOUNTERS = new LinkedHashMap<>();
    private static final Map<UUID, NewKingEncounter> SANDBOXES = new HashMap<>();
    private static final Map<UUID, GameType> REVIVE_MODES = new HashMap<>();

    private NewKingEncounterManager() {}

    /** Registers the throne with the dungeon registry, so other dungeons know who is inside. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            DungeonAccess.register(EmberThroneDungeonAdapter.ID, EmberThroneDungeonAdapter.access());
        }
    }

    static Optional<NewKingEncounter> encounter(UUID id) {
        if (id == null) return Optional.empty();
        NewKingEncounter encounter = ENCOUNTERS.get(id);
        return Optional.ofNullable(encounter != null ? encounter : SANDBOXES.get(id));
    }

    /** The encounter a unit fights for, or the one a participant (or their summon) is in. */
    static Optional<NewKingEncounter> encounter(Entity entity) {
        if (entity instanceof BossFactionEntity faction) return encounter(faction.getEncounterId());
        if (entity instanceof ExpeditionLegionEntity expedition) return encounter(expedition.getEncounterId());
        if (entity instanceof ServerPlayer player) return encounterOfParticipant(player.m_20148_());
        if (entity instanceof LivingEntity living) {
            return NewKingCombatRules.ownerId(living).flatMap(NewKingEncounterManager::encounterOfParticipant);
        }
        return Optional.empty();
    }

    static Optional<NewKingEncounter> encounterOfParticipant(UUID playerId) {
        for (NewKingEncounter encounter : ENCOUNTERS.values()) {
            if (encounter.containsParticipant(playerId)) return Optional.of(encounter);
        }
        return Optional.empty();
    }

    /** A player still bound to a run: a participant who has not fallen for good nor abandoned it. */
    public static boolean hasReservedParticipant(UUID playerId) {
        for (NewKingEncounter encounter : ENCOUNTERS.values()) {
            if (encounter.canRejoin(playerId)) return true;
        }
        return false;
    }

    public static Optional<UUID> activeEncounterId(UUID playerId) {
        return encounterOfParticipant(playerId).map(NewKingEncounter::id);
    }

    static void registerSandbox(NewKingEncounter squad) {
        SANDBOXES.put(squad.id(), squad);
    }

    static void unregisterSandbox(UUID id) {
        SANDBOXES.remove(id);
    }

    /**
     * Starts a run for a party in the first free arena slot: the arena is laid, the King takes his
     * throne, and each player's way home is kept before they are brought in. Returns the
     * encounter, or empty when the arena dimension is missing or the King cannot be spawned.
     */
    static Optional<NewKingEncounter> start(MinecraftServer server, UUID id, List<ServerPlayer> party, boolean royalBanner) {
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena == null || party.isEmpty()) return Optional.empty();
        int slot = 0;
        while (slotTaken(slot)) slot++;
        NewKingEncounter encounter = new NewKingEncounter(id, slot, arena, party.size(), royalBanner);
        encounter.prepareArena();
        if (!encounter.spawnBoss()) {
            encounter.dispose();
            return Optional.empty();
        }
        ENCOUNTERS.put(id, encounter);
        BlockPos center = encounter.center();
        for (int i = 0; i < party.size(); i++) {
            ServerPlayer player = party.get(i);
            double spread = (i - (party.size() - 1) / 2.0) * 2.0;
            Vec3 entry = new Vec3(center.m_123341_() + 0.5 + spread, center.m_123342_(), center.m_123343_() + 28.5);
            keepReturnPoint(player);
            encounter.addParticipant(player, entry);
            player.m_8999_(arena, entry.f_82479_, entry.f_82480_, entry.f_82481_, 180.0F, 0.0F);
        }
        return Optional.of(encounter);
    }

    private static boolean slotTaken(int slot) {
        for (NewKingEncounter encounter : ENCOUNTERS.values()) {
            if (encounter.slot() == slot) return true;
        }
        return false;
    }

    static void keepReturnPoint(ServerPlayer player) {
        CompoundTag back = new CompoundTag();
        back.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        back.m_128347_("x", player.m_20185_());
        back.m_128347_("y", player.m_20186_());
        back.m_128347_("z", player.m_20189_());
        back.m_128405_("mode", player.f_8941_.m_9290_().m_46392_());
        player.getPersistentData().m_128365_(RETURN, back);
    }

    /** Sends a player back where they came from, in the game mode they had. */
    static void returnHome(ServerPlayer player) {
        CompoundTag back = player.getPersistentData().m_128469_(RETURN);
        if (back.m_128456_()) return;
        player.getPersistentData().m_128473_(RETURN);
        GameType mode = GameType.m_46393_(back.m_128451_("mode"));
        if (player.f_8941_.m_9290_() != mode) player.m_143403_(mode);
        ResourceLocation id = ResourceLocation.m_135820_(back.m_128461_("dimension"));
        ServerLevel destination = id == null ? null
                : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (destination == null) destination = player.f_8924_.m_129783_();
        player.f_19789_ = 0.0F;
        player.m_8999_(destination, back.m_128459_("x"), back.m_128459_("y"), back.m_128459_("z"),
                player.m_146908_(), player.m_146909_());
    }

    static void rememberReviveMode(ServerPlayer player, GameType mode) {
        REVIVE_MODES.put(player.m_20148_(), mode);
    }

    /** A revived participant returns to their entry point in the mode they fought in. */
    static void reviveParticipant(NewKingEncounter encounter, ServerPlayer player, GameType mode) {
        REVIVE_MODES.remove(player.m_20148_());
        Vec3 at = encounter.entryPoint(player.m_20148_());
        player.m_143403_(mode == null ? GameType.SURVIVAL : mode);
        player.m_21153_(player.m_21233_());
        player.f_19789_ = 0.0F;
        player.m_8999_(encounter.level(), at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0.0F);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The arena's sandbox bouts and tournaments run on the same server tick as the raids.
        EmberArena.tick(event.getServer());
        if (ENCOUNTERS.isEmpty()) return;
        Iterator<NewKingEncounter> iterator = ENCOUNTERS.values().iterator();
        List<NewKingEncounter> ended = new ArrayList<>();
        while (iterator.hasNext()) {
            NewKingEncounter encounter = iterator.next();
            if (!encounter.tick()) {
                iterator.remove();
                ended.add(encounter);
            }
        }
        for (NewKingEncounter encounter : ended) end(event.getServer(), encounter);
    }

    /** Clears the arena and sends everyone who took part home. */
    private static void end(MinecraftServer server, NewKingEncounter encounter) {
        encounter.cancelCombatTimer();
        encounter.dispose();
        for (UUID playerId : encounter.participantIds()) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            GameType mode = REVIVE_MODES.remove(playerId);
            if (player == null) continue;
            if (mode != null) player.m_143403_(mode);
            returnHome(player);
        }
    }

    /**
     * Deaths in a run: the King's and the champions' are reported with the participant credited,
     * soldiers are counted off, a participant's kill of a soldier counts toward the expedition,
     * and a fallen participant waits for a shared revive instead of dying, or is out for good
     * when none is left.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;
        Entity source = event.getSource().m_7639_();
        if (dead instanceof ServerPlayer player) {
            encounterOfParticipant(player.m_20148_()).ifPresent(encounter -> {
                if (encounter.queueRevive(player)) {
                    event.setCanceled(true);
                } else {
                    encounter.markDefeated(player.m_20148_());
                }
            });
            return;
        }
        Optional<NewKingEncounter> found = encounter(dead);
        if (found.isEmpty()) return;
        NewKingEncounter encounter = found.get();
        UUID credited = source instanceof LivingEntity killer
                ? encounter.creditedParticipantId(killer).orElse(null) : null;
        if (dead instanceof NewKingBossEntity boss) {
            encounter.onBossKilled(boss, credited);
        } else if (dead instanceof OldKingdomLegionEntity legion) {
            if (legion.isChampion()) encounter.onChampionDeath(legion, credited);
            else encounter.onSoldierDeath(legion);
            if (credited != null) encounter.recordPlayerFactionKill();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        encounterOfParticipant(id).ifPresent(encounter -> encounter.markDisconnected(id));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Optional<NewKingEncounter> found = encounterOfParticipant(player.m_20148_());
        if (found.isPresent() && found.get().canRejoin(player.m_20148_())) {
            found.get().markReconnected(player.m_20148_());
            found.get().syncCombatTimer(player);
        } else if (found.isEmpty() && player.getPersistentData().m_128441_(RETURN)) {
            // The run ended while the player was away: they are sent home now.
            returnHome(player);
        }
    }

    /** Blocks a participant places in the arena are cleared when the run ends. */
    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        encounterOfParticipant(player.m_20148_())
                .filter(encounter -> encounter.level() == player.m_9236_())
                .ifPresent(encounter -> encounter.registerPlayerPlacedBlock(event.getPos()));
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        encounterOfParticipant(player.m_20148_())
                .ifPresent(encounter -> encounter.removePlayerPlacedBlock(event.getPos()));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (NewKingEncounter encounter : ENCOUNTERS.values()) encounter.dispose();
        ENCOUNTERS.clear();
        SANDBOXES.clear();
        REVIVE_MODES.clear();
    }
}
