package com.example.mymod.MirrorShield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MirrorParryTest {
    @Test
    void aPerfectParrySendsTheArrowBackAtItsShooterOnTheNextTick() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", "mirror_shield"), 1);
        host.tick(1);
        ServerPlayer player = host.player();
        Skeleton shooter = EntityType.f_20524_.m_20615_(host.level());
        shooter.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 10);
        host.level().m_7967_(shooter);
        host.use();
        host.tick(6);
        Arrow arrow = new Arrow(host.level(), shooter);
        arrow.m_6034_(player.m_20185_(), player.m_20186_() + 1, player.m_20189_() + 1);
        arrow.m_20256_(new Vec3(0, 0, -1.0));
        host.level().m_7967_(arrow);
        player.m_6469_(player.m_269291_().m_269299_(
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("arrow")), arrow, shooter), 4F);
        assertEquals(player.m_21233_(), player.m_21223_());
        host.tick(1);
        assertEquals(player, arrow.m_19749_());
        assertTrue(arrow.m_20184_().f_82481_ > 0);
    }
}
