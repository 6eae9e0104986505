/*
 * Keeps the Ember Throne lobby in three in-memory collections: ROOMS by id in creation order,
 * ROOM_OF from player to room id, and VIEWERS, the players with the lobby screen open. handle
 * applies one action from a player and then sends every viewer a fresh snapshot built per viewer.
 * The server tick moves a room whose encounter has ended from IN_BATTLE to FINISHED, disbands it
 * 200 ticks later, and drops members offline longer than OFFLINE_GRACE from rooms still preparing.
 * Login and logout only flip a member's online state; START hands the room's online members to
 * NewKingEncounterManager. busy keeps a player from opening or joining a room while they are in a
 * run, a throne visit or the Ember Arena.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.party.PartyPlate;
import com.example.mymod.party.PartyPlates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Ember Throne lobby: players open rooms of up to six, invite, ready up and, when the owner
 * starts, the room's party goes in together. Everyone looking at the lobby gets a fresh snapshot
 * whenever anything changes. A finished room closes once its run is over.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberThroneRoomManager {
    /** Banners a room can fly; the royal banner makes the armies grow. */
    static final String[] BANNERS = { "", "royal" };
    /** A member offline this long is dropped from a room still gathering. */
    static final long OFFLINE_GRACE = 1200L;

    /**
     * Insertion-ordered, so snapshots list rooms in the order they were created.
     */
    private static final Map<UUID, EmberThroneRoom> ROOMS = new LinkedHashMap<>();
    /**
     * Must agree with each room's members map; remove and disband keep the two in step.
     */
    private static final Map<UUID, UUID> ROOM_OF = new HashMap<>();
    /**
     * Filled by REFRESH and emptied by CLOSE, logout, server stop or broadcast finding the player
     * offline.
     */
    private static final Set<UUID> VIEWERS = new HashSet<>();

    private EmberThroneRoomManager() {}

    public static Optional<UUID> roomIdForPlayer(UUID playerId) {
        return Optional.ofNullable(ROOM_OF.get(playerId));
    }

    /** The names of the party of the room that fought an encounter, owner first; empty if none. */
    public static List<String> participantNames(UUID encounterId) {
        // Linear scan matching the room whose encounterId is this encounter; member order is that
        // of the room's members map.
        for (EmberThroneRoom room : ROOMS.values()) {
            if (encounterId.equals(room.encounterId)) {
                List<String> names = new ArrayList<>();
                for (EmberThroneRoom.Member member : room.members.values()) names.add(member.name);
                return names;
            }
        }
        return List.of();
    }

    /** One lobby action of a player; target is a room or a player, depending on the action. */
    public static void handle(ServerPlayer player, EmberThroneRoomAction action, UUID target) {
        UUID id = player.m_20148_();
        // Resolves to null when the player is in no room, since ROOM_OF then has no entry and
        // ROOMS holds no null key.
        EmberThroneRoom own = ROOMS.get(ROOM_OF.get(id));
        MinecraftServer server = player.f_8924_;
        switch (action) {
            case REFRESH -> VIEWERS.add(id);
            case CLOSE -> VIEWERS.remove(id);
            case CREATE -> {
                // Refused if the player already has a room or is busy; the room's creation time is
                // the player's level game time.
                if (own != null || busy(id)) break;
                EmberThroneRoom room = new EmberThroneRoom(UUID.randomUUID(), id,
                        player.m_36316_().getName(), player.m_9236_().m_46467_());
                ROOMS.put(room.id, room);
                ROOM_OF.put(id, room.id);
            }
            case JOIN -> {
                EmberThroneRoom room = target == null ? null : ROOMS.get(target);
                // target here is a room id; canJoin decides whether this player may come in. A new
                // member starts not ready and online.
                if (own != null || room == null || busy(id) || !room.canJoin(id)) break;
                room.members.put(id, new EmberThroneRoom.Member(id, player.m_36316_().getName(), false, true));
                ROOM_OF.put(id, room.id);
            }
            case LEAVE -> {
                // Only while gathering; an owner who leaves disbands the room for everyone rather
                // than handing it over.
                if (own == null || own.state != EmberThroneRoomState.PREPARING) break;
                if (own.isOwner(id)) disband(own);
                else remove(own, id);
            }
            case TOGGLE_READY -> {
                if (own == null || own.state != EmberThroneRoomState.PREPARING) break;
                EmberThroneRoom.Member member = own.members.get(id);
                // member is found because ROOM_OF led to this room, which also lists the player as
                // a member.
                member.ready = !member.ready;
            }
            case START -> {
                // Only the owner of a gathering room whose members are all ready can start.
                // Members offline at this moment are left out of the party.
                if (own == null || !own.isOwner(id) || own.state != EmberThroneRoomState.PREPARING || !own.allReady()) break;
                List<ServerPlayer> party = new ArrayList<>();
                for (UUID memberId : own.memberIds()) {
                    ServerPlayer member = server.m_6846_().m_11259_(memberId);
                    if (member != null) party.add(member);
                }
                UUID encounterId = UUID.randomUUID();
                Optional<NewKingEncounter> started = NewKingEncounterManager.start(server, encounterId, party, own.royalBannerPreview);
                started.ifPresent(encounter -> encounter.setChosenHardcore(own.hardcoreChosen));
                // The room enters battle only if the encounter actually started; otherwise it
                // stays PREPARING and the owner is told.
                if (started.isPresent()) {
                    own.state = EmberThroneRoomState.IN_BATTLE;
                    own.encounterId = encounterId;
                } else {
                    player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.lobby.start_failed"));
                }
            }
            case CYCLE_ACCESS -> {
                // Cycles PUBLIC, INVITE_ONLY, PRIVATE, then back to PUBLIC.
                if (own != null && own.isOwner(id) && own.state == EmberThroneRoomState.PREPARING) own.access = own.access.next();
            }
            case CYCLE_BANNER -> {
                if (own == null || !own.isOwner(id) || own.state != EmberThroneRoomState.PREPARING) break;
                int next = 0;
                // Finds the current banner's index and takes the next, wrapping: "" becomes
                // "royal" and "royal" becomes ""; a value not in BANNERS leaves next at 0.
                for (int i = 0; i < BANNERS.length; i++) if (BANNERS[i].equals(own.selectedBanner)) next = (i + 1) % BANNERS.length;
                own.selectedBanner = BANNERS[next];
                // The royal preview follows the banner, true for any non-empty one, and START
                // passes it to the encounter.
                own.royalBannerPreview = !own.selectedBanner.isEmpty();
            }
            case TOGGLE_HARDCORE -> {
                // Only a hardcore world can fight the hardcore throne.
                if (own != null && own.isOwner(id) && own.state == EmberThroneRoomState.PREPARING && server.m_7035_()) {
                    own.hardcoreChosen = !own.hardcoreChosen;
                }
            }
            case INVITE -> {
                // target here is a player id; the invited player must be online and cannot be the
                // owner, and a chat message names the owner.
                ServerPlayer invited = target == null ? null : server.m_6846_().m_11259_(target);
                if (own == null || !own.isOwner(id) || invited == null || invited == player) break;
                own.invitedPlayers.add(target);
                invited.m_213846_(Component.m_237110_("message.fantasyweapons.ember_throne.lobby.invited", own.ownerName));
            }
            case KICK -> {
                // The owner cannot kick themself; a kick also withdraws any invitation to the
                // kicked player.
                if (own != null && own.isOwner(id) && target != null && !target.equals(id)
                        && own.state == EmberThroneRoomState.PREPARING) {
                    remove(own, target);
                    own.invitedPlayers.remove(target);
                }
            }
            case DISBAND -> {
                if (own != null && own.isOwner(id) && own.state == EmberThroneRoomState.PREPARING) disband(own);
            }
            case REJOIN -> {
                // Needs a room with a run; the rejoin only happens while the encounter exists,
                // accepts this player and the player is outside its level.
                if (own == null || own.encounterId == null) break;
                NewKingEncounterManager.encounter(own.encounterId)
                        .filter(encounter -> encounter.canRejoin(id) && player.m_9236_() != encounter.level())
                        .ifPresent(encounter -> {
                            // The return point is kept before the move, and the combat timer is
                            // synced only after the player is in the encounter's level.
                            NewKingEncounterManager.keepReturnPoint(player);
                            var at = encounter.entryPoint(id);
                            encounter.markReconnected(id);
                            player.m_8999_(encounter.level(), at.f_82479_, at.f_82480_, at.f_82481_, 180.0F, 0.0F);
                            encounter.syncCombatTimer(player);
                        });
            }
            case WITHDRAW -> {
                // The player is marked abandoned only if the encounter still exists, but is sent
                // home and removed from the room either way; the last one out deletes the room.
                if (own == null || own.encounterId == null) break;
                NewKingEncounterManager.encounter(own.encounterId).ifPresent(encounter -> encounter.markAbandoned(id));
                NewKingEncounterManager.returnHome(player);
                remove(own, id);
            }
            // The results are ignored; the broadcast below still refreshes every viewer's visit
            // flags.
            case VISIT_THRONE -> EmberThroneEpilogueManager.enter(player);
            case LEAVE_THRONE -> EmberThroneEpilogueManager.leave(player);
        }
        // Every action broadcasts, refused ones included; only REFRESH names an opener, so only
        // that player's screen is opened.
        broadcast(server, action == EmberThroneRoomAction.REFRESH ? id : null);
    }

    private static boolean busy(UUID playerId) {
        return NewKingEncounterManager.hasReservedParticipant(playerId) || EmberThroneEpilogueManager.isVisiting(playerId)
                || EmberArena.isPresent(playerId);
    }

    /**
     * The two-argument remove unlinks the player only if they still map to this room; a room left
     * with no members is deleted.
     */
    private static void remove(EmberThroneRoom room, UUID playerId) {
        room.members.remove(playerId);
        ROOM_OF.remove(playerId, room.id);
        if (room.members.isEmpty()) ROOMS.remove(room.id);
    }

    private static void disband(EmberThroneRoom room) {
        // Unlinks every member the same guarded way and deletes the room; members are not messaged
        // here.
        for (UUID member : room.memberIds()) ROOM_OF.remove(member, room.id);
        ROOMS.remove(room.id);
    }

    /** Sends each lobby viewer their view; the one who asked gets the screen opened. */
    private static void broadcast(MinecraftServer server, UUID opener) {
        // Iterates a copy because viewers found offline are removed during the loop.
        for (UUID viewer : List.copyOf(VIEWERS)) {
            ServerPlayer player = server.m_6846_().m_11259_(viewer);
            if (player == null) {
                VIEWERS.remove(viewer);
                continue;
            }
            ModMessages.sendToPlayer(snapshot(player, viewer.equals(opener)), player);
        }
    }

    /**
     * Built for one viewer: every room, the viewer's own room in detail, and every other online
     * player.
     */
    static EmberThroneLobbySnapshotPacket snapshot(ServerPlayer viewer, boolean openScreen) {
        MinecraftServer server = viewer.f_8924_;
        UUID id = viewer.m_20148_();
        List<EmberThroneLobbySnapshotPacket.RoomView> rooms = new ArrayList<>();
        for (EmberThroneRoom room : ROOMS.values()) {
            // canJoin, membership, the invite flag and the plate lookup are all relative to this
            // viewer; hardcore is sent as 0 or 1.
            rooms.add(new EmberThroneLobbySnapshotPacket.RoomView(room.id, room.ownerId, room.ownerName,
                    room.members.size(), EmberThroneRoom.MAX_MEMBERS, room.state, room.access, room.createdAt,
                    room.canJoin(id), room.members.containsKey(id), room.selectedBanner,
                    plateOf(server, room.ownerId), room.royalBannerPreview, room.invitedPlayers.contains(id),
                    room.hardcoreChosen ? 1 : 0));
        }
        EmberThroneRoom own = ROOMS.get(ROOM_OF.get(id));
        EmberThroneLobbySnapshotPacket.OwnRoomView ownView = null;
        if (own != null) {
            List<EmberThroneLobbySnapshotPacket.MemberView> members = new ArrayList<>();
            for (EmberThroneRoom.Member member : own.members.values()) {
                // Online members show their display name; offline ones fall back to the stored
                // plain name.
                ServerPlayer online = server.m_6846_().m_11259_(member.playerId);
                members.add(new EmberThroneLobbySnapshotPacket.MemberView(member.playerId, member.name,
                        online == null ? Component.m_237113_(member.name) : online.m_5446_(),
                        member.ready, member.online, own.isOwner(member.playerId), plateOf(server, member.playerId)));
            }
            // inRun requires the encounter to still exist, and defeated is read only when it does.
            boolean inRun = own.encounterId != null && NewKingEncounterManager.encounter(own.encounterId).isPresent();
            boolean defeated = inRun && NewKingEncounterManager.encounter(own.encounterId).get().isDefeated(id);
            // Scale is 1.0 plus 0.40 per member beyond the first, so three members give 1.8, and
            // max keeps it at 1.0 for an empty room. Rejoin is offered to a member who is in a
            // run, not defeated and in another level.
            ownView = new EmberThroneLobbySnapshotPacket.OwnRoomView(own.id, own.ownerId, own.state, own.access, members,
                    own.allReady(), 1.0F + 0.40F * Math.max(0, own.members.size() - 1),
                    inRun && !defeated && viewer.m_9236_() != NewKingEncounterManager.encounter(own.encounterId).get().level(),
                    defeated, own.selectedBanner, own.isOwner(id), own.royalBannerPreview,
                    EmberThroneRoom.MAX_MEMBERS, own.hardcoreChosen ? 1 : 0);
        }
        List<EmberThroneLobbySnapshotPacket.PlayerView> players = new ArrayList<>();
        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            // The viewer is left out of the player list, and the invited flag refers only to the
            // viewer's own room.
            if (online == viewer) continue;
            players.add(new EmberThroneLobbySnapshotPacket.PlayerView(online.m_20148_(), online.m_36316_().getName(),
                    PartyPlates.of(online), own != null && own.invitedPlayers.contains(online.m_20148_())));
        }
        // A viewer may create a room only if they have none and are not busy.
        return new EmberThroneLobbySnapshotPacket(openScreen, own == null && !busy(id),
                EmberThroneEpilogueManager.canVisit(viewer), EmberThroneEpilogueManager.isVisiting(id),
                viewer.m_9236_().m_46467_(), rooms, ownView, players, PartyPlates.of(viewer));
    }

    private static PartyPlate plateOf(MinecraftServer server, UUID playerId) {
        // Looks the player up among those online, so the plate reflects only a player who is
        // currently connected.
        return PartyPlates.of(server.m_6846_().m_11259_(playerId));
    }

    /** Rooms whose run is over close; members long offline are dropped from gathering rooms. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at END and does nothing while no room exists.
        if (event.phase != TickEvent.Phase.END || ROOMS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        boolean changed = false;
        for (EmberThroneRoom room : List.copyOf(ROOMS.values())) {
            // A battle whose encounter is gone becomes FINISHED with closing set 200 ticks ahead:
            // at now 5000 the room is disbanded on the first tick where now reaches 5200.
            if (room.state == EmberThroneRoomState.IN_BATTLE
                    && NewKingEncounterManager.encounter(room.encounterId).isEmpty()) {
                room.state = EmberThroneRoomState.FINISHED;
                room.closeAt = now + 200L;
                changed = true;
            }
            if (room.state == EmberThroneRoomState.FINISHED && now >= room.closeAt) {
                disband(room);
                changed = true;
                continue;
            }
            // Only gathering rooms drop members: one who left at tick 1000 is dropped at 2200. The
            // break removes at most one member per room per tick and stops the loop once a room
            // may have been disbanded.
            for (EmberThroneRoom.Member member : List.copyOf(room.members.values())) {
                if (room.state == EmberThroneRoomState.PREPARING && !member.online
                        && member.disconnectedAt >= 0 && now - member.disconnectedAt >= OFFLINE_GRACE) {
                    if (room.isOwner(member.playerId)) disband(room);
                    else remove(room, member.playerId);
                    changed = true;
                    break;
                }
            }
        }
        // One broadcast covers every change made in this tick.
        if (changed) broadcast(server, null);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A member who logs out stays in the room, but their readiness is cleared and the time is
        // recorded for the grace check.
        UUID id = event.getEntity().m_20148_();
        VIEWERS.remove(id);
        EmberThroneRoom room = ROOMS.get(ROOM_OF.get(id));
        if (room == null) return;
        EmberThroneRoom.Member member = room.members.get(id);
        member.online = false;
        member.ready = false;
        member.disconnectedAt = event.getEntity().m_9236_().m_46467_();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        UUID id = event.getEntity().m_20148_();
        EmberThroneRoom room = ROOMS.get(ROOM_OF.get(id));
        if (room == null) return;
        // Present because ROOM_OF pointed to this room; readiness is not restored on return.
        EmberThroneRoom.Member member = room.members.get(id);
        member.online = true;
        // -1 marks the member as connected, so the tick's grace check skips them.
        member.disconnectedAt = -1L;
    }

    /** "/fwthrone": the player opens the lobby, as its REFRESH does. */
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("fwthrone").executes(context -> {
            handle(context.getSource().m_81375_(), EmberThroneRoomAction.REFRESH, null);
            return 1;
        }));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Rooms are not saved; a restart starts with an empty lobby.
        ROOMS.clear();
        ROOM_OF.clear();
        VIEWERS.clear();
    }
}
