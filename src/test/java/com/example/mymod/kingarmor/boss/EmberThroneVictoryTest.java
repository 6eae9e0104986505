/*
 * Follows Ember Throne runs to their end. startRun is shared by three tests: it adds the arena
 * level, has the host's player create a room, toggle ready and start, and then ticks 20 times. The
 * tests check the rewards of a first clear, the new_king advancement raising malice, that a run
 * under malice spawns no extra units, and that running out of shared revives sends the party home
 * with nothing. Malice is read through static WorldMaliceHandler calls, so each malice test resets
 * it to 0 in finally.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.event.WorldMaliceHandler;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

public class EmberThroneVictoryTest {
    /** The player alone starts a run of the Ember Throne, whose arena this returns. */
    public static ServerLevel startRun(Host host) {
        ServerLevel arena = new ServerLevel(host.server(), NewKingArena.DIMENSION, new LevelData(false), new RegistryAccess());
        host.server().addLevel(arena);
        EmberThroneRoomManager.handle(host.player(), EmberThroneRoomAction.CREATE, null);
        EmberThroneRoomManager.handle(host.player(), EmberThroneRoomAction.TOGGLE_READY, null);
        EmberThroneRoomManager.handle(host.player(), EmberThroneRoomAction.START, null);
        host.tick(20);
        return arena;
    }

    @Test
    void slayingTheKingPaysTheFirstClearWithMarksAndRegaliaAndRecordsTheClear() {
        Host host = Host.boot(line -> {}, false);
        ServerLevel arena = startRun(host);
        ServerPlayer player = host.player();
        NewKingBossEntity king = arena.m_45976_(NewKingBossEntity.class,
                new AABB(NewKingArena.centerForSlot(0)).m_82400_(16)).get(0);
        king.m_6667_(arena.m_269111_().m_269075_(player));
        assertTrue(!king.m_6084_());
        // Clears are polled for up to 200 ticks, so a clear recorded after the death is still
        // caught.
        for (int i = 0; i < 200 && EmberThroneRunRecords.clears(player) == 0; i++) host.tick(1);
        assertEquals(1, EmberThroneRunRecords.clears(player));
        // A first clear pays 3 marks, stored in the player's persistent data under
        // EmberThroneRewardService.MARKS.
        assertEquals(3, player.getPersistentData().m_128451_(EmberThroneRewardService.MARKS));
        boolean engravedCrown = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            // A crown counts only if its tag holds a list under the party key whose first string
            // is the player's name.
            engravedCrown |= stack.m_150930_(MyMod.KINGS_CROWN.get()) && stack.m_41783_() != null
                    && stack.m_41783_().m_128437_("fantasyweapons:ember_throne_party", 8).m_128778_(0).equals(player.m_36316_().getName());
        }
        assertTrue(engravedCrown);
        // Held from now on, so a later clear is no first clear.
        assertTrue(AdvancementHelper.hasAdvancementPath(player, "boss_battles/ember_throne_first_clear"));
    }

    @Test
    void theKingsFallEarnsTheNewKingWhichRaisesHardcoreMaliceAndItsSlayerTheTitle() {
        Host host = Host.boot(line -> {}, true);
        ServerLevel arena = startRun(host);
        ServerPlayer player = host.player();
        arena.m_45976_(NewKingBossEntity.class, new AABB(NewKingArena.centerForSlot(0)).m_82400_(16)).get(0)
                .m_6667_(arena.m_269111_().m_269075_(player));
        try {
            // Malice is counted each minute.
            for (int i = 0; i < 1400 && WorldMaliceHandler.getCurrentMaliceLevel() == 0; i++) host.tick(1);
            // By now the king's fall must have earned new_king, raised malice to 1 and given the
            // slayer the king_slayer title.
            assertTrue(AdvancementHelper.hasAdvancement(player, "new_king"));
            assertEquals(1, WorldMaliceHandler.getCurrentMaliceLevel());
            assertTrue(PlayerDataAccess.get(player).resolve().orElseThrow().hasUnlockedTitle("king_slayer"));
        } finally {
            WorldMaliceHandler.setCurrentMaliceLevel(0);
        }
    }

    @Test
    void underHardcoreMaliceTheRaidClonesNoneOfItsUnitsAndRunsToItsClearWithOneKing() {
        Host host = Host.boot(line -> {}, true);
        ServerPlayer player = host.player();
        // new_king is awarded before any run, so malice rises first and the run is built under it.
        AdvancementHelper.awardAdvancement(player, "new_king");
        try {
            // 1400 ticks are just over one minute of 1200 ticks at 20 per second, enough for a
            // single malice count.
            for (int i = 0; i < 1400 && WorldMaliceHandler.getCurrentMaliceLevel() == 0; i++) host.tick(1);
            ServerLevel arena = startRun(host);
            // 200 ticks let the encounter spawn its units before they are counted in a box grown
            // by 128 around slot 0.
            host.tick(200);
            AABB field = new AABB(NewKingArena.centerForSlot(0)).m_82400_(128);
            List<NewKingBossEntity> kings = arena.m_45976_(NewKingBossEntity.class, field);
            assertEquals(1, kings.size());
            // No mob may carry the mymod:is_extra_spawn flag in its persistent data.
            assertTrue(arena.m_45976_(Mob.class, field).stream().noneMatch(mob -> mob.getPersistentData().m_128471_("mymod:is_extra_spawn")));
            kings.get(0).m_6667_(arena.m_269111_().m_269075_(player));
            for (int i = 0; i < 200 && EmberThroneRunRecords.clears(player) == 0; i++) host.tick(1);
            assertEquals(1, EmberThroneRunRecords.clears(player));
        } finally {
            WorldMaliceHandler.setCurrentMaliceLevel(0);
        }
    }

    @Test
    void aPartyOutOfSharedRevivesLosesTheRunAndGoesHomeWithNoClearAndNoMarks() {
        Host host = Host.boot(line -> {}, false);
        ServerLevel arena = startRun(host);
        ServerPlayer player = host.player();
        // The player dies MAX_SHARED_REVIVES + 1 times, one more than the revives allow, with 110
        // ticks after each death. With 2 revives, for example, he would die 3 times.
        for (int death = 0; death <= NewKingEncounter.MAX_SHARED_REVIVES; death++) {
            player.m_6667_(arena.m_269111_().m_269333_(player));
            host.tick(110);
        }
        // 320 more ticks let the lost run send the player home.
        host.tick(320);
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        assertTrue(!NewKingEncounterManager.hasReservedParticipant(player.m_20148_()));
        assertEquals(0, EmberThroneRunRecords.clears(player));
        assertEquals(0, player.getPersistentData().m_128451_(EmberThroneRewardService.MARKS));
    }
}
