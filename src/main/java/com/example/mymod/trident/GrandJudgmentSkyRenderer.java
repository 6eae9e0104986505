/*
 * Draws client-side sky effects for one Grand Judgment cast, chosen from all active casts on each
 * client tick. The tick handler picks the strongest cast and, among near-equal strengths, the
 * nearest one. It eases a shared sky strength toward that cast's opacity, copies the cast's
 * geometry into static fields and plays the audio timeline of every active cast. Three level-stage
 * handlers read that state to draw a veil around the camera, a seal of rings at the target and the
 * falling-spear heavens. When ShaderCompat defers world effects, all three are drawn from the late
 * world event instead. The package-level screen methods derive grade, flash and rush values from
 * the same static state, which is reset on logout.
 */
package com.example.mymod.trident;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.client.look.GrandShow;
import com.example.mymod.trident.client.look.GrandShows;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Sky veil, target seal and heaven show for the selected Grand Judgment cast. */
@Mod.EventBusSubscriber(modid = "fantasyweapons",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrandJudgmentSkyRenderer {
    private static final ResourceLocation TRIDENT_TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/entity/thunder_trident_entity.png");
    /**
     * Built once when the class loads and shared by every veil draw; each drawVeil fills it and
     * closes its batch in the same call.
     */
    private static final RenderType VEIL = VeilType.create();

    private GrandJudgmentSkyRenderer() {}

    /**
     * Sky strength at the end of this tick and of the previous tick; interpolatedStrength blends
     * the two by partial tick so the veil fades smoothly between ticks.
     */
    private static float skyStrength;
    private static float previousSkyStrength;
    /**
     * Copied from the selected cast each tick. When no cast is selected they keep their last
     * values, so a veil that is still fading and its seal stay where they were; only logout resets
     * them.
     */
    private static Vec3 apertureCenter = Vec3.f_82478_;
    private static Vec3 apertureNormal = new Vec3(0.0, -1.0, 0.0);
    private static Vec3 judgmentTarget = Vec3.f_82478_;
    private static Vec3 spearTip = Vec3.f_82478_;
    private static float castPhase;
    /**
     * Counts client ticks while a level is loaded; only logout resets it.
     */
    private static float apertureAge;
    /**
     * Cast chosen on the last tick, or null; the heavens, the palette lookups and the screen
     * effects all read it.
     */
    private static GrandJudgmentClientState.VisualCast selectedCast;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Saved before any change, so interpolation starts from last tick's value, including the
        // drop to zero just below.
        previousSkyStrength = skyStrength;
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level nothing can be drawn, so strength drops to zero at once rather than
        // easing down, and the shared cast state is cleared.
        if (minecraft.f_91073_ == null) {
            skyStrength = 0.0F;
            GrandJudgmentClientState.clear();
            return;
        }

        // Advances the shared cast state first, so the selection below works on this tick's casts.
        GrandJudgmentClientState.tick();
        GrandJudgmentClientState.VisualCast selected = null;
        float selectedStrength = 0.0F;
        double selectedDistance = Double.MAX_VALUE;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        for (GrandJudgmentClientState.VisualCast cast : GrandJudgmentClientState.activeCasts()) {
            // Audio runs for every active cast, not only the selected one, and is placed at the
            // camera, so each timeline plays at the listener wherever its cast is.
            playAudioTimeline(minecraft, cast, camera);
            // The 0.16 floor means any first cast beats the starting strength of 0 by more than
            // 0.02, so a cast is selected whenever one is active.
            float strength = Math.max(cast.opacity(0.0F), 0.16F);
            double distance = cast.visualPosition(0.0F).m_82557_(camera);
            // A cast must beat the current pick by more than 0.02 to win on strength; within that
            // band the nearer one wins. With A at 0.50 and distance 100, then B at 0.51 and
            // distance 40, B wins on distance; a later C at 0.55 and distance 900 beats both.
            if (strength > selectedStrength + 0.02F
                    || (Math.abs(strength - selectedStrength) <= 0.02F && distance < selectedDistance)) {
                selected = cast;
                selectedStrength = strength;
                selectedDistance = distance;
            }
        }

        // The veil follows the selected cast's unfloored opacity, so the floor only affects which
        // cast is picked. It rises with factor 0.2 and falls with 0.14, so it fades in faster than
        // it fades out. It snaps once it is within 0.005, so it reaches the target exactly instead
        // of creeping toward it.
        float target = selected == null ? 0.0F : selected.opacity(0.0F);
        float rate = target > skyStrength ? 0.2F : 0.14F;
        skyStrength = Mth.m_14179_(rate, skyStrength, target);
        if (Math.abs(skyStrength - target) < 0.005F) {
            skyStrength = target;
        }

        apertureAge += 1.0F;
        selectedCast = selected;
        if (selected != null) {
            // The aperture lies 252.4 blocks from the origin against the cast direction; with a
            // straight-down direction it sits 252.4 above the origin.
            apertureNormal = selected.direction();
            apertureCenter = selected.origin().m_82546_(apertureNormal
                    .m_82490_(252.40000343322754));
            judgmentTarget = selected.target();
            spearTip = selected.visualPosition(0.0F);
            // Phase and spear tip are sampled at partial tick 0; drawSeal adds the partial tick
            // back onto castPhase.
            castPhase = selected.phase(0.0F);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Restores every field to its declared starting value so the next session begins with no
        // veil and no stale cast.
        skyStrength = 0.0F;
        previousSkyStrength = 0.0F;
        apertureCenter = Vec3.f_82478_;
        apertureNormal = new Vec3(0.0, -1.0, 0.0);
        judgmentTarget = Vec3.f_82478_;
        spearTip = Vec3.f_82478_;
        castPhase = 0.0F;
        apertureAge = 0.0F;
        selectedCast = null;
        GrandJudgmentClientState.clear();
    }

    @SubscribeEvent
    public static void onRenderSky(RenderLevelStageEvent event) {
        // Each of the three stage handlers receives every RenderLevelStageEvent and acts only on
        // its own stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // With a shader pipeline active the veil is drawn in the late world pass instead.
        if (ShaderCompat.deferWorldFx()) return;
        // A fixed 210-block radius here; the late pass widens it with the far plane.
        drawVeil(event.getPoseStack(), event.getPartialTick(), 210.0);
    }

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ShaderCompat.deferWorldFx()) return;
        drawSeal(event.getPoseStack(), event.getPartialTick());
    }

    /** The heaven show, drawn after the weather stage. */
    @SubscribeEvent
    public static void onRenderHeavens(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (ShaderCompat.deferWorldFx()) return;
        drawHeavens(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /**
     * HIGH priority runs these draws ahead of normal-priority listeners for the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        float partialTick = event.partialTick();
        // Skips only when the veil has faded and no cast is selected; a selected cast keeps this
        // running so the heavens can still show landing effects at zero strength.
        if (interpolatedStrength(partialTick) <= 0.01F && selectedCast == null) {
            return;
        }
        PoseStack poseStack = event.levelPose();
        // The veil reaches past the far plane here; the depth clamp keeps it from being clipped.
        double far = Minecraft.m_91087_().f_91063_.m_172790_();
        ShaderCompat.withDepthClamp(() ->
                drawVeil(poseStack, partialTick, Math.max(210.0, far * 1.5)));
        // Seal and heavens are drawn outside the depth clamp.
        drawSeal(poseStack, partialTick);
        drawHeavens(poseStack, event.camera(), partialTick);
    }

    private static void drawVeil(PoseStack poseStack, float partialTick, double veilRadius) {
        float strength = interpolatedStrength(partialTick);
        if (strength <= 0.01F) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffer = FxBuffers.get();
        // The stage matrix carries the camera rotation; the camera position is applied here.
        Matrix4f pose = LevelStageMatrix.forStage(poseStack).translate(
                (float) -camera.f_82479_, (float) -camera.f_82480_, (float) -camera.f_82481_);

        // The whole dome goes into the VEIL buffer, and that batch is ended right away, within
        // this stage.
        renderSkyVeil(buffer.m_6299_(VEIL), pose, camera, strength, veilRadius);
        buffer.m_109912_(VEIL);
    }

    private static void drawSeal(PoseStack poseStack, float partialTick) {
        float strength = interpolatedStrength(partialTick);
        if (strength <= 0.01F) return;
        // A chosen show that draws its own seal skips this one.
        if (palette() != null && palette().ownSeal()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffer = FxBuffers.get();
        // The stage matrix carries the camera rotation; the camera position is applied here.
        Matrix4f pose = LevelStageMatrix.forStage(poseStack).translate(
                (float) -camera.f_82479_, (float) -camera.f_82480_, (float) -camera.f_82481_);
        // castPhase is sampled at tick start, so adding partialTick keeps the seal turning
        // smoothly between ticks.
        renderTargetSeal(buffer.m_6299_(RenderType.m_110502_()), pose, strength,
                castPhase + partialTick);
        buffer.m_109912_(RenderType.m_110502_());
    }

    /** Palette of the selected cast's show, or null for the default look. */
    static GrandShow.Palette palette() {
        // Looks up the show for selectedCast, which is null between casts.
        GrandShow show = GrandShows.of(selectedCast);
        return show == null ? null : show.palette();
    }

    static int screenTone() {
        GrandShow.Palette palette = palette();
        // Falls back to a fixed packed colour when no palette applies; palette colours use the
        // same packed form that rgb reads.
        return palette == null ? 2627080 : palette.grade();
    }

    static int flashTone() {
        GrandShow.Palette palette = palette();
        return palette == null ? 16773330 : palette.flash();
    }

    private static float[] rgb(int color) {
        return rgb(color, 1.0F);
    }

    /**
     * Unpacks the low three bytes and ignores anything above them. For example, 0xFF8000 gives
     * 1.0, 0.502 and 0.0, and with scale 0.75 it gives 0.75, 0.376 and 0.0.
     */
    private static float[] rgb(int color, float scale) {
        return new float[]{
                ((color >> 16) & 255) / 255.0F * scale,
                ((color >> 8) & 255) / 255.0F * scale,
                (color & 255) / 255.0F * scale
        };
    }

    private static void drawHeavens(PoseStack poseStack, Camera camera, float partialTick) {
        float strength = interpolatedStrength(partialTick);
        // Read once, so every step below works on the same cast.
        GrandJudgmentClientState.VisualCast cast = selectedCast;
        if (cast == null) return;
        float landed = cast.sinceLanding(partialTick);
        // Once landed (sinceLanding not negative), the heavens keep drawing even after the veil
        // has faded.
        if (strength <= 0.01F && landed < 0.0F) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        // A cast with a show hands all of its drawing to that show; the default falling spear
        // below runs only when there is none.
        if (GrandShows.of(cast) != null) {
            GrandShows.draw(poseStack, camera, cast, partialTick, strength);
            return;
        }

        Vec3 direction = cast.direction();
        // Turn the cast around its target into the direction the sky shows it falling.
        Vec3 anchor = cast.target();
        // Altitude is the origin-to-target distance minus the approach length JudgmentfallSky
        // gives for this direction; shownDirection uses it to pick the displayed fall direction.
        double trueDistance = anchor.m_82554_(cast.origin());
        double altitude = trueDistance - JudgmentfallSky.approach(direction);
        Vec3 dir = JudgmentfallSky.shownDirection(direction, altitude);

        Vec3 origin = JudgmentfallSky.turned(cast.origin(), anchor, direction, dir);
        Vec3 head = JudgmentfallSky.turned(
                cast.visualPosition(partialTick), anchor, direction, dir);
        // The landing is searched once, from the turned head along the shown direction, and stored
        // on the cast; later frames reuse it.
        if (landed >= 0.0F && cast.landing() == null) {
            cast.landing(JudgmentfallSky.findLanding(minecraft.f_91073_, head, dir));
        }

        float spread = 80.0F;
        // The drawn start is 72 blocks back from the turned origin along the shown direction, and
        // the spread is fixed at 80.
        JudgmentfallSky.render(poseStack, camera, origin.m_82546_(dir.m_82490_(72.0)), dir, head,
                cast.phase(partialTick), strength, spread, landed, cast.endedAt(),
                cast.landing());
    }

    private static void playAudioTimeline(Minecraft minecraft, GrandJudgmentClientState.VisualCast cast, Vec3 sound) {
        if (minecraft.f_91073_ == null) return;
        // A chosen show plays its own audio timeline.
        GrandShow show = GrandShows.of(cast);
        if (show != null) {
            show.audio(minecraft, cast, sound);
            return;
        }
        // In the default timeline each sound has a fixed cue id, and the tier loop takes ids 8 to
        // 13. Ids 0 to 17 are all in use here, so a new cue needs an id outside that range.
        ClientLevel level = minecraft.f_91073_;
        if (cast.consumeAudioCue(0, 1)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_11737_, SoundSource.WEATHER, 1.8F, 0.42F, false);
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_11860_, SoundSource.WEATHER, 0.72F, 0.52F, false);
        }
        // The same windup of 80 that the seal formation, screenFlash and screenRush use.
        int windup = 80;
        // Six tiers, each louder and higher than the last; tier 5 plays at volume 1.7 and pitch
        // 0.70. Even tiers add a second, quieter sound.
        for (int tier = 0; tier < 6; tier++) {
            if (cast.consumeAudioCue(8 + tier,
                    Mth.m_14167_(JudgmentfallSky.tierStart(tier, windup)))) {
                level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_215762_,
                        SoundSource.WEATHER, 1.2F + tier * 0.1F, 0.55F + tier * 0.03F, false);
                if (tier % 2 == 0) {
                    level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_12090_,
                            SoundSource.WEATHER, 0.45F, 0.42F + tier * 0.04F, false);
                }
            }
        }
        // Fires about a third of the way into the windup: 80 × 0.32 = 25.6, passed through
        // Mth.m_14167_.
        if (cast.consumeAudioCue(1, Mth.m_14167_(windup * 0.32F))) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_11736_,
                    SoundSource.WEATHER, 1.6F, 0.5F, false);
        }
        // Every cue below is timed relative to this tick, from 34 ticks before it to 28 ticks
        // after it.
        int releaseTick = Mth.m_14167_(JudgmentfallSky.release(windup));
        // Cues leading up to the release.
        if (cast.consumeAudioCue(2, releaseTick - 34)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_215772_,
                    SoundSource.WEATHER, 1.35F, 0.55F, false);
        }
        if (cast.consumeAudioCue(7, releaseTick - 12)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_11738_,
                    SoundSource.WEATHER, 1.6F, 0.5F, false);
        }
        // Ids 6 and 3 both fall on releaseTick, and 14 and 4 both fall on releaseTick + 10; each
        // pair still plays both sounds because the ids differ.
        if (cast.consumeAudioCue(6, releaseTick)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_215771_,
                    SoundSource.WEATHER, 1.6F, 0.5F, false);
        }
        // Two trailing cues after the release.
        if (cast.consumeAudioCue(14, releaseTick + 10)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_12090_,
                    SoundSource.WEATHER, 1.4F, 0.36F, false);
        }
        if (cast.consumeAudioCue(15, releaseTick + 26)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_12090_,
                    SoundSource.WEATHER, 0.9F, 0.30F, false);
        }
        // Thunder at the release.
        if (cast.consumeAudioCue(3, releaseTick)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_12519_,
                    SoundSource.WEATHER, 2.4F, 0.58F, false);
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_12090_,
                    SoundSource.WEATHER, 1.5F, 0.74F, false);
        }
        if (cast.consumeAudioCue(4, releaseTick + 10)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_11886_,
                    SoundSource.WEATHER, 1.6F, 0.48F, false);
        }
        if (cast.consumeAudioCue(5, releaseTick + 28)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_11886_,
                    SoundSource.WEATHER, 1.45F, 0.38F, false);
        }
        if (cast.consumeLandingCue(16, 5)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_11913_,
                    SoundSource.WEATHER, 1.4F, 0.42F, false);
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_12090_,
                    SoundSource.WEATHER, 1.2F, 0.32F, false);
        }
        if (cast.consumeLandingCue(17, 6)) {
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_11739_,
                    SoundSource.WEATHER, 1.3F, 0.5F, false);
        }
        if (cast.consumeImpactAudio()) {
            // Impact: strike, rumble and a trailing echo.
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_12521_,
                    SoundSource.WEATHER, 2.8F, 0.58F, false);
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_12090_,
                    SoundSource.WEATHER, 1.8F, 0.5F, false);
            level.m_7785_(sound.f_82479_, sound.f_82480_, sound.f_82481_, SoundEvents.f_11913_,
                    SoundSource.WEATHER, 0.85F, 0.52F, false);
        }
    }

    private static void renderSkyVeil(VertexConsumer buffer, Matrix4f pose, Vec3 camera, float strength,
                                      double veilRadius) {
        // Ring heights are fractions of the radius. At radius 210 they are 121.8 below the camera,
        // 21 above and 172.2 above, giving two bands plus a cap at the top ring.
        double[] heights = {-0.58, 0.10, 0.82};
        Vec3 toward = apertureCenter.m_82546_(camera);
        // Falls back to straight up when the aperture is at the camera, where the offset cannot be
        // normalised.
        toward = toward.m_82556_() < 1e-06
                ? new Vec3(0.0, 1.0, 0.0) : toward.m_82541_();
        // 24 slices of 15 degrees; each slice writes two band quads and one cap quad, 288 vertices
        // in all.
        int segments = 24;
        for (int i = 0; i < segments; i++) {
            double a0 = i * 6.2831855F / segments;
            double a1 = (i + 1) * 6.2831855F / segments;
            for (int band = 0; band < 2; band++) {
                Vec3 b0 = veilPoint(camera, veilRadius, a0, heights[band]);
                Vec3 b1 = veilPoint(camera, veilRadius, a1, heights[band]);
                Vec3 t1 = veilPoint(camera, veilRadius, a1, heights[band + 1]);
                Vec3 t0 = veilPoint(camera, veilRadius, a0, heights[band + 1]);
                // Written as bottom, bottom, top, top so that every four vertices form one QUADS
                // face, with the lower ring at level band and the upper ring at band + 1.
                veilVertex(buffer, pose, camera, toward, b0, band, strength);
                veilVertex(buffer, pose, camera, toward, b1, band, strength);
                veilVertex(buffer, pose, camera, toward, t1, band + 1, strength);
                veilVertex(buffer, pose, camera, toward, t0, band + 1, strength);
            }
            // The zenith is at the same height as the top ring, so the cap is a flat disc. Writing
            // the zenith twice collapses each cap quad into a triangle.
            Vec3 zenith = new Vec3(camera.f_82479_, camera.f_82480_ + veilRadius * heights[2], camera.f_82481_);
            Vec3 r0 = veilPoint(camera, veilRadius, a0, heights[2]);
            Vec3 r1 = veilPoint(camera, veilRadius, a1, heights[2]);
            veilVertex(buffer, pose, camera, toward, zenith, 3, strength);
            veilVertex(buffer, pose, camera, toward, r0, 2, strength);
            veilVertex(buffer, pose, camera, toward, r1, 2, strength);
            veilVertex(buffer, pose, camera, toward, zenith, 3, strength);
        }
    }

    /**
     * Every ring uses the full radius whatever its height, so the veil is a cylinder around the
     * camera closed by a flat top, not a sphere.
     */
    private static Vec3 veilPoint(Vec3 camera, double radius, double angle, double height) {
        return new Vec3(camera.f_82479_ + Math.cos(angle) * radius,
                camera.f_82480_ + radius * height,
                camera.f_82481_ + Math.sin(angle) * radius);
    }

    private static void veilVertex(VertexConsumer buffer, Matrix4f pose, Vec3 camera, Vec3 toward,
                                   Vec3 point, int level, float strength) {
        Vec3 direction = point.m_82546_(camera).m_82541_();
        // Grows sharply as a point lines up with the aperture; cubing turns a dot product of 0.5
        // into 0.125, which keeps the bright rift narrow.
        float toAperture = (float) Math.pow(Math.max(0.0, direction.m_82526_(toward)), 3.0);
        GrandShow.Palette palette = palette();
        // Default warm amber veil colours, brightening towards the aperture.
        float[] base = {0.78F, 0.54F, 0.26F};
        float[] mid = {0.58F, 0.36F, 0.15F};
        float[] high = {0.40F, 0.23F, 0.09F};
        float[] rift = {1.00F, 0.80F, 0.45F};
        if (palette != null) {
            base = palette.low();
            mid = palette.mid();
            high = palette.high();
            rift = palette.lit();
        }
        // Level 0 is the lowest ring, level 1 the middle ring, and levels 2 and 3 (the top ring
        // and the zenith) share the high colour and alpha.
        float[] colour = level == 0 ? base : level == 1 ? mid : high;
        float r = Mth.m_14179_(toAperture, colour[0], rift[0]);
        float g = Mth.m_14179_(toAperture, colour[1], rift[1]);
        float b = Mth.m_14179_(toAperture, colour[2], rift[2]);
        // Brighter toward the aperture but more see-through there. On the lowest ring with
        // toAperture 0.125, alpha is strength × (0.70 − 0.0275) = strength × 0.6725.
        float alpha = strength * ((level == 0 ? 0.70F : level == 1 ? 0.80F : 0.88F) - toAperture * 0.22F);
        vertex(buffer, pose, point, r, g, b, alpha);
    }

    private static void renderTargetSeal(VertexConsumer buffer, Matrix4f pose, float strength,
                                         float phase) {
        // Phase runs over 80 ticks. At phase 40 the formation is smooth(0.5) = 0.5, so the radius
        // sits halfway between 56 and 18.
        float formation = smooth(Mth.m_14036_(phase / 80.0F, 0.0F, 1.0F));
        float radius = Mth.m_14179_(formation, 56.0F, 18.0F);
        // A near-zero normal falls back to straight down.
        Vec3 normal = apertureNormal.m_82556_() < 1.0E-8
                ? new Vec3(0.0, -1.0, 0.0) : apertureNormal.m_82541_();
        // With the default straight-down normal the first product vanishes, so the x-axis fallback
        // builds the basis.
        Vec3 right = normal.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-7) right = normal.m_82537_(new Vec3(1.0, 0.0, 0.0));
        right = right.m_82541_();
        Vec3 up = normal.m_82537_(right).m_82541_();
        // Set 0.12 back against the normal; with a downward normal the rings sit 0.12 above the
        // target.
        Vec3 center = judgmentTarget.m_82546_(normal.m_82490_(0.12));
        float pulse = 0.82F + 0.18F * Mth.m_14031_(phase * 0.72F);

        GrandShow.Palette palette = palette();
        float[] outer = palette == null ? new float[]{1.0F, 0.78F, 0.34F} : rgb(palette.seal());
        float[] inner = palette == null ? new float[]{1.0F, 0.58F, 0.20F} : rgb(palette.seal(), 0.75F);
        float[] hot = palette == null ? new float[]{0.96F, 0.94F, 1.0F} : rgb(palette.sealCore());
        // Three rings turning at different rates, the middle one in reverse. At radius 18 they
        // measure 18, 12.24 and 7.5, since 0.31 × 18 = 5.58 is raised to the 7.5 minimum; at
        // radius 56 they measure 56, 38.08 and 17.36.
        drawRing(buffer, pose, center, right, up, radius, 0.32F, phase * 0.014F,
                outer[0], outer[1], outer[2], strength * 0.72F);
        drawRing(buffer, pose, center, right, up, radius * 0.68, 0.22F, -phase * 0.021F,
                inner[0], inner[1], inner[2], strength * 0.54F);
        drawRing(buffer, pose, center, right, up, Math.max(7.5, radius * 0.31), 0.18F, phase * 0.032F,
                hot[0], hot[1], hot[2], strength * pulse);

        // Sixteen radial marks turning in alternate directions; every fourth is longer.
        for (int i = 0; i < 16; i++) {
            // Even marks turn at 0.008 per phase unit and odd marks at −0.006. Marks 0, 4, 8 and
            // 12 reach 1.18 times the radius instead of 0.94, and are wider and brighter.
            double angle = i * 6.2831855F / 16.0 + (i % 2 == 0 ? phase * 0.008 : -phase * 0.006);
            Vec3 direction = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 inside = center.m_82549_(direction.m_82490_(radius * 0.42));
            Vec3 outside = center.m_82549_(direction.m_82490_(radius * (i % 4 == 0 ? 1.18 : 0.94)));
            float[] tick = i % 2 == 0 ? outer : inner;
            drawBeam(buffer, pose, inside, outside, i % 4 == 0 ? 0.28F : 0.13F,
                    tick[0], tick[1], tick[2], strength * (i % 4 == 0 ? 0.58F : 0.34F));
        }
    }

    /**
     * An ease curve with flat ends: 0.25 gives 0.156, 0.5 gives 0.5, and 0 and 1 stay put.
     */
    private static float smooth(float amount) {
        return amount * amount * (3.0F - 2.0F * amount);
    }

    private static void drawRing(VertexConsumer buffer, Matrix4f pose, Vec3 center,
                                 Vec3 right, Vec3 up, double radius, float width, float offset,
                                 float red, float green, float blue, float alpha) {
        // More segments on larger rings. Radius 18 gives 12.6, raised to 24 segments; radius 120
        // gives 84, capped at 72.
        int segments = Mth.m_14045_(Mth.m_14165_(radius * 0.7), 24, 72);
        double angleStep = 6.2831855F / segments;
        double stepCos = Math.cos(angleStep);
        double stepSin = Math.sin(angleStep);
        // The offset turns the ring's starting point, so a phase-driven offset makes the ring
        // appear to rotate.
        double currentCos = Math.cos(offset);
        double currentSin = Math.sin(offset);
        Vec3 previous = center.m_82549_(right.m_82490_(currentCos * radius))
                .m_82549_(up.m_82490_(currentSin * radius));
        // Step around the ring by rotating the previous point's cosine and sine.
        for (int i = 0; i < segments; i++) {
            // Rotating the previous cosine and sine by the fixed step avoids calling trig
            // functions for every point.
            double nextCos = currentCos * stepCos - currentSin * stepSin;
            double nextSin = currentSin * stepCos + currentCos * stepSin;
            Vec3 point = center.m_82549_(right.m_82490_(nextCos * radius))
                    .m_82549_(up.m_82490_(nextSin * radius));
            drawBeam(buffer, pose, previous, point, width, red, green, blue, alpha);
            previous = point;
            currentCos = nextCos;
            currentSin = nextSin;
        }
    }

    private static void drawBeam(VertexConsumer buffer, Matrix4f pose, Vec3 start, Vec3 end,
                                 float width, float red, float green, float blue, float alpha) {
        Vec3 direction = end.m_82546_(start);
        // Zero-length segments are skipped, since no side vector can be built for them.
        if (direction.m_82556_() < 1.0E-8) return;
        // The side vector is built from the segment and the world up axis; a vertical segment
        // makes that product vanish, so the x axis is used instead.
        Vec3 side = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0E-7) side = direction.m_82537_(new Vec3(1.0, 0.0, 0.0));
        side = side.m_82541_().m_82490_(width);
        // Start vertices carry 18% of the alpha, so each segment fades in along its length.
        vertex(buffer, pose, start.m_82549_(side), red, green, blue, alpha * 0.18F);
        vertex(buffer, pose, end.m_82549_(side), red, green, blue, alpha);
        vertex(buffer, pose, end.m_82546_(side), red, green, blue, alpha);
        vertex(buffer, pose, start.m_82546_(side), red, green, blue, alpha * 0.18F);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f pose, Vec3 point,
                               float red, float green, float blue, float alpha) {
        buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /** Vanilla clouds are skipped while the veil is strong. */
    public static boolean hidesClouds() {
        // Reads the raw tick value, not the interpolated one, and hides clouds above 0.30.
        return skyStrength > 0.30F;
    }

    static float screenGrade(float partialTick) {
        GrandJudgmentClientState.VisualCast cast = selectedCast;
        // The grade follows the veil, swelling slightly with the cast's breath.
        float breath = cast == null ? 0.0F
                : JudgmentfallSky.breath(cast.phase(partialTick), 80.0F);
        // At full strength with breath 1 the grade is 0.8 × 1.2 = 0.96.
        return interpolatedStrength(partialTick) * 0.80F * (1.0F + 0.20F * breath);
    }

    /** Screen flash at the release and at the landing. */
    static float screenFlash(float partialTick) {
        GrandJudgmentClientState.VisualCast cast = selectedCast;
        if (cast == null) return 0.0F;
        float phase = cast.phase(partialTick);
        // The release flash is a bell curve that starts half a tick before the release. It peaks
        // at 0.42 at elapsed −0.5 and falls to 0.42 × e⁻¹ ≈ 0.155 at elapsed 1.7.
        float elapsed = phase - JudgmentfallSky.release(80.0F);
        // Release burst, gated by the veil strength.
        float release = elapsed < -0.5F ? 0.0F
                : (float) Math.exp(-Math.pow((elapsed + 0.5F) / 2.2F, 2.0)) * 0.42F;
        // Landing burst, weakened with distance from the camera.
        float landing = cast.sinceLanding(partialTick);
        float coda = 0.0F;
        if (landing >= 0.0F) {
            Minecraft mc = Minecraft.m_91087_();
            double distance = cast.visualPosition(partialTick)
                    .m_82554_(mc.f_91063_.m_109153_().m_90583_());
            // Full at 200 blocks or closer, half at 400, none from 600 on.
            float nearness = (float) Mth.m_14008_(1.0 - (distance - 200.0) / 400.0, 0.0, 1.0);
            // Peaks at 0.30 on the landing tick and is about 0.11 at 2.5 ticks after it.
            coda = (float) Math.exp(-Math.pow(landing / 2.5F, 2.0)) * 0.30F * nearness;
        }
        // Only the release burst is scaled by the veil; the landing burst can show even after the
        // veil has faded.
        return Math.max(release * interpolatedStrength(partialTick), coda);
    }

    /**
     * Forward rush over the first ticks after the release, fading with distance
     * from the camera.
     */
    static float screenRush(float partialTick) {
        GrandJudgmentClientState.VisualCast cast = selectedCast;
        if (cast == null) return 0.0F;
        float elapsed = cast.phase(partialTick) - JudgmentfallSky.release(80.0F);
        // Active only for the first 18 ticks after the release.
        if (elapsed < 0.0F || elapsed > 18.0F) return 0.0F;
        Minecraft mc = Minecraft.m_91087_();
        double range = cast.visualPosition(partialTick)
                .m_82554_(mc.f_91063_.m_109153_().m_90583_());
        // Full within 250 blocks, half at 425, none from 600 on.
        float nearness = (float) Mth.m_14008_(1.0 - (range - 250.0) / 350.0, 0.0, 1.0);
        // Ramps up over the first tick, then decays: at 6 ticks after the release it is e⁻¹ ≈ 0.37
        // of its peak, before nearness and strength are applied.
        return (float) Math.exp(-elapsed / 6.0)
                * Mth.m_14036_(elapsed / 1.0F, 0.0F, 1.0F) * nearness
                * interpolatedStrength(partialTick);
    }

    private static float interpolatedStrength(float partialTick) {
        // Blends last tick's strength toward this tick's by the partial tick.
        return Mth.m_14179_(partialTick, previousSkyStrength, skyStrength);
    }

    /**
     * Subclassing RenderType gives create access to the protected factory and state fields that it
     * uses.
     */
    private static final class VeilType extends RenderType {
        private VeilType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                         boolean affectsCrumbling, boolean sortOnUpload,
                         Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        static RenderType create() {
            // A quad-mode render type with a 4096 buffer size, no crumbling, sorting on upload,
            // and the listed composite state shards.
            return RenderType.m_173215_("judgmentfall_veil",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
