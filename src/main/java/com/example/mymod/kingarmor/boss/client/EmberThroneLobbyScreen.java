/*
 * Turns each lobby snapshot into text rows and, while drawing, records a click rectangle for every
 * row or label that can be clicked. Rendering and clicking share the hits list: each frame clears
 * and refills it, and the click handler scans it in the order it was filled. A click only sends an
 * action packet, and what is shown changes only when a new snapshot arrives through applySnapshot.
 * Opening the screen sends REFRESH and closing it sends CLOSE.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.client.party.PartyNameplate;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.EmberThroneRoomActionPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Ember Throne lobby as the server last described it: the open rooms (owner, members, state,
 * access, hardcore) on the left, the viewer's own room and the players online on the right, and a
 * row of the actions open to the viewer along the bottom. Clicking a room asks to join it, a
 * player asks to invite them (a member, to kick them) and an action sends it; the server answers
 * with a fresh snapshot, which replaces the last.
 */
public final class EmberThroneLobbyScreen extends Screen {

    /**
     * ROW is the height of a list or action line, TOP the y where both columns start, and PLATE
     * the height of a member nameplate.
     */
    private static final int ROW = 12;
    private static final int TOP = 34;
    private static final int PLATE = 20;

    /**
     * Read without a null check on every frame, so the constructor and applySnapshot need a
     * non-null packet.
     */
    private EmberThroneLobbySnapshotPacket snapshot;
    /** The plates are drawn in GUI units. */
    private final WarpCanvas canvas = new WarpCanvas();
    /** What was drawn where this frame, for the clicks. */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * A half-open rectangle in screen pixels: x0 and y0 are inside, x1 and y1 are not. target is
     * the room or player the action names, or null.
     */
    private record Hit(int x0, int y0, int x1, int y1, EmberThroneRoomAction action, UUID target) {}

    public EmberThroneLobbyScreen(EmberThroneLobbySnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.ember_throne.lobby.title"));
        this.snapshot = snapshot;
    }

