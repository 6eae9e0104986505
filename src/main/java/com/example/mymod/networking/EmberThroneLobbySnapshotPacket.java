/*
 * Sends the player a snapshot of the ember throne lobby, which the client opens through
 * ClientPacketHandler. The snapshot holds viewer flags, the server game time, the list of visible
 * rooms, an optional view of the viewer's own room, the online players and the viewer's own plate.
 * Each nested record has a static read and a write that must agree field for field, and the
 * top-level constructor and toBytes() chain them in the same order. Nested PartyPlate values are
 * written and read through PartyPlate's own methods, in the middle of each record.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAccess;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;
import com.example.mymod.party.PartyPlate;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/**
 * ownRoom may be null. Every other reference component, viewerPlate included, must be non-null,
 * because toBytes() calls methods on them or writes them directly.
 */
public record EmberThroneLobbySnapshotPacket(boolean openScreen, boolean canCreate,
                                             boolean canVisitThrone, boolean visitingThrone,
                                             long serverGameTime, List<RoomView> rooms,
                                             OwnRoomView ownRoom,
                                             List<PlayerView> onlinePlayers,
                                             PartyPlate viewerPlate) {
    /**
     * Reads the four flags, the game time, the rooms, a presence boolean with ownRoom when it is
     * true, the players and the plate. Unlike the arena packets, these lists are read with no
     * length cap.
     */
    public EmberThroneLobbySnapshotPacket(FriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readLong(),
                buffer.m_236845_(RoomView::read),
                buffer.readBoolean() ? OwnRoomView.read(buffer) : null,
                buffer.m_236845_(PlayerView::read), PartyPlate.read(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(openScreen);
        buffer.writeBoolean(canCreate);
        buffer.writeBoolean(canVisitThrone);
        buffer.writeBoolean(visitingThrone);
        buffer.writeLong(serverGameTime);
        buffer.m_236828_(rooms, RoomView::write);
        // The presence flag lets the reader tell a missing own room from one with data, so it must
        // be written even when ownRoom is null.
        buffer.writeBoolean(ownRoom != null);
        if (ownRoom != null) ownRoom.write(buffer);
        buffer.m_236828_(onlinePlayers, PlayerView::write);
        // viewerPlate is written last, after the player list, to match the constructor.
        viewerPlate.write(buffer);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The lobby opens on the work queue without a DistExecutor guard, so this packet only
        // makes sense sent to the client.
        context.enqueueWork(() -> ClientPacketHandler.openEmberThroneLobby(this));
        context.setPacketHandled(true);
    }

    /**
     * Each visible room, with flags for the viewer (joinable, member, invited) and the owner's
     * plate. ownerName is capped at 64 characters and selectedBanner at 32.
     */
    public record RoomView(UUID id, UUID ownerId, String ownerName, int memberCount, int maximumMembers,
                           EmberThroneRoomState state, EmberThroneRoomAccess access, long createdAt,
                           boolean joinable, boolean member, String selectedBanner, PartyPlate ownerPlate,
                           boolean royalBanner, boolean invited, int hardcore) {
        private static RoomView read(FriendlyByteBuf buffer) {
            // The order matches write(): two UUIDs, the name, counts, the two enums, createdAt,
            // the flags, the banner, the plate, then royalBanner, invited and hardcore.
            return new RoomView(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130136_(64),
                    buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130066_(EmberThroneRoomState.class), buffer.m_130066_(EmberThroneRoomAccess.class),
                    buffer.readLong(), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.m_130136_(32), PartyPlate.read(buffer), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.m_130242_());
        }

        private static void write(FriendlyByteBuf buffer, RoomView view) {
            buffer.m_130077_(view.id);
            buffer.m_130077_(view.ownerId);
            buffer.m_130072_(view.ownerName, 64);
            buffer.m_130130_(view.memberCount);
            buffer.m_130130_(view.maximumMembers);
            buffer.m_130068_(view.state);
            buffer.m_130068_(view.access);
            buffer.writeLong(view.createdAt);
            buffer.writeBoolean(view.joinable);
            buffer.writeBoolean(view.member);
            buffer.m_130072_(view.selectedBanner, 32);
            // ownerPlate sits between selectedBanner and royalBanner on the wire, so moving this
            // call breaks every field after it.
            view.ownerPlate.write(buffer);
            buffer.writeBoolean(view.royalBanner);
            buffer.writeBoolean(view.invited);
            buffer.m_130130_(view.hardcore);
        }
    }

    /**
     * The viewer's own room in full detail, including the member list and boss health multiplier,
     * and sent only when it is present.
     */
    public record OwnRoomView(UUID id, UUID ownerId, EmberThroneRoomState state, EmberThroneRoomAccess access,
                              List<MemberView> members, boolean allReady, float bossHealthMultiplier,
                              boolean canReturn, boolean defeated, String selectedBanner, boolean ownerAppearance,
                              boolean royalBannerMode, int maximumMembers, int hardcore) {
        private static OwnRoomView read(FriendlyByteBuf buffer) {
            // maximumMembers is read before hardcore, which is the last field, as write() emits
            // them.
            return new OwnRoomView(buffer.m_130259_(), buffer.m_130259_(),
                    buffer.m_130066_(EmberThroneRoomState.class), buffer.m_130066_(EmberThroneRoomAccess.class),
                    buffer.m_236845_(MemberView::read), buffer.readBoolean(), buffer.readFloat(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.m_130136_(32), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_());
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.m_130077_(id);
            buffer.m_130077_(ownerId);
            buffer.m_130068_(state);
            buffer.m_130068_(access);
            buffer.m_236828_(members, MemberView::write);
            buffer.writeBoolean(allReady);
            buffer.writeFloat(bossHealthMultiplier);
            buffer.writeBoolean(canReturn);
            buffer.writeBoolean(defeated);
            buffer.m_130072_(selectedBanner, 32);
            buffer.writeBoolean(ownerAppearance);
            buffer.writeBoolean(royalBannerMode);
            buffer.m_130130_(maximumMembers);
            buffer.m_130130_(hardcore);
        }
    }

    /**
     * title is a chat Component, so it is serialized as a component rather than a plain string.
     */
    public record MemberView(UUID id, String name, Component title, boolean ready, boolean online,
                             boolean owner, PartyPlate plate) {
        private static MemberView read(FriendlyByteBuf buffer) {
            // The name is capped at 64 characters. The plate comes after the three flags, as in
            // write().
            return new MemberView(buffer.m_130259_(), buffer.m_130136_(64), buffer.m_130238_(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                    PartyPlate.read(buffer));
        }

        private static void write(FriendlyByteBuf buffer, MemberView view) {
            buffer.m_130077_(view.id);
            buffer.m_130072_(view.name, 64);
            buffer.m_130083_(view.title);
            buffer.writeBoolean(view.ready);
            buffer.writeBoolean(view.online);
            buffer.writeBoolean(view.owner);
            view.plate.write(buffer);
        }
    }

    /**
     * invited marks whether this online player already has an invite, and it follows the plate on
     * the wire.
     */
    public record PlayerView(UUID id, String name, PartyPlate plate, boolean invited) {
        private static PlayerView read(FriendlyByteBuf buffer) {
            return new PlayerView(buffer.m_130259_(), buffer.m_130136_(64), PartyPlate.read(buffer),
                    buffer.readBoolean());
        }

        private static void write(FriendlyByteBuf buffer, PlayerView view) {
            buffer.m_130077_(view.id);
            buffer.m_130072_(view.name, 64);
            view.plate.write(buffer);
            buffer.writeBoolean(view.invited);
        }
    }
}
