/*
 * Holds one throne lobby: its owner, up to six members keyed by player id in join order, the
 * invited players, access, banner and hardcore choices, and its state and encounter. canJoin gates
 * new members, and allReady reports whether everyone is ready and online.
 */
package com.example.mymod.kingarmor.boss;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class EmberThroneRoom {
    static final int MAX_MEMBERS = 6;
    final UUID id;
    final UUID ownerId;
    final String ownerName;
    final long createdAt;
    final Map<UUID, Member> members = new LinkedHashMap<>();
    final Set<UUID> invitedPlayers = new LinkedHashSet<>();
    EmberThroneRoomAccess access = EmberThroneRoomAccess.PUBLIC;
    String selectedBanner = "";
    boolean royalBannerPreview;
    boolean hardcoreChosen;
    EmberThroneRoomState state = EmberThroneRoomState.PREPARING;
    UUID encounterId;
    long closeAt = Long.MAX_VALUE;

    EmberThroneRoom(UUID id, UUID ownerId, String ownerName, long createdAt) {
        this.id = id; this.ownerId = ownerId; this.ownerName = ownerName; this.createdAt = createdAt;
        // The owner becomes the first member, online but not ready.
        members.put(ownerId, new Member(ownerId, ownerName, false, true));
    }
    boolean isOwner(UUID playerId) { return ownerId.equals(playerId); }
    boolean canJoin(UUID playerId) {
        // Refuses when the state takes no members, six are already in, or the player is already a
        // member.
        if (!state.acceptsMembers() || members.size() >= MAX_MEMBERS || members.containsKey(playerId)) return false;
        // Public rooms admit anyone and invite-only rooms admit only invited players; any other
        // access setting refuses everyone.
        return access == EmberThroneRoomAccess.PUBLIC || access == EmberThroneRoomAccess.INVITE_ONLY && invitedPlayers.contains(playerId);
    }
    /**
     * An empty room is never ready, and one offline member blocks it even if marked ready.
     */
    boolean allReady() { return !members.isEmpty() && members.values().stream().allMatch(member -> member.ready && member.online); }
    /**
     * Returns an unmodifiable snapshot, so later membership changes don't show in it.
     */
    Set<UUID> memberIds() { return Set.copyOf(members.keySet()); }

    static final class Member {
        final UUID playerId;
        String name;
        boolean ready;
        boolean online;
        long disconnectedAt = -1L;
        Member(UUID playerId, String name, boolean ready, boolean online) {
            this.playerId = playerId; this.name = name; this.ready = ready; this.online = online;
        }
    }
}
