/*
 * Tests the lance's court through the Host harness. The first test uses the item as the local
 * player and follows the court from the raised dais and the halved hit, through its waves, to its
 * end. The second checks that a court started by a second joined player also plays its music on
 * the local client. daisType must run after Host.boot and before the first use.
 */
package com.example.mymod.gentleman.lance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.gentleman.lance.client.LanceMusic;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class CourtOfHonorTest {
    private static final ResourceLocation DAIS = new ResourceLocation("fantasyweapons", "dulcinea_dais");

    /** The dais type as ModEntityTypes registers it (used as is once that file is in the build). */
    private static void daisType() {
        // The containsKey guard stops later calls in the same run from registering the key again.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(DAIS)) {
            ForgeRegistries.ENTITY_TYPES.register(DAIS, EntityType.Builder.<DulcineaDaisEntity>m_20704_(DulcineaDaisEntity::new, MobCategory.MISC)
                    .m_20699_(3.0F, 2.0F).m_20712_("dulcinea_dais"));
        }
    }

    @Test
    void theLanceHoldsCourtOnItsDaisAndItsWavesStrike() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        daisType();
        ServerPlayer player = host.player();
        host.give(new ResourceLocation("fantasyweapons", "change_everything"), 1);
        Zombie zombie = EntityType.f_20458_.m_20615_(host.level());
        // The attribute and the current value are both set to 200, which keeps the final total
        // exact: 200 minus three waves of 10 and a finale of 20 leaves the 150 checked after the
        // court ends.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(200.0);
        zombie.m_21153_(200F);
        zombie.m_6034_(player.m_20185_() + 5, player.m_20186_(), player.m_20189_());
        host.level().m_7967_(zombie);
        // This is read before the use, so the dais height can be checked as an offset from where
        // the bearer stood.
        double groundY = player.m_20186_();

        host.use();
        assertTrue(LanceCombat.courtShielding(player));
        boolean raised = false;
        for (var entity : host.level().allEntities()) raised |= entity instanceof DulcineaDaisEntity;
        assertTrue(raised, "the dais rises where the bearer stood");
        host.tick(CourtOfHonor.STAND_AT);
        assertEquals(groundY + CourtOfHonor.ON_DAIS, player.m_20186_(), 1.0E-6, "the bearer stands on the dais");
        assertTrue(LanceMusic.playing(), "the bearer hears the court music");
        player.m_6469_(player.m_269291_().m_269333_(zombie), 10F);
        // With the court halving the hit of 10 to 5, the asserted 15 follows from a starting
        // health of 20.
        assertEquals(15F, player.m_21223_(), 1.0E-4, "the court takes half of a hit");

        // The test expects 200 ticks to outlast the waves and the finale. After that, the
        // shielding, the music and every live dais must all be gone.
        host.tick(200);
        // Three waves of 10 and the finale's 20.
        assertEquals(150F, zombie.m_21223_(), 1.0E-4);
        assertFalse(LanceCombat.courtShielding(player), "the court has ended");
        assertFalse(LanceMusic.playing(), "its music fades with it");
        for (var entity : host.level().allEntities()) {
            // A dais may still be listed among the entities, so this fails only on one that also
            // still passes m_6084_.
            assertFalse(entity instanceof DulcineaDaisEntity && entity.m_6084_(), "the released dais has faded away");
        }
    }

    @Test
    void anotherPlayersCourtIsHeardToo() {
        Host host = Host.boot(line -> {}, false);
        daisType();
        host.act("join Alex");
        host.act("as Alex give fantasyweapons:change_everything");
        host.act("as Alex use");
        // Five ticks let the other player's court start before the local music is checked.
        host.tick(5);
        assertTrue(LanceMusic.playing(), "the court of a player close by plays here");
    }
}
