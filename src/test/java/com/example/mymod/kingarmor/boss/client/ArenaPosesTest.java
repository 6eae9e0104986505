package com.example.mymod.kingarmor.boss.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Arena bodies take staged poses, which the choreography solves onto a humanoid model. */
class ArenaPosesTest {
    private static Zombie body() {
        Host host = Host.boot(line -> {}, false);
        return EntityType.f_20501_.m_20615_(host.level());
    }

    @Test
    void aStagedVictoryRaisesTheWeaponArm() {
        Zombie z = body();
        ArenaPoses.stageVictory(z, 0f);
        KingChoreo.Pose pose = ArenaPoses.staged(z);
        assertNotNull(pose);
        HumanoidModel<Zombie> model = new HumanoidModel<>(
                new EntityRendererProvider.Context(null).m_174023_(ModelLayers.f_171162_));
        KingChoreo.applyTo(model, KingChoreo.solve(pose, KingChoreo.Weapon.SABRE), true, false);
        // The hanging arm turned up over the shoulder: its x rotation is near a half turn.
        assertTrue(Math.cos(model.f_102811_.f_104203_) < -0.8, "right arm xRot " + model.f_102811_.f_104203_);
        ArenaPoses.unstage(z);
        assertNull(ArenaPoses.staged(z));
    }

    @Test
    void aStagedPoseHidesTheWorldPoseUntilUnstaged() {
        Zombie z = body();
        ArenaPoses.stageResult(z, 0, ArenaPoses.Role.SOLDIER, false, 30f);
        KingChoreo.Pose world = ArenaPoses.staged(z);
        assertNotNull(world);
        ArenaPoses.stageVictory(z, 0f);
        assertTrue(ArenaPoses.staged(z) != world);
        ArenaPoses.unstage(z);
        assertEquals(world, ArenaPoses.staged(z));
        ArenaPoses.clearWorld(z);
        assertNull(ArenaPoses.staged(z));
    }

    @Test
    void anArmReachesNoFurtherThanItsLength() {
        KingChoreo.Solve s = KingChoreo.solve(KingChoreo.p(40, 0, 0, 90, 0, 0), KingChoreo.Weapon.SABRE);
        // The right shoulder sits at (5, -2, 0) in the body frame and the arm is 10 pixels long.
        assertEquals(10f, s.hand().distance(new Vector3f(5f, -2f, 0f)), 1.0E-4f);
        // The weapon points along yaw 90 (the body's right), which is -x in the model frame.
        Vector3f axis = KingChoreo.weaponBasis(s).transform(new Vector3f(1f, 1f, 0f).normalize());
        assertEquals(-1f, axis.x, 1.0E-4f);
    }
}
