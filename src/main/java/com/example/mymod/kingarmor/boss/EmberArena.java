/*
 * Runs one shared sandbox arena in which a host and invited players place fighters for two sides
 * on a round field and then watch them fight. Players come in through handle, open or join.
 * Entering saves a return point in persistent data, teleports the player to the arena level and
 * grants flight. Leaving, logging out, drifting away (caught in tick), logging back in or
 * respawning undoes this. One static Session holds the roster, each side's sandbox encounters and
 * a state that tick moves from EDIT through COUNTDOWN and FIGHT to ENDED. The session is dropped
 * by end once nobody is present. The Forge handlers act only on fighters of the session's
 * encounters: they block, cap or record damage, and trigger slow motion and replays. Series code
 * stages and starts bouts through the package-level methods.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaFeedPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberArenaStatsPacket;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Controls the enclosed ember arena, built on the New King arena and its encounters.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EmberArena {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * SLOT picks the arena position through NewKingArena.centerForSlot and is passed to every
     * sandbox encounter. MAX_PER_SIDE caps roster entries per side when placing by hand.
     * FIELD_RADIUS bounds where units may be placed. WALL_RADIUS is where wall pushes fighters
     * back, two blocks beyond the placement circle.
     */
    static final int SLOT = -2; private static final int MAX_PER_SIDE = 120; public static final double WALL_RADIUS = 42.0; private static final double FIELD_RADIUS = 40.0;
    /**
     * Persistent-data key holding the saved return point; it exists only between entering and the
     * next restore.
     */
    private static final String RETURN = "fantasyweapons:ember_arena_return";
    /**
     * Ticket type that tick re-adds around the field centre every 20 game ticks, so the arena
     * chunks stay loaded while a session exists.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9465_(
            "fantasyweapons_ember_arena", Comparator.comparingLong(ChunkPos::m_45588_), 100);
    /**
     * Holds a player's UUID only for the length of the teleport call in transfer or restore, with
     * removal in finally. isAuthorizedTransfer is therefore true only while this class itself
     * moves the player.
     */
    private static final Set<UUID> AUTHORIZED_TRANSFERS = new HashSet<>();
    public static final int CORPSE_TICKS = 70;

    private EmberArena() {}

    /**
     * One roster slot: side, unit type, fixed spawn point and facing. entity is the spawned
     * fighter's UUID; it is null before spawning and after disposeBout. max is the fighter's
     * health total taken when the fight starts, which healthLeft uses once the entity no longer
     * resolves.
     */
    private static final class Entry {
        final EmberArenaKinds.Side side; final EmberArenaKinds.Unit unit; final Vec3 at; final float yaw; UUID entity; float max;
        Entry(final EmberArenaKinds.Side side, final EmberArenaKinds.Unit unit, final Vec3 at, final float yaw) {
            this.side = side; this.unit = unit; this.at = at; this.yaw = yaw;
        }
    }

    /**
     * All state of one open arena. It is created by ensureSession and discarded by end.
     */
    private static final class Session {
        final ServerLevel level; final BlockPos center; final List<Entry> roster = new ArrayList<>();
        /**
         * Options a new session starts with; any option not listed here starts off.
         */
        final EnumSet<EmberArenaKinds.Option> options = EnumSet.of(EmberArenaKinds.Option.HARDCORE, EmberArenaKinds.Option.LEFT_LONE_KING, EmberArenaKinds.Option.RIGHT_LONE_KING, EmberArenaKinds.Option.INTRO, EmberArenaKinds.Option.SLOW_MOTION, EmberArenaKinds.Option.REPLAY);
        /**
         * present maps players standing in the arena to their current role. guests holds
         * invitations and keeps them after a guest leaves. Insertion order fixes the order of the
         * guest list sent to the host.
         */
        final Map<UUID, EmberArenaKinds.Role> present = new LinkedHashMap<>(); final Map<UUID, EmberArenaKinds.Role> guests = new LinkedHashMap<>();
        /**
         * One list of sandbox encounters per side, plus one UUID per side that every encounter of
         * that side shares; newBout refills both.
         */
        final EnumMap<EmberArenaKinds.Side, List<NewKingEncounter>> squads = new EnumMap<>(EmberArenaKinds.Side.class); final EnumMap<EmberArenaKinds.Side, UUID> sideIds = new EnumMap<>(EmberArenaKinds.Side.class);
        /**
         * countdown is in ticks. winner stays -1 until finish. replayAt is the game time of a
         * queued replay, or -1 when none is queued.
         */
        EmberArenaKinds.State state = EmberArenaKinds.State.EDIT; int stateTick; int countdown = 60; int clock; int winner = -1; long replayAt = -1L;
        /**
         * Index into EmberArenaKinds.INTENSITY, kept in range by floorMod wherever it is set.
         */
        int intensity = 1;
        /**
         * damage and limit come from series staging; 0 means the intensity table applies and there
         * is no time limit. overtimeFall records the first side to lose a fighter in overtime.
         */
        int damage; int limit; boolean overtime; EmberArenaKinds.Side overtimeFall; EmberArenaKinds.Finish finish = EmberArenaKinds.Finish.KNOCKOUT;
        Session(final ServerLevel level) {
            this.level = level;
            this.center = NewKingArena.centerForSlot(SLOT);
        }
        /**
         * Collects the encounters of both sides into a fresh list, so callers may iterate it while
         * squads change.
         */
        List<NewKingEncounter> all() { final List<NewKingEncounter> all = new ArrayList<>(); this.squads.values().forEach(all::addAll); return all; }
        boolean ours(final UUID encounterId) { return this.sideOf(encounterId) != null; }
        /**
         * Linear search over every side's encounters; null means the encounter does not belong to
         * this session.
         */
        EmberArenaKinds.Side sideOf(final UUID encounterId) { for (final Map.Entry<EmberArenaKinds.Side, List<NewKingEncounter>> side : this.squads.entrySet()) for (final NewKingEncounter squad : side.getValue()) if (squad.id().equals(encounterId)) return side.getKey(); return null; }
        /**
         * Players arrive 26 blocks from the centre along +z.
         */
        Vec3 entrance() { return Vec3.m_82539_(this.center.m_7918_(0, 0, 26)); }
    }

    /**
     * The single open session, or null while the arena is closed. prepared stays true from the
     * first sandbox build until the server stops, so the sandbox is built once per run.
     */
    private static Session session;
    private static boolean prepared;

    /**
     * Both checks are false while no session exists, so invitations only count while the arena is
     * open.
     */
    public static boolean isPresent(final UUID playerId) { return session != null && session.present.containsKey(playerId); }
    public static boolean isInvited(final UUID playerId) { return session != null && session.guests.containsKey(playerId); }

    public static boolean isAuthorizedTransfer(final UUID playerId) { return AUTHORIZED_TRANSFERS.contains(playerId); }

    /** The squads fighting under the given side id. */
    static List<NewKingEncounter> squads(final UUID sideId) {
        // Maps a per-bout side id back to that side's encounters. newBout draws fresh ids, so an
        // id from an earlier bout finds nothing and yields an empty list.
        if (session == null) return List.of();
        for (final Map.Entry<EmberArenaKinds.Side, UUID> side : session.sideIds.entrySet()) {
            if (side.getValue().equals(sideId)) return session.squads.getOrDefault(side.getKey(), List.of());
        }
        return List.of();
    }

    static boolean isArenaEncounter(final UUID encounterId) { return session != null && session.ours(encounterId); }

    /**
     * Access-allowed players are always HOST. Everyone else gets their invited role, or NONE when
     * not invited or when no session exists.
     */
    private static EmberArenaKinds.Role roleOf(final ServerPlayer player) {
        if (EmberArenaAccess.allowed(player)) return EmberArenaKinds.Role.HOST;
        return session == null ? EmberArenaKinds.Role.NONE : session.guests.getOrDefault(player.m_20148_(), EmberArenaKinds.Role.NONE);
    }

    /**
     * Entry point for client actions. REQUEST and UNLOCK deal with access. OPEN, LEAVE, SPECTATE
     * and DIRECTOR_MOVE act only for players already present. SERIES needs a present host. All
     * other actions go to the role-checked director path.
     */
    public static void handle(final ServerPlayer player, final EmberArenaActionPacket packet) {
        switch (packet.action()) {
            case REQUEST -> {
                if (EmberArenaAccess.allowed(player)) { open(player); break; }
                if (EmberArenaAccess.locked(player)) { tell(player, "locked"); break; }
                // The player is neither allowed nor locked out, so the client is asked for the
                // password.
                ModMessages.sendToPlayer(EmberArenaStatePacket.password(), player);
            }
            case UNLOCK -> {
                if (EmberArenaAccess.locked(player)) { tell(player, "locked"); break; }
                // A correct password opens the arena at once. Otherwise the player is told
                // "locked" if access is now locked, else "wrong".
                if (EmberArenaAccess.tryUnlock(player, packet.text())) {
                    // Resend the command tree now that access changed.
                    player.f_8924_.m_129892_().m_82095_(player);
                    tell(player, "unlocked");
                    open(player);
                    break;
                }
                tell(player, EmberArenaAccess.locked(player) ? "locked" : "wrong");
            }
            case OPEN -> { if (isPresent(player.m_20148_())) send(player, true); }
            case LEAVE -> { if (isPresent(player.m_20148_())) leave(player); }
            case SPECTATE -> { if (isPresent(player.m_20148_())) spectate(player); }
            case DIRECTOR_MOVE -> { if (isPresent(player.m_20148_()) && packet.at() != null) directorMove(player, packet.at(), packet.yaw()); }
            case SERIES -> {
                // Only the host starts or stops a series.
                if (session == null || session.present.get(player.m_20148_()) != EmberArenaKinds.Role.HOST) return;
                // A nonzero b starts a series in the format chosen by a; zero stops the running
                // series.
                if (packet.b() != 0) EmberTournament.start(player.f_8924_, EmberTournament.format(packet.a()));
                else EmberTournament.stop();
            }
            // Director actions fall through here; direct checks presence and role itself.
            default -> direct(player, packet);
        }
    }

    /** Director actions for a present player whose role allows directing. */
    private static void direct(final ServerPlayer player, final EmberArenaActionPacket packet) {
        if (session == null || !isPresent(player.m_20148_())) return;
        final EmberArenaKinds.Role role = session.present.get(player.m_20148_());
        // Watchers stop here. INVITE and REVOKE further require HOST below.
        if (!role.directs()) return;
        // A running series owns the roster and settings.
        if (EmberTournament.active()) switch (packet.action()) {
            case PLACE, REMOVE, START, RESET, CLEAR, LOAD, INTENSITY -> {
                tell(player, "series_busy");
                return;
            }
            default -> {}
        }
        switch (packet.action()) {
            case PLACE -> place(player, packet.a(), packet.b(), packet.at());
            case REMOVE -> remove(player, packet.a());
            case START -> start(player);
            case RESET -> reset();
            // The roster is emptied before reset, so reset has nothing to respawn and the field
            // ends up empty.
            case CLEAR -> { session.roster.clear(); reset(); }
            case LOAD -> loadPreset(player, packet.a());
            // floorMod wraps any index into the table. With three entries, -1 becomes 2 and 4
            // becomes 1.
            case INTENSITY -> { session.intensity = Math.floorMod(packet.a(), EmberArenaKinds.INTENSITY.length); broadcast(); }
            case OPTION -> option(packet.a(), packet.b() != 0);
            case SAVE -> savePreset(player, packet.a());
            case INVITE -> { if (role == EmberArenaKinds.Role.HOST) invite(player, packet.subject(), packet.a()); }
            case REVOKE -> { if (role == EmberArenaKinds.Role.HOST) revokeGuest(player, packet.subject()); }
            default -> {}
        }
    }

    /** Opens the arena screen, entering the arena first if the player has a role. */
    public static void open(final ServerPlayer player) {
        if (isPresent(player.m_20148_())) { send(player, true); return; }
        final EmberArenaKinds.Role role = roleOf(player);
        // A player with no role gets no reply at all.
        if (role == EmberArenaKinds.Role.NONE) return;
        enter(player, role);
    }

    /** An invited player walks in from wherever they are. */
    public static boolean join(final ServerPlayer player) {
        // An invitation only lasts as long as the session, because end drops the session together
        // with its guests.
        if (session == null || !session.guests.containsKey(player.m_20148_())) return false;
        enter(player, roleOf(player));
        return true;
    }

    /** A player tied up in another dungeon, throne room, encounter or epilogue cannot enter. */
    private static boolean busyElsewhere(final ServerPlayer player) {
        final UUID id = player.m_20148_();
        return DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", id)
                || EmberThroneRoomManager.roomIdForPlayer(id).isPresent()
                || NewKingEncounterManager.hasReservedParticipant(id)
                || EmberThroneEpilogueManager.isVisiting(id);
    }

    private static void enter(final ServerPlayer player, final EmberArenaKinds.Role role) {
        // Entry is refused while the player is busy elsewhere or fails the m_20159_ check.
        if (busyElsewhere(player) || player.m_20159_()) {
            tell(player, "busy");
            return;
        }
        // The first entrant creates the session. A null result means the arena dimension is not
        // loaded.
        final Session current = ensureSession(player.f_8924_);
        if (current == null) { tell(player, "missing"); return; }

        // Snapshot of where the player is and how they play: dimension, position, rotation, game
        // mode, and the mayfly and invulnerable flags that restore reads back.
        final CompoundTag back = new CompoundTag();
        back.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        back.m_128347_("x", player.m_20185_()); back.m_128347_("y", player.m_20186_()); back.m_128347_("z", player.m_20189_());
        back.m_128350_("yaw", player.m_146908_()); back.m_128350_("pitch", player.m_146909_());
        back.m_128405_("mode", player.f_8941_.m_9290_().m_46392_());
        back.m_128379_("mayfly", player.m_150110_().f_35936_);
        back.m_128379_("invulnerable", player.m_150110_().f_35934_);
        // Written only when no return point exists yet. A point left over from an unrestored stay
        // is kept, so the player still goes back to the place they first came from.
        if (!player.getPersistentData().m_128441_(RETURN)) player.getPersistentData().m_128365_(RETURN, back);
        current.present.put(player.m_20148_(), role);

        final Vec3 spawn = current.entrance();
        // Arrival faces yaw 180 through transfer, which marks the teleport as authorized.
        transfer(player, current.level, spawn, 180.0F);
        // Flight is granted after the teleport and momentum is zeroed, so the player hovers at the
        // entrance.
        direct(player); player.m_20256_(Vec3.f_82478_);
        // The command tree is resent because command access depends on presence.
        player.f_8924_.m_129892_().m_82095_(player);
        tell(player, "welcome");
        send(player, true);
        // Sends the current series state and fan data before telling everyone else about the new
        // arrival.
        ModMessages.sendToPlayer(EmberTournament.packet(), player);
        EmberArenaFans.send(player);
        broadcast();
        LOGGER.info("Ember arena: {} entered as {}", player.m_36316_().getName(), role);
    }

    /** Grants arena flight and invulnerability. */
    private static void direct(final ServerPlayer player) {
        // Registers the arena flight source, then sets invulnerability and flying directly;
        // reconcile settles the final flight state with any other sources.
        FlightSourceManager.register(player, FLIGHT);
        player.m_150110_().f_35934_ = true;
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        FlightSourceManager.reconcile(player);
    }

    /**
     * Valid only while the player is present and in the arena dimension, so leaving either lets
     * the flight manager drop it.
     */
    private static final FlightSource FLIGHT = new FlightSource() {
        @Override public String id() { return "fantasyweapons:ember_arena"; }
        @Override public boolean grantsMayfly() { return true; }
        @Override public boolean isStillValid(final ServerPlayer player) {
            return EmberArena.isPresent(player.m_20148_()) && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION);
        }
    };

    private static void leave(final ServerPlayer player) {
        // The player is removed from present before restore, so the later broadcast no longer
        // includes them.
        if (session != null) session.present.remove(player.m_20148_());
        restore(player, true);
        // Tell only the leaver that the arena is gone.
        ModMessages.sendToPlayer(EmberArenaStatePacket.gone(), player);
        player.f_8924_.m_129892_().m_82095_(player);
        // The last player to leave closes the arena; otherwise the remaining players get the
        // updated state.
        if (session != null && session.present.isEmpty()) end(); else broadcast();
    }

    private static void restore(final ServerPlayer player, final boolean teleport) {
        // Without a saved tag there is nothing to undo, so calls for players who never entered do
        // nothing. The tag is removed before any change, so a second call cannot apply it twice.
        final CompoundTag back = player.getPersistentData().m_128469_(RETURN);
        if (back.m_128456_()) return;
        player.getPersistentData().m_128473_(RETURN);
        final GameType mode = GameType.m_46393_(back.m_128451_("mode"));
        // The saved game mode is applied only when it differs from the current one.
        if (player.f_8941_.m_9290_() != mode) player.m_143403_(mode);
        FlightSourceManager.remove(player, FLIGHT.id());
        // Give back the invulnerability the player had before entering.
        if (mode == GameType.SURVIVAL || mode == GameType.ADVENTURE) {
            // Invulnerability is only restored for the survival-like modes; in the other modes it
            // is left as the game mode sets it.
            player.m_150110_().f_35934_ = back.m_128471_("invulnerable");
            player.m_6885_();
        }
        FlightSourceManager.reconcile(player);
        // With teleport false the player keeps their position and only mode and flight are undone;
        // tick and onRespawn use this.
        if (!teleport) return;
        ResourceLocation id = ResourceLocation.m_135820_(back.m_128461_("dimension"));
        // An unparsable id gives null and falls through to the overworld fallback below.
        ServerLevel destination = id == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        Vec3 to = new Vec3(back.m_128459_("x"), back.m_128459_("y"), back.m_128459_("z"));
        // A missing dimension or the arena itself sends the player to the overworld spawn.
        if (destination == null || destination.m_46472_().equals(NewKingArena.DIMENSION)) {
            destination = player.f_8924_.m_129783_();
            final BlockPos spawn = destination.m_220360_();
            to = Vec3.m_82539_(spawn);
        }
        // Loads the destination chunk before the teleport.
        destination.m_46865_(BlockPos.m_274446_(to));
        // Reset fall distance so the return teleport deals no fall damage.
        player.f_19789_ = 0.0F;
        // Marked as an authorized transfer like every arena teleport, and unmarked in finally even
        // if the teleport throws.
        AUTHORIZED_TRANSFERS.add(player.m_20148_());
        try {
            player.m_8999_(destination, to.f_82479_, to.f_82480_, to.f_82481_,
                    back.m_128457_("yaw"), back.m_128457_("pitch"));
        } finally {
            AUTHORIZED_TRANSFERS.remove(player.m_20148_());
        }
    }

    private static void transfer(final ServerPlayer player, final ServerLevel level,
                                 final Vec3 at, final float yaw) {
        AUTHORIZED_TRANSFERS.add(player.m_20148_());
        try {
            // Every entry teleport uses pitch 10 and the caller's yaw.
            player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yaw, 10.0F);
        } finally {
            AUTHORIZED_TRANSFERS.remove(player.m_20148_());
        }
    }

    private static void spectate(final ServerPlayer player) {
        // Spectate toggles. Leaving spectator returns the player to the saved mode, or to
        // adventure when no return point exists. A saved spectator mode becomes creative so the
        // toggle cannot come back to spectator.
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            final CompoundTag back = player.getPersistentData().m_128469_(RETURN);
            final GameType mode = back.m_128456_() ? GameType.ADVENTURE : GameType.m_46393_(back.m_128451_("mode"));
            player.m_143403_(mode == GameType.SPECTATOR ? GameType.CREATIVE : mode);
            direct(player);
            // Keep the player flying after leaving spectator.
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
        } else player.m_143403_(GameType.SPECTATOR);
        send(player, false);
    }

    private static Session ensureSession(final MinecraftServer server) {
        if (session != null) return session;
        final ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) return null;
        final Session fresh = new Session(level);
        // Build the sandbox only once per server run.
        if (!prepared) { NewKingArenaBuilder.prepareSandbox(level, fresh.center); prepared = true; }
        // newBout must run before anything spawns, because squadFor reads session.squads for each
        // side.
        session = fresh; newBout(); return session;
    }

    /** A living king starts alone when that side's lone-king option is on. */
    private static NewKingEncounterPhase phaseFor(final EmberArenaKinds.Side side, final NewKingEncounter squad) {
        // Each side has its own lone-king option.
        final EmberArenaKinds.Option lone = side == EmberArenaKinds.Side.LEFT ? EmberArenaKinds.Option.LEFT_LONE_KING : EmberArenaKinds.Option.RIGHT_LONE_KING;
        final NewKingBossEntity king = squad.boss();
        // A missing or dead king, or the option being off, starts the squad in THRONE_UNSTEADY.
        return king != null && king.m_6084_() && session.options.contains(lone) ? NewKingEncounterPhase.LONE_KING : NewKingEncounterPhase.THRONE_UNSTEADY;
    }

    private static void newBout() {
        session.squads.clear(); session.sideIds.clear();
        // A fresh id per side for every bout.
        for (final EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) { session.squads.put(side, new ArrayList<>()); session.sideIds.put(side, UUID.randomUUID()); }
    }

    private static NewKingEncounter newSquad(final EmberArenaKinds.Side side) {
        // Every new squad starts in THRONE_UNSTEADY; its real phase is set when the countdown
        // ends.
        final NewKingEncounter squad = NewKingEncounter.createSandbox(UUID.randomUUID(), session.level, SLOT, NewKingEncounterPhase.THRONE_UNSTEADY);
        // Each squad gets its own side's id and the opposing side's id, so all squads of one side
        // share an identity.
        squad.setSandboxSides(session.sideIds.get(side), session.sideIds.get(side.other()));
        // New squads take the current hardcore option; option() updates squads that already exist.
        squad.setSandboxHardcore(session.options.contains(EmberArenaKinds.Option.HARDCORE));
        NewKingEncounterManager.registerSandbox(squad); session.squads.get(side).add(squad); return squad;
    }

    private static NewKingEncounter squadFor(final EmberArenaKinds.Side side, final EmberArenaKinds.Unit unit) {
        final List<NewKingEncounter> squads = session.squads.get(side);
        // Non-unique units go to the squad with the fewest legion entities. Given squads holding 5
        // and 3, the second is chosen. A new squad is made only when the side has none.
        if (!unit.unique) return squads.stream().min(Comparator.comparingInt(squad -> squad.factionLegionEntities().size())).orElseGet(() -> newSquad(side));
        for (final NewKingEncounter squad : squads) {
            // A unique unit needs a free slot: KING when the squad has no living boss, KNIGHT when
            // it has no knight, and a champion when that kind's champion slot is empty.
            final boolean room = unit == EmberArenaKinds.Unit.KING ? squad.boss() == null || !squad.boss().m_6084_() : unit == EmberArenaKinds.Unit.KNIGHT ? squad.knight() == null : squad.champion(unit.kind) == null;
            if (room) return squad;
        }
        return newSquad(side);
    }

    private static void disposeBout() {
        // Each squad is taken off live, disposed and unregistered. Roster entries keep their
        // places but lose their entity ids, so reset can spawn them again.
        for (final NewKingEncounter squad : session.all()) { squad.setSandboxLive(false); squad.dispose(); NewKingEncounterManager.unregisterSandbox(squad.id()); }
        session.squads.values().forEach(List::clear);
        for (final Entry entry : session.roster) entry.entity = null;
    }

    /**
     * Left-side units face yaw -90 and right-side units face 90.
     */
    private static float facing(final EmberArenaKinds.Side side) { return side == EmberArenaKinds.Side.LEFT ? -90.0F : 90.0F; }

    /**
     * Returns false when the squad could not spawn the unit; callers then drop or never add the
     * entry.
     */
    private static boolean spawn(final Entry entry) {
        final NewKingEncounter side = squadFor(entry.side, entry.unit);
        final LivingEntity unit = entry.unit == EmberArenaKinds.Unit.KING ? side.spawnSandboxKing(entry.at, entry.yaw) : entry.unit == EmberArenaKinds.Unit.KNIGHT ? side.spawnSandboxKnight(entry.at, entry.yaw) : side.spawnSandboxLegion(entry.unit.kind, entry.unit.unique, entry.at, entry.yaw);
        if (unit == null) return false;
        // Right-side legions get the alternate look; their champions wear a banner.
        if (entry.side == EmberArenaKinds.Side.RIGHT && unit instanceof OldKingdomLegionEntity legion) { legion.setLegionLook(true); if (legion.isChampion()) legion.m_8061_(EquipmentSlot.HEAD, LegionBannerFactory.create(LegionType.fromId(legion.getLegionKind().name().toLowerCase(Locale.ROOT)))); }
        entry.entity = unit.m_20148_(); return true;
    }

    private static void place(final ServerPlayer player, final int sideIndex, final int unitIndex, final Vec3 at) {
        // Out-of-range indexes from the client are ignored silently.
        if (sideIndex < 0 || sideIndex >= EmberArenaKinds.Side.values().length || unitIndex < 0 || unitIndex >= EmberArenaKinds.Unit.values().length) return;
        if (session.state != EmberArenaKinds.State.EDIT) { tell(player, "not_editing"); return; }
        final EmberArenaKinds.Side side = EmberArenaKinds.Side.values()[sideIndex]; final EmberArenaKinds.Unit unit = EmberArenaKinds.Unit.values()[unitIndex];
        final Vec3 middle = Vec3.m_82539_(session.center); final double dx = at.f_82479_ - middle.f_82479_, dz = at.f_82481_ - middle.f_82481_;
        // Placement must lie within 40 blocks horizontally of the centre, compared by squares: dx
        // 30 and dz 30 give 1800 against 1600 and are refused. Height must be between one block
        // below and 24 blocks above the centre.
        if (dx * dx + dz * dz > FIELD_RADIUS * FIELD_RADIUS || at.f_82480_ < session.center.m_123342_() - 1 || at.f_82480_ > session.center.m_123342_() + 24) { tell(player, "outside"); return; }
        // The cap counts entries for the chosen side only.
        if (session.roster.stream().filter(entry -> entry.side == side).count() >= MAX_PER_SIDE) { tell(player, "full"); return; }
        // Only one knight is allowed across both sides together.
        if (unit == EmberArenaKinds.Unit.KNIGHT && session.roster.stream().anyMatch(entry -> entry.unit == EmberArenaKinds.Unit.KNIGHT)) { tell(player, "one_knight"); return; }
        final Entry entry = new Entry(side, unit, at, facing(side));
        // The entry joins the roster only after a successful spawn, so roster and field stay in
        // step.
        if (!spawn(entry)) return;
        session.roster.add(entry);
        session.level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11679_, SoundSource.NEUTRAL, 0.8F, 0.9F);
        broadcast();
    }

    private static void remove(final ServerPlayer player, final int entityId) {
        // The packet carries a numeric entity id. Removal applies only when that entity is a
        // roster fighter; other entities are left alone. It is allowed in EDIT and ENDED but not
        // during COUNTDOWN or FIGHT.
        final Entity raw = session.level.m_6815_(entityId); if (raw == null) return;
        for (final Iterator<Entry> it = session.roster.iterator(); it.hasNext();) {
            final Entry entry = it.next();
            if (!raw.m_20148_().equals(entry.entity)) continue;
            if (session.state == EmberArenaKinds.State.COUNTDOWN || session.state == EmberArenaKinds.State.FIGHT) { tell(player, "not_editing"); return; }
            raw.m_146870_(); it.remove(); broadcast(); return;
        }
    }

    private static void start(final ServerPlayer player) {
        if (session.state != EmberArenaKinds.State.EDIT) return;
        // A bout needs at least one roster entry on each side.
        final boolean left = session.roster.stream().anyMatch(entry -> entry.side == EmberArenaKinds.Side.LEFT);
        final boolean right = session.roster.stream().anyMatch(entry -> entry.side == EmberArenaKinds.Side.RIGHT);
        if (!left || !right) { tell(player, "need_both"); return; }
        begin(session);
    }

    /** Starts the countdown with fresh bout state. */
    private static void begin(final Session arena) {
        // Clears the clock, winner, replay, overtime and finish kind left from any earlier bout.
        arena.state = EmberArenaKinds.State.COUNTDOWN; arena.stateTick = 0; arena.clock = 0; arena.replayAt = -1L; arena.winner = -1;
        arena.overtime = false; arena.overtimeFall = null; arena.finish = EmberArenaKinds.Finish.KNOCKOUT;
        // The countdown is 170 ticks with the intro and 60 without.
        arena.countdown = arena.options.contains(EmberArenaKinds.Option.INTRO) ? 170 : 60;
        // clearStats also sends every present player an empty stats table.
        clearStats(arena); broadcast();
    }

    // ── Series support.

    /** Empties the field for a series. */
    static void clearForSeries() {
        if (session == null) return;
        session.roster.clear();
        reset();
    }

    /** Ends a series bout, dropping its damage and time rules and its fighters. */
    static void endSeriesBout() {
        if (session == null) return;
        // Zeroing damage and limit brings back the intensity multiplier and removes the time limit
        // for later bouts.
        session.damage = 0;
        session.limit = 0;
        session.roster.clear();
        reset();
    }

    /**
     * Stages a bout from field-relative positions, with the given damage and time limit.
     * Returns whether both sides have fighters; starts the countdown if {@code start} is set.
     */
    static boolean stageBout(final List<EmberArenaKinds.Unit> left, final List<Vec3> leftAt,
                             final List<EmberArenaKinds.Unit> right, final List<Vec3> rightAt,
                             final int damage, final int limit, final boolean start) {
        // Each unit pairs with the offset at the same index, so leftAt and rightAt need at least
        // as many entries as their unit lists. Offsets are added to the field centre. INTRO is
        // switched on and stays on for the session.
        if (session == null) return false;
        final Session arena = session;
        final Vec3 middle = Vec3.m_82539_(arena.center); arena.roster.clear();
        for (int i = 0; i < left.size(); i++) arena.roster.add(new Entry(EmberArenaKinds.Side.LEFT, left.get(i), middle.m_82549_(leftAt.get(i)), facing(EmberArenaKinds.Side.LEFT)));
        for (int i = 0; i < right.size(); i++) arena.roster.add(new Entry(EmberArenaKinds.Side.RIGHT, right.get(i), middle.m_82549_(rightAt.get(i)), facing(EmberArenaKinds.Side.RIGHT)));
        arena.damage = damage; arena.limit = limit; arena.options.add(EmberArenaKinds.Option.INTRO);
        // reset spawns the roster and drops entries that fail to spawn, so the check below sees
        // only fighters that actually exist.
        reset();
        final boolean both = arena.roster.stream().anyMatch(e -> e.side == EmberArenaKinds.Side.LEFT)
                && arena.roster.stream().anyMatch(e -> e.side == EmberArenaKinds.Side.RIGHT);
        if (!both) return false;
        if (start) begin(arena);
        return true;
    }

    /** Starts a staged bout if both sides have spawned fighters. */
    static boolean beginStaged() {
        // Unlike start, this also requires a spawned entity on each side, not just roster entries.
        if (session == null || session.state != EmberArenaKinds.State.EDIT) return false;
        final boolean both = session.roster.stream().anyMatch(e -> e.side == EmberArenaKinds.Side.LEFT && e.entity != null)
                && session.roster.stream().anyMatch(e -> e.side == EmberArenaKinds.Side.RIGHT && e.entity != null);
        if (!both) return false;
        begin(session);
        return true;
    }

    /** Sends a packet to every player present in the arena. */
    static void sendToWatchers(final Object packet) {
        if (session == null) return;
        // Players who are present but offline are skipped.
        for (final UUID id : session.present.keySet()) {
            final ServerPlayer watcher = session.level.m_7654_().m_6846_().m_11259_(id);
            if (watcher != null) ModMessages.sendToPlayer(packet, watcher);
        }
    }

    /** The arena level's game time. */
    static long gameTime() { return session == null ? 0L : session.level.m_46467_(); }

    static boolean fighting() { return session != null && session.state == EmberArenaKinds.State.FIGHT; }
    static int boutClock() { return session == null ? 0 : session.clock; }
    static int boutLimit() { return session == null ? 0 : session.limit; }

    /** Fighters of one side, optionally only the living ones. */
    static List<LivingEntity> fighters(final EmberArenaKinds.Side side, final boolean alive) {
        // Entries whose entity is unset or no longer resolves to a living entity are skipped; with
        // alive set, dead ones are skipped too.
        final List<LivingEntity> out = new ArrayList<>();
        if (session == null) return out;
        for (final Entry entry : session.roster) {
            if (entry.side != side || entry.entity == null) continue;
            if (!(session.level.m_8791_(entry.entity) instanceof LivingEntity unit)) continue;
            if (alive && !unit.m_6084_()) continue;
            out.add(unit);
        }
        return out;
    }

    /** Turns an option on for the running session. */
    static void forceOption(final EmberArenaKinds.Option option) { if (session != null) session.options.add(option); }

    static boolean watching(final ServerPlayer player) { return session != null && session.present.containsKey(player.m_20148_()); }
    static boolean replaysOn() { return session != null && session.options.contains(EmberArenaKinds.Option.REPLAY); }
    /** Malice level from the malice options, only in hardcore. */
    public static int malice() {
        // Zero unless hardcore. Otherwise MALICE_LOW adds 1 and MALICE_HIGH adds 2, so both
        // together give 3.
        return session == null || !session.options.contains(EmberArenaKinds.Option.HARDCORE) ? 0
                : (session.options.contains(EmberArenaKinds.Option.MALICE_LOW) ? 1 : 0)
                + (session.options.contains(EmberArenaKinds.Option.MALICE_HIGH) ? 2 : 0);
    }

    public static boolean covers(final Entity entity) {
        // Requires the entity to be in the arena level, measured against the field centre with
        // 14400 as the bound.
        return session != null && entity.m_9236_() == session.level && entity.m_20182_().m_82557_(Vec3.m_82539_(session.center)) < 14400.0;
    }

    /** The arena level, or null without a session. */
    static ServerLevel arenaLevel() { return session == null ? null : session.level; }

    /** The centre of the field. */
    static Vec3 fieldMiddle() { return session == null ? Vec3.f_82478_ : Vec3.m_82539_(session.center); }

    /** Resolve a fighter without knowing which side he fights for. */
    static LivingEntity fighter(final UUID id) {
        return session == null || id == null ? null
            : session.level.m_8791_(id) instanceof LivingEntity unit ? unit : null;
    }

    /** Plays a slow-motion moment when slow motion is on and everyone online is watching. */
    static void slowMoment() {
        // Slow motion kind 0 is started here and the feed is sent out at once.
        if (session == null || !session.options.contains(EmberArenaKinds.Option.SLOW_MOTION) || !everyoneWatching(session)) return;
        EmberArenaTime.start(0, session.level.m_46467_());
        EmberArenaFeed.slow(0);
        sendFeed(session);
    }

    /** Damage multiplier for the fight: a staged damage value, else the chosen intensity. */
    static float multiplier() {
        if (session == null) return 1.0F;
        // A staged damage value is used as the multiplier directly: damage 3 gives 3.0 whatever
        // the intensity.
        return session.damage > 0 ? session.damage : EmberArenaKinds.INTENSITY[session.intensity];
    }

    private static void reset() {
        // The order matters. Stats are cleared, old squads disposed, fresh side ids made, and only
        // then the roster respawned, since spawning needs the new squad lists. Entries that fail
        // to spawn are dropped.
        clearStats(session); disposeBout(); newBout();
        for (final Iterator<Entry> it = session.roster.iterator(); it.hasNext();) if (!spawn(it.next())) it.remove();
        session.state = EmberArenaKinds.State.EDIT; session.stateTick = 0; session.clock = 0; session.replayAt = -1L; session.winner = -1; broadcast();
    }

    private static void option(final int index, final boolean on) {
        // Out-of-range option indexes are ignored.
        if (index < 0 || index >= EmberArenaKinds.Option.values().length) return;
        final EmberArenaKinds.Option option = EmberArenaKinds.Option.values()[index]; if (on) session.options.add(option); else session.options.remove(option);
        // Hardcore is pushed to existing squads right away; the other options are read when they
        // are needed.
        if (option == EmberArenaKinds.Option.HARDCORE) for (final NewKingEncounter squad : session.all()) squad.setSandboxHardcore(on);
        broadcast();
    }

    /** Saves options, intensity and the roster, relative to the field centre, into one of three slots. */
    private static void savePreset(final ServerPlayer player, final int slot) {
        // Only slots 0 to 2 exist.
        if (slot < 0 || slot >= 3) return;
        final CompoundTag preset = new CompoundTag(); int options = 0;
        // Options are stored as a bitmask by ordinal. Options at ordinals 0 and 3 give 1 | 8 = 9.
        for (final EmberArenaKinds.Option option : session.options) options |= 1 << option.ordinal();
        preset.m_128405_("options", options); preset.m_128405_("intensity", session.intensity);
        // Marker flags that tell loadPreset this preset already stores the broadcast and replay
        // options.
        preset.m_128379_("broadcast", true); preset.m_128379_("replay", true);
        final ListTag entries = new ListTag(); final Vec3 middle = Vec3.m_82539_(session.center);
        // Positions are stored relative to the field centre and loadPreset adds them back to the
        // centre.
        for (final Entry entry : session.roster) { final CompoundTag tag = new CompoundTag(); tag.m_128359_("side", entry.side.name()); tag.m_128359_("unit", entry.unit.name()); tag.m_128347_("x", entry.at.f_82479_ - middle.f_82479_); tag.m_128347_("y", entry.at.f_82480_ - middle.f_82480_); tag.m_128347_("z", entry.at.f_82481_ - middle.f_82481_); entries.add(tag); }
        preset.m_128365_("entries", entries); EmberArenaAccess.savePreset(player.f_8924_, slot, preset); tell(player, "saved"); broadcast();
    }

    private static void loadPreset(final ServerPlayer player, final int slot) {
        final CompoundTag preset = EmberArenaAccess.preset(player.f_8924_, slot);
        // An empty slot does nothing.
        if (preset == null) return;
        if (session.state == EmberArenaKinds.State.COUNTDOWN || session.state == EmberArenaKinds.State.FIGHT) { tell(player, "not_editing"); return; }
        session.options.clear();
        // Each option is switched on when its ordinal bit is set in the stored mask.
        for (final EmberArenaKinds.Option option : EmberArenaKinds.Option.values()) if ((preset.m_128451_("options") & (1 << option.ordinal())) != 0) session.options.add(option);
        // Presets without these markers predate the options, so turn them on.
        if (!preset.m_128441_("broadcast")) { session.options.add(EmberArenaKinds.Option.INTRO); session.options.add(EmberArenaKinds.Option.SLOW_MOTION); }
        if (!preset.m_128441_("replay")) session.options.add(EmberArenaKinds.Option.REPLAY);
        // A preset without intensity falls back to 1, the session default; stored values are
        // wrapped into range.
        session.intensity = preset.m_128441_("intensity") ? Math.floorMod(preset.m_128451_("intensity"), EmberArenaKinds.INTENSITY.length) : 1;
        // Type 10 selects compound tags, the form savePreset writes.
        session.roster.clear(); final Vec3 middle = Vec3.m_82539_(session.center); final ListTag entries = preset.m_128437_("entries", 10);
        // valueOf throws on unknown side or unit names, and such an entry is skipped. Loaded
        // entries are not checked against the field radius or the per-side cap.
        for (int i = 0; i < entries.size(); i++) { final CompoundTag tag = entries.m_128728_(i); try { final EmberArenaKinds.Side side = EmberArenaKinds.Side.valueOf(tag.m_128461_("side")); final EmberArenaKinds.Unit unit = EmberArenaKinds.Unit.valueOf(tag.m_128461_("unit")); session.roster.add(new Entry(side, unit, middle.m_82520_(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z")), facing(side))); } catch (final IllegalArgumentException ignored) {} }
        // reset spawns the loaded roster and drops any entry that fails to spawn.
        reset(); tell(player, "loaded");
    }

    private static void end() {
        if (session == null) return;
        // session is set to null right after disposing, so later code works on the closing
        // reference and any nested call sees the arena as closed.
        final Session closing = session; disposeBout(); session = null;
        EmberTournament.clear();
        // Clear arena-wide state and refresh the commands of every guest.
        EmberArenaStats.clear(); EmberArenaFeed.clear(); EmberArenaTime.stop(); ABSORPTION.clear();
        for (final UUID guest : closing.guests.keySet()) {
            final ServerPlayer player = closing.level.m_7654_().m_6846_().m_11259_(guest);
            if (player != null) player.f_8924_.m_129892_().m_82095_(player);
        }
        LOGGER.info("Ember arena closed");
    }

    private static void invite(final ServerPlayer host, final UUID guestId, final int roleIndex) {
        // Offline players, the host and players who already have access are ignored.
        final ServerPlayer guest = host.f_8924_.m_6846_().m_11259_(guestId); if (guest == null || guest == host || EmberArenaAccess.allowed(guest)) return;
        // Any index other than DIRECTOR's ordinal makes a watcher.
        final EmberArenaKinds.Role role = roleIndex == EmberArenaKinds.Role.DIRECTOR.ordinal() ? EmberArenaKinds.Role.DIRECTOR : EmberArenaKinds.Role.WATCHER;
        session.guests.put(guestId, role);
        // A guest who is already present just gets the new role and a state refresh, with no chat
        // message.
        if (session.present.containsKey(guestId)) { session.present.put(guestId, role); send(guest, false); }
        else {
            // Clickable text that runs the /fwarena join command, with a hover hint.
            final Component go = Component.m_237115_("message.fantasyweapons.ember_arena.invite.go").m_130948_(Style.f_131099_
                .m_131140_(ChatFormatting.GOLD).m_131162_(true).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/fwarena join"))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_("message.fantasyweapons.ember_arena.invite.hover"))));
            guest.m_213846_(Component.m_237110_("message.fantasyweapons.ember_arena.invite." + (role == EmberArenaKinds.Role.DIRECTOR ? "director" : "watcher"), host.m_5446_(), go));
            // The guest's command tree is resent now that they are invited.
            guest.f_8924_.m_129892_().m_82095_(guest);
        }
        broadcast();
    }

    private static void revokeGuest(final ServerPlayer host, final UUID guestId) {
        session.guests.remove(guestId); final ServerPlayer guest = host.f_8924_.m_6846_().m_11259_(guestId);
        // A revoked guest who is present is sent out through leave, unless they have access of
        // their own. Otherwise their commands are refreshed and the others updated.
        if (guest != null && isPresent(guestId) && !EmberArenaAccess.allowed(guest)) leave(guest); else {
            if (guest != null) guest.f_8924_.m_129892_().m_82095_(guest); broadcast();
        }
    }

    static void tick(final MinecraftServer server) {
        if (session == null) return;
        final Session arena = session;
        // Every 20 game ticks the ticket is re-added on the centre chunk with level 9.
        if (arena.level.m_46467_() % 20L == 0L) { final ChunkPos middle = new ChunkPos(arena.center); arena.level.m_7726_().m_8387_(TICKET, middle, 9, middle); }
        // Iterates over a copy because entries are removed inside the loop.
        for (final UUID id : List.copyOf(arena.present.keySet())) {
            final ServerPlayer player = server.m_6846_().m_11259_(id);
            // Offline players are left to onLogout; players still in the arena level stay.
            if (player == null || player.m_9236_() == arena.level) continue;
            // Players who reached another level by other means only get mode and flight undone,
            // with no teleport.
            arena.present.remove(id); restore(player, false); ModMessages.sendToPlayer(EmberArenaStatePacket.gone(), player);
        }
        // Nobody left in the arena closes it before any squad ticks.
        if (arena.present.isEmpty()) { end(); return; }
        for (final NewKingEncounter squad : arena.all()) squad.tick();
        // The wall is enforced in every state except EDIT.
        if (arena.state != EmberArenaKinds.State.EDIT) wall(arena);
        // Slowed time only holds while every online player is watching.
        EmberArenaTime.now(arena.level.m_46467_());
        if (EmberArenaTime.active() && !everyoneWatching(arena)) EmberArenaTime.stop();
        arena.stateTick++;
        switch (arena.state) {
            case EDIT -> {}
            case COUNTDOWN -> {
                if (arena.stateTick >= arena.countdown) {
                    // At the end of the countdown each squad gets its real phase and goes live
                    // together with the others.
                    for (final EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) for (final NewKingEncounter squad : arena.squads.get(side)) squad.setSandboxPhase(phaseFor(side, squad));
                    for (final NewKingEncounter squad : arena.all()) squad.setSandboxLive(true);
                    final List<UUID> ids = new ArrayList<>(); final List<EmberArenaKinds.Side> sides = new ArrayList<>(); final List<EmberArenaKinds.Unit> kinds = new ArrayList<>();
                    // Records each fighter's health total now, so healthLeft can still count a
                    // fighter whose entity has vanished.
                    for (final Entry entry : arena.roster) { ids.add(entry.entity); sides.add(entry.side); kinds.add(entry.unit); if (entry.entity != null && arena.level.m_8791_(entry.entity) instanceof LivingEntity unit) entry.max = ArenaKnightBrain.storyMax(unit); }
                    EmberArenaStats.begin(ids, sides, kinds);
                    // The clock restarts at 0, so time limits count from the first fighting tick.
                    arena.state = EmberArenaKinds.State.FIGHT; arena.stateTick = 0; arena.clock = 0; EmberArenaFeed.clear(); broadcast();
                }
            }
            case FIGHT -> {
                // The clock stops while time is stopped or a lone knight holds the light.
                if (!knightHolds(arena)) arena.clock++;
                // Hazards pause while a replay is queued.
                if (arena.options.contains(EmberArenaKinds.Option.HAZARDS) && arena.replayAt < 0L)
                    EmberArenaHazards.tick(arena.level, arena.level.m_46467_());
                // Only living roster fighters feed the watch and shield data.
                for (final Entry entry : arena.roster) if (entry.entity != null && arena.level.m_8791_(entry.entity) instanceof LivingEntity unit && unit.m_6084_()) {
                    EmberArenaFeed.watch(unit, entry.side.ordinal());
                    EmberArenaFeed.shield(unit);
                }
                // A queued replay runs once its game time is reached.
                if (arena.replayAt >= 0L && arena.level.m_46467_() >= arena.replayAt) replay(arena);
                sendFeed(arena);
                // Stats go out every 20 ticks. The outcome is checked every 10 ticks, and not at
                // all while a replay is queued.
                if (arena.stateTick % 20 == 0) sendStats(arena);
                if (arena.stateTick % 10 == 0 && arena.replayAt < 0L) {
                    final boolean leftStanding = standing(arena, EmberArenaKinds.Side.LEFT), rightStanding = standing(arena, EmberArenaKinds.Side.RIGHT);
                    if (leftStanding && rightStanding) {
                        final int called = bell(arena);
                        if (called >= 0) finish(arena, called);
                    } else {
                        // Both sides found down in the same check gives a DRAW with winner 2.
                        // Otherwise the side still standing wins by KNOCKOUT.
                        arena.finish = !leftStanding && !rightStanding ? EmberArenaKinds.Finish.DRAW : EmberArenaKinds.Finish.KNOCKOUT;
                        finish(arena, leftStanding ? EmberArenaKinds.Side.LEFT.ordinal() : rightStanding ? EmberArenaKinds.Side.RIGHT.ordinal() : 2);
                    }
                }
            }
            case ENDED -> { sendFeed(arena); EmberArenaHazards.clear(); }
            default -> EmberArenaHazards.clear();
        }
        EmberTournament.tick();
    }

    private static void finish(final Session arena, final int winner) {
        // Anything but a knockout leaves the survivors in a ceasefire.
        if (arena.finish != EmberArenaKinds.Finish.KNOCKOUT) for (final NewKingEncounter squad : arena.all()) squad.setSandboxCeasefire(true);
        // Stats are stopped before they are logged below, so the log shows the final values.
        arena.state = EmberArenaKinds.State.ENDED; arena.stateTick = 0; arena.winner = winner; EmberArenaStats.stop();
        // Log each fighter's stats.
        for (final var row : EmberArenaStats.packet().rows())
            LOGGER.info("ARENA STATS side={} unit={} dealt={} taken={} kills={} skills={}",
                row.side(),
                EmberArenaKinds.Unit.values()[java.lang.Math.floorMod(row.unit(), EmberArenaKinds.Unit.values().length)],
                java.lang.Math.round(row.dealt()), java.lang.Math.round(row.taken()), row.kills(),
                row.skills().stream().map(s -> s.key() + ":" + java.lang.Math.round(s.amount())).toList());
        broadcast(); sendStats(arena);
        // Report the result to the tournament.
        EmberTournament.boutEnded(winner, arena.finish, arena.clock);
    }

    /**
     * Decides a timed bout: the first fall in overtime loses; at the limit the side with more health
     * left wins; an even split grants one overtime of 30 seconds, after which it is a draw.
     * Returns the winning side, 2 for a draw, or -1 to keep fighting.
     */
    private static int bell(final Session arena) {
        // Bouts without a limit are never decided by the bell.
        if (arena.limit <= 0) return -1;
        // A fall recorded in overtime ends the bout at once for the other side.
        if (arena.overtime && arena.overtimeFall != null) { arena.finish = EmberArenaKinds.Finish.OVERTIME; return arena.overtimeFall.other().ordinal(); }
        if (arena.clock < arena.limit) return -1;
        final float left = healthLeft(arena, EmberArenaKinds.Side.LEFT), right = healthLeft(arena, EmberArenaKinds.Side.RIGHT);
        // The shares must differ by more than 0.005. Left 0.60 against right 0.55 makes left the
        // winner, by TIME or by OVERTIME when overtime is running.
        if (java.lang.Math.abs(left - right) > 0.005F) { arena.finish = arena.overtime ? EmberArenaKinds.Finish.OVERTIME : EmberArenaKinds.Finish.TIME; return left > right ? EmberArenaKinds.Side.LEFT.ordinal() : EmberArenaKinds.Side.RIGHT.ordinal(); }
        // The first tie extends the limit by 600 ticks. At clock 2400 the new limit is 3000.
        if (!arena.overtime) { arena.overtime = true; arena.limit = arena.clock + 20 * 30; LOGGER.info("ARENA SERIES overtime at {}s", arena.clock / 20); EmberTournament.overtime(arena.limit); return -1; }
        // A second tie, at the end of overtime, is a draw.
        arena.finish = EmberArenaKinds.Finish.DRAW; return 2;
    }

    /**
     * Share of a side's health left, counting dead fighters as empty.
     */
    private static float healthLeft(final Session arena, final EmberArenaKinds.Side side) {
        // Example: one living fighter at 30 of 100 and one vanished fighter recorded at 100 give
        // 30 / 200 = 0.15. A dead fighter that still resolves adds its maximum but nothing left.
        float left = 0.0F, max = 0.0F;
        for (final Entry entry : arena.roster) {
            if (entry.side != side || entry.entity == null) continue;
            if (!(arena.level.m_8791_(entry.entity) instanceof LivingEntity unit)) { max += entry.max; continue; }
            max += ArenaKnightBrain.storyMax(unit);
            if (unit.m_6084_()) left += ArenaKnightBrain.storyLeft(unit);
        }
        // A side with no counted health scores 0.
        return max <= 0.0F ? 0.0F : left / max;
    }

    /**
     * True while time is stopped, or while a side's only living fighter is a knight standing in the light.
     */
    private static boolean knightHolds(final Session arena) {
        if (ArenaTimeStop.active(arena.level)) return true;
        for (final EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            LivingEntity only = null; int alive = 0;
            for (final Entry entry : arena.roster) {
                // Counts living roster fighters of the side and keeps the last one seen.
                if (entry.side != side || entry.entity == null || !(arena.level.m_8791_(entry.entity) instanceof LivingEntity u) || !u.m_6084_()) continue;
                alive++; only = u;
            }
            // Applies only when exactly one fighter is alive on a side.
            if (alive == 1 && only instanceof ArenaKnightEntity knight && ArenaKnightBrain.inLight(knight)) return true;
        }
        return false;
    }

    /** The side of a roster entity, or -1. */
    static int rosterSide(final UUID entity) {
        // -1 when there is no session, no id, or the entity is not on the roster.
        if (session == null || entity == null) return -1;
        for (final Entry entry : session.roster) if (entity.equals(entry.entity)) return entry.side.ordinal();
        return -1;
    }

    /** The side of an arena encounter, or -1 outside the arena. */
    static int sideIndex(final UUID encounterId) {
        if (session == null || encounterId == null) return -1;
        final EmberArenaKinds.Side side = session.sideOf(encounterId);
        return side == null ? -1 : side.ordinal();
    }

    private static void replay(final Session arena) {
        // replayAt is cleared first so the replay runs once. It is skipped when not every online
        // player is watching or when the feed has no best moment.
        arena.replayAt = -1L; if (!everyoneWatching(arena) || !EmberArenaFeed.hasBest()) return;
        // The same speed and hold values size both the replay and the time freeze below.
        final int speed = 65, hold = 50; EmberArenaFeed.replay(EmberArenaFeed.bestId(), speed, hold); sendFeed(arena);
        // Freeze time for the length of the replay.
        EmberArenaTime.freeze(EmberArenaReplay.totalMs(speed, hold));
    }

    private static void wall(final Session arena) {
        final Vec3 middle = Vec3.m_82539_(arena.center);
        final double reach = 112.0;
        // Only entities within a box 112 blocks out from the centre, from 32 below to 96 above it,
        // are checked.
        final AABB around = new AABB(middle.f_82479_ - reach, arena.center.m_123342_() - 32, middle.f_82481_ - reach, middle.f_82479_ + reach, arena.center.m_123342_() + 96, middle.f_82481_ + reach);
        // Players, dead entities and entities that fail the m_20159_ check are left alone.
        for (final Entity e : arena.level.m_6443_(Entity.class, around, candidate -> candidate instanceof LivingEntity && !(candidate instanceof Player) && candidate.m_6084_() && !candidate.m_20159_())) {
            // The allowed distance shrinks by half the entity's width. For width 0.6 the limit is
            // 42 - 0.3 = 41.7.
            final double dx = e.m_20185_() - middle.f_82479_, dz = e.m_20189_() - middle.f_82481_, d = java.lang.Math.sqrt(dx * dx + dz * dz), limit = WALL_RADIUS - e.m_20205_() * 0.5;
            // An entity at the exact centre is skipped, which avoids dividing by a zero distance.
            if (d <= limit || d < 0.0001) continue;
            // The entity is moved back onto the limit along the same direction from the centre,
            // keeping its height.
            final double nx = dx / d, nz = dz / d; e.m_6034_(middle.f_82479_ + nx * limit, e.m_20186_(), middle.f_82481_ + nz * limit);
            // Only the outward part of the velocity is removed. With nx 1 and velocity x 0.5 the
            // outward part is 0.5, so x becomes 0 while inward motion is kept.
            final Vec3 v = e.m_20184_(); final double out = v.f_82479_ * nx + v.f_82481_ * nz; if (out > 0.0) { e.m_20334_(v.f_82479_ - nx * out, v.f_82480_, v.f_82481_ - nz * out); e.f_19864_ = true; }
        }
    }

    private static void directorMove(final ServerPlayer player, final Vec3 at, final float yaw) {
        // Requests from outside the arena level are ignored.
        if (player.m_9236_() != session.level) return;
        // The director's horizontal offset is scaled down to at most 95 blocks. A point 190 blocks
        // east becomes 95 blocks east.
        final Vec3 middle = Vec3.m_82539_(session.center); double dx = at.f_82479_ - middle.f_82479_, dz = at.f_82481_ - middle.f_82481_; final double limit = 95.0, d = java.lang.Math.sqrt(dx * dx + dz * dz); if (d > limit) { dx *= limit / d; dz *= limit / d; }
        // Height is clamped between the centre's y and 60 above it.
        final double y = java.lang.Math.max(session.center.m_123342_(), java.lang.Math.min(session.center.m_123342_() + 60, at.f_82480_));
        player.m_8999_(session.level, middle.f_82479_ + dx, y, middle.f_82481_ + dz, yaw, player.m_146909_());
    }

    private static boolean everyoneWatching(final Session arena) {
        final List<ServerPlayer> players = arena.level.m_7654_().m_6846_().m_11314_();
        // With no players online this is false, so slow motion and replays need at least one
        // watcher.
        if (players.isEmpty()) return false;
        for (final ServerPlayer player : players) if (!arena.present.containsKey(player.m_20148_()) || player.m_9236_() != arena.level) return false;
        return true;
    }

    private static void sendFeed(final Session arena) {
        // A null drain means nothing is queued and nothing is sent.
        final EmberArenaFeedPacket packet = EmberArenaFeed.drain(); if (packet == null) return;
        for (final UUID id : arena.present.keySet()) { final ServerPlayer player = arena.level.m_7654_().m_6846_().m_11259_(id); if (player != null) ModMessages.sendToPlayer(packet, player); }
    }

    private static boolean standing(final Session arena, final EmberArenaKinds.Side side) {
        // True as soon as one living roster fighter of the side is found.
        for (final Entry entry : arena.roster) if (entry.side == side && entry.entity != null && arena.level.m_8791_(entry.entity) instanceof LivingEntity unit && unit.m_6084_()) return true;
        return false;
    }

    private static void clearStats(final Session arena) {
        // ABSORPTION is cleared too, so no absorption reading carries over into a new bout.
        EmberArenaStats.clear(); EmberArenaFeed.clear(); EmberArenaTime.stop(); ABSORPTION.clear(); final EmberArenaStatsPacket empty = new EmberArenaStatsPacket(List.of());
        for (final UUID id : arena.present.keySet()) { final ServerPlayer player = arena.level.m_7654_().m_6846_().m_11259_(id); if (player != null) ModMessages.sendToPlayer(empty, player); }
    }

    private static void sendStats(final Session arena) {
        // Nothing is sent while no stats exist.
        if (EmberArenaStats.empty()) return; final EmberArenaStatsPacket packet = EmberArenaStats.packet();
        for (final UUID id : arena.present.keySet()) { final ServerPlayer player = arena.level.m_7654_().m_6846_().m_11259_(id); if (player != null) ModMessages.sendToPlayer(packet, player); }
    }

    private static void tell(final ServerPlayer player, final String key) { player.m_5661_(Component.m_237115_("message.fantasyweapons.ember_arena." + key), true); }
    /**
     * Refreshes every present player's screen without opening it.
     */
    private static void broadcast() { if (session == null) return; for (final UUID id : session.present.keySet()) { final ServerPlayer player = session.level.m_7654_().m_6846_().m_11259_(id); if (player != null) send(player, false); } }

    private static void send(final ServerPlayer player, final boolean open) {
        final Session s = session; if (s == null) return;
        // Options go out as the same ordinal bitmask that savePreset uses.
        final EmberArenaKinds.Role role = s.present.getOrDefault(player.m_20148_(), EmberArenaKinds.Role.NONE); int options = 0; for (final EmberArenaKinds.Option option : s.options) options |= 1 << option.ordinal();
        // Entries whose entity does not resolve are sent with id -1.
        final List<EmberArenaStatePacket.UnitView> units = new ArrayList<>(); for (final Entry entry : s.roster) { final Entity unit = entry.entity == null ? null : s.level.m_8791_(entry.entity); units.add(new EmberArenaStatePacket.UnitView(unit == null ? -1 : unit.m_19879_(), entry.side.ordinal(), entry.unit.ordinal())); }
        final List<EmberArenaStatePacket.GuestView> guests = new ArrayList<>(); final List<EmberArenaStatePacket.PersonView> online = new ArrayList<>();
        if (role == EmberArenaKinds.Role.HOST) {
            // Only the host sees the guest list; offline guests are shown as "?".
            for (final Map.Entry<UUID, EmberArenaKinds.Role> guest : s.guests.entrySet()) { final ServerPlayer other = player.f_8924_.m_6846_().m_11259_(guest.getKey()); guests.add(new EmberArenaStatePacket.GuestView(guest.getKey(), other == null ? "?" : other.m_36316_().getName(), guest.getValue(), s.present.containsKey(guest.getKey()))); }
            // The host also gets online players who are neither guests nor access holders, at most
            // 256.
            for (final ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) if (other != player && !s.guests.containsKey(other.m_20148_()) && !EmberArenaAccess.allowed(other)) { if (online.size() >= 256) break; online.add(new EmberArenaStatePacket.PersonView(other.m_20148_(), other.m_36316_().getName())); }
        }
        // One field serves three states: ticks left in COUNTDOWN, 0 in EDIT, and the bout clock
        // otherwise.
        final int countdown = s.state == EmberArenaKinds.State.COUNTDOWN ? Math.max(0, s.countdown - s.stateTick) : s.state == EmberArenaKinds.State.EDIT ? 0 : s.clock;
        // Only roles that direct receive the mask of filled preset slots.
        final int presets = role.directs() ? EmberArenaAccess.presetMask(player.f_8924_) : 0;
        ModMessages.sendToPlayer(new EmberArenaStatePacket(open, false, role, s.state, countdown, s.winner, options, presets, s.intensity, units, guests, online), player);
    }

    // ── Damage between arena fighters.

    // Scales damage only when both target and attacker belong to the arena.
    static void amplify(final LivingHurtEvent event) {
        // Scaling applies only when both the target and the attacker belong to this session's
        // encounters.
        if (session == null || !(event.getEntity() instanceof BossFactionEntity target) || !session.ours(target.getEncounterId())) return;
        final Entity source = event.getSource().m_7639_();
        if (source instanceof BossFactionEntity attacker && session.ours(attacker.getEncounterId())) {
            final float factor = factor(source);
            if (factor != 1.0F) event.setAmount(event.getAmount() * factor);
        }
    }

    /** The damage multiplier for one attacker: the fight's multiplier, malice, and weakness. */
    static float factor(final Entity attacker) {
        // Knights get no malice bonus.
        final float malice = attacker instanceof ArenaKnightEntity
                ? 0.0F : 0.08F * malice();
        // Example: multiplier 2 with malice 3 gives 2 + 0.24 = 2.24.
        float factor = multiplier() + malice;
        if (attacker instanceof LivingEntity unit) {
            final MobEffectInstance weak = unit.m_21124_(MobEffects.f_19613_);
            // Weakness cuts 15% per level, down to a floor of 40%.
            if (weak != null) factor *= Math.max(0.40F, 1.0F - 0.15F * (weak.m_19564_() + 1));
        }
        return factor;
    }

    // Runs last so it sees the final damage amount.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(final LivingDamageEvent event) {
        if (session == null || !(event.getEntity() instanceof BossFactionEntity faction) || !session.ours(faction.getEncounterId())) return;
        final LivingEntity unit = event.getEntity();
        if (session.options.contains(EmberArenaKinds.Option.LOCK_HEALTH)) { // Health lock always leaves at least one health.
            // Health 5 and a hit of 10 becomes 4. At health 1 or below the hit becomes 0.
            event.setAmount(Math.max(0.0F, Math.min(event.getAmount(), unit.m_21223_() - 1.0F)));
        }
        // Absorption used up by this hit counts toward the stats.
        final Float before = ABSORPTION.remove(unit.m_20148_());
        // Absorbed damage is the absorption stored in onHurt minus what is left now; 0 when
        // nothing was stored.
        final float absorbed = before == null ? 0.0F : before - unit.m_6103_();
        // The health lock applies in every state, but stats are recorded only during FIGHT.
        if (session.state == EmberArenaKinds.State.FIGHT)
            EmberArenaStats.record(unit, event.getSource(), event.getAmount(), absorbed);
    }

    /**
     * Absorption per fighter, filled by onHurt just before a hit and consumed by onDamage.
     */
    private static final Map<UUID, Float> ABSORPTION = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(final LivingHurtEvent event) {
        // Remember absorption before the hit is applied.
        if (session == null || session.state != EmberArenaKinds.State.FIGHT || event.isCanceled()) return;
        // Only fighters of this session's encounters are recorded.
        if (event.getEntity() instanceof BossFactionEntity faction && session.ours(faction.getEncounterId()))
            ABSORPTION.put(event.getEntity().m_20148_(), event.getEntity().m_6103_());
    }

    @SubscribeEvent
    public static void onDeath(final LivingDeathEvent event) {
        // Props do not count as fighters here.
        if (session == null || session.state != EmberArenaKinds.State.FIGHT || !(event.getEntity() instanceof BossFactionEntity faction) || !session.ours(faction.getEncounterId()) || event.getEntity() instanceof ArenaPropEntity) return;
        final EmberArenaKinds.Side side = session.sideOf(faction.getEncounterId());
        // In overtime the first side to lose a fighter loses the bout.
        if (session.overtime && session.overtimeFall == null && side != null) session.overtimeFall = side;
        // last is true when no fighter of that side passes the standing check.
        final boolean last = side != null && !standing(session, side);
        EmberArenaStats.death(event.getEntity(), event.getSource(), last);
        // Slow motion only when every online player is watching.
        if (!everyoneWatching(session)) return;
        // Only the last fighter of a side and leaders get the effect, each at most once.
        final boolean leader = event.getEntity() instanceof NewKingBossEntity || event.getEntity() instanceof ArenaKnightEntity
                || event.getEntity() instanceof OldKingdomLegionEntity legion && legion.isChampion();
        // Only a side's last fighter or a leader gets slow motion, and firstSlow limits it to once
        // per entity.
        if (!last && !leader || !EmberArenaFeed.firstSlow(event.getEntity().m_20148_())) return;
        // The final fall queues the replay after the slow motion.
        final long now = session.level.m_46467_();
        if (last && session.options.contains(EmberArenaKinds.Option.REPLAY) && session.replayAt < 0L && EmberArenaFeed.hasBest()) {
            final int slow = session.options.contains(EmberArenaKinds.Option.SLOW_MOTION) ? EmberArenaTime.length(1) : 0;
            // The replay waits for the slow motion plus 2 ticks, at least 17 ticks in all. A slow
            // length of 40 queues it 42 ticks ahead.
            session.replayAt = now + Math.max(slow, 15) + 2L;
        }
        if (!session.options.contains(EmberArenaKinds.Option.SLOW_MOTION)) return;
        // Kind 1 marks a side's last fall and kind 0 a leader's fall.
        final int kind = last ? 1 : 0; EmberArenaTime.start(kind, session.level.m_46467_()); EmberArenaFeed.slow(kind); sendFeed(session);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(final LivingAttackEvent event) {
        if (session == null || !(event.getEntity() instanceof BossFactionEntity faction) || !session.ours(faction.getEncounterId())) return;
        // Any attacker that is not a faction entity, such as a player, is blocked. Damage without
        // an attacking entity passes.
        final Entity source = event.getSource().m_7639_(); if (source != null && !(source instanceof BossFactionEntity)) { event.setCanceled(true); return; }
        // Once the bout has ended, arena fighters stop hurting each other.
        if (session.state == EmberArenaKinds.State.ENDED && source instanceof BossFactionEntity attacker && attacker != faction && session.ours(attacker.getEncounterId())) { event.setCanceled(true); return; }
        // Friendly fire between encounters of the same side is cancelled.
        if (source instanceof BossFactionEntity attacker && attacker != faction) { final EmberArenaKinds.Side mine = session.sideOf(faction.getEncounterId()); if (mine != null && mine == session.sideOf(attacker.getEncounterId())) event.setCanceled(true); }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        // Undo an arena stay left over from a previous login.
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_(RETURN)) restore(player, player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION));
    }

    @SubscribeEvent
    public static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        // Respawning while still present keeps the arena state. Otherwise any leftover return
        // point is undone without a teleport.
        if (!(event.getEntity() instanceof ServerPlayer player) || isPresent(player.m_20148_())) return;
        if (player.getPersistentData().m_128441_(RETURN)) restore(player, false);
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Do not attempt to move an offline player. The saved return is restored on next login.
        if (session == null || !session.present.containsKey(event.getEntity().m_20148_())) return;
        // The saved return point stays in persistent data for onLogin to use.
        session.present.remove(event.getEntity().m_20148_());
        if (session.present.isEmpty()) end(); else broadcast();
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        end();
        // Clearing prepared makes the next server run rebuild the sandbox.
        prepared = false;
        // Drops any marks left by a teleport cut short by the shutdown.
        AUTHORIZED_TRANSFERS.clear();
    }

}
