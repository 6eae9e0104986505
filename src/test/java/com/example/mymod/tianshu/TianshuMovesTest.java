/*
 * Drives the Tianshu Edict sword on a booted host against a 200-health zombie placed 2.5 blocks
 * straight ahead. It checks the damage of the attack key's L1 cut, and the damage and intent cost
 * of the right-input edict. setUp boots the host, gives the sword and ticks once, then builds and
 * spawns the target.
 */
package com.example.mymod.tianshu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class TianshuMovesTest {
    private Host host;
    private ServerPlayer player;
    private ItemStack sword;
    private Zombie target;

    private void setUp() {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        player = host.player();
        host.give(new ResourceLocation("fantasyweapons", "tianshu_edict_sword"), 1);
        sword = player.m_21205_();
        host.tick(1);
        target = EntityType.f_20458_.m_20615_(host.level());
        target.m_21051_(Attributes.f_22276_).m_22100_(200.0);
        target.m_21153_(200F);
        // Straight ahead of the player, who faces +z.
        target.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 2.5);
        host.level().m_7967_(target);
    }

    @Test
    void theAttackKeyCutsAndRightSpendsIntentOnFourCuts() {
        setUp();
        host.attack(null);
        host.tick(1);
        assertEquals(192F, target.m_21223_(), 1.0E-4, "L1 cuts for 8");
        host.tick(20);
        // Intent is read after L1 and the wait, so the assert checks a change of R_COST and not an
        // absolute value.
        int before = TianshuItemData.intent(sword);
        TianshuCombatManager.handleRightInput(player, 0L);
        assertEquals(before - TianshuCombatManager.R_COST, TianshuItemData.intent(sword));
        host.tick(20);
        // Four cuts of 5 take the 192 left after L1 down to 172.
        assertEquals(172F, target.m_21223_(), 1.0E-4, "the edict's four cuts of 5 all land");
    }

    @Test
    void theEdictIsRefusedWithoutEnoughIntent() {
        setUp();
        // Writes one less than R_COST straight into the stack's tag under INTENT. The right input
        // must then refuse the edict, so health stays 200 through twenty ticks.
        sword.m_41784_().m_128405_(TianshuItemData.INTENT, TianshuCombatManager.R_COST - 1);
        TianshuCombatManager.handleRightInput(player, 0L);
        host.tick(20);
        assertEquals(200F, target.m_21223_(), 1.0E-4);
    }
}
