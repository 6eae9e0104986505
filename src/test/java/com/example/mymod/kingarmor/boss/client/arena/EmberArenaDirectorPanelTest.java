/*
 * Tests the arena director's client controls. Each test enters the arena through enter(), which
 * sends a REQUEST, waits for the client to report being in the arena and presses Escape. The tests
 * then drive keys F6 to F9, right-clicks and a panel click, and read the results from
 * EmberArenaClient, ArenaDirector and EmberArenaStatsView. Several of those are static fields
 * shared by all the tests, so a test that changes placing, side or unit sets them back before it
 * ends.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberArenaStatsPacket;
import com.example.mymod.networking.ModMessages;
import host.Host;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Inside the arena the director's keys and clicks work on the client. */
class EmberArenaDirectorPanelTest {
    /**
     * Requests entry, waits two ticks for the state to come back, and fails at once if the client
     * is not in the arena. Escape then runs before any test's own keys, so each test starts from
     * the world view.
     */
    private static Host enter() {
        Host host = Host.boot(line -> {}, false);
        ModMessages.sendToServer(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
        host.tick(2);
        assertTrue(EmberArenaClient.inArena());
        host.key("ESCAPE");
        host.tick(1);
        return host;
    }

    @Test
    void f7OpensAndClosesTheDirectorPanel() {
        Host host = enter();
        Minecraft mc = Minecraft.m_91087_();
        // The player who asked is the arena's host, the role that the director's keys in these
        // tests are used with.
        assertEquals(EmberArenaKinds.Role.HOST, EmberArenaClient.state().role());
        // F7 opens the director panel; the second press below must close it again, leaving no
        // screen.
        host.key("F7");
        host.tick(1);
        assertInstanceOf(EmberArenaScreen.class, mc.f_91080_);
        host.key("F7");
        host.tick(1);
        assertNull(mc.f_91080_);
    }

    @Test
    void whilePlacingRightClicksPlaceTheChosenUnitOnTheChosenSide() {
        Host host = enter();
        // Turns on placing mode on the client; it is static, so it is turned off again at the end.
        EmberArenaClient.placing = true;
        // A pitch of 80 looks steeply down, so the first use lands on the ground in front of the
        // player; it places a unit on the current side, LEFT.
        host.player().m_146926_(80F);
        host.tick(1);
        host.use();
        // Switches to the other side and turns to yaw 90 before the second use, so the two
        // placements differ in both side and spot.
        EmberArenaClient.side = EmberArenaClient.side.other();
        host.player().m_146922_(90F);
        host.tick(1);
        host.use();
        host.tick(2);
        // Two ticks after the second use the state has both units, in the order they were placed.
        List<EmberArenaStatePacket.UnitView> units = EmberArenaClient.state().units();
        assertEquals(2, units.size());
        assertEquals(EmberArenaKinds.Side.LEFT.ordinal(), units.get(0).side());
        assertEquals(EmberArenaKinds.Side.RIGHT.ordinal(), units.get(1).side());
        // The second unit is a KING, the unit chosen while this test runs.
        assertEquals(EmberArenaKinds.Unit.KING.ordinal(), units.get(1).unit());
        // Restores placing and side to their values before this test, since other tests read the
        // same static fields.
        EmberArenaClient.placing = false;
        EmberArenaClient.side = EmberArenaKinds.Side.LEFT;
    }

    @Test
    void aClickWhereAUnitButtonLightsPicksThatUnit() {
        Host host = enter();
        host.key("F7");
        host.tick(1);
        // In the 427x240 window the panel is scaled; this pixel's hover rounds onto Yueshen's left edge.
        host.click(101, 65, 0, "");
        assertEquals(EmberArenaKinds.Unit.YUESHEN, EmberArenaClient.unit);
        // Puts the chosen unit back to KING after this test changed it.
        EmberArenaClient.unit = EmberArenaKinds.Unit.KING;
    }

    @Test
    void f6TogglesTheDirectorCamera() {
        Host host = enter();
        host.key("F6");
        host.tick(2);
        assertTrue(ArenaDirector.active());
        // ArenaCameraMixin places the camera on this frame after vanilla's setup.
        assertNotNull(ArenaDirector.camera(0F));
        // A second F6 press must turn the director camera off, after which camera() returns null.
        host.key("F6");
        host.tick(2);
        assertFalse(ArenaDirector.active());
        assertNull(ArenaDirector.camera(0F));
    }

    @Test
    void f8CyclesTheStatsOnceThereAreStats() {
        Host host = enter();
        // With no stats received yet, F8 must leave the view OFF.
        host.key("F8");
        assertEquals(EmberArenaStatsView.Mode.OFF, EmberArenaStatsView.mode);
        // One stats row with a single skill entry is enough for the view to have something to
        // show.
        ModMessages.sendToPlayer(new EmberArenaStatsPacket(List.of(new EmberArenaStatsPacket.RowView(0, 0, 1, 1, 1, 120F, 40F, 0F, 2,
                List.of(new EmberArenaStatsPacket.SkillView("skill.fantasyweapons.king.slash", 120F))))), host.player());
        host.tick(1);
        // With stats present, F8 steps from OFF to SLIM, and the next press steps to TABLE.
        host.key("F8");
        host.tick(2);
        assertEquals(EmberArenaStatsView.Mode.SLIM, EmberArenaStatsView.mode);
        host.key("F8");
        host.tick(2);
        assertEquals(EmberArenaStatsView.Mode.TABLE, EmberArenaStatsView.mode);
    }

    @Test
    void f9OpensTheHallOfEditions() {
        Host host = enter();
        // F9 opens ArenaHallScreen as the current screen.
        host.key("F9");
        host.tick(2);
        assertInstanceOf(ArenaHallScreen.class, Minecraft.m_91087_().f_91080_);
    }
}
