/*
 * Draws translucent ground markers in the arena's world render at the AFTER_WEATHER stage: a
 * side-coloured disc and ring under each living unit, a pulsing red aura under the unit aimed at
 * in placement mode, and a cursor ghost where the player's look ray meets a block. The arena state
 * comes from EmberArenaClient. onRender decides which layers apply, opens one KingFxPainter, draws
 * every unit and then the ghost, and finishes the painter in a finally block. ghost is called only
 * from inside that open painter.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;
import com.example.mymod.networking.EmberArenaStatePacket;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ground layer of the arena: per-unit team tint, the aimed unit's aura,
 * and a faint ghost marker at the placement cursor. All volumetric primitives come
 * from {@link KingFxPainter} — this class only decides WHERE things render.
 * Every call shares one begin()/finish() window.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberArenaFieldFx {
    /**
     * Fixed RGB triple used for the aimed unit's disc and ring, whatever that unit's side is.
     */
    private static final float[] REMOVE = {1f, 0.25f, 0.2f};

    private EmberArenaFieldFx() {
    }

    /**
     * Splits a packed 0xRRGGBB int into 0..1 floats; 0xFF8000 gives (1.0, about 0.502, 0.0), and
     * bits above 23 are masked away.
     */
    private static float[] rgb(int color) {
        return new float[]{(color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f};
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || !EmberArenaClient.inArena()) {
            return;
        }
        EmberArenaStatePacket state = EmberArenaClient.state();
        Minecraft mc = Minecraft.m_91087_();
        if (state == null || mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // COUNTDOWN counts as setting up as well as EDIT, so tints draw at full alpha in both
        // states.
        boolean setting = state.state() == EmberArenaKinds.State.EDIT || state.state() == EmberArenaKinds.State.COUNTDOWN;
        // Team tints show while setting up or when marks are toggled on; the cursor
        // ghost only shows in placement mode during editing.
        boolean marks = setting || EmberArenaClient.marks();
        boolean placing = EmberArenaClient.placing() && state.state() == EmberArenaKinds.State.EDIT;
        // Returning here means the painter is never begun, so no finish is owed.
        if (!marks && !placing) {
            return;
        }
        float partial = event.getPartialTick();
        // Adding the partial tick lets the sine pulses advance smoothly between ticks.
        double now = mc.f_91073_.m_46467_() + partial;
        Camera camera = mc.f_91063_.m_109153_();
        KingFxPainter p = KingFxPainter.begin(event.getPoseStack(), camera.m_90583_());
        // finish runs in finally so the shared painter window closes even if a draw call throws.
        try {
            // Outside placement mode aimed stays null, so no unit takes the red-aura branch.
            Entity aimed = placing ? EmberArenaClient.aimed() : null;
            for (EmberArenaStatePacket.UnitView unit : state.units()) {
                // Ids that resolve to no LivingEntity, or to one that fails the check after the
                // instanceof, are skipped.
                if (!(mc.f_91073_.m_6815_(unit.entityId()) instanceof LivingEntity living) || !living.m_6084_()) {
                    continue;
                }
                // The 0.04 lift keeps the disc from sharing the ground's depth.
                Vec3 feet = living.m_20318_(partial).m_82520_(0, 0.04, 0);
                // Radius is half the entity width plus 0.5; a width of 0.6 gives 0.8, and the
                // aimed aura adds 0.2 for 1.0.
                double r = living.m_20205_() * 0.5 + 0.5;
                if (living == aimed) {
                    // The aimed unit gets a pulsing red aura marking it for removal.
                    float pulse = 0.65f + 0.35f * Mth.m_14031_((float) now * 0.5f);
                    // pulse swings between 0.3 and 1.0, so the disc alpha runs from 0.084 to 0.28.
                    p.disc(p.glow, feet, r + 0.2, REMOVE, 0.28f * pulse, 0f, 32);
                    p.ring(p.glow, feet, r + 0.2, 0.16, REMOVE, 0.9f * pulse, 40);
                    // The aimed unit is drawn even when marks is off, and it never also gets its
                    // team tint.
                    continue;
                }
                if (!marks) {
                    continue;
                }
                // side is clamped to index 0 or 1 of Side.values(), so 5 reads as 1 and -1 reads
                // as 0.
                float[] col = rgb(EmberArenaKinds.Side.values()[Mth.m_14045_(unit.side(), 0, 1)].color);
                // Outside setup, marks-only tints are dimmed: disc alpha 0.096 instead of 0.16,
                // ring 0.42 instead of 0.7.
                float a = setting ? 1f : 0.6f;
                p.disc(p.glow, feet, r, col, 0.16f * a, 0f, 28);
                p.ring(p.glow, feet, r, 0.12, col, 0.7f * a, 36);
            }
            // The ghost is suppressed while a unit is aimed, so the removal aura is the only
            // cursor cue.
            if (placing && aimed == null) {
                ghost(p, mc, partial, now);
            }
        } finally {
            p.finish();
        }
    }

    private static void ghost(KingFxPainter p, Minecraft mc, float partial, double now) {
        // Looks up to 64 blocks; a miss or a non-block hit draws nothing.
        HitResult hit = mc.f_91074_.m_19907_(64.0, partial, false);
        if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        Vec3 at = block.m_82450_();
        // A top-face hit uses the exact hit height; any other face uses the block's y + 1, so a
        // side hit on a block at y 64 puts the ghost at 65.05.
        double y = block.m_82434_() == Direction.UP ? at.f_82480_ : block.m_82425_().m_123342_() + 1.0;
        Vec3 c = new Vec3(at.f_82479_, y + 0.05, at.f_82481_);
        float[] col = rgb(EmberArenaClient.placingSide().color);
        // breathe runs from 0.5 to 1.0 at half the aura's pulse rate.
        float breathe = 0.75f + 0.25f * Mth.m_14031_((float) now * 0.25f);
        // Unique units get a 0.95 radius, others 0.7; the inner ring at 0.55 times that is about
        // 0.52 or 0.385.
        double r = EmberArenaClient.placingUnit().unique ? 0.95 : 0.7;
        p.disc(p.glow, c, r, col, 0.22f * breathe, 0f, 32);
        p.ring(p.glow, c, r, 0.14, col, 0.85f * breathe, 40);
        p.ring(p.glow, c, r * 0.55, 0.06, col, 0.5f * breathe, 28);
        // A thin 2.2-tall column rises from the centre, reusing the breathing alpha.
        p.wall(p.glow, c, 0.08, 2.2, col, 0.45f * breathe, 0f, 8);
    }
}
