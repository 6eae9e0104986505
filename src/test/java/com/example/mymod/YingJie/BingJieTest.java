package com.example.mymod.YingJie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.networking.BingJieEffectPacket;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BingJieTest {
    private Host host;
    private ServerPlayer player;
    private Zombie zombie;

    /** A full field (five layers) around the player, and a zombie inside it. */
    private void setUp() {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        player = host.player();
        CompoundTag data = player.getPersistentData();
        data.m_128356_("mymod:bing_jie_active_until", host.level().m_46467_() + 200);
        data.m_128347_("mymod:bing_jie_center_x", player.m_20185_());
        data.m_128347_("mymod:bing_jie_center_y", player.m_20186_());
        data.m_128347_("mymod:bing_jie_center_z", player.m_20189_());
        data.m_128405_("mymod:bing_jie_dao_consumed", 5);
        zombie = EntityType.f_20458_.m_20615_(host.level());
        zombie.m_6034_(player.m_20185_() + 4, player.m_20186_(), player.m_20189_());
        host.level().m_7967_(zombie);
    }

    @Test
    void theYingJieRaisesOneFieldAtATimeAndItsEndReachesTheClient() {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        host.act("give fantasyweapons:ying_jie");
        Zombie zombie = (Zombie) host.summon(new net.minecraft.resources.ResourceLocation("minecraft:zombie"), null);
        host.act("use");
        host.act("tick 11");
        assertEquals(15F, zombie.m_21223_(), 1.0E-4);
        assertNotNull(zombie.m_21124_(MobEffects.f_19597_));
        assertEquals(5, BingJieEffectPacket.clientField(host.player().m_20148_()).layers());
        host.act("use");
        assertTrue(out.get(out.size() - 1).endsWith("FAIL"), out::toString);
        host.act("tick 200");
        assertNull(BingJieEffectPacket.clientField(host.player().m_20148_()));
    }

    @Test
    void theFieldHurtsAndSlowsFoesAndTurnsTheirArrows() {
        setUp();
        Arrow arrow = EntityType.f_20548_.m_20615_(host.level());
        arrow.m_6034_(player.m_20185_() + 6, player.m_20186_() + 1, player.m_20189_());
        arrow.m_20256_(new Vec3(-0.5, 0, 0));
        arrow.m_5602_(zombie);
        host.level().m_7967_(arrow);
        host.tick(1);
        assertSame(player, arrow.m_19749_());
        assertTrue(arrow.m_20184_().f_82479_ > 0.5, "turned back and sped up");
        host.tick(10);
        // One pulse of 1 per layer.
        assertEquals(15F, zombie.m_21223_(), 1.0E-4);
        assertNotNull(zombie.m_21124_(MobEffects.f_19597_));
    }

    @Test
    void aLethalHitOnTheOwnerIsStopped() {
        setUp();
        player.m_21153_(4F);
        player.m_6469_(player.m_269291_().m_269333_(zombie), 10F);
        assertEquals(1F, player.m_21223_(), 1.0E-4);
        assertTrue(player.m_6084_());
    }

    @Test
    void anAttackerLosesArmourWhileTheFieldLastsAndGetsItBackWhenItEnds() {
        setUp();
        player.m_6469_(player.m_269291_().m_269333_(zombie), 5F);
        // Five layers: the hit is cut by a fifth and the attacker's armour broken.
        assertEquals(16F, player.m_21223_(), 1.0E-4);
        assertEquals(1, zombie.m_21051_(Attributes.f_22284_).m_22122_().size());
        host.tick(200);
        assertTrue(zombie.m_21051_(Attributes.f_22284_).m_22122_().isEmpty());
    }
}
