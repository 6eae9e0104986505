package com.example.mymod.kingarmor.boss.training.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import host.Host;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The dummy's snapshot opens its screen, Enter starts the drill, the HUD follows it, the results open after it and closing them releases the court. */
class TrainingDummyScreenTest {
    @Test
    void aDrillRunsFromTheScreenToItsResults() throws InterruptedException {
        Host host = Host.boot(line -> {}, false);
        Minecraft mc = Minecraft.m_91087_();
        assertTrue(EmberThroneEpilogueManager.previewEnter(host.player()));
        host.tick(2);
        assertTrue(TrainingGroundManager.open(host.player(), dummy(host)));
        host.tick(2);
        assertInstanceOf(TrainingDummyScreen.class, mc.f_91080_);
        host.key("ENTER");
        host.tick(100);
        assertNull(mc.f_91080_);
        TrainingDummyEntity dummy = dummy(host);
        assertTrue(TrainingGroundManager.isRunning(dummy));
        assertTrue(TrainingDummyHud.showing(dummy.m_19879_()));
        host.player().m_6021_(dummy.m_20185_(), dummy.m_20186_(), dummy.m_20189_() - 2);
        host.attack(dummy);
        host.tick(1300);
        assertFalse(TrainingGroundManager.isRunning(dummy));
        // The results open a little over a second after the drill, on the client's clock.
        for (int i = 0; i < 300 && mc.f_91080_ == null; i++) {
            Thread.sleep(10);
            host.tick(1);
        }
        assertInstanceOf(TrainingDummyScreen.class, mc.f_91080_);
        // Closing the results releases the court: a fresh dummy takes the drilled one's place.
        host.key("ESCAPE");
        host.tick(2);
        assertTrue(dummy.m_213877_());
    }

    private static TrainingDummyEntity dummy(Host host) {
        return host.player().m_284548_().m_6443_(TrainingDummyEntity.class, host.player().m_20191_().m_82400_(64),
                TrainingDummyEntity::m_6084_).get(0);
    }
}
