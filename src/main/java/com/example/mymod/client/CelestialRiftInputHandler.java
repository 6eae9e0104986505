package com.example.mymod.client;

import com.example.mymod.networking.CelestialRiftAttackPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.sword.client.CelestialRiftPresentation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side click sequencing for the celestial rift.
 * <p>
 * An accepted attack click with the sword in the main hand cancels the normal
 * attack and swing, starts a four-strike sequence locally and sends one attack
 * packet to the server. Clicks are ignored while busy or until the sequence
 * duration has passed; the later strikes are played by the client tick at
 * fixed offsets from the sequence start.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftInputHandler {
    /**
     * Strike offsets in ticks from the sequence start. Step 0 plays at click time and steps 1 to 3
     * play on the client tick, so a start at tick 100 plays strikes at 103, 106 and 110.
     */
    private static final int[] ATTACK_OFFSETS = { 0, 3, 6, 10 };
    /**
     * Must be at least the last offset. Otherwise the end-of-sequence reset clears the step
     * counter before the final strike plays. A start at 100 accepts the next click from 117.
     */
    private static final int SEQUENCE_DURATION_TICKS = 17;

    /**
     * Long.MIN_VALUE means no sequence is running. nextPredictedStep is always reset to 0 along
     * with it, so the offset loop never subtracts from this value.
     */
    private static long sequenceStartTick = Long.MIN_VALUE;
    /** Earliest game time at which a new sequence may start. */
    private static long nextInputTick = 0L;
    /** Next combo step to signal, or 0 if none. */
    private static int nextPredictedStep = 0;
    /** Tracks the level the state belongs to so world changes reset the cycle. */
    private static ClientLevel lastLevel = null;

    private CelestialRiftInputHandler() {}

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (!(mc.f_91074_.m_21205_().m_41720_() instanceof CustomSword)) return;

        // Cancelled before the busy and cooldown checks, so a rejected click still lands no normal
        // attack or swing.
        event.setCanceled(true);
        event.setSwingHand(false);
        if (busy(mc)) return;

        long now = mc.f_91074_.m_9236_().m_46467_();
        if (now < nextInputTick) return;
        startSequence(mc, now);
    }

    /** Starts a sequence right away, without the click checks. */
    public static void previewAttack(Minecraft mc) {
        if (mc.f_91074_ != null) startSequence(mc, mc.f_91074_.m_9236_().m_46467_());
    }

    private static void startSequence(Minecraft mc, long now) {
        sequenceStartTick = now;
        nextInputTick = now + SEQUENCE_DURATION_TICKS;
        nextPredictedStep = 1;
        // Begin first-strike windup locally.
        CelestialRiftPresentation.comboStep(mc.f_91074_.m_19879_(), 0);
        ModMessages.sendToServer(new CelestialRiftAttackPacket());
    }

    private static boolean busy(Minecraft mc) {
        if (mc.f_91074_.m_6117_()) return true;
        // Also busy while our own rift presentation is still drawing.
        return CelestialRiftPresentation.drawing(mc.f_91074_.m_19879_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Game time belongs to a level. Without this reset, a new level with a lower time would
        // block clicks until it caught up with the old nextInputTick.
        if (level != lastLevel) {
            sequenceStartTick = Long.MIN_VALUE;
            nextInputTick = 0L;
            nextPredictedStep = 0;
            lastLevel = level;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Leaving the sword or becoming busy drops any strikes still pending. nextInputTick is
        // kept, so the cooldown still applies.
        if (mc.f_91074_ == null || !(mc.f_91074_.m_21205_().m_41720_() instanceof CustomSword) || busy(mc)) {
            sequenceStartTick = Long.MIN_VALUE;
            nextPredictedStep = 0;
            return;
        }

        long now = mc.f_91074_.m_9236_().m_46467_();
        // A loop rather than an if, so several steps due in the same tick all play, in order.
        while (nextPredictedStep > 0 && nextPredictedStep < ATTACK_OFFSETS.length
                && now - sequenceStartTick >= ATTACK_OFFSETS[nextPredictedStep]) {
            int step = nextPredictedStep++;
            CelestialRiftPresentation.comboStep(mc.f_91074_.m_19879_(), step);
        }
        if (sequenceStartTick != Long.MIN_VALUE && now - sequenceStartTick >= SEQUENCE_DURATION_TICKS) {
            sequenceStartTick = Long.MIN_VALUE;
            nextPredictedStep = 0;
        }
    }
}
