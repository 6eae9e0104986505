/*
 * Builds and animates a victory cast for each actor on the client from the server's
 * VictoryVisualPackets. The cast is kept until its own timing says it is finished. handle opens or
 * updates the cast for the packet's actor and records ground scars, which are timestamped and may
 * start in the future. onClientTick prunes finished casts and old scars, steers the rest and ticks
 * them. onRender then draws what is left through one VictoryBrush. Everything is keyed to one
 * ClientLevel: a change of level or a null level wipes both collections.
 */
package com.example.mymod.victory.client;

import com.example.mymod.networking.VictoryVisualPacket;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Keeps one VictoryCast per actor from the server's VictoryVisualPackets, ticks them, draws them
 * with VictoryUltimateRenderer, and keeps the scars the strikes leave on the ground for
 * SCAR_TICKS (the server burns the same strip as long).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VictoryVisualRenderer {

    /** Ticks the blade takes to form before the ranks start counting (server: FORM_TICKS). */
    private static final double FORM_TICKS = 4D;
    /**
     * How long a scar lives after its start time; ticks and renders stop once its age passes this.
     */
    private static final double SCAR_TICKS = 90D;

    /**
     * A scar's at is a level time that may lie ahead; fan marks the follow-up strike's shape and
     * seed varies its drawing.
     */
    private record Scar(Vec3 origin, Vec3 forward, boolean fan, double at, long seed) {}

    /**
     * At most one cast per actor id; a newly opened cast replaces the old one under the same key.
     */
    private static final Map<Integer, VictoryCast> CASTS = new HashMap<>();
    private static final List<Scar> SCARS = new ArrayList<>();
    /**
     * The level the stored casts and scars belong to, compared by identity in checkLevel.
     */
    private static ClientLevel level;

    private VictoryVisualRenderer() {}

    public static void handle(VictoryVisualPacket packet) {
        // Packets that arrive with no client level are dropped.
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        checkLevel(world);
        double now = world.m_46467_();
        Vec3 feet = new Vec3(packet.x(), packet.y(), packet.z());
        Vec3 dir = flat(packet.dirX(), packet.dirZ());
        VictoryCast cast = CASTS.get(packet.actorId());
        // A self-charge or charge start opens a fresh cast once the old one is over.
        boolean opens = packet.effectType() == 8 || packet.effectType() == 1;
        // A fresh cast starts when none exists, or when an opening packet finds the old one
        // finished, already past its first strike or canceled. A type-8 packet also starts one
        // when the old cast already has a charge.
        if (cast == null || (opens && (cast.finished(now) || cast.hasFirst() || cast.canceled()
                || packet.effectType() == 8 && cast.hasCharge()))) {
            // Within this branch a non-opening packet can only mean no cast exists, so
            // mid-sequence packets never create a cast.
            if (!opens && cast == null) return;
            // The cast's seed is drawn from the level's random source, so each new cast gets its
            // own value.
            cast = new VictoryCast(packet.actorId(), world.f_46441_.m_188505_(), now, feet, dir);
            Entity actor = world.m_6815_(packet.actorId());
            // If the actor is not loaded or not living, the cast keeps its default colour and
            // trace.
            if (actor instanceof LivingEntity living) {
                cast.coreColor = VictoryAppearanceResolver.coreColor(living.m_21205_());
                cast.aspect = VictoryAppearanceResolver.bladeTrace(living.m_21205_());
            }
            CASTS.put(packet.actorId(), cast);
        }
        // Every packet moves the cast to the latest reported feet, whatever its type.
        cast.feet = feet;
        switch (packet.effectType()) {
            case 8 -> {
                cast.selfStart = now;
                cast.selfActive = true;
                cast.selfEnergy = packet.energy();
            }
            case 9 -> {
                cast.raiseAt = now;
                // Durations are clamped to at least 1 tick, so a zero or negative packet duration
                // still gives a positive span.
                cast.raiseDuration = Math.max(1, packet.duration());
                cast.selfEnergy = packet.energy();
            }
            case 10, 12 -> {
                cast.selfActive = false;
                cast.selfEndAt = now;
                cast.selfEnergy = packet.energy();
            }
            case 1 -> {
                cast.chargeAt = now;
                cast.chargeDuration = Math.max(1, packet.duration());
                // The energy gathered before the charge is snapshotted here; the ranks start
                // counting FORM_TICKS later.
                cast.formedAtCharge = cast.selfEnergy;
                cast.aspectAtCharge = packet.energy();
                cast.holdAt = now + FORM_TICKS;
            }
            case 4, 11 -> {
                // The tier only rises and is capped at 4, and each rank stamps its own slot. For
                // example, tier 2 followed by a packet tier of 6 gives max(2, min(4, 6)) = 4, and
                // tierAt[4] = now.
                cast.tier = Math.max(cast.tier, Math.min(4, packet.tier()));
                cast.tierAt[cast.tier] = now;
            }
            case 2 -> {
                // Unlike ranks, the release sets the tier outright, so it may lower it. The first
                // strike lands releaseTicks later, and its scar waits until that time.
                cast.tier = Math.min(4, packet.tier());
                cast.releaseAt = now;
                cast.firstAt = now + cast.releaseTicks;
                cast.firstDir = dir;
                SCARS.add(new Scar(feet, dir, false, cast.firstAt, cast.seed));
            }
            case 6 -> {
                cast.followUp = true;
                cast.followAt = now;
                cast.followDuration = Math.max(1, packet.duration());
            }
            case 3 -> {
                cast.secondAt = now;
                cast.secondDir = dir;
                // The fan scar starts at once, and seed + 1 keeps its pattern different from the
                // first scar's.
                SCARS.add(new Scar(feet, dir, true, now, cast.seed + 1));
            }
            case 5 -> cast.cancelAt = now;
            case 7 -> cast.endAt = now;
            default -> {
            }
        }
    }

    /**
     * Horizontal unit direction from the packet. A near-zero input (squared length under 1e-6)
     * falls back to +z. For example, (3, 4) becomes (0.6, 0, 0.8).
     */
    private static Vec3 flat(float x, float z) {
        Vec3 v = new Vec3(x, 0, z);
        return v.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : v.m_82541_();
    }

    /** Casts belong to one level; another level drops them. */
    private static void checkLevel(ClientLevel world) {
        // Identity check: any other ClientLevel instance discards all casts and scars.
        if (world != level) {
            level = world;
            CASTS.clear();
            SCARS.clear();
        }
    }

    public static VictoryCast cast(int entityId) {
        // Returns null when the entity has no live cast.
        return CASTS.get(entityId);
    }

    public static boolean isLocalUltimateActive() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns false with no local player or level, before any cast lookup.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
        VictoryCast cast = CASTS.get(mc.f_91074_.m_19879_());
        return cast != null && cast.ultimateActive(mc.f_91073_.m_46467_());
    }

    /** The royal greatsword of the New King's duel, swung by angle (radians) about the grip. */
    public static void renderRoyalGreatsword(VertexConsumer out, Matrix4f m, double angle, float alpha) {
        VictoryGreatsword.royal(out, m, angle, alpha);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        // With no level, everything is dropped and level is reset, so the next level starts empty.
        if (world == null) {
            CASTS.clear();
            SCARS.clear();
            level = null;
            return;
        }
        checkLevel(world);
        double now = world.m_46467_();
        // Finished casts are removed before the loop, so only live casts are steered and ticked.
        CASTS.values().removeIf(cast -> cast.finished(now));
        for (VictoryCast cast : CASTS.values()) {
            // Casts whose actor is not a loaded living entity keep their last heading but still
            // tick.
            if (world.m_6815_(cast.actorId) instanceof LivingEntity actor) {
                cast.steer(actor.m_20154_());
            }
            VictoryUltimateRenderer.tick(cast, now);
        }
        // Scars older than SCAR_TICKS are dropped. A scar whose start lies ahead has a negative
        // age and stays.
        SCARS.removeIf(scar -> now - scar.at() > SCAR_TICKS);
        for (Scar scar : SCARS) {
            // Scars only tick once their start time is reached; the age passed in runs from 0 to
            // SCAR_TICKS.
            if (now >= scar.at()) VictoryUltimateRenderer.tickScar(scar.origin(), scar.forward(), scar.fan(), now - scar.at(), SCAR_TICKS);
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Drawing happens only at the after-particles stage, and is skipped when there is nothing
        // to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || (CASTS.isEmpty() && SCARS.isEmpty())) return;
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        Camera camera = event.getCamera();
        float partial = event.getPartialTick();
        // The partial tick is added so animations move smoothly between ticks.
        double now = world.m_46467_() + partial;
        VictoryBrush brush = VictoryBrush.begin(event.getPoseStack(), camera);
        try {
            // Scars are drawn before casts within the same brush.
            for (Scar scar : SCARS) {
                if (now >= scar.at()) {
                    VictoryUltimateRenderer.renderScar(brush, scar.origin(), scar.forward(), scar.fan(), now - scar.at(), SCAR_TICKS, scar.seed());
                }
            }
            for (VictoryCast cast : CASTS.values()) VictoryUltimateRenderer.render(brush, cast, now, partial);
        } finally {
            // The brush is finished even if a render call throws, so a begun brush is never left
            // open.
            brush.finish();
        }
    }
}