    public void applySnapshot(EmberThroneLobbySnapshotPacket snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * The result comes back only as a later snapshot, not as a return value.
     */
    private static void send(EmberThroneRoomAction action, UUID target) {
        ModMessages.sendToServer(new EmberThroneRoomActionPacket(action, target));
    }

    @Override
    protected void m_7856_() {
        // The server sends this viewer fresh snapshots while the lobby is open.
        send(EmberThroneRoomAction.REFRESH, null);
    }

    @Override
    public void m_7379_() {
        send(EmberThroneRoomAction.CLOSE, null);
        // CLOSE goes out before the superclass closes the screen.
        super.m_7379_();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // The first rectangle holding the point wins and consumes the click. Outside every
        // rectangle, the click falls through to the superclass.
        for (Hit hit : hits) {
            if (x >= hit.x0 && x < hit.x1 && y >= hit.y0 && y < hit.y1) {
                send(hit.action, hit.target);
                return true;
            }
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // Cleared before drawing, so rectangles from a previous snapshot or window size cannot be
        // clicked.
        hits.clear();
        List<Component> tooltip = List.of();
        int half = this.f_96543_ / 2;
        g.m_280653_(this.f_96547_, this.f_96539_, half, 12, 0xFFE3B65E);
        // me is null when there is no local player. Then owner is false and no member or player id
        // equals it.
        UUID me = this.f_96541_ != null && this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.m_20148_() : null;
        EmberThroneLobbySnapshotPacket.OwnRoomView own = snapshot.ownRoom();
        // Only the owner gets the owner actions, the kick rows and the invite rows.
        boolean owner = own != null && own.ownerId().equals(me);

        // The actions open to the viewer, along the bottom: a row that would leave the window goes on
        // above the one before, and the lists stop above the actions.
        List<EmberThroneRoomAction> actions = new ArrayList<>();
        // A viewer with no room sees CREATE only if the server allows it. In a PREPARING room
        // everyone can toggle ready and leave, and the owner controls come between those two.
        if (own == null && snapshot.canCreate()) actions.add(EmberThroneRoomAction.CREATE);
        if (own != null && own.state() == EmberThroneRoomState.PREPARING) {
            actions.add(EmberThroneRoomAction.TOGGLE_READY);
            if (owner) {
                actions.add(EmberThroneRoomAction.START);
                actions.add(EmberThroneRoomAction.CYCLE_ACCESS);
                actions.add(EmberThroneRoomAction.CYCLE_BANNER);
                actions.add(EmberThroneRoomAction.TOGGLE_HARDCORE);
                actions.add(EmberThroneRoomAction.DISBAND);
            }
            actions.add(EmberThroneRoomAction.LEAVE);
        }
        // REJOIN and WITHDRAW are added whenever canReturn holds, on top of any PREPARING actions.
        if (own != null && own.canReturn()) {
            actions.add(EmberThroneRoomAction.REJOIN);
            actions.add(EmberThroneRoomAction.WITHDRAW);
        }
        // At most one throne action is added, and visiting takes precedence over being able to
        // visit.
        if (snapshot.visitingThrone()) actions.add(EmberThroneRoomAction.LEAVE_THRONE);
        else if (snapshot.canVisitThrone()) actions.add(EmberThroneRoomAction.VISIT_THRONE);
        int bx = 20;
        int by = this.f_96544_ - 24;
        for (EmberThroneRoomAction action : actions) {
            String label = "[" + text("action." + action.name().toLowerCase(Locale.ROOT)) + "]";
            int w = this.f_96547_.m_92895_(label);
            // The bx > 20 test keeps the first label on a row from wrapping onto a new empty row.
            // For example, with width 200, bx 150 and w 40, 190 passes 180, so bx returns to 20
            // and by rises 14.
            if (bx > 20 && bx + w > this.f_96543_ - 20) { bx = 20; by -= ROW + 2; }
            g.m_280056_(this.f_96547_, label, bx, by, 0xFFFFD991, true);
            // The hit starts 2 pixels above the text. Every action carries the viewer's room id,
            // or null when the viewer has no room.
            hits.add(new Hit(bx, by - 2, bx + w, by + ROW, action, own != null ? own.id() : null));
            bx += w + 8;
        }
        // Both lists stop 16 pixels above the highest action row, so extra action rows shorten the
        // lists.
        int bottom = by - 16;

        int y = TOP;
        g.m_280056_(this.f_96547_, text("rooms"), 20, y, 0xFFC8B8A0, true);
        if (snapshot.rooms().isEmpty()) {
            // Placed where the first room row's text would go.
            g.m_280056_(this.f_96547_, text("no_rooms"), 20, y + ROW + 4, 0xFF8C8070, false);
        }
        for (EmberThroneLobbySnapshotPacket.RoomView room : snapshot.rooms()) {
            y += ROW;
            // Rows that do not fit are dropped, not scrolled, and the loop ends at the first one.
            if (y > bottom) break;
            String line = room.ownerName() + "  " + room.memberCount() + "/" + room.maximumMembers()
                    + "  " + word(room.state()) + "  " + word(room.access())
                    + (room.hardcore() > 0 ? "  \u2620" : "");
            // Gold marks the viewer's own room, white a joinable one, and grey the rest.
            int colour = room.member() ? 0xFFFFD27A : room.joinable() ? 0xFFFFFFFF : 0xFF8C8070;
            g.m_280056_(this.f_96547_, line, 20, y + 4, colour, false);
            // Only joinable rooms the viewer is not in are clickable. The hit spans the left
            // column up to 10 pixels before the centre.
            if (room.joinable() && !room.member()) hits.add(new Hit(20, y + 2, half - 10, y + 2 + ROW, EmberThroneRoomAction.JOIN, room.id()));
        }

        int x = half + 10;
        int my = TOP;
        if (own != null) {
            g.m_280056_(this.f_96547_, word(own.state()) + "  " + word(own.access())
                    + (own.allReady() ? "  \u2714" : ""), x, my, 0xFFC8B8A0, true);
            // Each member on their party plate, the ready mark before it.
            for (EmberThroneLobbySnapshotPacket.MemberView member : own.members()) {
                my += PLATE + 4;
                // Offline grey wins over owner gold.
                int colour = !member.online() ? 0xFF6C6060 : member.owner() ? 0xFFFFD27A : 0xFFFFFFFF;
                g.m_280056_(this.f_96547_, member.ready() ? "\u2714" : "\u2026", x, my + 6, colour, false);
                PartyNameplate.Spec spec = new PartyNameplate.Spec(member.id(), member.name(), member.title(), member.plate(), member.online());
                // Hover uses the plate rectangle, from 10 pixels into the column to 10 pixels from
                // the right edge. The flag goes to draw as 1 or 0.
                boolean hover = mouseX >= x + 10 && mouseX < this.f_96543_ - 10 && mouseY >= my && mouseY < my + PLATE;
                PartyNameplate.draw(g, this.f_96547_, canvas, spec, x + 10, my, this.f_96543_ - 10, my + PLATE, hover ? 1F : 0F);
                // If plates overlap the pointer, the last one hovered supplies the tooltip.
                if (hover) tooltip = PartyNameplate.tooltip(spec);
                // The owner can kick anyone but themself. The kick rectangle starts at the column
                // edge, so it also covers the ready mark.
                if (owner && !member.id().equals(me)) hits.add(new Hit(x, my, this.f_96543_ - 10, my + PLATE, EmberThroneRoomAction.KICK, member.id()));
            }
            // With no room, the online heading sits at TOP instead.
            my += PLATE + 6;
        }
        g.m_280056_(this.f_96547_, text("online"), x, my, 0xFFC8B8A0, true);
        for (EmberThroneLobbySnapshotPacket.PlayerView player : snapshot.onlinePlayers()) {
            my += ROW;
            if (my > bottom) break;
            g.m_280056_(this.f_96547_, (player.invited() ? "\u2709 " : "") + player.name(), x, my + 4, 0xFFDDD4C4, false);
            // Invite rows are only for the owner, and only for players not yet invited and not the
            // viewer.
            if (owner && !player.invited() && !player.id().equals(me)) hits.add(new Hit(x, my + 2, this.f_96543_ - 10, my + 2 + ROW, EmberThroneRoomAction.INVITE, player.id()));
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Drawn after the superclass render so the tooltip lies over everything else.
        if (!tooltip.isEmpty()) g.m_280245_(this.f_96547_, tooltip.stream().map(Component::m_7532_).toList(), mouseX, mouseY);
    }

    private static String text(String key) {
        // Resolves the key to a plain string now, so labels can be measured and joined.
        return Component.m_237115_("gui.fantasyweapons.ember_throne.lobby." + key).getString();
    }

    private static String word(Enum<?> value) {
        // For example, a constant named FOO_BAR reads "foo bar".
        return value.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running behind the lobby.
        return false;
    }
}
