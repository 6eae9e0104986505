package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Ember Throne lobby as the server last described it: the open rooms (owner, members, state,
 * access, hardcore) on the left and, when the viewer is in one, its members and their readiness
 * on the right. Each snapshot replaces the last.
 */
public final class EmberThroneLobbyScreen extends Screen {

    private static final int ROW = 12;

    private EmberThroneLobbySnapshotPacket snapshot;

    public EmberThroneLobbyScreen(EmberThroneLobbySnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.ember_throne.lobby.title"));
        this.snapshot = snapshot;
    }

    public void applySnapshot(EmberThroneLobbySnapshotPacket snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int half = this.f_96543_ / 2;
        g.m_280653_(this.f_96547_, this.f_96539_, half, 12, 0xFFE3B65E);
        int y = 34;
        g.m_280056_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.ember_throne.lobby.rooms").getString(),
                20, y, 0xFFC8B8A0, true);
        if (snapshot.rooms().isEmpty()) {
            g.m_280056_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.ember_throne.lobby.no_rooms").getString(),
                    20, y + ROW + 4, 0xFF8C8070, false);
        }
        for (EmberThroneLobbySnapshotPacket.RoomView room : snapshot.rooms()) {
            y += ROW;
            if (y > this.f_96544_ - 30) break;
            String line = room.ownerName() + "  " + room.memberCount() + "/" + room.maximumMembers()
                    + "  " + word(room.state()) + "  " + word(room.access())
                    + (room.hardcore() > 0 ? "  \u2620" : "");
            int colour = room.member() ? 0xFFFFD27A : room.joinable() ? 0xFFFFFFFF : 0xFF8C8070;
            g.m_280056_(this.f_96547_, line, 20, y + 4, colour, false);
        }
        EmberThroneLobbySnapshotPacket.OwnRoomView own = snapshot.ownRoom();
        if (own != null) {
            int x = half + 10;
            int my = 34;
            g.m_280056_(this.f_96547_, word(own.state()) + "  " + word(own.access())
                    + (own.allReady() ? "  \u2714" : ""), x, my, 0xFFC8B8A0, true);
            for (EmberThroneLobbySnapshotPacket.MemberView member : own.members()) {
                my += ROW;
                String mark = member.ready() ? "\u2714 " : "\u2026 ";
                int colour = !member.online() ? 0xFF6C6060 : member.owner() ? 0xFFFFD27A : 0xFFFFFFFF;
                g.m_280056_(this.f_96547_, mark + member.name(), x, my + 4, colour, false);
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private static String word(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
