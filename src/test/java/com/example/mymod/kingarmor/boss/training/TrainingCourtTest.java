/*
 * Boots a test host, adds a server level under the arena dimension, and drives the training court
 * through EmberThroneEpilogueManager and TrainingGroundManager. Each test enters by preview and
 * finds the court's dummy near the player. It then starts a trial with TrainingConfig.DEFAULT and
 * ticks 70. Dummies are looked up again after that, because the trial stands a new dummy in place
 * of the one it was started on.
 */
package com.example.mymod.kingarmor.boss.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyScreen;
import host.Host;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class TrainingCourtTest {
    @Test
    void aVisitorRunsATrialOnTheCourtDummyAndLeavingTakesTheCourtDown() {
        Host host = Host.boot(line -> {}, false);
        // The arena level must be added to the server before previewEnter, which the next
        // assertion shows moving the player into it.
        ServerLevel arena = new ServerLevel(host.server(), NewKingArena.DIMENSION, new LevelData(false), new RegistryAccess());
        host.server().addLevel(arena);
        ServerPlayer player = host.player();
        assertTrue(EmberThroneEpilogueManager.previewEnter(player));
        assertEquals(arena, player.m_9236_());
        List<TrainingDummyEntity> dummies = arena.m_45976_(TrainingDummyEntity.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(128));
        // The court holds exactly one dummy before any trial starts.
        assertEquals(1, dummies.size());
        // The trial is started by entity id, and the 70 ticks after it let the trial stand its own
        // dummy, so the earlier reference is not reused.
        TrainingGroundManager.start(player, dummies.get(0).m_19879_(), TrainingConfig.DEFAULT);
        host.tick(70);
        TrainingDummyEntity dummy = arena.m_45976_(TrainingDummyEntity.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(128)).get(0);
        // Before any hit the trial reports zero, and the single 6-point hit from the player then
        // reads back as 6, within a thousandth.
        assertEquals(0F, TrainingGroundManager.recordedDamage(dummy));
        dummy.m_6469_(host.level().m_269111_().m_269075_(player), 6F);
        assertEquals(6F, TrainingGroundManager.recordedDamage(dummy), 1.0e-3F);
        // Leaving takes the player out of the arena, and the dummy held here is checked as gone
        // with it.
        assertTrue(EmberThroneEpilogueManager.leave(player));
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        assertFalse(dummy.m_6084_());
    }

    @Test
    void rightClickingTheDummyOpensItAndTheOwnersSneakingClickStopsTheTrial() {
        Host host = Host.boot(line -> {}, false);
        ServerLevel arena = new ServerLevel(host.server(), NewKingArena.DIMENSION, new LevelData(false), new RegistryAccess());
        host.server().addLevel(arena);
        ServerPlayer player = host.player();
        assertTrue(EmberThroneEpilogueManager.previewEnter(player));
        TrainingDummyEntity dummy = arena.m_45976_(TrainingDummyEntity.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(128)).get(0);
        // Stands the player 2 blocks off the dummy on z, so the interact lands on it.
        host.act("tp " + dummy.m_20185_() + " " + dummy.m_20186_() + " " + (dummy.m_20189_() - 2));
        host.act("interact");
        host.tick(1);
        // The screen is checked only after one tick.
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof TrainingDummyScreen);

        TrainingGroundManager.start(player, dummy.m_19879_(), TrainingConfig.DEFAULT);
        host.tick(70);
        // The trial stands a fresh dummy in the old one's place.
        TrainingDummyEntity running = arena.m_45976_(TrainingDummyEntity.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(128)).get(0);
        assertTrue(TrainingGroundManager.isRunning(running));
        // While sneaking, the next interact stops the running trial instead of opening the screen,
        // and the check follows with no tick.
        host.act("sneak on");
        host.act("interact");
        assertFalse(TrainingGroundManager.isRunning(running));
    }
}
