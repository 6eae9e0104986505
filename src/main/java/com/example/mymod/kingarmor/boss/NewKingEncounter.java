/*
 * Runs one Ember Throne boss fight on the server. It tracks the party, the boss, three legion
 * champions with their soldiers and gates, an outside expedition force, a shared revive pool,
 * timed title lines and the final rewards. Each tick() call advances encounterTick and phaseTick,
 * refreshes entity bookkeeping, then runs the handler for the current phase; a false result tells
 * the caller the encounter is over. Phases run from INTRO through THREE_ARMIES and THRONE_UNSTEADY
 * to LONE_KING_TRANSITION and LONE_KING, and end in VICTORY or RESETTING. Entity lookups go
 * through caches rebuilt at most once per level tick, and setting a cache's tick field to
 * Long.MIN_VALUE marks that cache stale.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.event.WorldMaliceHandler;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.networking.EmberThroneTimerPacket;
import com.example.mymod.networking.ExpeditionDialoguePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.title.PlayerTitleService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Instances come from the two constructors or from createPractice and createSandbox; the practice
 * and sandbox flags then send tick(), validTargets() and the combat timer down their own paths.
 */
final class NewKingEncounter {
    /**
     * Intro length in phaseTick counts: 140 normally, 210 when the telescope address is chosen;
     * the three armies still arrive at ticks 20, 60 and 100 in both cases.
     */
    private static final int INTRO_END_TICK = 140;
    private static final int TELESCOPE_INTRO_END_TICK = 210;

    /**
     * Lone King transition lengths: 110 when no soldiers were left to absorb, and 190 when
     * loneKingHasTribute is set, which leaves room for the absorb scene whose last line shows at
     * tick 152.
     */
    private static final int LONE_KING_TRANSITION_TICKS = 110;
    private static final int LONE_KING_TRIBUTE_TRANSITION_TICKS = 190;
    /**
     * VICTORY lasts 120 phase ticks: rewards go out on the first VICTORY tick, and tick() returns
     * false once phaseTick reaches this value.
     */
    private static final int VICTORY_TICKS = 120;
    /**
     * One pool for the whole party: each successful queueRevive spends one, and no code here adds
     * revives back.
     */
    static final int MAX_SHARED_REVIVES = 7;
    /**
     * Spectator wait before the player returns; the subtitle shows REVIVE_DELAY_TICKS / 20, which
     * is 5 with this value.
     */
    private static final int REVIVE_DELAY_TICKS = 100;
    /**
     * Expedition timing: the first squad comes 600 ticks after the intro ends, the horn line shows
     * at 120 ticks left and the flag line at 60 ticks left, and later squads come every 600 ticks.
     */
    private static final int EXPEDITION_FIRST_WAVE_TICKS = 600;
    private static final int EXPEDITION_PRELUDE_TICKS = 120;
    private static final int EXPEDITION_MARCH_TICKS = 60;
    private static final int EXPEDITION_INTERVAL_TICKS = 600;
    /**
     * Every 20 faction kills by players earn an extra squad. No new squad starts once 40
     * expedition units are living, but the check runs before spawning, so a squad of 10 can still
     * start at 39 and reach 49.
     */
    private static final int EXPEDITION_KILL_THRESHOLD = 20;
    private static final int EXPEDITION_SOFT_CAP = 40;
    private static final int EXPEDITION_SQUAD_SIZE = 10;

    private final UUID id;
    private final int slot;
    private final ServerLevel level;
    private final BlockPos center;
    /**
     * Participants are only ever added. Defeat, disconnection, abandonment and pending revives
     * live in separate sets, which activeParticipantIds subtracts.
     */
    private final Set<UUID> participants = new HashSet<>();
    private final Set<UUID> defeatedParticipants = new HashSet<>();
    private final Set<UUID> disconnectedParticipants = new HashSet<>();
    private final Set<UUID> abandonedParticipants = new HashSet<>();
    /**
     * Filled by markDefeated and by queueRevive, so a revived player still counts as having died;
     * solo regalia tracking and the clear memory read it.
     */
    private final Set<UUID> deathsThisRun = new HashSet<>();
    private final Set<UUID> contributors = new HashSet<>();
    /**
     * Snapshot taken in onBossKilled of participants who are neither abandoned nor disconnected;
     * defeated players stay in it and still receive rewards.
     */
    private final Set<UUID> victoryRecipients = new HashSet<>();
    /**
     * Champion kinds each participant was credited with killing; awardBossAdvancements compares
     * the size of the set with the number of kinds.
     */
    private final Map<UUID, Set<OldKingdomLegionKind>> championKills = new HashMap<>();
    private final Set<UUID> soloRegaliaEligible = new HashSet<>();
    private final Set<UUID> throneAboveThroneEligible = new HashSet<>();
    /**
     * champions holds the UUID of each tracked champion, soldiers holds the regular soldier UUIDs
     * per kind, and gates holds whether that kind may still receive waves; the constructor fills
     * soldiers and gates for every kind.
     */
    private final EnumMap<OldKingdomLegionKind, UUID> champions = new EnumMap<>(OldKingdomLegionKind.class);
    private final EnumMap<OldKingdomLegionKind, Set<UUID>> soldiers = new EnumMap<>(OldKingdomLegionKind.class);
    private final EnumMap<OldKingdomLegionKind, Boolean> gates = new EnumMap<>(OldKingdomLegionKind.class);
    /**
     * Waves queued by scheduleReinforcement, which tickPendingWaves spawns once their spawnAt time
     * passes.
     */
    private final List<PendingWave> pendingWaves = new ArrayList<>();
    private final List<PendingRoyalLine> pendingRoyalLines = new ArrayList<>();
    /**
     * Blocks placed by players in the arena. The destroy helpers remove them from the world, and
     * dispose removes any that remain.
     */
    private final Set<BlockPos> playerPlacedBlocks = new HashSet<>();
    private final Set<UUID> expeditionUnits = new HashSet<>();
    /**
     * Entry point per player, recorded by addParticipant; entryPoint falls back to a fixed spot
     * when none was stored.
     */
    private final Map<UUID, Vec3> entryPoints = new HashMap<>();
    private final Map<UUID, PendingRevive> pendingRevives = new HashMap<>();
    /**
     * Kinds in the order their champions died in onChampionDeath; the list is passed into the
     * clear memory at reward time.
     */
    private final List<OldKingdomLegionKind> championDeathOrder = new ArrayList<>();

    private UUID bossId;
    private NewKingEncounterPhase phase = NewKingEncounterPhase.INTRO;
    private int phaseTick;
    private int encounterTick;
    private int emptyTicks;
    /**
     * Fixed at construction. It scales boss and legion health and decides the solo-only records,
     * titles and advancements.
     */
    private final int lockedParticipantCount;
    private int absorbedSoldiers;
    private int remainingRevives = MAX_SHARED_REVIVES;
    /**
     * Earliest time a manual scheduleReinforcement call may queue a wave; every queued wave moves
     * it 40 ticks ahead.
     */
    private long nextReinforcementAt;
    private long nextAutomaticReinforcementAt;
    /**
     * Starts at 200, but is overwritten from RoyalBannerRules.interval when the intro ends, before
     * automatic waves begin.
     */
    private int automaticReinforcementInterval = 200;
    private long nextExpeditionReinforcementAt;
    private int expeditionKillProgress;
    private boolean expeditionFirstWaveArrived;
    private boolean expeditionPreludeCanceled;
    private boolean expeditionPreludeAnnounced;
    private boolean expeditionMarchAnnounced;
    private boolean expeditionUsesFullNarrative;
    /**
     * NaN until the intro ends; expeditionOrigin reuses it only for the first wave and only once
     * it is set.
     */
    private double expeditionApproachAngle = Double.NaN;
    private int expeditionHornIndex;
    /**
     * Holder and expiry of the encounter-wide major ability lock, managed by tryReserveMajor and
     * releaseMajor.
     */
    private UUID majorCaster;
    private long majorLockedUntil;
    private boolean bossDeathConfirmed;
    /**
     * Negative until startCombatTimer runs; the timer methods treat a negative value as no timer
     * running.
     */
    private long combatStartedAt = -1L;
    private EmberThroneRunRecords.Conditions timerConditions;
    private boolean rewardIssued;
    private boolean soloRegaliaTrackingInitialized;
    private boolean allChampionsAliveAtBossDeath;
    private UUID bossKillerId;
    /**
     * Stays blank until tickIntro picks a key on phaseTick 1; broadcastOpeningAddress sends
     * nothing while it is blank.
     */
    private String openingAddressKey = "";
    private boolean telescopeOpening;
    private boolean loneKingHasTribute;
    /**
     * Per-tick caches. Each cache tick field holds the time of the last rebuild, and writing
     * Long.MIN_VALUE to it makes the next read rebuild the matching list.
     */
    private long targetCacheTick = Long.MIN_VALUE;
    private long factionCacheTick = Long.MIN_VALUE;
    private List<LivingEntity> targetCache = List.of();
    private List<OldKingdomLegionEntity> factionCache = List.of();
    private final EnumMap<OldKingdomLegionKind, Integer> factionSoldierCounts = new EnumMap<>(OldKingdomLegionKind.class);
    private int factionSoldierTotal;
    private long expeditionCacheTick = Long.MIN_VALUE;
    private List<ExpeditionLegionEntity> expeditionCache = List.of();
    private int expeditionLivingTotal;
    /**
     * Next time at which shouldRefreshExpeditionPlan will answer true.
     */
    private long expeditionPlanTick = Long.MIN_VALUE;
    private boolean practice;
    private final boolean royalBannerMode;
    /**
     * Royal banner officer bookkeeping: officerWaves counts finished waves per kind, and
     * refreshFactionCache rebuilds livingOfficers.
     */
    private final Map<OldKingdomLegionKind, Integer> officerWaves = new EnumMap<>(OldKingdomLegionKind.class);
    private final Map<OldKingdomLegionKind, Integer> livingOfficers = new EnumMap<>(OldKingdomLegionKind.class);
    private long nextOfficerVoiceAt;
    private UUID practiceOpponentId;
    private Vec3 practiceReturnPosition;
    private boolean sandbox;
    /**
     * Sandbox side of this squad and of the opposing side; validTargets and isSandboxFoe find the
     * rival squads through them.
     */
    private java.util.UUID sideId, rivalSide;
    private boolean sandboxLive, sandboxCeasefire, sandboxHardcore;
    private boolean chosenHardcore;
    private java.util.UUID knightId;
    /**
     * Static, so it applies to every sandbox encounter at once: while it is set, the sandbox king
     * gets the major lock even when another caster holds it.
     */
    static boolean kingOverride;

    NewKingEncounter(UUID id, int slot, ServerLevel level, int lockedParticipantCount) {
        this(id, slot, level, lockedParticipantCount, false);
    }

