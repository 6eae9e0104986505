/*
 * Gives a player whose leg-slot item is a WhiteAsh several protections, all through Forge event
 * subscriptions. On each server-side player tick, applyPurity refreshes an effect, overwrites one
 * player value and replaces three block types near the player, and repelProjectiles turns nearby
 * foreign projectiles away and hands them to the player through CombatOwner. The two interact
 * handlers cancel interaction with animals, villagers and horse-like entities unless
 * GodformHandler reports godform. The damage handler cancels two damage ids. No state is shared;
 * every handler re-reads the leg slot itself.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WhiteAshHandler {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;

        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) {
            return;
        }

        Level level = player.m_20193_();
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;

        // Only a ServerLevel gets the block changes and velocity changes, so client-side ticks end
        // here.
        if (level instanceof ServerLevel serverLevel) {
            applyPurity(player, serverLevel);
            repelProjectiles(player, serverLevel);
        }
    }

    private static void applyPurity(Player player, Level level) {
        // Re-adding the 210-tick instance every tick keeps it from running out while the item is
        // worn; the two false flags keep it from showing as ambient or with particles.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 210, 0, false, false));
        player.m_20301_(player.m_6062_());

        BlockPos center = player.m_20183_();
        // The box spans offsets -3 to 3 from the player's block on each axis and is scanned on
        // every tick, so the cleared area follows the player as they move.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-3, -3, -3), center.m_7918_(3, 3, 3))) {
            Block block = level.m_8055_(pos).m_60734_();
            if (block == Blocks.f_50083_ || block == Blocks.f_49991_ || block == Blocks.f_50084_) {
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
            }
        }
    }

    private static void repelProjectiles(Player player, Level level) {
        // Any Projectile subclass is a candidate; the search area is built from the player's box
        // with a margin of 3.0.
        List<Projectile> projectiles = level.m_45976_(
                Projectile.class,
                player.m_20191_().m_82400_(3.0)
        );

        for (Projectile proj : projectiles) {
            // Never repel the thunder trident.
            if (proj instanceof ThunderTridentEntity) continue;

            // Skip the player's own projectiles.
            if (proj.m_19749_() == player) continue;

            // Each projectile rolls again on every tick it stays in range, so one that escapes now
            // may be repelled later; the chance of being left alone for 3 ticks in a row is 0.5^3
            // = 12.5%.
            if (level.m_213780_().m_188501_() < 0.5f) { // 50% chance
                // Calculate the new repelled velocity.
                Vec3 reverse = proj.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.7);

                // Make the player the projectile's owner.
                if (player instanceof ServerPlayer sp) {
                    // Ownership only moves for a ServerPlayer; for any other Player the velocity
                    // still changes but the owner does not.
                    CombatOwner.assign(proj, sp);
                }

                // Apply the new velocity.
                proj.m_20256_(reverse);
                proj.f_19864_ = true;
            }
        }
    }

    // ✳️ Prevent interaction with animals and villagers
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        denyInteractionIfWhiteAsh(event.getEntity(), event.getTarget(), event);
    }

    // ✳️ Prevent interaction (specific entity parts)
    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        denyInteractionIfWhiteAsh(event.getEntity(), event.getTarget(), event);
    }

    /**
     * Shared by both interact events; it returns early for a non-player actor, for a missing
     * WhiteAsh, and for godform, so only a worn, non-godform player is blocked.
     */
    private static void denyInteractionIfWhiteAsh(Entity actor, Entity target, PlayerInteractEvent event) {
        if (!(actor instanceof Player player)) return;
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;
        if (GodformHandler.isGodified(player)) return; // Godform allows interaction

        // The camel, llama and horse checks are substring matches on the text of the target's
        // m_6095_ value, so any type whose text contains one of those words, such as one named
        // skeleton_horse, is blocked as well.
        if (target instanceof Animal || target instanceof Villager ||
                target.m_6095_().toString().contains("camel") ||
                target.m_6095_().toString().contains("llama") ||
                target.m_6095_().toString().contains("horse")) {
            event.setCanceled(true);
        }
    }

    // ✳️ Cancel suffocation and freeze damage
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;

        // The damage source's m_19385_ string is compared exactly, so the ids must match in case
        // and spelling.
        String damageId = event.getSource().m_19385_();

        if (damageId.equals("inWall") ||     // suffocation
                damageId.equals("freeze")) {     // freeze
            event.setCanceled(true);
        }
    }
}
