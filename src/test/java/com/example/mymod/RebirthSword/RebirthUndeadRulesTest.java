/*
 * Checks the sword's rules against undead on a zombie built by hand. zombie() boots the host,
 * gives the sword and spawns a zombie two blocks along z, with 200 set on Attributes.f_22276_ and
 * the requested starting value. One test traces the 2.5× multiplier. The other enables the sixth
 * attunement of the sword's concept entry and expects a 1F hit to finish a zombie at 39.
 */
package com.example.mymod.RebirthSword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class RebirthUndeadRulesTest {
    private Host host;

    private Zombie zombie(float health) {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", "rebirth_sword"), 1);
        host.tick(1);
        ServerPlayer player = host.player();
        Zombie target = EntityType.f_20458_.m_20615_(host.level());
        target.m_21051_(Attributes.f_22276_).m_22100_(200.0);
        target.m_21153_(health);
        target.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 2);
        host.level().m_7967_(target);
        return target;
    }

    @Test
    void aSwordHitOnTheUndeadDealsTwoAndAHalfTimesTheDamage() {
        Zombie target = zombie(200F);
        ServerPlayer player = host.player();
        target.m_6469_(player.m_269291_().m_269075_(player), 10F);
        // 10 times 2.5 is 25, and 200 minus 25 leaves 175.
        assertEquals(175F, target.m_21223_(), 0.001F);
    }

    @Test
    void withTheSixthAttunementAHitBelowAFifthOfMaximumHealthExecutes() {
        // 39 is below a fifth of 200, which is 40, so the 1F hit must execute rather than merely
        // wound.
        Zombie target = zombie(39F);
        ServerPlayer player = host.player();
        PlayerDataAccess.update(player, data -> {
            data.setConceptAttunementLevel(RebirthSword.CONCEPT_ENTRY_ID, 6);
            data.setConceptAttunementEnabled(RebirthSword.CONCEPT_ENTRY_ID, 6, true);
        }, false);
        target.m_6469_(player.m_269291_().m_269075_(player), 1F);
        assertFalse(target.m_6084_());
    }
}
