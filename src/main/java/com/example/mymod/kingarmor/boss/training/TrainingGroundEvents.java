/*
 * Forge event hooks that pass damage, critical hits and console clicks involving training dummies
 * to TrainingGroundManager. Damage and critical events for other entities return at once.
 */
package com.example.mymod.kingarmor.boss.training;

import com.example.mymod.combat.ExecutionDamageTraits;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrainingGroundEvents {
    private TrainingGroundEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof TrainingDummyEntity dummy)) return;
        // Runs at LOWEST priority so other damage modifiers apply first.
        event.setAmount(TrainingGroundManager.applyProtectionSimulation(dummy, event.getSource(), event.getAmount()));
        // A null value leaves naming to the manager. Only hits that ExecutionDamageTraits flags as
        // executions get the "execution" label, which is a KNOWN id.
        String damageSource = null;
        if (ExecutionDamageTraits.isExecution(event)) {
            damageSource = "execution";
        }
        // getAmount is read after setAmount, so the recorded value is the one after the protection
        // simulation.
        TrainingGroundManager.recordDamage(dummy, event.getSource(), event.getAmount(), damageSource);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCritical(CriticalHitEvent event) {
        if (!(event.getTarget() instanceof TrainingDummyEntity dummy)) return;
        // ALLOW always counts, DEFAULT counts only a vanilla critical, and DENY never counts.
        boolean crit = event.getResult() == Event.Result.ALLOW
                || event.getResult() == Event.Result.DEFAULT && event.isVanillaCritical();
        if (crit) TrainingGroundManager.critical(dummy, event.getEntity());
    }

    /** A right-click on the court's console opens the dummy's screen. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The event is cancelled only when interactConsole reports that it handled the clicked
        // position, so clicks elsewhere keep their normal behaviour.
        if (event.getEntity() instanceof ServerPlayer player && TrainingGroundManager.interactConsole(player, event.getPos())) {
            event.setCanceled(true);
        }
    }
}