    /**
     * Every kind starts with an empty soldier set and an open gate, and center comes from the
     * arena slot; the shorter constructor passes royalBannerMode as false.
     */
    NewKingEncounter(UUID id, int slot, ServerLevel level, int lockedParticipantCount, boolean royalBannerMode) {
        this.royalBannerMode = royalBannerMode;
        this.id = id;
        this.slot = slot;
        this.level = level;
        this.lockedParticipantCount = Mth.m_14045_(lockedParticipantCount, 1, 6);
        this.center = NewKingArena.centerForSlot(slot);
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            soldiers.put(kind, new HashSet<>());
            gates.put(kind, true);
        }
    }

    /**
     * Practice duel with slot -1, one locked participant, the given king and one champion. It
     * starts in THREE_ARMIES, so there is no intro. No entry point is stored, and thronePosition
     * is measured from championReturnPosition instead of the arena center.
     */
    static NewKingEncounter createPractice(UUID id, ServerLevel level, UUID playerId,
                                           UUID kingId, OldKingdomLegionKind kind,
                                           UUID championId, Vec3 championReturnPosition) {
        NewKingEncounter encounter = new NewKingEncounter(id, -1, level, 1);
        encounter.practice = true;
        encounter.practiceOpponentId = playerId;
        encounter.practiceReturnPosition = championReturnPosition;
        encounter.participants.add(playerId);
        encounter.bossId = kingId;
        encounter.champions.put(kind, championId);
        encounter.phase = NewKingEncounterPhase.THREE_ARMIES;
        return encounter;
    }

    boolean isPractice() { return practice; }

    /**
     * Sandbox squad with no participants. The phase is assigned directly, without setPhase, and
     * tick() sends it through tickSandbox.
     */
    static NewKingEncounter createSandbox(UUID id, ServerLevel level, int slot,
                                          NewKingEncounterPhase phase) {
        NewKingEncounter encounter = new NewKingEncounter(id, slot, level, 1);
        encounter.sandbox = true;
        encounter.phase = phase;
        return encounter;
    }
    boolean isSandbox() { return sandbox; }
    java.util.UUID sandboxSide() { return sideId; }
    /**
     * Changing sides marks the target cache stale, so the next targeting read uses the new rival.
     */
    void setSandboxSides(java.util.UUID side, java.util.UUID rival) {
        this.sideId = side;
        this.rivalSide = rival;
        targetCacheTick = Long.MIN_VALUE;
    }
    boolean isSandboxFoe(net.minecraft.world.entity.Entity entity) {
        // True only for a live sandbox with no ceasefire and a rival side set, and only for
        // faction entities whose own encounter is a sandbox on that rival side.
        return sandbox && sandboxLive && !sandboxCeasefire && rivalSide != null
                && entity instanceof BossFactionEntity legion
                && NewKingEncounterManager.encounter(legion.getEncounterId())
                .filter(other -> other.sandbox && rivalSide.equals(other.sideId)).isPresent();
    }
    /**
     * In the sandbox this gathers units from every squad of the same side through
     * EmberArena.squads; otherwise it gathers only this encounter's units.
     */
    java.util.List<LivingEntity> sideUnits() {
        java.util.List<LivingEntity> units = new java.util.ArrayList<>();
        if (sandbox && sideId != null) {
            for (NewKingEncounter squad : EmberArena.squads(sideId)) {
                squad.addOwnUnits(units, null, false);
            }
        } else {
            addOwnUnits(units, null, false);
        }
        return units;
    }
    // Collects this squad's living units; props and untouchable knights only matter when seen as foes.
    private void addOwnUnits(java.util.List<LivingEntity> units, AABB area, boolean asFoe) {
            NewKingBossEntity king = boss();
            if (king != null && king.m_6084_()
                    && (area == null || area.m_82390_(king.m_20182_()))) units.add(king);
            for (OldKingdomLegionEntity legion : factionLegionEntities()) {
                if (!legion.m_6084_() || (area != null && !area.m_82390_(legion.m_20182_()))) continue;
                units.add(legion);
            }
            ArenaKnightEntity knight = knight();
            if (knight != null && knight.m_6084_()
                    && (area == null || area.m_82390_(knight.m_20182_()))
                    && (!asFoe || !ArenaKnightBrain.untouchable(knight))) units.add(knight);
            // Props listed under knightId are added only when this squad is seen as a foe, and
            // they pass through the same area filter.
            if (asFoe && knightId != null) for (LivingEntity prop : ArenaKnightBrain.props(level, knightId)) {
                if (area == null || area.m_82390_(prop.m_20182_())) units.add(prop);
            }
    }
    /**
     * Resolves knightId to an ArenaKnightEntity, or null when the id is unset or points to another
     * type or to nothing.
     */
    ArenaKnightEntity knight() {
        return knightId != null && level.m_8791_(knightId) instanceof ArenaKnightEntity awakened ? awakened : null;
    }
    /**
     * One knight per sandbox squad: returns null outside the sandbox or while knight() finds one.
     * The brain is prepared before the entity is added, so a failed add both discards the entity
     * and disposes that brain state before returning null.
     */
    ArenaKnightEntity spawnSandboxKnight(Vec3 at, float yaw) {
        if (!sandbox || knight() != null) return null;
        ArenaKnightEntity knight = ModEntityTypes.ARENA_KNIGHT.get().m_20615_(level);
        if (knight == null) return null;
        knight.setEncounterId(id());
        knight.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
        knight.m_5618_(yaw);
        knight.m_5616_(yaw);
        ArenaKnightBrain.prepare(knight, this);
        knight.m_20331_(true);
        if (!level.m_7967_(knight)) {
            knight.m_146870_();
            ArenaKnightBrain.dispose(level, knight.m_20148_());
            return null;
        }
        knightId = knight.m_20148_();
        return knight;
    }
    boolean chosenHardcore() { return chosenHardcore; }
    void setChosenHardcore(boolean chosen) { chosenHardcore = chosen; }
    boolean sandboxHardcore() { return sandboxHardcore; }
    void setSandboxHardcore(boolean hardcore) { sandboxHardcore = hardcore; }
    boolean sandboxLive() { return sandboxLive; }
    /**
     * Goes through setPhase, so phaseTick resets and the boss gets the new phase; asking for the
     * current phase again does nothing.
     */
    void setSandboxPhase(NewKingEncounterPhase newPhase) {
        if (sandbox && phase != newPhase) setPhase(newPhase);
    }
    void setSandboxCeasefire(boolean ceasefire) { sandboxCeasefire = ceasefire; }
    /**
     * Going live also lifts any ceasefire. The king, every legion of this squad and the knight get
     * their flags set to the opposite of live. Going live calls king.m_21153_(king.m_21233_()),
     * and in LONE_KING it also enters the war stomp state. Going idle calls m_6710_(null) and a
     * navigation stop on the king and on every legion.
     */
    void setSandboxLive(boolean live) {
        sandboxLive = live;
        if (live) sandboxCeasefire = false;
        NewKingBossEntity king = boss();
        if (king != null && king.m_6084_()) {
            king.m_21557_(!live);
            king.m_20331_(!live);
            king.setEncounterPhase(phase);
            if (live) king.m_21153_(king.m_21233_());
            if (live && phase == NewKingEncounterPhase.LONE_KING) {
                NewKingWarStompAbility.enterLoneKing(king, level.m_46467_());
            }
            if (!live) { king.m_6710_(null); king.m_21573_().m_26573_(); }
        }
        for (OldKingdomLegionEntity legion : factionLegionEntities()) {
            legion.m_21557_(!live);
            legion.m_20331_(!live);
            if (!live) { legion.m_6710_(null); legion.m_21573_().m_26573_(); }
        }
        ArenaKnightEntity knight = knight();
        if (knight != null && knight.m_6084_()) {
            knight.m_20331_(!live);
            ArenaKnightBrain.live(knight, live, level.m_46467_());
        }
    }
    /**
     * Refused outside the sandbox or while the current boss passes m_6084_; a dead king's id is
     * replaced by the new one. Facing and phase are set before the add, and a failed add discards
     * the entity.
     */
    NewKingBossEntity spawnSandboxKing(Vec3 at, float yaw) {
        if (!sandbox || (boss() != null && boss().m_6084_())) return null;
        NewKingBossEntity king = NewKingUnitFactory.createBoss(level, id, 1.0D);
        if (king == null) return null;
        king.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
        king.m_5618_(yaw); king.m_5616_(yaw);
        king.setEncounterPhase(phase);
        if (!level.m_7967_(king)) { king.m_146870_(); return null; }
        bossId = king.m_20148_();
        king.m_21153_(king.m_21233_());
        return king;
    }
    /**
     * One champion per kind, with no limit on soldiers. New units get the same flag pair that
     * setSandboxLive(false) applies, so they start idle until the squad goes live.
     */
    OldKingdomLegionEntity spawnSandboxLegion(OldKingdomLegionKind kind, boolean champion, Vec3 at, float yaw) {
        if (!sandbox || (champion && champion(kind) != null)) return null;
        OldKingdomLegionEntity legion = NewKingUnitFactory.createLegionMember(level, id, kind, champion, 1.0D);
        if (legion == null) return null;
        legion.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
        legion.m_5618_(yaw); legion.m_5616_(yaw);
        legion.m_20331_(true); legion.m_21557_(true);
        if (!level.m_7967_(legion)) { legion.m_146870_(); return null; }
        if (champion) champions.put(kind, legion.m_20148_()); else soldiers.get(kind).add(legion.m_20148_());
        factionCacheTick = Long.MIN_VALUE;
        return legion;
    }
    /**
     * Prunes missing champions and soldiers, ticks or disposes the knight, and runs the battle
     * director only while live and while ArenaTimeStop does not hold this side. It always returns
     * true, so a sandbox squad never ends itself through tick().
     */
    private boolean tickSandbox() {
        encounterTick++; phaseTick++;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (champions.containsKey(kind) && champion(kind) == null) champions.remove(kind);
            pruneSoldiers(kind);
        }
        ArenaKnightEntity knight = knight();
        if (knight != null) ArenaKnightBrain.tick(this, knight);
        else if (knightId != null && level.m_8791_(knightId) == null) {
            ArenaKnightBrain.dispose(level, knightId);
            knightId = null;
        }
        if (sandboxLive) {
            if (!ArenaTimeStop.sideHeld(level, EmberArena.sideIndex(id())))
                NewKingBattleDirector.tick(this);
        } else {
            NewKingBossEntity king = boss();
            // While idle, the king's m_21223_ is raised to its m_21233_ value on every tick.
            if (king != null && king.m_6084_() && king.m_21223_() < king.m_21233_()) {
                king.m_21153_(king.m_21233_());
            }
        }
        syncBossState();
        return true;
    }
    public boolean isRoyalBannerMode() { return royalBannerMode; }
    /**
     * Only banner officers speak, and only in royal banner mode; the 80-tick cooldown starts only
     * when GuardVoiceHandler reports that a voice was played.
     */
    void tryOfficerVoice(OldKingdomLegionEntity officer) {
        long now = level.m_46467_();
        if (!royalBannerMode || !officer.isBannerOfficer() || now < nextOfficerVoiceAt) return;
        if (GuardVoiceHandler.tryPlayRandomAttackVoice(officer)) nextOfficerVoiceAt = now + 80L;
    }

    /**
     * Clears mounts and every BossFactionEntity or ExpeditionLegionEntity in the arena box,
     * whatever encounter they belong to, before the builder prepares the arena; dispose instead
     * removes only this encounter's units.
     */
    void prepareArena() {
        NewKingAbilityRuntime.cleanupArenaMounts(level, arenaBounds());
        for (Entity entity : level.m_6249_((Entity) null, arenaBounds(),
                candidate -> candidate instanceof BossFactionEntity
                        || candidate instanceof ExpeditionLegionEntity)) {
            entity.m_146870_();
        }
        NewKingArenaBuilder.prepare(level, center);
    }

    /**
     * Places the boss at the throne with yaw 180 and records its id. refreshHealthScaling then
     * sets the boss to 1 health so the intro can fill it. A null factory result or a failed add
     * returns false and leaves bossId unchanged.
     */
    boolean spawnBoss() {
        NewKingBossEntity king = NewKingUnitFactory.createBoss(level, id, 1.0D);
        if (king == null) return false;
        Vec3 throne = thronePosition();
        king.m_7678_(throne.f_82479_, throne.f_82480_, throne.f_82481_, 180f, 0f);
        king.setEncounterPhase(phase);
        if (!level.m_7967_(king)) { king.m_146870_(); return false; }
        bossId = king.m_20148_();
        refreshHealthScaling();
        level.m_5594_(null, center, SoundEvents.f_12563_,
                SoundSource.HOSTILE, 0.8F, 0.72F);
        return true;
    }

    UUID id() { return id; }
    int slot() { return slot; }
    BlockPos center() { return center; }
    NewKingEncounterPhase phase() { return phase; }
    /**
     * Returns an immutable copy, so callers cannot change the live set.
     */
    Set<UUID> participantIds() { return Set.copyOf(participants); }
    boolean containsParticipant(UUID playerId) { return participants.contains(playerId); }

    void registerPlayerPlacedBlock(BlockPos position) {
        playerPlacedBlocks.add(position.m_7949_());
    }

    boolean removePlayerPlacedBlock(BlockPos position) {
        return playerPlacedBlocks.remove(position);
    }

    /**
     * Destroys tracked blocks whose centers lie in a vertical cylinder around origin. With origin
     * x=10.5, z=10.5 and radius 5.5, the block at x=15, z=10 has dx=5 and dz=0; 25 is at most
     * 30.25, so it breaks. The block at x=16 has dx=6; 36 is over 30.25, so it stays.
     */
    int destroyPlayerPlacedBlocks(Vec3 origin, double horizontalRadius, double verticalRadius) {
        double radiusSqr = horizontalRadius * horizontalRadius;
        return destroyPlayerPlacedBlocks(position -> {
            double dx = position.m_123341_() + 0.5D - origin.f_82479_;
            double dz = position.m_123343_() + 0.5D - origin.f_82481_;
            return dx * dx + dz * dz <= radiusSqr
                    && Math.abs(position.m_123342_() + 0.5D - origin.f_82480_) <= verticalRadius;
        });
    }

    /**
     * Destroys tracked blocks inside a capsule around the path from the from point to the to
     * point. Every position in the bounding box is tested, so the cost grows with the box volume;
     * only positions found in playerPlacedBlocks become candidates.
     */
    int destroyPlayerPlacedBlocksAlong(Vec3 from, Vec3 to,
                                       double horizontalRadius, double verticalRadius) {
        Vec3 segment = to.m_82546_(from);
        double lengthSqr = segment.m_82556_();
        double radiusSqr = horizontalRadius * horizontalRadius;
        int minX = Mth.m_14107_(Math.min(from.f_82479_, to.f_82479_) - horizontalRadius);
        int maxX = Mth.m_14107_(Math.max(from.f_82479_, to.f_82479_) + horizontalRadius);
        int minY = Mth.m_14107_(Math.min(from.f_82480_, to.f_82480_) - verticalRadius);
        int maxY = Mth.m_14107_(Math.max(from.f_82480_, to.f_82480_) + verticalRadius);
        int minZ = Mth.m_14107_(Math.min(from.f_82481_, to.f_82481_) - horizontalRadius);
        int maxZ = Mth.m_14107_(Math.max(from.f_82481_, to.f_82481_) + horizontalRadius);
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos position : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            Vec3 point = Vec3.m_82512_(position);
            // Project onto the segment to find the closest point on the path.
            double progress = lengthSqr < 1.0E-6D ? 0.0D
                    : Mth.m_14008_(point.m_82546_(from).m_82526_(segment) / lengthSqr, 0.0D, 1.0D);
            // nearest is from moved by the fraction progress along segment. When lengthSqr is
            // below 1.0E-6, progress stays 0 and nearest is from itself, so the division by an
            // almost-zero length is skipped.
            Vec3 nearest = from.m_82549_(segment.m_82490_(progress));
            double dx = point.f_82479_ - nearest.f_82479_;
            double dz = point.f_82481_ - nearest.f_82481_;
            // Both limits are measured from nearest, so on a sloped path the allowed height band
            // follows the path's height.
            if (dx * dx + dz * dz <= radiusSqr
                    && Math.abs(point.f_82480_ - nearest.f_82480_) <= verticalRadius
                    && playerPlacedBlocks.contains(position)) {
                candidates.add(position.m_7949_());
            }
        }
        return destroyTrackedBlocks(candidates);
    }

    /**
     * Matching entries leave the tracking set while they are collected, so a later call never sees
     * them again.
     */
    private int destroyPlayerPlacedBlocks(java.util.function.Predicate<BlockPos> shouldDestroy) {
        if (playerPlacedBlocks.isEmpty()) return 0;
        List<BlockPos> candidates = new ArrayList<>();
        Iterator<BlockPos> iterator = playerPlacedBlocks.iterator();
        while (iterator.hasNext()) {
            BlockPos position = iterator.next();
            if (shouldDestroy.test(position)) {
                iterator.remove();
                candidates.add(position);
            }
        }
        return destroyBlocks(candidates);
    }

    /**
     * Only candidates still present in playerPlacedBlocks are destroyed, and each is untracked
     * first so the set and the world agree.
     */
    private int destroyTrackedBlocks(Iterable<BlockPos> candidates) {
        List<BlockPos> removed = new ArrayList<>();
        for (BlockPos position : candidates) {
            if (playerPlacedBlocks.remove(position)) removed.add(position.m_7949_());
        }
        return destroyBlocks(removed);
    }

    /**
     * Counts only positions actually broken; positions whose state reports m_60795_ are skipped
     * and not counted. If forty blocks break, all forty are counted, but only the first 28 send
     * event 2001.
     */
    private int destroyBlocks(Iterable<BlockPos> positions) {
        int destroyed = 0;
        int debrisEffects = 0;
        for (BlockPos position : positions) {
            BlockState state = level.m_8055_(position);
            if (state.m_60795_()) continue;
            level.m_7471_(position, false);
            // Cap the break-particle events sent per call.
            if (debrisEffects++ < 28) {
                level.m_46796_(2001, position, Block.m_49956_(state));
            }
            destroyed++;
        }
        return destroyed;
    }

    /**
     * Re-adding a player clears their defeated, disconnected and abandoned marks and overwrites
     * their entry point. throne_above_throne becomes possible only with a solo lock, when
     * level.m_7654_().m_7035_() is true, malice is at least 3 and the player wears no completed
     * godform piece; updateThroneAboveThroneEligibility keeps rechecking.
     */
    void addParticipant(ServerPlayer player, Vec3 entryPoint) {
        participants.add(player.m_20148_());
        defeatedParticipants.remove(player.m_20148_());
        disconnectedParticipants.remove(player.m_20148_());
        abandonedParticipants.remove(player.m_20148_());
        entryPoints.put(player.m_20148_(), entryPoint);
        targetCacheTick = Long.MIN_VALUE;
        emptyTicks = 0;
        if (lockedParticipantCount == 1
                && level.m_7654_().m_7035_()
                && WorldMaliceHandler.getCurrentMaliceLevel() >= 3
                && !wearsCompletedGodformArmor(player)) {
            throneAboveThroneEligible.add(player.m_20148_());
        }
    }

    /**
     * A non-participant only loses any pending revive; a participant is also marked defeated and
     * recorded in deathsThisRun.
     */
    void markDefeated(UUID playerId) {
        if (participants.contains(playerId)) {
            defeatedParticipants.add(playerId);
            deathsThisRun.add(playerId);
        }
        pendingRevives.remove(playerId);
        targetCacheTick = Long.MIN_VALUE;
    }

    /**
     * The player stays a participant, and markReconnected undoes the mark; each of these changes
     * marks the target cache stale.
     */
    void markDisconnected(UUID playerId) {
        if (participants.contains(playerId)) {
            disconnectedParticipants.add(playerId);
        }
        targetCacheTick = Long.MIN_VALUE;
    }

    void markReconnected(UUID playerId) {
        disconnectedParticipants.remove(playerId);
        targetCacheTick = Long.MIN_VALUE;
    }

    /**
     * Abandoning cancels any pending revive, and the revive already spent on it is not returned to
     * the pool.
     */
    void markAbandoned(UUID playerId) {
        if (participants.contains(playerId)) {
            abandonedParticipants.add(playerId);
        }
        pendingRevives.remove(playerId);
        targetCacheTick = Long.MIN_VALUE;
    }

    boolean isDefeated(UUID playerId) { return defeatedParticipants.contains(playerId); }

    /**
     * Disconnected players can rejoin; defeat or abandonment blocks it.
     */
    boolean canRejoin(UUID playerId) {
        return participants.contains(playerId)
                && !defeatedParticipants.contains(playerId)
                && !abandonedParticipants.contains(playerId);
    }

    boolean isAwaitingRevive(UUID playerId) { return pendingRevives.containsKey(playerId); }
    /**
     * Falls back to center.m_7918_(0, 0, 28) when no entry point was recorded, which is the case
     * for practice encounters.
     */
    Vec3 entryPoint(UUID playerId) {
        return entryPoints.getOrDefault(playerId, Vec3.m_82539_(center.m_7918_(0, 0, 28)));
    }

    // Spends a shared revive: the player waits as a spectator and returns once the delay expires.
    boolean queueRevive(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // Refused for non-participants, for defeated or abandoned players, for players already
        // waiting, when the pool is empty, and in VICTORY or RESETTING.
        if (!participants.contains(playerId) || defeatedParticipants.contains(playerId)
                || abandonedParticipants.contains(playerId) || pendingRevives.containsKey(playerId)
                || remainingRevives <= 0 || phase == NewKingEncounterPhase.VICTORY
                || phase == NewKingEncounterPhase.RESETTING) {
            return false;
        }
        // The mode to restore is read before the switch to SPECTATOR. A player who already was a
        // spectator is returned in SURVIVAL, so the revive does not leave them spectating.
        GameType returnMode = player.f_8941_.m_9290_();
        if (returnMode == GameType.SPECTATOR) returnMode = GameType.SURVIVAL;
        NewKingEncounterManager.rememberReviveMode(player, returnMode);
        // Using a revive counts as a death for the run and ends solo regalia eligibility at once.
        deathsThisRun.add(playerId);
        soloRegaliaEligible.remove(playerId);
        // Decremented before the pending entry is stored, so broadcastReviveStatus below already
        // shows the reduced count.
        remainingRevives--;
        pendingRevives.put(playerId,
                new PendingRevive(level.m_46467_() + REVIVE_DELAY_TICKS, returnMode));
        targetCacheTick = Long.MIN_VALUE;
        emptyTicks = 0;
        // The player is reset before becoming a spectator, and clearTargetsAgainst releases them
        // as a target of the boss and the legions.
        player.m_8127_();
        player.m_21153_(player.m_21233_());
        player.m_21219_();
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.m_143403_(GameType.SPECTATOR);
        clearTargetsAgainst(player);
        // Title timing is 5, 90 and 5 ticks, which covers nearly all of the 100-tick wait.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 90, 5));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("message.fantasyweapons.ember_throne.revive.title")));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237110_("message.fantasyweapons.ember_throne.revive.subtitle",
                        REVIVE_DELAY_TICKS / 20)));
        broadcastReviveStatus(player, "used");
        level.m_8767_(ParticleTypes.f_123745_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 36, 0.65D, 0.9D, 0.65D, 0.035D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12377_.m_203334_(),
                SoundSource.PLAYERS, 0.9F, 0.72F);
        return true;
    }

    /**
     * Checks only the boss and this encounter's legions; expedition units keep their targets.
     */
    private void clearTargetsAgainst(ServerPlayer player) {
        NewKingBossEntity boss = boss();
        if (boss != null && boss.m_5448_() == player) boss.m_6710_(null);
        for (OldKingdomLegionEntity legion : factionLegionEntities()) {
            if (legion.m_5448_() == player) legion.m_6710_(null);
        }
    }

    /**
     * Offline players keep their entry, and their countdown continues when they are found again. A
     * status line goes out whenever the remaining ticks are a multiple of 20; with 100 left it
     * shows (100 + 19) / 20 = 5. A due entry is removed before reviveParticipant runs.
     */
    private void tickPendingRevives() {
        if (pendingRevives.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<UUID, PendingRevive>> iterator = pendingRevives.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingRevive> entry = iterator.next();
            PendingRevive pending = entry.getValue();
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (player == null) continue;
            long remaining = pending.readyAt - now;
            if (remaining > 0L) {
                if (remaining % 20L == 0L) {
                    player.m_5661_(Component.m_237110_(
                            "message.fantasyweapons.ember_throne.revive.countdown",
                            (remaining + 19L) / 20L, remainingRevives, MAX_SHARED_REVIVES), true);
                }
                continue;
            }
            iterator.remove();
            NewKingEncounterManager.reviveParticipant(this, player, pending.returnMode);
            broadcastReviveStatus(player, "returned");
        }
    }

    /**
     * Sent to every participant who is online, defeated or abandoned ones included; state picks
     * the key suffix, used or returned.
     */
    private void broadcastReviveStatus(ServerPlayer subject, String state) {
        Component message = Component.m_237110_(
                "message.fantasyweapons.ember_throne.revive." + state,
                subject.m_5446_(), remainingRevives, MAX_SHARED_REVIVES);
        for (UUID participantId : participants) {
            ServerPlayer participant = level.m_7654_().m_6846_().m_11259_(participantId);
            if (participant != null) participant.m_5661_(message, true);
        }
    }

    int remainingRevives() { return remainingRevives; }

    /**
     * Participants minus every defeated, disconnected, abandoned or revive-waiting player, built
     * as a new set on each call.
     */
    Set<UUID> activeParticipantIds() {
        Set<UUID> active = new HashSet<>(participants);
        active.removeAll(defeatedParticipants);
        active.removeAll(disconnectedParticipants);
        active.removeAll(abandonedParticipants);
        active.removeAll(pendingRevives.keySet());
        return active;
    }

    void recordContribution(UUID playerId) {
        if (participants.contains(playerId)) contributors.add(playerId);
    }

    /**
     * A player is credited directly; any other source counts when NewKingCombatRules.ownerId names
     * a participant, so summons credit their owner.
     */
    void recordContributionFrom(LivingEntity source) {
        if (source instanceof ServerPlayer player) {
            recordContribution(player.m_20148_());
        } else {
            NewKingCombatRules.ownerId(source).ifPresent(this::recordContribution);
        }
    }

    /**
     * Works like recordContributionFrom but returns the credited participant instead of storing
     * it; the result is empty when the owner is not a participant.
     */
    Optional<UUID> creditedParticipantId(LivingEntity source) {
        UUID credited = source instanceof ServerPlayer player
                ? player.m_20148_()
                : NewKingCombatRules.ownerId(source).orElse(null);
        return credited != null && participants.contains(credited)
                ? Optional.of(credited) : Optional.empty();
    }

    /**
     * Null when bossId is unset, when level.m_8791_ finds nothing, or when the entity is not a
     * NewKingBossEntity; m_6084_ is not checked here.
     */
    NewKingBossEntity boss() {
        Entity entity = bossId == null ? null : level.m_8791_(bossId);
        return entity instanceof NewKingBossEntity boss ? boss : null;
    }

    /**
     * Unlike boss(), this returns null for a champion that fails m_6084_.
     */
    OldKingdomLegionEntity champion(OldKingdomLegionKind kind) {
        UUID entityId = champions.get(kind);
        Entity entity = entityId == null ? null : level.m_8791_(entityId);
        return entity instanceof OldKingdomLegionEntity legion && legion.m_6084_() ? legion : null;
    }

    /**
     * A gate takes waves only while its flag is set and its champion still resolves.
     * onChampionDeath and validateEntities close the flag, and nothing here opens it again.
     */
    boolean isGateOpen(OldKingdomLegionKind kind) {
        return gates.getOrDefault(kind, false) && champion(kind) != null;
    }

    /**
     * Counts regular soldiers only; refreshFactionCache leaves out champions and banner officers.
     */
    int livingSoldierCount(OldKingdomLegionKind kind) {
        refreshFactionCache();
        return factionSoldierCounts.getOrDefault(kind, 0);
    }

    int totalLivingSoldiers() {
        refreshFactionCache();
        return factionSoldierTotal;
    }

    int livingChampionCount() {
        int total = 0;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (champion(kind) != null) total++;
        }
        return total;
    }

    /**
     * Active participants who are online, in this level, pass m_6084_ and fail m_5833_;
     * presentParticipants is the looser list used for messages.
     */
    List<ServerPlayer> activePlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID participant : activeParticipantIds()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(participant);
            if (player != null && player.m_9236_() == level && player.m_6084_()
                    && !player.m_5833_()) players.add(player);
        }
        return players;
    }

    /**
     * The order matters. Eligibility checks run before validateEntities can switch the phase.
     * Waves and revives resolve before activePlayers is read. syncBossState and enforceBoundary
     * run last, on the updated state.
     */
    boolean tick() {
        if (sandbox) return tickSandbox();
        encounterTick++;
        phaseTick++;
        updateSoloRegaliaEligibility();
        updateThroneAboveThroneEligibility();
        validateEntities();
        tickPendingWaves();
        tickPendingRevives();
        tickPendingRoyalLines();
        tickExpeditionForces();
        List<ServerPlayer> activePlayers = activePlayers();
        // With no active player and no revive waiting, 300 consecutive ticks end the encounter;
        // while a revive is pending, the count pauses instead of growing. VICTORY is exempt so the
        // rewards can finish.
        if (activePlayers.isEmpty() && phase != NewKingEncounterPhase.VICTORY) {
            if (pendingRevives.isEmpty() && ++emptyTicks >= 300) return false;
        } else {
            emptyTicks = 0;
        }

        switch (phase) {
            case INTRO -> tickIntro();
            // Both army phases run automatic and expedition reinforcements before the battle
            // director acts.
            case THREE_ARMIES, THRONE_UNSTEADY -> {
                tickAutomaticReinforcement();
                tickExpeditionReinforcements(); NewKingBattleDirector.tick(this);
            }
            case LONE_KING -> NewKingBattleDirector.tick(this);
            case LONE_KING_TRANSITION -> tickLoneKingTransition();
            // issueRewards runs on the first VICTORY tick, and the encounter ends once phaseTick
            // reaches VICTORY_TICKS.
            case VICTORY -> {
                if (!rewardIssued) issueRewards();
                if (phaseTick >= VICTORY_TICKS) return false;
            }
            // RESETTING returns before syncBossState and enforceBoundary.
            case RESETTING -> { return false; }
        }

        syncBossState();
        enforceBoundary();
        return true;
    }

    /**
     * Holds the boss and every legion with m_21557_ and m_20331_ while the boss's health fills,
     * the opening address plays and the three armies arrive one at a time; the final intro tick
     * releases them and starts combat.
     */
    private void tickIntro() {
        NewKingBossEntity boss = boss();
        // Sets RESETTING directly instead of through setPhase, so phaseTick is not reset.
        if (boss == null) { phase = NewKingEncounterPhase.RESETTING; return; }
        // The address key is chosen once, on the first intro tick, and it decides whether the
        // longer telescope intro runs.
        if (phaseTick == 1) {
            openingAddressKey = selectOpeningAddress();
            telescopeOpening = openingAddressKey.equals("message.fantasyweapons.new_king.address.telescope.first");
        }
        int introEndTick = telescopeOpening ? TELESCOPE_INTRO_END_TICK : INTRO_END_TICK;
        boss.m_21557_(true);
        boss.m_20331_(true);
        for (OldKingdomLegionEntity legion : factionLegionEntities()) {
            legion.m_21557_(true);
            legion.m_20331_(true);
            legion.m_6710_(null);
            legion.m_21573_().m_26573_();
        }
        // The boss fills from 1 HP to full along a smoothstep curve during the intro.
        float progress = Mth.m_14036_(phaseTick / (float) introEndTick, 0.0F, 1.0F);
        // Worked values: progress 0.25 gives 0.15625 and progress 0.5 gives 0.5, so health rises
        // slowly at first, fastest mid-intro and slowly again near the end; Math.min keeps it at
        // or below the maximum.
        float easedProgress = progress * progress * (3.0F - 2.0F * progress);
        float awakenedHealth = 1.0F + (boss.m_21233_() - 1.0F) * easedProgress;
        boss.m_21153_(Math.min(boss.m_21233_(), awakenedHealth));
        renderBossAwakening(boss, progress, introEndTick);
        for (ServerPlayer player : activePlayers()) {
            // Reapplied each tick with a 10-tick duration, so the effect lasts only while the
            // intro keeps running.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 4, true, false, false));
        }
        // The normal address shows at tick 16; the telescope opening uses its own lines at ticks
        // 110 and 142 instead.
        if (!telescopeOpening && phaseTick == 16) broadcastOpeningAddress();
        if (phaseTick == 20) spawnOpeningArmy(OldKingdomLegionKind.JINJUN);
        if (phaseTick == 60) spawnOpeningArmy(OldKingdomLegionKind.YUESHEN);
        if (phaseTick == 100) spawnOpeningArmy(OldKingdomLegionKind.HUGUAN);
        if (telescopeOpening) tickTelescopeOpening(boss);
        // At intro end, health is set to the maximum, the first automatic wave is one interval
        // away and the first expedition squad is 600 ticks away, and all expedition prelude flags
        // are reset.
        if (phaseTick >= introEndTick) {
            boss.m_21153_(boss.m_21233_());
            setPhase(NewKingEncounterPhase.THREE_ARMIES);
            automaticReinforcementInterval = RoyalBannerRules.interval(
                    royalBannerMode, totalLivingSoldiers());
            nextAutomaticReinforcementAt = level.m_46467_() + automaticReinforcementInterval;
            nextExpeditionReinforcementAt = level.m_46467_() + EXPEDITION_FIRST_WAVE_TICKS;
            expeditionKillProgress = 0;
            expeditionFirstWaveArrived = false;
            expeditionPreludeCanceled = false;
            expeditionPreludeAnnounced = false;
            expeditionMarchAnnounced = false;
            // A random approach angle is fixed now, so the prelude effects and the first squad
            // share one origin.
            expeditionApproachAngle = level.m_213780_().m_188500_() * 6.2831854820251465D;
            // The long expedition dialogue plays if any present participant lacks the first-clear
            // advancement.
            expeditionUsesFullNarrative = presentParticipants().stream().anyMatch(player ->
                    !AdvancementHelper.hasAdvancementPath(player,
                            "boss_battles/ember_throne_first_clear"));
            boss.m_21557_(false);
            boss.m_20331_(false);
            // Starts the run timer only once; it does nothing in practice.
            startCombatTimer();
            for (OldKingdomLegionEntity legion : factionLegionEntities()) {
                legion.m_21557_(false);
                legion.m_20331_(false);
            }
            level.m_5594_(null, center, SoundEvents.f_11894_,
                    SoundSource.HOSTILE, 1.4F, 0.72F);
        }
    }

    /**
     * True when any stack in the player's f_35974_ list is the Lilith telescope item.
     */
    private static boolean hasLilithTelescope(ServerPlayer player) {
        return player.m_150109_().f_35974_.stream().anyMatch(
                stack -> stack.m_150930_(MyMod.LILITH_TELESCOPE.get()));
    }

    /**
     * Royal banner mode always uses its own key. Otherwise each active player adds one key by
     * priority (King's set, godform, ascension, Starlight set, challenger), plus the telescope key
     * if they carry the telescope, and one entry is picked at random. With a King's-set player
     * holding the telescope and one plain player, the list is king, telescope.first and
     * challenger, one in three each.
     */
    private String selectOpeningAddress() {
        if (royalBannerMode) return "message.fantasyweapons.new_king.address.royal_banner";

        List<String> candidates = new ArrayList<>();
        for (ServerPlayer player : activePlayers()) {
            boolean king = KingsFullSetBonusHandler.isWearingFullKingsSet(player);
            boolean god = GodformHandler.isGodified(player);
            if (king) candidates.add("message.fantasyweapons.new_king.address.king");
            else if (god) candidates.add("message.fantasyweapons.new_king.address.god");
            else if (YingJieAscension.isAscended(player))
                candidates.add("message.fantasyweapons.new_king.address.immortal");
            else if (isWearingFullStarlightSet(player))
                candidates.add("message.fantasyweapons.new_king.address.starlight");
            else candidates.add("message.fantasyweapons.new_king.address.challenger");

            if (hasLilithTelescope(player))
                candidates.add("message.fantasyweapons.new_king.address.telescope.first");
        }
        // No active players on tick 1 leaves the list empty, so the challenger key is used.
        if (candidates.isEmpty()) return "message.fantasyweapons.new_king.address.challenger";
        return candidates.get(level.m_213780_().m_188503_(candidates.size()));
    }

    /**
     * Armor slots are read from index 3 down to 0 as crown, chestplate, leggings and boots; all
     * four must match.
     */
    private static boolean isWearingFullStarlightSet(ServerPlayer player) {
        NonNullList<ItemStack> armor = player.m_150109_().f_35975_;
        return armor.get(3).m_150930_(MyMod.STARLIGHT_CROWN.get())
                && armor.get(2).m_150930_(MyMod.STARLIGHT_CHESTPLATE.get())
                && armor.get(1).m_150930_(MyMod.STARLIGHT_LEGGINGS.get())
                && armor.get(0).m_150930_(MyMod.STARLIGHT_BOOTS.get());
    }

    /**
     * Title timing is 10, 76 and 18 ticks; royal banner mode also sends the rule text as a
     * separate message.
     */
    private void broadcastOpeningAddress() {
        if (openingAddressKey.isBlank()) return;
        Component address = Component.m_237115_(openingAddressKey).m_130944_(
                ChatFormatting.GOLD, ChatFormatting.ITALIC);
        for (ServerPlayer player : activePlayers()) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 76, 18));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(address));
            if (royalBannerMode) player.m_213846_(
                    Component.m_237115_("message.fantasyweapons.new_king.royal_banner.rule")
                            .m_130940_(ChatFormatting.WHITE));
        }
        level.m_5594_(null, center, SoundEvents.f_11880_,
                SoundSource.HOSTILE, 0.65F, 0.62F);
    }

    /**
     * Uses presentParticipants, so defeated and revive-waiting players in the level still see the
     * lines.
     */
    private void broadcastRoyalLine(String translationKey, int fadeIn, int stay, int fadeOut) {
        Component line = Component.m_237115_(translationKey).m_130944_(
                ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (ServerPlayer player : presentParticipants()) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(line));
        }
    }

    /**
     * Expedition lines go out through the mod's own packet, which carries a channel and a speaker,
     * instead of the vanilla title packets.
     */
    private void broadcastExpeditionLine(String translationKey,
                                         ExpeditionDialoguePacket.Channel channel,
                                         ExpeditionDialoguePacket.Speaker speaker,
                                         int fadeIn, int stay, int fadeOut) {
        ExpeditionDialoguePacket packet = new ExpeditionDialoguePacket(channel, speaker,
                Component.m_237115_(translationKey), fadeIn, stay, fadeOut);
        for (ServerPlayer player : presentParticipants()) {
            ModMessages.sendToPlayer(packet, player);
        }
    }

    /**
     * Leaves out abandoned and disconnected players and anyone outside this level; unlike
     * activePlayers, it keeps defeated, spectating and revive-waiting players.
     */
    private List<ServerPlayer> presentParticipants() {
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID participant : participants) {
            if (abandonedParticipants.contains(participant)) continue;
            if (disconnectedParticipants.contains(participant)) continue;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(participant);
            if (player != null && player.m_9236_() == level) players.add(player);
        }
        return players;
    }

    /**
     * Negative delays are treated as 0, so the line shows on the next pending-line tick.
     */
    private void queueRoyalLine(String translationKey, int delayTicks,
                                int fadeIn, int stay, int fadeOut) {
        pendingRoyalLines.add(new PendingRoyalLine(translationKey,
                level.m_46467_() + Math.max(0, delayTicks), fadeIn, stay, fadeOut,
                false, ExpeditionDialoguePacket.Channel.DIALOGUE,
                ExpeditionDialoguePacket.Speaker.NONE));
    }

    /**
     * Uses the same queue as royal lines; the expedition flag makes tickPendingRoyalLines send it
     * through broadcastExpeditionLine.
     */
    private void queueExpeditionLine(String translationKey, int delayTicks,
                                     ExpeditionDialoguePacket.Channel channel,
                                     ExpeditionDialoguePacket.Speaker speaker,
                                     int fadeIn, int stay, int fadeOut) {
        pendingRoyalLines.add(new PendingRoyalLine(translationKey,
                level.m_46467_() + Math.max(0, delayTicks), fadeIn, stay, fadeOut,
                true, channel, speaker));
    }

    /**
     * Every due line is sent in queue order and then removed, so lines due on the same tick go out
     * back to back.
     */
    private void tickPendingRoyalLines() {
        long now = level.m_46467_();
        Iterator<PendingRoyalLine> iterator = pendingRoyalLines.iterator();
        while (iterator.hasNext()) {
            PendingRoyalLine line = iterator.next();
            if (now < line.showAt()) continue;
            if (line.expedition()) {
                broadcastExpeditionLine(line.translationKey(), line.channel(), line.speaker(),
                        line.fadeIn(), line.stay(), line.fadeOut());
            } else {
                broadcastRoyalLine(line.translationKey(), line.fadeIn(), line.stay(), line.fadeOut());
            }
            iterator.remove();
        }
    }

    /**
     * Telescope script on the 210-tick intro: the first line at 110, the second line with a sound
     * at 142, while each champion turns toward the boss during its own window. From 155 to 194,
     * HUGUAN turns toward the active player nearest to it instead.
     */
    private void tickTelescopeOpening(NewKingBossEntity boss) {
        if (phaseTick == 110) {
            broadcastRoyalLine("message.fantasyweapons.new_king.address.telescope.first", 8, 30, 10);
        } else if (phaseTick == 142) {
            broadcastRoyalLine("message.fantasyweapons.new_king.address.telescope.second", 8, 58, 12);
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11880_,
                    SoundSource.HOSTILE, 0.72F, 0.52F);
        }
        if (phaseTick >= 106 && phaseTick <= 158) {
            faceOpeningChampion(OldKingdomLegionKind.JINJUN, boss.m_146892_(), 0.24F);
        }
        if (phaseTick >= 124 && phaseTick <= 190) {
            faceOpeningChampion(OldKingdomLegionKind.YUESHEN, boss.m_146892_(), 0.12F);
        }
        if (phaseTick >= 140 && phaseTick <= 154) {
            faceOpeningChampion(OldKingdomLegionKind.HUGUAN, boss.m_146892_(), 0.16F);
        } else if (phaseTick >= 155 && phaseTick <= 194) {
            OldKingdomLegionEntity huguan = champion(OldKingdomLegionKind.HUGUAN);
            ServerPlayer target = huguan == null ? null : activePlayers().stream()
                    .min(Comparator.comparingDouble(huguan::m_20280_)).orElse(null);
            if (target != null) {
                faceOpeningChampion(OldKingdomLegionKind.HUGUAN, target.m_146892_(), 0.30F);
            }
        }
    }

    /**
     * Each call turns the champion a step. Body yaw and pitch pass turnRate to Mth.m_14189_, and
     * the head uses turnRate times 1.35, capped at 1.0, so 0.30 gives 0.405. A missing champion is
     * skipped; otherwise m_21557_(true) and a navigation stop are applied each call.
     */
    private void faceOpeningChampion(OldKingdomLegionKind kind, Vec3 target, float turnRate) {
        OldKingdomLegionEntity entity = champion(kind);
        if (entity == null) return;
        entity.m_21557_(true);
        entity.m_21573_().m_26573_();
        Vec3 offset = target.m_82546_(entity.m_146892_());
        double horizontal = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
        float targetYaw = (float) (Mth.m_14136_(offset.f_82481_, offset.f_82479_) * 57.2957763671875D) - 90.0F;
        float targetPitch = (float) -(Mth.m_14136_(offset.f_82480_, horizontal) * 57.2957763671875D);
        float bodyYaw = Mth.m_14189_(turnRate, entity.f_20883_, targetYaw);
        entity.m_5618_(bodyYaw);
        entity.m_146922_(bodyYaw);
        entity.m_5616_(Mth.m_14189_(Math.min(1.0F, turnRate * 1.35F),
                entity.m_6080_(), targetYaw));
        entity.m_146926_(Mth.m_14189_(turnRate, entity.m_146909_(), targetPitch));
    }

    /**
     * Effects grow with progress: the ember color moves from 0.58, 0.08, 0.02 at the start to 1.0,
     * 0.66, 0.14 at the end. Rising arms show every even tick, ground particles every 4 ticks, and
     * a ring of 28 dust points with a sound every 35 ticks. One sound plays at tick 1 and a burst
     * at the final tick.
     */
    private void renderBossAwakening(NewKingBossEntity boss, float progress, int introEndTick) {
        Vec3 origin = boss.m_20182_();
        int tick = phaseTick;
        Vector3f emberColor = new Vector3f(0.58F + progress * 0.42F,
                0.08F + progress * 0.58F, 0.02F + progress * 0.12F);
        if ((tick & 1) == 0) {
            double radius = 0.65D + progress * 1.25D;
            double rotation = tick * (0.11D + progress * 0.05D);
            for (int arm = 0; arm < 4; arm++) {
                double angle = rotation + arm * 1.5707964F;
                // Each arm climbs over a 28-tick cycle, and the arms are offset by 7 ticks so they
                // sit at different heights.
                double y = origin.f_82480_ + 0.15D + ((tick + arm * 7) % 28) / 28.0D
                        * (1.4D + progress * 1.2D);
                level.m_8767_(new DustParticleOptions(emberColor, 0.85F + progress * 0.7F),
                        origin.f_82479_ + Math.cos(angle) * radius, y,
                        origin.f_82481_ + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
            }
        }
        if (tick % 4 == 0) {
            level.m_8767_(ParticleTypes.f_175834_, origin.f_82479_, origin.f_82480_ + 0.25D, origin.f_82481_,
                    3 + Mth.m_14143_(progress * 5.0F), 0.7D + progress * 0.5D, 0.12D,
                    0.7D + progress * 0.5D, 0.015D + progress * 0.02D);
            level.m_8767_(ParticleTypes.f_123783_, origin.f_82479_, origin.f_82480_ + 0.1D, origin.f_82481_,
                    2, 0.85D, 0.08D, 0.85D, 0.005D);
        }
        if (tick % 35 == 0) {
            double pulseRadius = 1.0D + progress * 2.15D;
            double pulseY = origin.f_82480_ + 1.55D + progress * 0.45D;
            int points = 28;
            for (int point = 0; point < points; point++) {
                double angle = 6.2831855F * point / points;
                level.m_8767_(new DustParticleOptions(
                                new Vector3f(1.0F, 0.58F + progress * 0.3F, 0.08F), 1.25F + progress),
                        origin.f_82479_ + Math.cos(angle) * pulseRadius, pulseY,
                        origin.f_82481_ + Math.sin(angle) * pulseRadius, 1, 0, 0, 0, 0);
            }
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12376_,
                    SoundSource.HOSTILE, 0.65F + progress * 0.55F,
                    0.55F + progress * 0.75F);
        }
        if (tick == 1) {
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12554_,
                    SoundSource.HOSTILE, 0.85F, 0.52F);
        } else if (tick == introEndTick) {
            level.m_8767_(ParticleTypes.f_123747_,
                    origin.f_82479_, origin.f_82480_ + 1.7D, origin.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123744_,
                    origin.f_82479_, origin.f_82480_ + 1.0D, origin.f_82481_, 56, 1.8D, 1.5D, 1.8D, 0.10D);
        }
    }

    /**
     * Opens the gate, then spawns the champion and four soldiers in formation. A unit that fails
     * to spawn is simply absent, and a failed champion leaves champions without that kind.
     */
    private void spawnOpeningArmy(OldKingdomLegionKind kind) {
        Vec3 gate = gatePosition(kind);
        renderGate(kind, gate, true);
        OldKingdomLegionEntity champion = spawnLegion(kind, true, gate, 20);
        if (champion != null) champions.put(kind, champion.m_20148_());
        for (int index = 0; index < 4; index++) {
            Vec3 offset = formationOffset(kind, index, 4);
            OldKingdomLegionEntity soldier = spawnLegion(kind, false, gate.m_82549_(offset), 20);
            if (soldier != null) soldiers.get(kind).add(soldier.m_20148_());
        }
    }

    /**
     * Every member spawned here, soldiers included, gets the multiplier 1 + 0.30 for each locked
     * participant beyond the first, so four players give 1.9. The entity is placed before the add;
     * a failed add discards it and returns null, and a successful one marks the faction cache
     * stale.
     */
    OldKingdomLegionEntity spawnLegion(OldKingdomLegionKind kind, boolean champion,
                                       Vec3 position, int entranceTicks) {
        double championMultiplier = 1.0D + 0.30D * Math.max(0, lockedParticipantCount - 1);
        OldKingdomLegionEntity entity = NewKingUnitFactory.createLegionMember(
                level, id, kind, champion, championMultiplier);
        if (entity == null) return null;
        // Spawn facing the arena center.
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
                (float) (Mth.m_14136_(center.m_123343_() + 0.5D - position.f_82481_,
                center.m_123341_() + 0.5D - position.f_82479_) * 57.2957763671875D) - 90F, 0F);
        entity.setEntranceTicks(entranceTicks);
        if (!level.m_7967_(entity)) { entity.m_146870_(); return null; }
        factionCacheTick = Long.MIN_VALUE;
        return entity;
    }

    /**
     * Ignored in the sandbox, for a different boss, or after the first confirmed death.
     * Eligibility is updated one last time before bossDeathConfirmed freezes it, the timer
     * finishes, and kill credit goes only to a participant. Victory recipients are captured even
     * if the phase has already moved on, but in that case the death scene and phase change are
     * skipped.
     */
    void onBossKilled(NewKingBossEntity killedBoss, UUID creditedKiller) {
        if (sandbox) return;
        if (bossId == null || !bossId.equals(killedBoss.m_20148_())) return;
        if (bossDeathConfirmed) return;
        updateSoloRegaliaEligibility();
        bossDeathConfirmed = true;
        finishCombatTimer();
        bossKillerId = creditedKiller != null && participants.contains(creditedKiller)
                ? creditedKiller : null;
        allChampionsAliveAtBossDeath = livingChampionCount()
                == OldKingdomLegionKind.values().length;
        victoryRecipients.clear();
        participants.stream()
                .filter(playerId -> !abandonedParticipants.contains(playerId))
                .filter(playerId -> !disconnectedParticipants.contains(playerId))
                .forEach(victoryRecipients::add);
        if (phase == NewKingEncounterPhase.VICTORY || phase == NewKingEncounterPhase.RESETTING) {
            return;
        }
        // Drops queued lines, delayed tasks, abilities and queued waves so nothing from the fight
        // fires during VICTORY; expedition units retreat and the legions start dissolving.
        pendingRoyalLines.clear();
        broadcastRoyalLine("message.fantasyweapons.new_king.death", 10, 62, 22);
        setPhase(NewKingEncounterPhase.VICTORY);
        DelayedTaskScheduler.closeScope(id);
        NewKingAbilityRuntime.cancelEncounter(id);
        pendingWaves.clear();
        beginExpeditionRetreat();
        for (OldKingdomLegionEntity entity : factionLegionEntities()) {
            entity.m_21557_(true);
            entity.m_20331_(true);
            entity.m_6710_(null);
            entity.m_21573_().m_26573_();
            entity.m_20124_(Pose.CROUCHING);
            entity.startDissolving();
        }
        level.m_5594_(null, center, SoundEvents.f_12556_, SoundSource.HOSTILE,
                1.5F, 0.7F);
    }

    /**
     * Ignored in the sandbox and for any champion that is not the tracked one for its kind.
     * firstChampionKill is read before removal: if every kind is still present, this is the first
     * champion to fall.
     */
    void onChampionDeath(OldKingdomLegionEntity entity, UUID creditedKiller) {
        if (sandbox) return;
        OldKingdomLegionKind kind = entity.getLegionKind();
        UUID tracked = champions.get(kind);
        if (tracked == null || !tracked.equals(entity.m_20148_())) return;
        boolean firstChampionKill = champions.size() == OldKingdomLegionKind.values().length;
        // Kill credit counts only for participants.
        if (creditedKiller != null && participants.contains(creditedKiller)) {
            championKills.computeIfAbsent(creditedKiller, ignored -> new HashSet<>()).add(kind);
        }
        champions.remove(kind);
        championDeathOrder.add(kind);
        // Closing the gate and dropping queued waves for this kind stops soldiers from arriving
        // through a fallen champion's gate.
        gates.put(kind, false);
        pendingWaves.removeIf(wave -> wave.kind == kind);
        renderGate(kind, gatePosition(kind), false);
        int remainingChampions = champions.size();
        if (creditedKiller != null && participants.contains(creditedKiller)) {
            ServerPlayer credited =
                    level.m_7654_().m_6846_().m_11259_(creditedKiller);
            if (credited != null) {
                EmberThroneEpilogueManager.recordChampionKill(
                        credited, kind, firstChampionKill, remainingChampions == 0);
            }
        }
        // Two left shows a line keyed by the fallen kind; one left shows a two-part line with the
        // second half 48 ticks later; none left starts the Lone King transition. A death that
        // leaves champions standing moves THREE_ARMIES to THRONE_UNSTEADY.
        if (remainingChampions == 0) {
            startLoneKingTransition();
        } else {
            if (remainingChampions == 2) {
                broadcastRoyalLine("message.fantasyweapons.new_king.champion_first." + kind.m_7912_(),
                        7, 42, 12);
            } else if (remainingChampions == 1) {
                broadcastRoyalLine("message.fantasyweapons.new_king.champion_second.first",
                        7, 40, 10);
                queueRoyalLine("message.fantasyweapons.new_king.champion_second.second",
                        48, 7, 46, 12);
            }
            if (phase == NewKingEncounterPhase.THREE_ARMIES) {
                setPhase(NewKingEncounterPhase.THRONE_UNSTEADY);
            }
        }
    }

    /**
     * Drops the soldier id and marks the faction cache stale; sandbox and normal encounters do the
     * same here.
     */
    void onSoldierDeath(OldKingdomLegionEntity entity) {
        if (sandbox) {
            soldiers.get(entity.getLegionKind()).remove(entity.m_20148_());
            factionCacheTick = Long.MIN_VALUE;
            return;
        }
        soldiers.get(entity.getLegionKind()).remove(entity.m_20148_());
        factionCacheTick = Long.MIN_VALUE;
    }

    /**
     * Counts only during the army phases and only after the first expedition squad has arrived.
     * The cap of 20 means a blocked extra squad cannot bank further progress.
     */
    void recordPlayerFactionKill() {
        if ((phase != NewKingEncounterPhase.THREE_ARMIES
                && phase != NewKingEncounterPhase.THRONE_UNSTEADY)
                || !expeditionFirstWaveArrived) return;
        expeditionKillProgress = Math.min(EXPEDITION_KILL_THRESHOLD, expeditionKillProgress + 1);
    }

    /**
     * Whether the king gets the longer tribute scene depends on soldiers alive at this moment. The
     * prelude, queued lines, abilities, the major lock and queued waves are all cleared, and
     * expedition units retreat. The boss returns to the throne, and arrangeKneelingSoldiers rings
     * the remaining soldiers around the center.
     */
    private void startLoneKingTransition() {
        pendingRoyalLines.clear();
        cancelExpeditionPrelude();
        loneKingHasTribute = totalLivingSoldiers() > 0;
        setPhase(NewKingEncounterPhase.LONE_KING_TRANSITION);
        NewKingAbilityRuntime.cancelEncounter(id);
        majorCaster = null;
        majorLockedUntil = 0L;
        pendingWaves.clear();
        absorbedSoldiers = 0;
        beginExpeditionRetreat();
        NewKingBossEntity boss = boss();
        if (boss != null) {
            boss.m_8127_();
            boss.m_21557_(true);
            boss.m_20331_(true);
            boss.m_6710_(null);
            boss.m_21573_().m_26573_();
            Vec3 thronePosition = thronePosition();
            boss.m_6021_(thronePosition.f_82479_, thronePosition.f_82480_, thronePosition.f_82481_);
        }
        arrangeKneelingSoldiers();
    }

    /**
     * A missing boss switches straight to RESETTING. The throne collapse runs every tick except in
     * practice or the sandbox.
     */
    private void tickLoneKingTransition() {
        NewKingBossEntity boss = boss();
        if (boss == null) { phase = NewKingEncounterPhase.RESETTING; return; }
        boss.m_21557_(true);
        boss.m_20331_(true);
        boss.m_20256_(Vec3.f_82478_);
        if (!isSandbox() && !practice) ThroneCollapse.tick(level, center, phaseTick);
        if (phaseTick % 4 == 0) {
            level.m_8767_(ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_() + 2.2D, boss.m_20189_(),
                    16, 1.1D, 1.0D, 1.1D, 0.025D);
            level.m_8767_(ParticleTypes.f_123745_, boss.m_20185_(), boss.m_20186_() + 1.2D, boss.m_20189_(),
                    8, 1.8D, 0.5D, 1.8D, 0.015D);
        }
        // Tribute timeline: lines at 6 and 50, absorption at 104, lines at 112 and 152, end at
        // 190. Without tribute: lines at 10 and 54, end at 110.
        if (loneKingHasTribute) {
            if (phaseTick == 6) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.return", 8, 38, 10);
            } else if (phaseTick == 50) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.loyalty", 8, 44, 12);
            } else if (phaseTick == 104) {
                absorbRemainingSoldiers();
            } else if (phaseTick == 112) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.absorbed", 8, 38, 10);
            } else if (phaseTick == 152) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.challenge", 8, 50, 12);
            }
        } else if (phaseTick == 10) {
            broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.absorbed", 8, 38, 10);
        } else if (phaseTick == 54) {
            broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.challenge", 8, 46, 12);
        }

        int transitionTicks = loneKingHasTribute
                ? LONE_KING_TRIBUTE_TRANSITION_TICKS : LONE_KING_TRANSITION_TICKS;
        // At the end of the transition, the collapse is cleared, the boss is freed, LONE_KING is
        // set and the war stomp state starts at the current time.
        if (phaseTick >= transitionTicks) {
            if (!isSandbox() && !practice) ThroneCollapse.clear(level, center);
            boss.m_21557_(false);
            boss.m_20331_(false);
            setPhase(NewKingEncounterPhase.LONE_KING);
            NewKingWarStompAbility.enterLoneKing(boss, level.m_46467_());
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12377_.m_203334_(),
                    SoundSource.HOSTILE, 2.0F, 0.55F);
        }
    }

    /**
     * Non-champion legions are placed at evenly spaced angles around the center, with a radius
     * that cycles 6, 7.4 and 8.8 by index modulo 3; the soldier at index 4 sits at 7.4. Each gets
     * Pose.CROUCHING and has m_21563_().m_24946_ aimed 1.8 above the center.
     */
    private void arrangeKneelingSoldiers() {
        List<OldKingdomLegionEntity> remaining = factionLegionEntities().stream()
                .filter(entity -> !entity.isChampion() && entity.m_6084_()).toList();
        for (int index = 0; index < remaining.size(); index++) {
            OldKingdomLegionEntity soldier = remaining.get(index);
            double angle = Math.PI * 2.0D * index / Math.max(1, remaining.size());
            double radius = 6.0D + (index % 3) * 1.4D;
            soldier.m_6021_(center.m_123341_() + 0.5D + Math.cos(angle) * radius,
                    center.m_123342_(),
                    center.m_123343_() + 0.5D + Math.sin(angle) * radius);
            soldier.m_21557_(true);
            soldier.m_20331_(true);
            soldier.m_6710_(null);
            soldier.m_20124_(Pose.CROUCHING);
            soldier.m_21563_().m_24946_(center.m_123341_() + 0.5D,
                    center.m_123342_() + 1.8D, center.m_123343_() + 0.5D);
        }
    }

    /**
     * Each remaining soldier adds one to absorbedSoldiers, draws 13 particle points from its eye
     * to the boss and is removed. The boss then receives absorbedSoldiers * 2 through m_5634_,
     * which is 14 for seven soldiers, and every soldier id set is emptied.
     */
    private void absorbRemainingSoldiers() {
        NewKingBossEntity boss = boss();
        if (boss == null) return;
        for (OldKingdomLegionEntity soldier : factionLegionEntities()) {
            if (soldier.isChampion() || !soldier.m_6084_()) continue;
            absorbedSoldiers++;
            Vec3 from = soldier.m_146892_();
            Vec3 to = boss.m_146892_();
            int points = 12;
            for (int point = 0; point <= points; point++) {
                Vec3 position = from.m_165921_(to, point / (double) points);
                level.m_8767_(ParticleTypes.f_123745_, position.f_82479_, position.f_82480_, position.f_82481_,
                        2, 0.08D, 0.08D, 0.08D, 0.01D);
            }
            soldier.m_146870_();
        }
        boss.m_5634_(absorbedSoldiers * 2.0F);
        for (Set<UUID> ids : soldiers.values()) ids.clear();
    }

    /**
     * Entry point for other code; sandbox encounters never queue waves this way.
     */
    void scheduleReinforcement() { if (!sandbox) scheduleReinforcement(false); }

    // Queues a wave for the open gate with the fewest living soldiers.
    private void scheduleReinforcement(boolean automatic) {
        // Refused outside combat, in LONE_KING, during the 40-tick throttle on manual calls, or
        // when living soldiers plus queued waves would reach the cap; with 20 living, 2 queued and
        // a wave size of 5, the projection is 30. Among open gates the lowest count wins, and ties
        // are broken at random.
        if (!phase.isCombatActive() || phase == NewKingEncounterPhase.LONE_KING
                || (!automatic && level.m_46467_() < nextReinforcementAt)
                || totalLivingSoldiers()
                + pendingWaves.size() * RoyalBannerRules.waveSize(royalBannerMode, totalLivingSoldiers())
                >= RoyalBannerRules.soldierCap(royalBannerMode)) return;
        List<OldKingdomLegionKind> candidates = new ArrayList<>();
        int minimum = Integer.MAX_VALUE;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (!isGateOpen(kind)) continue;
            int count = livingSoldierCount(kind);
            if (count < minimum) { minimum = count; candidates.clear(); }
            if (count == minimum) candidates.add(kind);
        }
        if (candidates.isEmpty()) return;
        OldKingdomLegionKind kind = candidates.get(level.m_213780_().m_188503_(candidates.size()));
        // An outer wave starts from a random point on the expedition ring instead of the gate;
        // RoyalBannerRules decides this from a random float.
        boolean outer = RoyalBannerRules.outerReinforcement(
                royalBannerMode, level.m_213780_().m_188501_());
        Vec3 outerOrigin = outer ? expeditionOrigin(false) : null;
        // The wave lands 20 ticks later. The manual throttle is pushed ahead even for automatic
        // calls, and the boss records which kind is coming.
        pendingWaves.add(new PendingWave(kind, level.m_46467_() + 20L, outer, outerOrigin));
        nextReinforcementAt = level.m_46467_() + 40L;
        NewKingBossEntity boss = boss();
        if (boss != null) boss.setReinforcementKind(kind.index());
        if (outer) renderOuterReinforcement(kind, outerOrigin);
        else renderGate(kind, gatePosition(kind), true);
    }

    /**
     * When army size changes the interval, the pending deadline moves by the difference: a
     * deadline 150 ticks away becomes 110 ticks away if the interval drops from 200 to 160. Once
     * the deadline is due, the next one is set one interval out and an automatic wave is
     * requested, which skips the manual throttle.
     */
    private void tickAutomaticReinforcement() {
        long now = level.m_46467_();
        int interval = RoyalBannerRules.interval(royalBannerMode, totalLivingSoldiers());
        // Shift the pending deadline when the interval changes with army size.
        nextAutomaticReinforcementAt += interval - automaticReinforcementInterval;
        automaticReinforcementInterval = interval;
        if (now < nextAutomaticReinforcementAt) return;
        nextAutomaticReinforcementAt = now + interval;
        scheduleReinforcement(true);
    }

    /**
     * After the first squad, one squad spawns every 600 ticks, and another whenever 20 kill
     * progress has been banked. Kill progress is spent only if that squad really spawns, so at the
     * cap it retries every tick. A timed squad blocked by the cap still resets the 600-tick timer.
     */
    private void tickExpeditionReinforcements() {
        long now = level.m_46467_();
        // A deadline at or below zero, such as the -1 left by cancelExpeditionPrelude, is rebuilt
        // from now.
        if (nextExpeditionReinforcementAt <= 0L) {
            nextExpeditionReinforcementAt = now + (expeditionFirstWaveArrived
                    ? EXPEDITION_FIRST_WAVE_TICKS : EXPEDITION_INTERVAL_TICKS);
        }
        if (!expeditionFirstWaveArrived) {
            tickExpeditionPrelude(now);
            return;
        }
        if (now >= nextExpeditionReinforcementAt) {
            nextExpeditionReinforcementAt = now + EXPEDITION_INTERVAL_TICKS;
            spawnExpeditionSquad(false);
        }
        if (expeditionKillProgress >= EXPEDITION_KILL_THRESHOLD && spawnExpeditionSquad(false)) {
            expeditionKillProgress -= EXPEDITION_KILL_THRESHOLD;
        }
    }

    /**
     * Counts down to the first squad. The horn line and sound come at 120 ticks left, and the flag
     * line and sounds at 60. Once the horn has sounded, approach effects show every 10 ticks with
     * progress 1 - remaining / 120, which is 0.5 at 60 ticks left. At zero it tries each tick
     * until a full squad lands.
     */
    private void tickExpeditionPrelude(long now) {
        if (expeditionPreludeCanceled) return;
        long remaining = nextExpeditionReinforcementAt - now;
        Vec3 origin = expeditionOrigin(true);
        if (!expeditionPreludeAnnounced
                && remaining <= EXPEDITION_PRELUDE_TICKS) {
            expeditionPreludeAnnounced = true;
            broadcastExpeditionLine("message.fantasyweapons.expedition.prelude.horn",
                    ExpeditionDialoguePacket.Channel.NARRATION,
                    ExpeditionDialoguePacket.Speaker.NONE, 5, 40, 10);
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_12355_.m_203334_(),
                    SoundSource.PLAYERS, 5.4F, 0.72F);
        }
        if (!expeditionMarchAnnounced && remaining <= EXPEDITION_MARCH_TICKS) {
            expeditionMarchAnnounced = true;
            broadcastExpeditionLine("message.fantasyweapons.expedition.prelude.flags",
                    ExpeditionDialoguePacket.Channel.NARRATION,
                    ExpeditionDialoguePacket.Speaker.NONE, 5, 42, 10);
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11977_, SoundSource.PLAYERS, 4.8F, 0.86F);
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11677_, SoundSource.PLAYERS, 4.4F, 0.74F);
        }
        if (expeditionPreludeAnnounced && now % 10L == 0L) {
            renderExpeditionApproach(origin, Mth.m_14008_(
                    1.0D - remaining / (double) EXPEDITION_PRELUDE_TICKS, 0.0D, 1.0D));
        }
        if (remaining <= 0L && spawnExpeditionSquad(true)) {
            expeditionFirstWaveArrived = true;
            expeditionKillProgress = 0;
            nextExpeditionReinforcementAt = now + EXPEDITION_INTERVAL_TICKS;
            queueFirstExpeditionDialogue();
        }
    }

    /**
     * Works only before the first squad. It stops the prelude for good and announces the
     * cancellation only if the horn line was already shown.
     */
    private void cancelExpeditionPrelude() {
        if (expeditionFirstWaveArrived || expeditionPreludeCanceled) return;
        expeditionPreludeCanceled = true;
        nextExpeditionReinforcementAt = -1L;
        expeditionKillProgress = 0;
        if (expeditionPreludeAnnounced) {
            broadcastExpeditionLine("message.fantasyweapons.expedition.prelude.canceled",
                    ExpeditionDialoguePacket.Channel.NARRATION,
                    ExpeditionDialoguePacket.Speaker.NONE, 5, 44, 10);
        }
    }

    /**
     * Players who have cleared before get two short lines, at 8 and 58 ticks. Otherwise nine lines
     * follow 44 ticks apart, from 8 up to 8 + 8 * 44 = 360 ticks.
     */
    private void queueFirstExpeditionDialogue() {
        if (!expeditionUsesFullNarrative) {
            queueExpeditionLine("message.fantasyweapons.expedition.short.first", 8,
                    ExpeditionDialoguePacket.Channel.DIALOGUE,
                    ExpeditionDialoguePacket.Speaker.NONE, 4, 34, 8);
            queueExpeditionLine("message.fantasyweapons.expedition.short.second", 58,
                    ExpeditionDialoguePacket.Channel.DIALOGUE,
                    ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN, 4, 38, 8);
            return;
        }
        ExpeditionLine[] lines = {
                new ExpeditionLine("message.fantasyweapons.expedition.arrival",
                        ExpeditionDialoguePacket.Channel.NARRATION,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.soldier.city",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.CROWNLESS_EXPEDITION),
                new ExpeditionLine("message.fantasyweapons.expedition.archer.land",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.soldier.living",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.captain.arrived",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN),
                new ExpeditionLine("message.fantasyweapons.expedition.captain.conquest",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.captain.returned",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine("message.fantasyweapons.expedition.king",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NEW_KING),
                new ExpeditionLine("message.fantasyweapons.expedition.captain.answer",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN)
        };
        for (int index = 0; index < lines.length; index++) {
            ExpeditionLine line = lines[index];
            queueExpeditionLine(line.translationKey(), 8 + index * 44, line.channel(),
                    line.speaker(), 4, 30, 8);
        }
    }

    // The first wave keeps the angle picked at intro end so the prelude effects match the arrival point.
    private Vec3 expeditionOrigin(boolean firstWave) {
        double angle = firstWave && !Double.isNaN(expeditionApproachAngle)
                ? expeditionApproachAngle
                : level.m_213780_().m_188500_() * 6.2831854820251465D;
        // The first squad appears exactly 76 blocks out; later squads and outer waves appear 76 to
        // 83 blocks out, all 0.5 below the m_82512_ point of center.
        double radius = firstWave ? 76.0D : 76.0D + level.m_213780_().m_188500_() * 7.0D;
        return Vec3.m_82512_(center).m_82520_(
                Math.cos(angle) * radius, -0.5D, Math.sin(angle) * radius);
    }

    /**
     * Builds an approaching banner at origin: a pole of 11 dust points that rises with progress,
     * four rows of side points whose column count grows with progress, two plumes 3.2 blocks to
     * either side, and ground particles.
     */
    private void renderExpeditionApproach(Vec3 origin, double progress) {
        Vec3 inward = Vec3.m_82512_(center).m_82546_(origin)
                .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
        DustParticleOptions ivory = new DustParticleOptions(
                new Vector3f(0.94F, 0.93F, 0.86F), 0.75F + (float) progress * 0.75F);
        double rise = 0.8D + progress * 1.4D;
        for (int point = 0; point <= 10; point++) {
            sendExpeditionParticle(ivory,
                    origin.m_82520_(0.0D, 0.25D + point * rise / 10.0D, 0.0D), 1, 0, 0, 0, 0);
        }
        int columns = 3 + Mth.m_14107_(progress * 4.0D);
        for (int row = 0; row < 4; row++) {
            for (int column = 1; column <= columns; column++) {
                Vec3 point = origin.m_82520_(0.0D, 0.25D + rise - row * 0.20D, 0.0D)
                        .m_82549_(side.m_82490_(column * 0.22D));
                sendExpeditionParticle(ivory, point, 1, 0, 0, 0, 0);
            }
        }
        for (int echo = -1; echo <= 1; echo += 2) {
            Vec3 echoOrigin = origin.m_82549_(side.m_82490_(echo * 3.2D));
            sendExpeditionParticle(ivory,
                    echoOrigin.m_82520_(0.0D, 0.9D + progress, 0.0D), 5, 0.08D, 0.65D, 0.08D, 0.0D);
        }
        sendExpeditionParticle(ParticleTypes.f_123796_,
                origin.m_82520_(0.0D, 0.15D, 0.0D), 5 + Mth.m_14107_(progress * 8.0D),
                2.4D, 0.12D, 2.4D, 0.02D);
    }

    // Sent with force so participants see the effects from across the arena.
    private void sendExpeditionParticle(ParticleOptions particle, Vec3 position, int count,
                                        double spreadX, double spreadY, double spreadZ,
                                        double speed) {
        // Sent once for each present participant, with the boolean flag set to true; nothing is
        // sent when no one is present.
        for (ServerPlayer player : presentParticipants()) {
            level.m_8624_(player, particle, true, position.f_82479_, position.f_82480_, position.f_82481_,
                    count, spreadX, spreadY, spreadZ, speed);
        }
    }

    // Spawns a full squad or nothing: a partial squad is removed again.
    private boolean spawnExpeditionSquad(boolean firstWave) {
        // Refused at 40 living expedition units and during both Lone King phases.
        if (livingExpeditionCount() >= EXPEDITION_SOFT_CAP
                || phase == NewKingEncounterPhase.LONE_KING_TRANSITION
                || phase == NewKingEncounterPhase.LONE_KING) return false;
        Vec3 origin = expeditionOrigin(firstWave);
        Vec3 inward = Vec3.m_82512_(center).m_82546_(origin)
                .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
        List<ExpeditionLegionEntity> spawnedUnits = new ArrayList<>();
        // Index 0 is the captain, in row 0 at the middle. Indexes 1 to 9 fill rows 1 to 3, three
        // wide at -1.75, 0 and 1.75, with rows 1.65 blocks apart toward the center. Index 5 has
        // formationIndex 4, so it sits in row 2 at lateral 0. The last index is also the archer.
        int units = EXPEDITION_SQUAD_SIZE;
        for (int index = 0; index < units; index++) {
            boolean captain = index == 0;
            boolean archer = index == units - 1;
            int formationIndex = Math.max(0, index - 1);
            int row = captain ? 0 : 1 + formationIndex / 3;
            double lateral = captain ? 0.0D : ((formationIndex % 3) - 1) * 1.75D;
            Vec3 position = origin.m_82549_(inward.m_82490_(row * 1.65D)).m_82549_(side.m_82490_(lateral));
            ExpeditionLegionEntity unit =
                    NewKingUnitFactory.createExpeditionMember(level, id, captain, archer);
            if (unit == null) continue;
            float yaw = (float) (Mth.m_14136_(inward.f_82481_, inward.f_82479_) * 57.2957763671875D) - 90.0F;
            unit.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0F);
            // In the first wave the captain has no entrance ticks and the others wait 30, and the
            // captain leaps toward a point 10 blocks inward; later squads all use 20.
            unit.setEntranceTicks(firstWave ? (captain ? 0 : 30) : 20);
            if (!level.m_7967_(unit)) { unit.m_146870_(); continue; }
            expeditionUnits.add(unit.m_20148_());
            expeditionCacheTick = Long.MIN_VALUE;
            spawnedUnits.add(unit);
            if (firstWave && captain) {
                unit.startArrivalLeap(position.m_82549_(inward.m_82490_(10.0D)));
            }
        }
        // All or nothing: if fewer than 10 units spawned, the partial squad is removed and its ids
        // forgotten.
        if (spawnedUnits.size() != EXPEDITION_SQUAD_SIZE) {
            for (ExpeditionLegionEntity unit : spawnedUnits) {
                expeditionUnits.remove(unit.m_20148_());
                unit.m_146870_();
            }
            expeditionCacheTick = Long.MIN_VALUE;
            return false;
        }
        sendExpeditionParticle(new DustParticleOptions(
                        new Vector3f(0.94F, 0.91F, 0.74F), 1.75F),
                origin.m_82520_(0.0D, 0.4D, 0.0D), 100, 3.2D, 1.6D, 3.2D, 0.03D);
        sendExpeditionParticle(ParticleTypes.f_123759_,
                origin.m_82520_(0.0D, 0.6D, 0.0D), 56, 2.5D, 1.0D, 2.5D, 0.045D);
        if (firstWave) {
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11980_,
                    SoundSource.PLAYERS, 4.8F, 0.74F);
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11677_, SoundSource.PLAYERS, 4.4F, 0.92F);
        } else {
            // Later squads cycle through the horn variants.
            Holder<SoundEvent> horn = SoundEvents.f_215702_
                    .get(Math.floorMod(expeditionHornIndex++,
                            SoundEvents.f_215702_.size()));
            level.m_5594_(null, BlockPos.m_274446_(origin), horn.m_203334_(),
                    SoundSource.PLAYERS, 5.0F, 1.0F);
        }
        return true;
    }

    /**
     * Drops ids whose entity is gone or fails m_6084_, and marks the cache stale when its living
     * total disagrees with the tracked ids; the tactics still run on the list fetched at the
     * start.
     */
    private void tickExpeditionForces() {
        List<ExpeditionLegionEntity> units = expeditionLegionEntities();
        expeditionUnits.removeIf(unitId -> {
            Entity entity = level.m_8791_(unitId);
            return !(entity instanceof ExpeditionLegionEntity unit) || !unit.m_6084_();
        });
        if (expeditionLivingTotal != expeditionUnits.size()) {
            expeditionCacheTick = Long.MIN_VALUE;
        }
        ExpeditionArmyTactics.tick(this, units);
    }

    private void beginExpeditionRetreat() {
        for (ExpeditionLegionEntity unit : expeditionLegionEntities()) unit.beginRetreat();
    }

    /**
     * Returns the living total from the per-tick expedition cache, refreshing the cache first if
     * needed.
     */
    int livingExpeditionCount() {
        expeditionLegionEntities();
        return expeditionLivingTotal;
    }
    int expeditionKillProgress() { return expeditionKillProgress; }
    /**
     * Returns -1 outside the army phases; otherwise the ticks until the next squad, never below 0.
     */
    int expeditionReinforcementTicks() {
        if (phase != NewKingEncounterPhase.THREE_ARMIES
                && phase != NewKingEncounterPhase.THRONE_UNSTEADY) return -1;
        return (int) Math.max(0L, nextExpeditionReinforcementAt - level.m_46467_());
    }

    /**
     * Each due wave is removed first and then dropped if its gate has closed or a Lone King phase
     * has begun. The amount is the wave size limited by the room left under the cap. Gate waves
     * also clear tracked player blocks within 5.5 horizontally and 8 vertically of the gate.
     */
    private void tickPendingWaves() {
        if (pendingWaves.isEmpty()) return;
        Iterator<PendingWave> iterator = pendingWaves.iterator();
        while (iterator.hasNext()) {
            PendingWave wave = iterator.next();
            if (level.m_46467_() < wave.spawnAt) continue;
            iterator.remove();
            if (!isGateOpen(wave.kind) || phase == NewKingEncounterPhase.LONE_KING_TRANSITION
                    || phase == NewKingEncounterPhase.LONE_KING) continue;
            int available = Math.max(0, RoyalBannerRules.soldierCap(royalBannerMode)
                    - totalLivingSoldiers());
            int amount = Math.min(RoyalBannerRules.waveSize(royalBannerMode, totalLivingSoldiers()),
                    available);
            Vec3 origin = wave.outer ? wave.origin : gatePosition(wave.kind);
            if (!wave.outer) destroyPlayerPlacedBlocks(origin, 5.5D, 8.0D);
            int spawned = 0;
            for (int index = 0; index < amount; index++) {
                OldKingdomLegionEntity soldier = spawnLegion(wave.kind, false,
                        origin.m_82549_(wave.outer ? outerFormationOffset(origin, index, amount)
                                : formationOffset(wave.kind, index, amount)), 12);
                if (soldier != null) {
                    soldiers.get(wave.kind).add(soldier.m_20148_());
                    spawned++;
                }
            }
            // In royal banner mode, a wave that spawned at least one soldier counts toward its
            // kind. An outer wave adds an officer while fewer than 6 are alive for that kind; a
            // gate wave asks RoyalBannerRules.officerDue. The officer takes the slot after the
            // soldiers and is not stored in soldiers, so only the faction cache counts it.
            if (royalBannerMode && spawned > 0) {
                int completed = officerWaves.merge(wave.kind, 1, Integer::sum);
                refreshFactionCache();
                int livingOfficersForKind = livingOfficers.getOrDefault(wave.kind, 0);
                boolean officerDue = wave.outer
                        ? livingOfficersForKind < 6
                        : RoyalBannerRules.officerDue(completed, livingOfficersForKind);
                if (officerDue) {
                    OldKingdomLegionEntity officer = spawnLegion(wave.kind, false,
                            origin.m_82549_(wave.outer
                                    ? outerFormationOffset(origin, amount, amount + 1)
                                    : formationOffset(wave.kind, amount, amount + 1)), 12);
                    if (officer != null) {
                        officer.initializeBannerOfficer();
                        if (wave.outer) officer.triggerRallyNow();
                        factionCacheTick = Long.MIN_VALUE;
                    }
                }
            }
        }
        // The boss's reinforcement marker goes back to -1 only once no waves remain queued.
        if (pendingWaves.isEmpty()) {
            NewKingBossEntity boss = boss();
            if (boss != null) boss.setReinforcementKind(-1);
        }
    }

    // Only one major ability may run at a time across the encounter.
    boolean tryReserveMajor(Entity caster, int durationTicks) {
        // The lock lasts the ability's duration plus 30 ticks, so a duration of 40 at time 1000
        // locks until 1070. A holder whose lock has expired is cleared first; the current holder
        // cannot reserve again while its lock lasts. With kingOverride in the sandbox, the king
        // always gets the lock, and the expiry only moves later.
        long now = level.m_46467_();
        if (kingOverride && sandbox && caster.m_20148_().equals(bossId)) {
            majorCaster = caster.m_20148_();
            majorLockedUntil = Math.max(majorLockedUntil, now + durationTicks + 30L);
            return true;
        }
        if (majorCaster != null && now >= majorLockedUntil) majorCaster = null;
        if (majorCaster != null && now < majorLockedUntil) return false;
        majorCaster = caster.m_20148_();
        majorLockedUntil = now + durationTicks + 30L;
        return true;
    }

    void releaseMajor(Entity caster) { releaseMajor(caster.m_20148_()); }

    /**
     * Only the holder can release. The boss in LONE_KING may act again 8 ticks later, even if that
     * shortens the lock; any other caster leaves a gap of at least 30 ticks.
     */
    void releaseMajor(UUID casterId) {
        if (majorCaster == null || !majorCaster.equals(casterId)) return;
        majorCaster = null;
        majorLockedUntil = phase == NewKingEncounterPhase.LONE_KING
                && casterId.equals(bossId)
                ? level.m_46467_() + 8L
                : Math.max(majorLockedUntil, level.m_46467_() + 30L);
    }

    long majorReadyTick() { return majorLockedUntil; }

    /**
     * True while casterId holds a lock that has not expired.
     */
    boolean majorHeldBy(UUID casterId) {
        return majorCaster != null && majorCaster.equals(casterId)
                && level.m_46467_() < majorLockedUntil;
    }

    /**
     * Also clears a holder whose lock has expired; in the sandbox with kingOverride it always
     * answers true.
     */
    boolean majorAvailable() {
        if (kingOverride && sandbox) return true;
        if (majorCaster != null && level.m_46467_() >= majorLockedUntil) majorCaster = null;
        return majorCaster == null && level.m_46467_() >= majorLockedUntil;
    }

    /**
     * A missing boss, or one that fails m_6084_, switches to RESETTING outside VICTORY. A champion
     * that vanished without onChampionDeath closes its gate with no kill credit or death-order
     * entry. If it was the last one during combat outside LONE_KING, the Lone King transition
     * starts.
     */
    private void validateEntities() {
        NewKingBossEntity boss = boss();
        if ((boss == null || !boss.m_6084_()) && phase != NewKingEncounterPhase.VICTORY
                && phase != NewKingEncounterPhase.RESETTING) {
            phase = NewKingEncounterPhase.RESETTING;
        }
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            UUID championId = champions.get(kind);
            Entity entity = championId == null ? null : level.m_8791_(championId);
            if (championId != null && (!(entity instanceof OldKingdomLegionEntity champion)
                    || !champion.m_6084_())) {
                champions.remove(kind);
                gates.put(kind, false);
                if (champions.isEmpty() && phase.isCombatActive()
                        && phase != NewKingEncounterPhase.LONE_KING) {
                    startLoneKingTransition();
                }
            }
            pruneSoldiers(kind);
        }
    }

    private void pruneSoldiers(OldKingdomLegionKind kind) {
        soldiers.get(kind).removeIf(entityId -> {
            Entity entity = level.m_8791_(entityId);
            return !(entity instanceof OldKingdomLegionEntity legion) || !legion.m_6084_();
        });
    }

    // Scales boss and champion health with the locked party size.
    private void refreshHealthScaling() {
        // The boss's target health is 500 plus 40 percent for each extra locked participant, so
        // three players give 900; the boss is then set to 1 health for the intro fill. Champions
        // get 30 percent more per extra player and keep their current health ratio, never going
        // below 1: a champion at half health stays at half.
        NewKingBossEntity boss = boss();
        if (boss != null) {
            double bossEffectiveTarget = 500.0D * (1.0D
                    + 0.40D * Math.max(0, lockedParticipantCount - 1));
            boss.m_21051_(Attributes.f_22276_).m_22100_(
                    NewKingBossEntity.baseHealthForTarget(bossEffectiveTarget));
            boss.m_21153_(1.0F);
        }
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            OldKingdomLegionEntity champion = champion(kind);
            if (champion == null) continue;
            double previousMax = champion.m_21233_();
            double ratio = previousMax <= 0.0D ? 1.0D : champion.m_21223_() / previousMax;
            double scaled = NewKingUnitFactory.championBaseHealth(kind)
                    * (1.0D + 0.30D * Math.max(0, lockedParticipantCount - 1));
            champion.m_21051_(Attributes.f_22276_).m_22100_(scaled);
            champion.m_21153_((float) Math.max(1.0D, scaled * ratio));
        }
    }

    /**
     * Copies the encounter state onto the boss entity. Each champion's health goes over as
     * round(health / max * 1000), so half health is 500 and a dead champion is 0. It also sends
     * bit masks of living champions and of kinds with soldiers, plus the counts, revives,
     * expedition figures and phase.
     */
    private void syncBossState() {
        NewKingBossEntity boss = boss();
        if (boss == null) return;
        int championMask = 0;
        int armyMask = 0;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            OldKingdomLegionEntity champion = champion(kind);
            if (champion != null) {
                championMask |= kind.bit();
                boss.setChampionHealth(kind, Mth.m_14045_(
                        Math.round(champion.m_21223_() / champion.m_21233_() * 1000.0F),
                        0, 1000));
            } else {
                boss.setChampionHealth(kind, 0);
            }
            if (livingSoldierCount(kind) > 0) armyMask |= kind.bit();
        }
        boss.setChampionMask(championMask);
        boss.setArmyMask(armyMask);
        boss.setSoldierCount(totalLivingSoldiers());
        boss.setRemainingRevives(remainingRevives);
        boss.setExpeditionCount(livingExpeditionCount());
        boss.setExpeditionKillProgress(expeditionKillProgress);
        boss.setExpeditionReinforcementTicks(expeditionReinforcementTicks());
        boss.setExpeditionArrived(expeditionFirstWaveArrived);
        boss.setEncounterPhase(phase);
    }

    // Pulls players back inside the arena cylinder and height band.
    private void enforceBoundary() {
        Vec3 centerPosition = Vec3.m_82512_(center);
        // Horizontal limit of 94 blocks and a height band from the center's height to 32 above. A
        // player outside the ring is moved to 91 blocks out on the same bearing; a player only
        // outside the band keeps their horizontal spot and is moved to clampedY.
        double maximum = 94.0D;
        double maximumSqr = maximum * maximum;
        for (ServerPlayer player : activePlayers()) {
            Vec3 horizontal = new Vec3(player.m_20185_() - centerPosition.f_82479_, 0.0D,
                    player.m_20189_() - centerPosition.f_82481_);
            boolean outsideHorizontal = horizontal.m_82556_() > maximumSqr;
            double clampedY = Mth.m_14008_(player.m_20186_(), center.m_123342_(), center.m_123342_() + 32.0D);
            boolean outsideVertical = Math.abs(clampedY - player.m_20186_()) > 0.01D;
            if (!outsideHorizontal && !outsideVertical) continue;
            Vec3 clamped = outsideHorizontal
                    ? horizontal.m_82541_().m_82490_(maximum - 3.0D) : horizontal;
            player.m_6021_(centerPosition.f_82479_ + clamped.f_82479_, clampedY,
                    centerPosition.f_82481_ + clamped.f_82481_);
            player.m_20256_(Vec3.f_82478_);
            level.m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.0D,
                    player.m_20189_(), 24, 0.7D, 1.0D, 0.7D, 0.04D);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12376_,
                    SoundSource.PLAYERS, 0.7F, 0.55F);
        }
        enforceExpeditionBoundary();
    }

    /**
     * The limit is 96 minus margin but never below 8, so a margin of 8 gives 88. Positions inside
     * are returned unchanged; others are moved onto the limit circle on the same bearing, at their
     * own height.
     */
    Vec3 clampExpeditionPosition(Vec3 candidate, double margin) {
        Vec3 centerPosition = Vec3.m_82512_(center);
        double maximum = Math.max(8.0D, 96.0D - margin);
        Vec3 horizontal = new Vec3(candidate.f_82479_ - centerPosition.f_82479_, 0.0D,
                candidate.f_82481_ - centerPosition.f_82481_);
        if (horizontal.m_82556_() <= maximum * maximum) return candidate;
        Vec3 clamped = horizontal.m_82541_().m_82490_(maximum);
        return new Vec3(centerPosition.f_82479_ + clamped.f_82479_, candidate.f_82480_,
                centerPosition.f_82481_ + clamped.f_82481_);
    }

    /**
     * Units past 88 blocks are pulled in with a margin of 8, which places them at exactly 88, and
     * their navigation is stopped.
     */
    private void enforceExpeditionBoundary() {
        double maximum = 88.0D;
        Vec3 centerPosition = Vec3.m_82512_(center);
        double maximumSqr = maximum * maximum;
        for (UUID unitId : expeditionUnits) {
            Entity raw = level.m_8791_(unitId);
            if (!(raw instanceof ExpeditionLegionEntity unit) || !unit.m_6084_()) continue;
            Vec3 horizontal = new Vec3(unit.m_20185_() - centerPosition.f_82479_, 0.0D,
                    unit.m_20189_() - centerPosition.f_82481_);
            if (horizontal.m_82556_() <= maximumSqr) continue;
            Vec3 safe = clampExpeditionPosition(unit.m_20182_(), 8.0D);
            unit.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
            unit.m_20256_(Vec3.f_82478_);
            unit.m_21573_().m_26573_();
        }
    }

    /**
     * Runs once, after a confirmed boss death. Party names come from EmberThroneRoomManager, or
     * else from the recipients online now, sorted. Each online recipient gets rewards, a clear
     * record and the clear memory, plus the solo record under a solo lock, the title while still
     * eligible, the victory message and the advancements.
     */
    private void issueRewards() {
        if (!bossDeathConfirmed || rewardIssued) return;
        rewardIssued = true;
        List<String> partyNames = EmberThroneRoomManager.participantNames(id);
        if (partyNames.isEmpty()) {
            partyNames = victoryRecipients.stream()
                    .map(victoryId -> level.m_7654_().m_6846_().m_11259_(victoryId))
                    .filter(Objects::nonNull)
                    .map(victoryPlayer -> victoryPlayer.m_36316_().getName())
                    .sorted()
                    .toList();
        }
        for (UUID recipientId : victoryRecipients) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(recipientId);
            if (player == null) continue;
            boolean firstClear = !AdvancementHelper.hasAdvancementPath(player,
                    "boss_battles/ember_throne_first_clear");
            EmberThroneRewardService.grantVictoryRewards(player, firstClear, partyNames);
            // Malice comes from the frozen timer conditions, or from the current level bounded to
            // 0 through 3 when no timer ran.
            EmberThroneRunRecords.recordClear(player,
                    timerConditions != null ? timerConditions.malice()
                            : Math.min(3, Math.max(0, WorldMaliceHandler.getCurrentMaliceLevel())),
                    lockedParticipantCount == 1);
            EmberThroneEpilogueManager.recordClearMemory(
                    player, lockedParticipantCount, level.m_46791_(), encounterTick,
                    championDeathOrder, partyNames, recipientId.equals(bossKillerId),
                    deathsThisRun.contains(recipientId), player.m_21205_());
            if (lockedParticipantCount == 1) {
                EmberThroneEpilogueManager.recordSoloClear(player);
            }
            if (throneAboveThroneEligible.contains(recipientId)) {
                PlayerTitleService.unlockPermanent(
                        player, "throne_above_throne", true);
            }
            player.m_213846_(Component.m_237115_(
                    "message.fantasyweapons.new_king.victory"));
            awardBossAdvancements(player);
        }
    }

    // A solo player stays eligible only while wearing the full King's set without dying or leaving.
    private void updateSoloRegaliaEligibility() {
        // Set up once, on the first INTRO tick, and only under a solo lock; players wearing the
        // full King's set at that point are the only candidates. After that, eligibility can only
        // be lost, through leaving the level, any death or revive, defeat, disconnection,
        // abandonment or removing the set. It freezes at the boss's death.
        if (!soloRegaliaTrackingInitialized) {
            if (phase != NewKingEncounterPhase.INTRO || phaseTick < 1) return;
            soloRegaliaTrackingInitialized = true;
            if (lockedParticipantCount == 1) {
                for (UUID participantId : participants) {
                    ServerPlayer player =
                            level.m_7654_().m_6846_().m_11259_(participantId);
                    if (player != null
                            && KingsFullSetBonusHandler.isWearingFullKingsSet(player)) {
                        soloRegaliaEligible.add(participantId);
                    }
                }
            }
        }
        if (soloRegaliaEligible.isEmpty() || bossDeathConfirmed) return;
        soloRegaliaEligible.removeIf(playerId -> {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            return player == null
                    || player.m_9236_() != level
                    || deathsThisRun.contains(playerId)
                    || defeatedParticipants.contains(playerId)
                    || disconnectedParticipants.contains(playerId)
                    || abandonedParticipants.contains(playerId)
                    || !KingsFullSetBonusHandler.isWearingFullKingsSet(player);
        });
    }

    /**
     * Clears everyone if m_7035_ turns false or malice falls below 3. Otherwise it drops players
     * who leave the level, abandon, disconnect or put on completed godform armor. Deaths do not
     * remove this eligibility.
     */
    private void updateThroneAboveThroneEligibility() {
        if (throneAboveThroneEligible.isEmpty() || bossDeathConfirmed) return;
        if (!level.m_7654_().m_7035_()
                || WorldMaliceHandler.getCurrentMaliceLevel() < 3) {
            throneAboveThroneEligible.clear();
            return;
        }
        throneAboveThroneEligible.removeIf(playerId -> {
            ServerPlayer player =
                    level.m_7654_().m_6846_().m_11259_(playerId);
            return player == null
                    || player.m_9236_() != level
                    || abandonedParticipants.contains(playerId)
                    || disconnectedParticipants.contains(playerId)
                    || wearsCompletedGodformArmor(player);
        });
    }

    /**
     * Any one piece is enough, but a godform item counts only together with its matching
     * apotheosis advancement.
     */
    private static boolean wearsCompletedGodformArmor(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (stack.m_41720_() instanceof WatcherHelmet
                    && AdvancementHelper.hasAdvancement(player,
                    "apotheosis_path_watcher")) {
                return true;
            }
            if (stack.m_41720_() instanceof AzureCommandChestplate
                    && AdvancementHelper.hasAdvancement(player,
                    "apotheosis_path_azure")) {
                return true;
            }
            if (stack.m_41720_() instanceof WhiteAsh
                    && AdvancementHelper.hasAdvancement(player,
                    "apotheosis_path_rejects")) {
                return true;
            }
            if (stack.m_41720_() instanceof DivineBoots
                    && AdvancementHelper.hasAdvancement(player,
                    "apotheosis_path_divine")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every recipient gets the first-clear path and new_king, and solo regalia holders get two
     * more. Only the credited killer unlocks the title and aura data, plus capture_the_king if
     * every champion was alive at the kill and slay_generals if that player killed every champion
     * kind.
     */
    private void awardBossAdvancements(ServerPlayer player) {
        AdvancementHelper.awardAdvancementPath(player,
                "boss_battles/ember_throne_first_clear");
        AdvancementHelper.awardAdvancement(player, "new_king");
        if (lockedParticipantCount == 1
                && soloRegaliaEligible.contains(player.m_20148_())) {
            AdvancementHelper.awardAdvancementPath(player,
                    "boss_battles/king_meets_king");
            AdvancementHelper.awardAdvancement(player, "unworthy_throne");
        }
        if (!player.m_20148_().equals(bossKillerId)) return;
        // The slayer also takes up the Lone King's aura, shown over the King's full set.
        PlayerDataAccess.update(player, data -> {
            data.setKingSlayerTitleUnlocked(true);
            data.setLoneKingAuraUnlocked(true);
        }, true);
        if (allChampionsAliveAtBossDeath) {
            AdvancementHelper.awardAdvancementPath(player,
                    "boss_battles/capture_the_king");
        }
        if (championKills.getOrDefault(player.m_20148_(), Set.of()).size()
                == OldKingdomLegionKind.values().length) {
            AdvancementHelper.awardAdvancementPath(player,
                    "boss_battles/slay_generals");
        }
    }

    /**
     * Tears down everything tied to this encounter: the knight brain, delayed tasks, abilities,
     * tactics, mounts, and this encounter's faction and expedition entities. It then clears the
     * bookkeeping and removes tracked player blocks from the world. Participant sets and the phase
     * stay as they are.
     */
    void dispose() {
        ArenaKnightBrain.dispose(level, knightId);
        knightId = null;
        DelayedTaskScheduler.closeScope(id);
        NewKingAbilityRuntime.cancelEncounter(id);
        NewKingArmyTactics.clear(id);
        NewKingAbilityRuntime.cleanupArenaMounts(level, arenaBounds());
        for (Entity entity : level.m_6249_((Entity) null, arenaBounds(),
                candidate -> (candidate instanceof BossFactionEntity faction
                        && faction.getEncounterId().equals(id))
                        || (candidate instanceof ExpeditionLegionEntity expedition
                        && expedition.getEncounterId().equals(id)))) {
            entity.m_146870_();
        }
        bossId = null;
        pendingWaves.clear();
        pendingRevives.clear();
        entryPoints.clear();
        champions.clear();
        throneAboveThroneEligible.clear();
        soldiers.values().forEach(Set::clear);
        officerWaves.clear(); livingOfficers.clear(); nextOfficerVoiceAt = 0L;
        targetCache = List.of();
        factionCache = List.of();
        factionSoldierCounts.clear();
        factionSoldierTotal = 0;
        expeditionCache = List.of();
        expeditionLivingTotal = 0;
        expeditionPlanTick = Long.MIN_VALUE;
        expeditionUnits.clear();
        clearPlayerPlacedBlocks();
    }

    /**
     * Calls m_7471_ on every tracked position without checking what is there now, then forgets
     * them all.
     */
    private void clearPlayerPlacedBlocks() {
        for (BlockPos position : playerPlacedBlocks) {
            level.m_7471_(position, false);
        }
        playerPlacedBlocks.clear();
    }

    /**
     * Box around center passed through m_82377_ with 112, 64 and 112; cache queries, cleanup and
     * the target list all use it.
     */
    AABB arenaBounds() {
        return new AABB(center).m_82377_(112.0D, 64.0D, 112.0D);
    }

    /**
     * Practice offsets the throne by 4 and 1.5 from the champion's return point; otherwise it is
     * 3.5 blocks along +Z from the middle of the center block.
     */
    Vec3 thronePosition() {
        if (practice && practiceReturnPosition != null) {
            return practiceReturnPosition.m_82520_(4.0D, 0.0D, 1.5D);
        }
        return new Vec3(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 3.5D);
    }

    /**
     * This encounter's legions in the arena box that pass m_6084_, rebuilt at most once per level
     * tick.
     */
    List<OldKingdomLegionEntity> factionLegionEntities() {
        refreshFactionCache();
        return factionCache;
    }

    // Cached once per game tick.
    List<ExpeditionLegionEntity> expeditionLegionEntities() {
        long gameTime = level.m_46467_();
        if (expeditionCacheTick != gameTime) {
            expeditionCacheTick = gameTime;
            expeditionCache = level.m_6443_(ExpeditionLegionEntity.class, arenaBounds(),
                    entity -> entity.m_6084_()
                            && entity.getEncounterId().equals(id));
            expeditionLivingTotal = expeditionCache.size();
        }
        return expeditionCache;
    }

    // Rebuilds the per-tick legion cache; banner officers are counted apart from regular soldiers.
    private void refreshFactionCache() {
        // Champions are skipped, officers are counted per kind in livingOfficers, and everyone
        // else counts toward factionSoldierCounts and the total.
        long gameTime = level.m_46467_();
        if (factionCacheTick == gameTime) return;
        factionCacheTick = gameTime;
        factionCache = level.m_6443_(OldKingdomLegionEntity.class, arenaBounds(),
                member -> member.m_6084_() && member.getEncounterId().equals(id));
        factionSoldierCounts.clear();
        livingOfficers.clear();
        factionSoldierTotal = 0;
        for (OldKingdomLegionEntity entity : factionCache) {
            if (entity.isChampion()) continue;
            if (entity.isBannerOfficer()) { livingOfficers.merge(entity.getLegionKind(), 1, Integer::sum); continue; }
            factionSoldierCounts.merge(entity.getLegionKind(), 1, Integer::sum);
            factionSoldierTotal++;
        }
    }

    /**
     * Throttle that answers true at most every 5 ticks: true at 100 means false from 101 through
     * 104 and true again at 105.
     */
    boolean shouldRefreshExpeditionPlan() {
        long gameTime = level.m_46467_();
        if (gameTime < expeditionPlanTick) return false;
        expeditionPlanTick = gameTime + 5L;
        return true;
    }

    /**
     * Sandbox: units of every rival squad in the area, and none while idle, in ceasefire or
     * without a rival. Practice: only the opponent, if inside the area. Normal: a per-tick list of
     * this encounter's non-retreating expedition units, active players and participants' summons,
     * filtered to a box of the given radius horizontally and 32 vertically.
     */
    List<LivingEntity> validTargets(Vec3 around, double radius) {
        if (sandbox) {
            if (rivalSide == null || !sandboxLive || sandboxCeasefire) return List.of();
            AABB area = new AABB(around, around).m_82377_(radius, 32.0D, radius);
            List<LivingEntity> foes = new ArrayList<>();
            for (NewKingEncounter squad : EmberArena.squads(rivalSide)) {
                squad.addOwnUnits(foes, area, true);
            }
            return foes;
        }
        if (practice) {
            Entity entity = practiceOpponentId == null ? null : level.m_8791_(practiceOpponentId);
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) return List.of();
            AABB area = new AABB(around, around).m_82377_(radius, 32.0D, radius);
            return area.m_82390_(target.m_20182_()) ? List.of(target) : List.of();
        }
        long gameTime = level.m_46467_();
        if (targetCacheTick != gameTime) {
            targetCacheTick = gameTime;
            Set<UUID> activeParticipants = activeParticipantIds();
            Set<UUID> summonOwners = new HashSet<>(participants);
            summonOwners.removeAll(defeatedParticipants);
            summonOwners.removeAll(abandonedParticipants);
            // Players must be active, while summons only need an owner who is neither defeated nor
            // abandoned, so summons of disconnected or revive-waiting players can still be
            // targeted.
            targetCache = level.m_6443_(LivingEntity.class, arenaBounds(), entity ->
                    entity.m_6084_() && (entity instanceof ExpeditionLegionEntity expedition
                            && expedition.getEncounterId().equals(id) && !expedition.isRetreating()
                            || NewKingCombatRules.isParticipantOrSummon(entity,
                            entity instanceof Player ? activeParticipants : summonOwners)));
        }
        AABB area = new AABB(around, around).m_82377_(radius, 32.0D, radius);
        return targetCache.stream().filter(Entity::m_6084_)
                .filter(entity -> area.m_82390_(entity.m_20182_())).toList();
    }

    ServerLevel level() { return level; }

    /**
     * True once the boss's death is confirmed, including while VICTORY is still running.
     */
    boolean wasVictorious() { return bossDeathConfirmed; }

    /**
     * Gate offsets from center in x and z: JINJUN at 0, -32; YUESHEN at -28, 18; HUGUAN at 28, 18.
     */
    Vec3 gatePosition(OldKingdomLegionKind kind) {
        return switch (kind) {
            case JINJUN -> Vec3.m_82539_(center.m_7918_(0, 0, -32));
            case YUESHEN -> Vec3.m_82539_(center.m_7918_(-28, 0, 18));
            case HUGUAN -> Vec3.m_82539_(center.m_7918_(28, 0, 18));
        };
    }

    /**
     * Lays out rows of three from the gate toward the center, starting 2 blocks in, with slots 1.8
     * apart. Index 0 of four sits 2 inward and -1.8 to the side; a single unit (total 1) has
     * lateral 0 because Math.min(1, 0) is 0. The fallback direction covers a gate at the center.
     */
    private Vec3 formationOffset(OldKingdomLegionKind kind, int index, int total) {
        Vec3 gate = gatePosition(kind);
        Vec3 inward = Vec3.m_82512_(center).m_82546_(gate).m_82542_(1.0D, 0.0D, 1.0D);
        if (inward.m_82556_() < 0.01D) inward = new Vec3(0.0D, 0.0D, 1.0D);
        inward = inward.m_82541_();
        Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
        double row = index / 3.0D;
        double lateral = ((index % 3) - Math.min(1, total - 1)) * 1.8D;
        return inward.m_82490_(2.0D + row * 1.8D).m_82549_(side.m_82490_(lateral));
    }

    /**
     * Same layout as formationOffset, but measured from any origin, such as an outer wave's
     * starting point.
     */
    private Vec3 outerFormationOffset(Vec3 origin, int index, int total) {
        Vec3 inward = Vec3.m_82512_(center).m_82546_(origin)
                .m_82542_(1.0D, 0.0D, 1.0D);
        if (inward.m_82556_() < 0.01D) inward = new Vec3(0.0D, 0.0D, 1.0D);
        inward = inward.m_82541_();
        Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
        double row = index / 3.0D;
        double lateral = ((index % 3) - Math.min(1, total - 1)) * 1.8D;
        return inward.m_82490_(2.0D + row * 1.8D).m_82549_(side.m_82490_(lateral));
    }

    /**
     * Colors and pitches are fixed per kind; opening sends more and larger particles and a
     * different sound than closing.
     */
    void renderGate(OldKingdomLegionKind kind, Vec3 position, boolean opening) {
        Vector3f color = switch (kind) {
            case JINJUN -> new Vector3f(1.0F, 0.46F, 0.08F);
            case YUESHEN -> new Vector3f(0.36F, 0.68F, 1.0F);
            case HUGUAN -> new Vector3f(0.94F, 0.26F, 0.38F);
        };
        level.m_8767_(new DustParticleOptions(color, opening ? 1.8F : 1.1F),
                position.f_82479_, position.f_82480_ + 0.2D, position.f_82481_, opening ? 90 : 45,
                2.4D, 1.8D, 2.4D, 0.02D);
        level.m_8767_(opening ? ParticleTypes.f_123760_ : ParticleTypes.f_123762_,
                position.f_82479_, position.f_82480_ + 1.0D, position.f_82481_, opening ? 80 : 35,
                2.2D, 1.5D, 2.2D, 0.08D);
        level.m_5594_(null, BlockPos.m_274446_(position),
                opening ? SoundEvents.f_11860_ : SoundEvents.f_11738_,
                SoundSource.HOSTILE, opening ? 1.2F : 0.9F,
                switch (kind) { case JINJUN -> 0.72F; case YUESHEN -> 1.15F; case HUGUAN -> 1.42F; });
    }

    /**
     * An outer wave gets dust in its kind's color and a loud sound at its ring point instead of
     * gate effects.
     */
    private void renderOuterReinforcement(OldKingdomLegionKind kind, Vec3 position) {
        Vector3f color = switch (kind) {
            case JINJUN -> new Vector3f(1.0F, 0.46F, 0.08F);
            case YUESHEN -> new Vector3f(0.36F, 0.68F, 1.0F);
            case HUGUAN -> new Vector3f(0.94F, 0.26F, 0.38F);
        };
        level.m_8767_(new DustParticleOptions(color, 1.7F),
                position.f_82479_, position.f_82480_ + 0.4D, position.f_82481_, 80, 2.5D, 1.2D, 2.5D, 0.025D);
        level.m_8767_(ParticleTypes.f_123796_,
                position.f_82479_, position.f_82480_ + 0.2D, position.f_82481_, 36, 2.1D, 0.2D, 2.1D, 0.035D);
        level.m_5594_(null, BlockPos.m_274446_(position),
                SoundEvents.f_11977_, SoundSource.HOSTILE, 4.2F, 0.82F);
    }

    /**
     * Runs once per encounter and never in practice. The conditions recorded here are reused for
     * the clear record and the timer packets, so later malice changes do not alter them.
     */
    private void startCombatTimer() {
        if (practice || combatStartedAt >= 0L) return;
        combatStartedAt = level.m_46467_();
        timerConditions = new EmberThroneRunRecords.Conditions(
                level.m_7654_().m_7035_(),
                level.m_46791_().m_19028_(),
                royalBannerMode,
                Math.min(3, Math.max(0, WorldMaliceHandler.getCurrentMaliceLevel())));
        for (ServerPlayer player : presentParticipants()) syncCombatTimer(player);
    }

    /**
     * Sends the original start time, so a player synced later sees the same elapsed time; skipped
     * after the boss's death or for a player outside this level.
     */
    void syncCombatTimer(ServerPlayer player) {
        if (practice || combatStartedAt < 0L || bossDeathConfirmed
                || timerConditions == null || player.m_9236_() != level) return;
        ModMessages.sendToPlayer(new EmberThroneTimerPacket(
                id, EmberThroneTimerPacket.Action.START, combatStartedAt,
                0L, 0L, false, timerConditions), player);
    }

    /**
     * Elapsed time is never negative; each present participant gets a separate result from
     * EmberThroneRunRecords.finish, with best time and record flag.
     */
    private void finishCombatTimer() {
        if (practice || combatStartedAt < 0L || timerConditions == null) return;
        long elapsed = Math.max(0L, level.m_46467_() - combatStartedAt);
        for (ServerPlayer player : presentParticipants()) {
            EmberThroneRunRecords.Result result =
                    EmberThroneRunRecords.finish(player, timerConditions, elapsed);
            ModMessages.sendToPlayer(new EmberThroneTimerPacket(
                    id, EmberThroneTimerPacket.Action.FINISH, combatStartedAt,
                    result.elapsedTicks(), result.bestTicks(), result.newRecord(),
                    timerConditions), player);
        }
    }

    /**
     * Acts only while a timer is running and the boss is alive, telling present participants to
     * drop it.
     */
    void cancelCombatTimer() {
        if (practice || combatStartedAt < 0L || bossDeathConfirmed
                || timerConditions == null) return;
        for (ServerPlayer player : presentParticipants()) {
            ModMessages.sendToPlayer(new EmberThroneTimerPacket(
                    id, EmberThroneTimerPacket.Action.CANCEL, combatStartedAt,
                    0L, 0L, false, timerConditions), player);
        }
    }

    /**
     * Leaving the army phases cancels LoneKingAbilityDirector work when field(this) holds. Every
     * change resets phaseTick, which the intro, transition and VICTORY timelines count from.
     */
    private void setPhase(NewKingEncounterPhase newPhase) {
        if (LoneKingAbilityDirector.field(this)
                && newPhase != NewKingEncounterPhase.THREE_ARMIES
                && newPhase != NewKingEncounterPhase.THRONE_UNSTEADY) {
            LoneKingAbilityDirector.cancel(id());
        }
        phase = newPhase;
        phaseTick = 0;
        NewKingBossEntity boss = boss();
        if (boss != null) boss.setEncounterPhase(newPhase);
    }

    /**
     * outer and origin go together: origin is the ring point for an outer wave and null for a gate
     * wave.
     */
    private record PendingWave(OldKingdomLegionKind kind, long spawnAt,
                               boolean outer, Vec3 origin) {}

    /**
     * readyAt is a level time; returnMode is the game mode restored once the wait ends.
     */
    private record PendingRevive(long readyAt, GameType returnMode) {}

    /**
     * Shared by royal and expedition lines; channel and speaker only matter when expedition is
     * true.
     */
    private record PendingRoyalLine(String translationKey, long showAt,
                                    int fadeIn, int stay, int fadeOut,
                                    boolean expedition,
                                    ExpeditionDialoguePacket.Channel channel,
                                    ExpeditionDialoguePacket.Speaker speaker) {}

    private record ExpeditionLine(String translationKey,
                                  ExpeditionDialoguePacket.Channel channel,
                                  ExpeditionDialoguePacket.Speaker speaker) {}
}
