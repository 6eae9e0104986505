/*
 * Tests the White Ash leggings in a booted host. setUp equips them on the legs and collects the
 * host's output lines into out. The tests check fire and arrows near the wearer, refused animal
 * interaction outside godform, and allowed interaction once the full godform set is worn.
 */
package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class WhiteAshTest {
    private Host host;
    private ServerPlayer player;
    private final List<String> out = new ArrayList<>();

    /**
     * Called by hand at the start of each test, so every test gets a fresh host and a fresh
     * wearer.
     */
    private void setUp() {
        host = Host.boot(out::add, false);
        player = host.player();
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
    }

    @Test
    void theWearerResistsFireClearsItAroundAndTurnsArrowsBack() {
        setUp();
        // The fire block sits two blocks along +x from the player's position.
        BlockPos fire = player.m_20183_().m_7918_(2, 0, 0);
        host.level().m_46597_(fire, Blocks.f_50083_.m_49966_());
        Arrow arrow = EntityType.f_20548_.m_20615_(host.level());
        arrow.m_20242_(true);
        // The arrow starts two blocks along +x and one block up, on the same side as the fire.
        arrow.m_6034_(player.m_20185_() + 2, player.m_20186_() + 1, player.m_20189_());
        host.level().m_7967_(arrow);
        host.tick(40);
        // Forty ticks are enough for an effect to be applied to the wearer.
        assertNotNull(player.m_21124_(MobEffects.f_19607_));
        assertTrue(host.level().m_8055_(fire).m_60795_(), "the fire is put out");
        // A turned-back arrow is owned by the wearer.
        assertSame(player, arrow.m_19749_());
        // Since the arrow started on the +x side, a positive x velocity means it is moving away
        // from him.
        assertTrue(arrow.m_20184_().f_82479_ > 0, "the arrow flies away from the wearer");
    }

    @Test
    void animalsAreRefusedOutsideGodform() {
        setUp();
        Sheep sheep = EntityType.f_20520_.m_20615_(host.level());
        host.level().m_7967_(sheep);
        // Interaction goes through the host, whose output line records the outcome for the
        // assertion.
        host.act("interact " + sheep.m_19879_());
        assertTrue(out.contains("[interact] " + sheep.describe() + ": refused"), out::toString);
        // With the legs slot cleared, the same interaction must pass, so the refusal comes from
        // the leggings.
        player.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        host.act("interact " + sheep.m_19879_());
        assertTrue(out.contains("[interact] " + sheep.describe() + ": PASS"), out::toString);
    }

    @Test
    void godformAllowsTheWearerToTouchAnimals() {
        setUp();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        Sheep sheep = EntityType.f_20520_.m_20615_(host.level());
        host.level().m_7967_(sheep);
        // post returns false when the event is not canceled, meaning the wearer in full godform
        // may touch the sheep.
        assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, sheep)));
    }
}
