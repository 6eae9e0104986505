/*
 * Exercises the field raised by using the ying_jie item. setUp gives the item, summons a zombie
 * and uses the item. The tests check pulse damage and slowing, that a second use fails while a
 * field stands, and that the client copy in BingJieEffectPacket clears when the field ends. They
 * also check that a player twenty blocks away gets the packet, that a foe's arrow is turned back,
 * that a lethal hit stops at 1, and that armour taken from an attacker returns after 200 ticks.
 */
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

    /** The player's own way in: the ying_jie item, used, raises a full field (five layers) around him, with a zombie inside it. */
    private List<String> setUp() {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        player = host.player();
        host.act("give fantasyweapons:ying_jie");
        // The zombie is summoned before the use, so it stands inside the field when the field
        // rises.
        zombie = (Zombie) host.summon(new net.minecraft.resources.ResourceLocation("minecraft:zombie"), null);
        host.act("use");
        return out;
    }

    @Test
    void theYingJieRaisesOneFieldAtATimeThatHurtsAndSlowsFoesAndItsEndReachesTheClient() {
        List<String> out = setUp();
        host.act("tick 11");
        // One pulse of 1 per layer.
        assertEquals(15F, zombie.m_21223_(), 1.0E-4);
        assertNotNull(zombie.m_21124_(MobEffects.f_19597_));
        assertEquals(5, BingJieEffectPacket.clientField(player.m_20148_()).layers());
        // A second use while the field lasts must end with an output line ending in FAIL, which is
        // the one-field-at-a-time rule.
        host.act("use");
        assertTrue(out.get(out.size() - 1).endsWith("FAIL"), out::toString);
        // After 200 more ticks the field has ended, and the client copy looked up by the player's
        // UUID is null.
        host.act("tick 200");
        assertNull(BingJieEffectPacket.clientField(player.m_20148_()));
    }

    @Test
    void aPlayerTwentyBlocksAwayIsToldOfTheField() {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        host.act("give fantasyweapons:ying_jie");
        host.join("Bob");
        host.as("Bob", "tp 0.5 64 20.5");
        host.act("use");
        assertTrue(out.contains("[Bob] [packet] BingJieEffectPacket"), out::toString);
    }

    @Test
    void theFieldTurnsFoesArrowsBackAtThem() {
        setUp();
        Arrow arrow = EntityType.f_20548_.m_20615_(host.level());
        // The arrow starts six blocks along x and moves at -0.5 toward the player. One tick later
        // it must belong to the player and move along +x faster than 0.5.
        arrow.m_6034_(player.m_20185_() + 6, player.m_20186_() + 1, player.m_20189_());
        arrow.m_20256_(new Vec3(-0.5, 0, 0));
        arrow.m_5602_(zombie);
        host.level().m_7967_(arrow);
        host.tick(1);
        assertSame(player, arrow.m_19749_());
        assertTrue(arrow.m_20184_().f_82479_ > 0.5, "turned back and sped up");
    }

    @Test
    void aLethalHitOnTheOwnerIsStopped() {
        setUp();
        // From 4, a 10F hit would go below zero; the expected 1 shows the field stopping it there.
        player.m_21153_(4F);
        player.m_6469_(player.m_269291_().m_269333_(zombie), 10F);
        assertEquals(1F, player.m_21223_(), 1.0E-4);
        assertTrue(player.m_6084_());
    }

    @Test
    void anAttackerLosesArmourWhileTheFieldLastsAndGetsItBackWhenItEnds() {
        setUp();
        // The expected 16 is 20 less the 4 left of the 5F hit once a fifth is cut.
        player.m_6469_(player.m_269291_().m_269333_(zombie), 5F);
        // Five layers: the hit is cut by a fifth and the attacker's armour broken.
        assertEquals(16F, player.m_21223_(), 1.0E-4);
        assertEquals(1, zombie.m_21051_(Attributes.f_22284_).m_22122_().size());
        host.tick(200);
        assertTrue(zombie.m_21051_(Attributes.f_22284_).m_22122_().isEmpty());
    }
}
