/*
 * Renders a glass-like shell around players from the per-player field state that StasisFieldClient
 * supplies, drawing nothing but quads into two private layers. Either the AFTER_WEATHER stage
 * handler or the late-world handler calls render, which filters the level's players, builds one
 * Painter per frame on first need, runs draw for each qualifying player and then ends both layer
 * batches. draw works in camera-relative floats: it first accumulates a per-face brightness from
 * the glint band, appearance flashes and hit ripples, then emits faces, edges, stars, shards, the
 * break and reform rings, the cocoon, the ground clock and the rain. Painter turns each primitive
 * into quads on the glass or glow consumer, and the static BUFFERS, layers and seeded rain tables
 * are shared by every player and frame.
 */
package com.example.mymod.stasisarmor.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the stasis field shell around every visible player wearing the full stasis set: glass
 * faces, glowing edges and stars, hit ripples, break shards, the cocoon, the reform ring, the
 * ground clock and the rain streaks around it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class StasisFieldRenderer {

    private static final class Types extends RenderType {
        // Constructor only needed to subclass RenderType and reach its protected members.
        private Types(String n, com.mojang.blaze3d.vertex.VertexFormat f,
                com.mojang.blaze3d.vertex.VertexFormat.Mode m, int b, boolean a, boolean s,
                Runnable on, Runnable off) {
            super(n, f, m, b, a, s, on, off);
        }

        /**
         * One of the two quad layers: the glass layer blends translucently and is sorted, the
         * glow layer blends additively and is not sorted.
         */
        static RenderType make(String name, boolean additive) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, !additive,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(additive ? f_110136_ : f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /**
     * Translucent layer; receives the face triangles and the shard bodies and nothing else.
     */
    private static final RenderType GLASS = Types.make("stasis_field_glass", false);
    /**
     * Additive layer; receives every line, star, ring, diamond and flat triangle, plus the glow
     * triangles drawn over faces and shards.
     */
    private static final RenderType GLOW = Types.make("stasis_field_glow", true);

    /**
     * Private batch with its own builder per layer, so ending it never touches the game's shared
     * buffers; the glow builder is four times larger than the glass one because nearly every
     * primitive lands in the glow layer.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLASS, new BufferBuilder(65536), GLOW, new BufferBuilder(262144)),
            new BufferBuilder(256));

    /** Sector tints (0..3). */
    private static final float[][] TINT = {
            {1.00F, 0.83F, 0.64F},
            {0.60F, 0.95F, 1.00F},
            {1.00F, 0.68F, 0.88F},
            {0.68F, 0.70F, 1.00F},
    };

    /**
     * Base face colour that the sector tint and the ash colour are mixed into.
     */
    private static final float[] GLASS_RGB = {0.80F, 0.94F, 1.00F};
    /**
     * Colour the faces and nothing else drain toward as vividness falls.
     */
    private static final float[] ASH = {0.80F, 0.84F, 0.88F};
    /**
     * Colour of the XII marker diamonds on the ground clock.
     */
    private static final float[] TWELVE = {1.00F, 0.84F, 0.68F};

    /** Direction the glint band sweeps along. */
    private static final Vector3f GLINT = new Vector3f(0.62F, 0.70F, 0.35F).normalize();

    // ---- rain streaks and motes around the shell ---------------------------------------------

    private static final int DROPS = 18;
    /**
     * Angle in radians around the shell for each rain streak, used through cos and sin.
     */
    private static final float[] DROP_A = new float[DROPS];
    /**
     * Horizontal distance of each streak from the shell axis.
     */
    private static final float[] DROP_R = new float[DROPS];
    /**
     * Starting height of each streak inside its 2.6-block fall cycle.
     */
    private static final float[] DROP_H = new float[DROPS];
    /**
     * Base streak length before the rain speed stretches it.
     */
    private static final float[] DROP_L = new float[DROPS];
    /**
     * Per-streak fall speed multiplier, which also lengthens faster streaks.
     */
    private static final float[] DROP_V = new float[DROPS];

    private static final int MOTES = 14;
    /**
     * Mote offsets from the player's foot; X and Z are fixed, Y is the phase in a 2.3-block
     * sinking cycle.
     */
    private static final float[] MOTE_X = new float[MOTES];
    private static final float[] MOTE_Y = new float[MOTES];
    private static final float[] MOTE_Z = new float[MOTES];

    static {
        // A fixed seed gives the same drop and mote layout on every run, so the pattern never
        // reshuffles.
        Random seeded = new Random(168939749L);
        for (int i = 0; i < DROPS; i++) {
            // Drop i takes slot i of 18 equal slots around the circle plus up to 0.8 of a slot of
            // jitter, so streaks spread evenly without clumping; drop 0 lands between 0 and about
            // 0.28 radians.
            DROP_A[i] = (i + 0.8F * seeded.nextFloat()) * 6.2831855F / DROPS;
            // Radius 1.08 to 1.58, just outside the shell.
            DROP_R[i] = 1.08F + 0.5F * seeded.nextFloat();
            // Heights 0 to 2.6 match the 2.6 period used by floorMod in draw, so every phase of
            // the cycle is covered.
            DROP_H[i] = 2.6F * seeded.nextFloat();
            DROP_L[i] = 0.05F + 0.06F * seeded.nextFloat();
            DROP_V[i] = 0.8F + 0.45F * seeded.nextFloat();
        }
        for (int i = 0; i < MOTES; i++) {
            // Motes get a uniform angle and a radius of 0.35 to 1.40, so they sit inside the shell
            // at different depths.
            double a = seeded.nextDouble() * Math.PI * 2.0;
            float r = 0.35F + 1.05F * seeded.nextFloat();
            MOTE_X[i] = (float) Math.cos(a) * r;
            MOTE_Z[i] = (float) Math.sin(a) * r;
            // Heights range to 2.4 while the sinking cycle is 2.3, so the highest few start
            // already wrapped.
            MOTE_Y[i] = 0.2F + 2.2F * seeded.nextFloat();
        }
    }

    /**
     * All state is static; the class is never instantiated.
     */
    private StasisFieldRenderer() {
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Of the two handlers, this one draws only when deferWorldFx() is false.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || ShaderCompat.deferWorldFx()) {
            return;
        }
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /** Late world pass used when world effects are deferred for shaders. */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        // Unlike onStage, this handler checks neither the stage nor the deferral flag before
        // drawing.
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    /**
     * Draws every qualifying player's field for the current frame, then ends both layer batches.
     */
    private static void render(PoseStack levelPose, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there are no players to draw.
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 camPos = camera.m_90583_();
        // Created lazily so that when no player qualifies no consumer is fetched and no batch is
        // ended.
        Painter painter = null;

        for (Player player : mc.f_91073_.m_6907_()) {
            if (!player.m_6084_() || player.m_20145_() || player.m_5833_()) {
                continue;
            }
            // The camera's own player only gets a field when the camera is detached.
            if (player == camera.m_90592_() && !camera.m_90594_()) {
                continue;
            }
            // Only a full set carries the field.
            if (StasisArmorHandler.getStasisArmorCount(player) != 4) {
                continue;
            }
            // Skip fields beyond 96 blocks.
            if (player.m_20238_(camPos) > 96.0D * 96.0D) {
                continue;
            }
            // One Painter serves all players in the frame, so the stage matrix and camera axes are
            // fetched once.
            if (painter == null) {
                painter = new Painter(BUFFERS.m_6299_(GLASS), BUFFERS.m_6299_(GLOW),
                        LevelStageMatrix.forStage(levelPose), camera);
            }
            // The field object carries all timing, fill and face state for this player; draw only
            // reads it.
            draw(painter, StasisFieldClient.field(player), player, camPos, partialTick);
        }

        if (painter != null) {
            // Flush both layers right away.
            BUFFERS.m_109912_(GLASS);
            BUFFERS.m_109912_(GLOW);
        }
    }

    /**
     * Emits one player's shell; the brightness pass must run before the face and edge passes,
     * which read bright[], and all later parts only add shapes.
     */
    private static void draw(Painter p, StasisFieldClient.Field f, Player player,
                             Vec3 camPos, float partialTick) {
        StasisShell s = StasisShell.SHELL;
        // Continuous time in ticks; every age below is t minus a tick stamp from the field.
        float t = StasisFieldClient.clock + partialTick;
        float fill = f.fill(partialTick);
        float threshold = f.threshold;
        // How charged the field is relative to its threshold.
        float vivid = Mth.m_14036_(0.30F + 0.70F * fill / threshold, 0.30F, 1.0F);
        // Fades in after the armour is put on.
        float shown = smooth(Mth.m_14036_((t - f.wornAt) / 16.0F, 0.0F, 1.0F));
        // Vertical scale follows the player's height.
        float sy = Mth.m_14036_(player.m_20206_() / 1.8F, 0.35F, 1.15F);
        Vec3 foot = player.m_20318_(partialTick);
        // Subtracting in double before casting keeps precision when both points are far from the
        // world origin.
        float bx = (float) (foot.f_82479_ - camPos.f_82479_);
        float by = (float) (foot.f_82480_ - camPos.f_82480_);
        float bz = (float) (foot.f_82481_ - camPos.f_82481_);
        // The detail layers are only drawn for nearby fields.
        boolean near = bx * bx + by * by + bz * bz < 40.0F * 40.0F;
        // Entity id offsets the glint phase, star twinkles and clock twitch so neighbouring
        // players are not in sync.
        int id = player.m_19879_();

        // ---- per-vertex camera-relative positions, scaled vertically to the body ------------------
        float[] wxv = new float[s.vertices];
        float[] wyv = new float[s.vertices];
        float[] wzv = new float[s.vertices];
        for (int i = 0; i < s.vertices; i++) {
            wxv[i] = bx + s.vx[i];
            wyv[i] = by + s.vy[i] * sy;
            wzv[i] = bz + s.vz[i];
        }

        // ---- per-face extra glow: glint band, appearance flash, hit ripples ----------------------
        float[] bright = new float[s.faces];
        // A glint band sweeps across the shell for 42 of every 170 ticks.
        float bandDot = Float.NaN;
        // floorMod(id*53, 170) gives each player an offset of 0 to 169 ticks; the band runs only
        // while phase is below 1, the first 42 ticks of each 170-tick cycle. For id 1 the offset
        // is 53, so at t = 0 phase is about 1.26 and no band is drawn.
        float phase = (t + Math.floorMod(id * 53, 170)) % 170.0F / 42.0F;
        if (phase < 1.0F) {
            // Band position moves from -1.9 to 1.9 along GLINT, eased at both ends by smooth.
            bandDot = -1.9F + 3.8F * smooth(phase);
        }
        for (int face = 0; face < s.faces; face++) {
            float e = 0.0F;
            if (!Float.isNaN(bandDot)) {
                // Face centre projected onto GLINT, measured from height 1.18, the same height as
                // the cocoon centre; the shell's own unscaled centre is used here.
                float d = s.cx[face] * GLINT.x + (s.cy[face] - 1.18F) * GLINT.y + s.cz[face] * GLINT.z;
                // Gaussian of width 0.22: a face exactly on the band gains 0.8 times vivid, one
                // 0.22 away gains about 37% of that.
                e += 0.8F * vivid * gauss((d - bandDot) / 0.22F);
            }
            // Flash on faces that just appeared
            float age = t - f.cameAt[face];
            // A negative age means the stamp lies ahead and is ignored; the flash starts at 1.3
            // and is about 0.48 after 5 ticks.
            if (age >= 0.0F && age < 24.0F) {
                e += 1.3F * (float) Math.exp(-age / 5.0F);
            }
            bright[face] = e;
        }
        // Hits send a ring out from the impact point, with a bright core at the impact
        for (StasisFieldClient.Hit hit : f.hits) {
            float age = t - hit.at();
            // Ripples last 26 ticks; stamps in the future are skipped.
            if (age < 0.0F || age > 26.0F) {
                continue;
            }
            float theta = blowAngle(hit);
            // Impact point on the shell at height 1.05 in the direction the hit came from.
            float r = StasisShell.radiusAt(1.05F);
            float ix = Mth.m_14089_(theta) * r;
            float iz = Mth.m_14031_(theta) * r;
            // Ring radius grows from 0 toward 2.7; at age 5.5 it is about 2.7 × 0.63 ≈ 1.71.
            float front = 2.7F * (1.0F - (float) Math.exp(-age / 5.5F));
            // Fade is 1 at impact and reaches exactly 0 at 26 ticks.
            float fade = (float) Math.pow(1.0F - age / 26.0F, 1.4);
            // Stronger hits get a brighter core, which decays faster than the ring.
            float core = (0.6F + 1.2F * hit.strength()) * (float) Math.exp(-age / 4.0F);
            for (int face = 0; face < s.faces; face++) {
                float dx = s.cx[face] - ix;
                float dy = s.cy[face] - 1.05F;
                float dz = s.cz[face] - iz;
                float dist = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
                // Each face gains a Gaussian ridge of width 0.30 around the ring front plus the
                // core near the impact; hits add up, and the sum is capped later at 2.
                bright[face] += (0.8F + 1.2F * hit.strength()) * fade * gauss((dist - front) / 0.30F)
                        + core * (float) Math.exp(-dist * dist / 0.15F);
            }
        }

        // ---- faces: glass, glow and cracks ---------------------------------------------------------
        boolean shields = false;
        for (int face = 0; face < s.faces; face++) {
            if (!f.present[face]) {
                continue;
            }
            shields = true;
            float mx = bx + s.cx[face];
            float my = by + s.cy[face] * sy;
            float mz = bz + s.cz[face];
            float nxw = s.nx[face];
            float nyw = s.ny[face];
            float nzw = s.nz[face];
            // The camera sits at the origin, so the camera-relative centre is also the view
            // vector; fres is 0 head-on and near 1 at grazing angles.
            float fres = fresnel(nxw, nyw, nzw, mx, my, mz);
            // How far the fill has dropped below this face's crack level
            float crackSee = Mth.m_14036_((s.crackBelow(face, threshold) - fill) / 0.07F, 0.0F, 1.0F);
            // Tint toward the sector colour at glancing angles, draining to ash as vividness drops
            float[] tint = TINT[s.sector[face]];
            // Tint weight grows with grazing angle and vividness; ash weight is 0 at vivid 1 and
            // 0.42 at vivid 0.30.
            float iris = (0.30F + 0.65F * fres) * vivid;
            float drain = (1.0F - vivid) * 0.6F;
            float r = mix(GLASS_RGB[0], tint[0], iris);
            r = mix(r, ASH[0], drain);
            float g = mix(GLASS_RGB[1], tint[1], iris);
            g = mix(g, ASH[1], drain);
            float b = mix(GLASS_RGB[2], tint[2], iris);
            b = mix(b, ASH[2], drain);
            // Nearly transparent head-on, stronger at glancing angles and where cracked
            float glassA = shown * (0.020F + 0.240F * fres * fres + 0.060F * crackSee)
                    * (0.60F + 0.40F * vivid);

            // Faces are vertex index triples into the shared shell vertices; glass is drawn for
            // every present face even when nearly invisible.
            p.tri(p.glass, wxv[s.fa[face]], wyv[s.fa[face]], wzv[s.fa[face]],
                    wxv[s.fb[face]], wyv[s.fb[face]], wzv[s.fb[face]],
                    wxv[s.fc[face]], wyv[s.fc[face]], wzv[s.fc[face]],
                    r, g, b, glassA);
            // Capped at 2 so stacked hits and flashes cannot blow out a face.
            float sun = Math.min(bright[face], 2.0F);
            if (sun > 0.03F) {
                p.tri(p.glow, wxv[s.fa[face]], wyv[s.fa[face]], wzv[s.fa[face]],
                        wxv[s.fb[face]], wyv[s.fb[face]], wzv[s.fb[face]],
                        wxv[s.fc[face]], wyv[s.fc[face]], wzv[s.fc[face]],
                        mix(r, 1.0F, 0.50F), mix(g, 1.0F, 0.50F), mix(b, 1.0F, 0.50F),
                        0.22F * sun * shown);
            }
            // Cracks need both visible crack depth and a nearby field.
            if (crackSee > 0.01F && near) {
                float[] scars = s.cracks[face];
                float ca = shown * crackSee * (0.50F + 0.30F * Math.min(sun, 1.0F));
                // Six floats per segment, two endpoints; the i + 5 bound drops any trailing
                // partial group.
                for (int i = 0; i + 5 < scars.length; i += 6) {
                    float wax = bx + scars[i];
                    float way = by + scars[i + 1] * sy;
                    float waz = bz + scars[i + 2];
                    float wbx = bx + scars[i + 3];
                    float wby = by + scars[i + 4] * sy;
                    float wbz = bz + scars[i + 5];
                    // Each crack is a thin bright core plus a wide dim halo, both fading toward
                    // the tip.
                    p.line(wax, way, waz, wbx, wby, wbz, 0.0045F, 0.92F, 0.97F, 1.0F, ca, ca * 0.6F);
                    p.line(wax, way, waz, wbx, wby, wbz, 0.016F, 0.70F, 0.88F, 1.0F, ca * 0.16F, ca * 0.08F);
                }
            }
        }
        // Edges touching at least one present face
        if (shields) {
            // ef is always a face index; eg is -1 for an edge with only one face, which the checks
            // below rely on.
            for (int edge = 0; edge < s.edges; edge++) {
                int va = s.ea[edge];
                int vb = s.eb[edge];
                int f1 = s.ef[edge];
                int f2 = s.eg[edge];
                boolean shown1 = f.present[f1];
                boolean shown2 = f2 >= 0 && f.present[f2];
                if (!shown1 && !shown2) {
                    continue;
                }
                float nx = s.nx[f1];
                float ny = s.ny[f1];
                float nz = s.nz[f1];
                if (f2 >= 0) {
                    nx += s.nx[f2];
                    ny += s.ny[f2];
                    nz += s.nz[f2];
                }
                // With two faces the normal becomes their average direction, so the edge lights
                // like the crease between them.
                float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
                nx /= nl;
                ny /= nl;
                nz /= nl;
                float mx = (wxv[va] + wxv[vb]) * 0.5F;
                float my = (wyv[va] + wyv[vb]) * 0.5F;
                float mz = (wzv[va] + wzv[vb]) * 0.5F;
                float fres = fresnel(nx, ny, nz, mx, my, mz);
                // Cubing fres keeps edges faint except near the silhouette: 0.012 head-on, 0.512
                // at full grazing before the vividness factor.
                float filA = shown * (0.012F + 0.50F * fres * fres * fres)
                        * (0.55F + 0.45F * vivid);
                boolean seam = s.seam[edge];
                if (seam) {
                    // Seams keep a minimum brightness
                    filA = Math.max(filA * 1.6F, 0.13F * shown * (0.5F + 0.5F * vivid));
                }
                // Brighter on the border between present and missing faces
                if (shown1 != shown2) {
                    // Only edges between a present and a missing face get this boost.
                    filA *= 1.3F;
                }
                // Glow comes only from present neighbours; a missing face's brightness is ignored.
                float edgeGlow = Math.max(shown1 ? bright[f1] : 0.0F, shown2 ? bright[f2] : 0.0F);
                float filKick = shown * 0.7F * Math.min(edgeGlow, 1.6F);
                filA += filKick;
                // The colour always comes from the first face's sector, even when only the second
                // face is present.
                float[] tint = TINT[s.sector[f1]];
                float wrt = seam ? 0.6F * vivid : 0.0F;
                // Only seams take the sector tint; edgeGlow of 2 or more turns the edge fully
                // white.
                float r = mix(mix(0.72F, tint[0], wrt), 1.0F, Math.min(1.0F, edgeGlow * 0.5F));
                float g = mix(mix(0.92F, tint[1], wrt), 1.0F, Math.min(1.0F, edgeGlow * 0.5F));
                float b = mix(mix(1.0F, tint[2], wrt), 1.0F, Math.min(1.0F, edgeGlow * 0.5F));
                float w = seam ? 0.0065F : 0.0045F;
                p.line(wxv[va], wyv[va], wzv[va], wxv[vb], wyv[vb], wzv[vb], w, r, g, b, filA, filA);
                // Soft wide halo around each edge
                p.line(wxv[va], wyv[va], wzv[va], wxv[vb], wyv[vb], wzv[vb],
                        seam ? 0.030F : 0.020F, r, g, b, filA * 0.16F, filA * 0.16F);
            }

            // Twinkling stars on the vertices of present faces, also lit by the glint band
            if (near) {
                // Marks each vertex touched by a present face; stars appear only there.
                boolean[] lit = new boolean[s.vertices];
                for (int face = 0; face < s.faces; face++) {
                    if (f.present[face]) {
                        lit[s.fa[face]] = true;
                        lit[s.fb[face]] = true;
                        lit[s.fc[face]] = true;
                    }
                }
                for (int i = 0; i < s.vertices; i++) {
                    if (!lit[i]) {
                        continue;
                    }
                    // A sine raised to the 60th power stays near zero except at its peak: a sine
                    // of 0.99 gives about 0.55, 0.9 gives about 0.002, so each vertex flashes
                    // briefly.
                    float tw = (float) Math.pow(Math.max(0.0F, Mth.m_14031_(t * 0.045F + i * 2.39F + id)), 60.0);
                    float sweep = 0.0F;
                    if (!Float.isNaN(bandDot)) {
                        float d = s.vx[i] * GLINT.x + (s.vy[i] - 1.18F) * GLINT.y + s.vz[i] * GLINT.z;
                        // Narrower than the face band (0.12 instead of 0.22), so stars catch the
                        // band as a sharper line.
                        sweep = gauss((d - bandDot) / 0.12F);
                    }
                    float dust = shown * vivid * (0.75F * tw + 0.90F * sweep);
                    // Faint stars are skipped outright rather than drawn nearly transparent.
                    if (dust > 0.02F) {
                        p.star(wxv[i], wyv[i], wzv[i], 0.06F + 0.09F * dust,
                                0.90F, 0.97F, 1.0F, dust);
                    }
                }
            }
        }

        // ---- shards: single lost faces, or the burst of a break ------------------------------------
        float sinceBreak = t - f.breakAt;
        for (int face = 0; face < s.faces; face++) {
            // A single lost face flies off for 30 ticks after it was lost.
            float peel = t - f.lostAt[face];
            if (peel >= 0.0F && peel < 30.0F) {
                fragment(p, s, face, peel, false, bx, by, bz, sy, shown);
            }
            // On a break, shattered faces fly for 64 ticks; faint ones are drawn at 0.45 strength.
            if (f.shattered[face] && sinceBreak >= 0.0F && sinceBreak < 64.0F) {
                fragment(p, s, face, sinceBreak, true, bx, by, bz, sy,
                        shown * (f.faint[face] ? 0.45F : 1.0F));
            }
        }
        // Break: an expanding ring and a central flash
        if (sinceBreak >= 0.0F && sinceBreak < 16.0F) {
            float fade = 1.0F - sinceBreak / 16.0F;
            // Ring radius grows from 0.9 toward 2.05 while its alpha falls with the square of
            // fade.
            float front = 0.9F + 1.15F * (1.0F - (float) Math.exp(-sinceBreak / 4.0F));
            p.flatRing(bx, by + 1.0F * sy, bz, front, 0.050F,
                    0.85F, 0.95F, 1.0F, 0.70F * fade * fade * shown, 48, false);
            if (sinceBreak < 10.0F) {
                float flash = 1.0F - sinceBreak / 10.0F;
                // Central flash at 1.1 times body height, shrinking to size 0.2 as it fades over
                // 10 ticks.
                p.star(bx, by + 1.1F * sy, bz, 0.9F * flash + 0.2F, 1.0F, 1.0F, 1.0F, flash * shown);
            }
        }
        // Hit: rays spreading from the impact point and a short flash
        for (StasisFieldClient.Hit hit : f.hits) {
            // Rays live 14 ticks, shorter than the 26-tick ripple of the brightness pass.
            float age = t - hit.at();
            if (age < 0.0F || age > 14.0F) {
                continue;
            }
            float theta = blowAngle(hit);
            float iy = 1.05F * sy;
            // Placed 2% outside the shell so the rays sit in front of the face glass.
            float r = StasisShell.radiusAt(1.05F) * 1.02F;
            float wx = bx + Mth.m_14089_(theta) * r;
            float wy = by + iy;
            float wz = bz + Mth.m_14031_(theta) * r;
            // Radius eases out toward 0.26 to 0.62 depending on strength.
            float radius = (0.26F + 0.36F * hit.strength()) * (1.0F - (float) Math.exp(-age / 1.8F));
            float fade = (float) Math.pow(1.0F - age / 14.0F, 1.2) * (0.6F + 0.4F * hit.strength()) * shown;
            // Rays lie in the plane spanned by the horizontal tangent and the vertical
            float t1x = -Mth.m_14031_(theta);
            // Horizontal tangent at the impact, perpendicular to the direction (cos θ, sin θ).
            float t1z = Mth.m_14089_(theta);
            for (int ray = 0; ray < 7; ray++) {
                // Seven evenly spaced rays, rotated by the hit time so different hits point
                // differently.
                float ang = ray * 6.2831855F / 7.0F + hit.at() * 0.7F;
                // hash gives each ray a length between 0.7 and 1.0 of the radius, stable for the
                // same hit.
                float rl = radius * (0.7F + 0.3F * hash(hit.at() * 31 + ray));
                float ex = t1x * Mth.m_14089_(ang) * rl;
                float ey = Mth.m_14031_(ang) * rl;
                float ez = t1z * Mth.m_14089_(ang) * rl;
                // End alpha 0 makes every ray fade out toward its tip.
                p.line(wx, wy, wz, wx + ex, wy + ey, wz + ez, 0.008F, 0.95F, 0.98F, 1.0F, fade, 0.0F);
                p.line(wx, wy, wz, wx + ex, wy + ey, wz + ez, 0.030F, 0.70F, 0.90F, 1.0F, fade * 0.2F, 0.0F);
            }
            if (age < 7.0F) {
                float flash = 1.0F - age / 7.0F;
                p.star(wx, wy, wz, 0.45F * flash + 0.08F, 1.0F, 1.0F, 1.0F, flash * shown);
            }
        }

        // ---- cocoon -------------------------------------------------------------------------------
        float cx = bx, cy = by + 1.18F * sy, cz = bz;
        if (f.broken && f.cocoon) {
            // While resting broken, vertices and seams glow warm, ramping in and breathing slowly
            float rest = Mth.m_14036_((sinceBreak - 26.0F) / 24.0F, 0.0F, 1.0F);
            // Swings between 0.5 and 1.0 with a period of about 78.5 ticks.
            float breath = 0.75F + 0.25F * Mth.m_14031_(t * 0.08F);
            if (rest > 0.0F) {
                for (int i = 0; i < s.vertices; i++) {
                    p.star(wxv[i], wyv[i], wzv[i], 0.05F, 1.0F, 0.95F, 0.86F,
                            0.48F * rest * breath * shown);
                }
                for (int i = 0; i < s.edges; i++) {
                    if (!s.seam[i]) {
                        continue;
                    }
                    int va = s.ea[i];
                    int vb = s.eb[i];
                    p.line(wxv[va], wyv[va], wzv[va], wxv[vb], wyv[vb], wzv[vb],
                            0.0040F, 1.0F, 0.94F, 0.84F, 0.13F * rest * shown, 0.13F * rest * shown);
                }
            }
        }
        // Gather: the vertices pull into the centre, then a bright point grows there
        float gather = t - f.cocoonAt;
        // Gather lasts 20 ticks after cocoonAt, independent of the broken flag.
        if (gather >= 0.0F && gather < 20.0F) {
            // Vertices reach the centre at 14 ticks while the veil keeps fading until 20.
            float pull = smooth(Mth.m_14036_(gather / 14.0F, 0.0F, 1.0F));
            float veil = (1.0F - gather / 20.0F) * shown;
            for (int i = 0; i < s.vertices; i++) {
                float sx0 = mix(wxv[i], cx, pull);
                float sy0 = mix(wyv[i], cy, pull);
                float sz0 = mix(wzv[i], cz, pull);
                p.star(sx0, sy0, sz0, 0.07F, 1.0F, 0.96F, 0.88F, veil);
            }
            if (gather > 10.0F) {
                // The centre point grows from size 0.10 to 0.80 over the last 10 ticks.
                float burn = (gather - 10.0F) / 10.0F;
                p.star(cx, cy, cz, 0.10F + 0.70F * burn, 1.0F, 0.97F, 0.90F, veil * 1.4F);
            }
        }

        // ---- reform: a ring rising up the shell ---------------------------------------------------
        float seam0 = t - f.reformAt;
        // Ring climbs for 20 ticks, then holds at the top and fades over 6.
        int seamRise = 20, seamTail = 6;
        if (seam0 >= 0.0F && seam0 < seamRise + seamTail) {
            // Height runs from 0.02 to 2.40 in shell units, scaled by sy when drawn.
            float h = 0.02F + 2.38F * Math.min(1.0F, seam0 / seamRise);
            float fade = seam0 < seamRise ? 1.0F : 1.0F - (seam0 - seamRise) / seamTail;
            // Radius follows the shell profile 3% outside it, never below 0.05 even where radiusAt
            // returns less.
            float ringR = Math.max(0.05F, StasisShell.radiusAt(h) * 1.03F);
            p.flatRing(bx, by + h * sy, bz, ringR, 0.035F,
                    0.90F, 0.98F, 1.0F, 0.85F * fade * shown, 40, false);
        }

        // ---- the clock face on the ground ---------------------------------------------------------
        float ground = Mth.m_14179_(partialTick, f.prevGround, f.ground) * shown;
        if (ground > 0.01F) {
            // The clock sits 0.015 above the foot height.
            clock(p, f, bx, by + 0.015F, bz, t, partialTick, ground, vivid, id);
        }

        // ---- rain streaks and floating motes ------------------------------------------------------
        if (near) {
            // fall is an accumulated distance; the streaks below only use it modulo their cycles.
            float fall = Mth.m_14179_(partialTick, f.prevRain, f.rain);
            float intensity = f.rainSpeed;
            for (int i = 0; i < DROPS; i++) {
                // fy cycles through 0.12 to 2.72; as fall grows fy drops, and a streak reaching
                // the bottom wraps to the top.
                float fy = 0.12F + floorMod(DROP_H[i] - fall * DROP_V[i], 2.6F);
                // Fades in over 0.25 above the bottom and out over 0.30 below the top, hiding the
                // wrap.
                float rise = smooth(Mth.m_14036_((fy - 0.12F) / 0.25F, 0.0F, 1.0F))
                        * smooth(Mth.m_14036_((2.72F - fy) / 0.30F, 0.0F, 1.0F));
                float fx = bx + Mth.m_14089_(DROP_A[i]) * DROP_R[i];
                float fz = bz + Mth.m_14031_(DROP_A[i]) * DROP_R[i];
                float by2 = by + fy * sy;
                float a = shown * 0.50F * rise * (f.broken ? 0.65F : 1.0F);
                // Example: base 0.08, rain speed 1 and speed factor 1 give 0.08 × 10 = 0.8.
                float len = DROP_L[i] * (1.0F + 9.0F * intensity * DROP_V[i]);
                // The streak extends upward from fy and fades toward its top end.
                p.line(fx, by2, fz, fx, by2 + len, fz, 0.006F, 0.80F, 0.93F, 1.0F, a, 0.0F);
                float tw = (float) Math.pow(Math.max(0.0F, Mth.m_14031_(t * 0.06F + i * 1.7F)), 30.0);
                p.star(fx, by2, fz, 0.02F + 0.05F * tw, 0.90F, 0.97F, 1.0F, a * (0.7F + 0.6F * tw));
            }
            // Slowly sinking, twinkling motes inside the shell
            for (int i = 0; i < MOTES; i++) {
                // Motes sink at a quarter of the fall distance through a 2.3-block cycle.
                float fy = 0.15F + floorMod(MOTE_Y[i] - fall * 0.25F, 2.3F);
                // Brightness swings between 0.35 and 1.0.
                float tw = 0.35F + 0.65F * (float) Math.pow(0.5F + 0.5F * Mth.m_14031_(t * 0.03F + i * 2.1F), 3.0);
                p.star(bx + MOTE_X[i], by + fy * sy, bz + MOTE_Z[i], 0.016F,
                        0.86F, 0.95F, 1.0F, 0.32F * tw * shown * (f.broken ? 0.5F : 1.0F));
            }
        }
    }

    /**
     * One face flying off as a shard: either a single lost face, or part of the burst when the
     * field breaks.  The triangle slides out along the face normal, falls, and spins about the
     * face's spin axis.
     */
    private static void fragment(Painter p, StasisShell s, int face, float age,
                                 boolean shatter, float bx, float by, float bz, float sy, float shown) {
        // grow stays 1 except late in a shatter.
        float slide, drop, tilt, fade, flash, grow = 1.0F;
        if (shatter) {
            float s0 = 1.0F - (float) Math.exp(-age / 3.0F);
            // Slides out toward 1.05 times the face's kick, mostly within the first few ticks.
            slide = 1.05F * s.kick[face] * s0;
            // Hangs for 22 ticks, then falls quadratically: at age 32 the drop is 0.0042 × 100 =
            // 0.42.
            drop = age > 22.0F ? 0.0042F * (age - 22.0F) * (age - 22.0F) : 0.0F;
            // Quick spin toward 4 times the face's spin, then a steady 0.7 per tick once the fall
            // starts.
            tilt = s.spin[face] * (4.0F * (1.0F - (float) Math.exp(-age / 3.5F)) + Math.max(0.0F, age - 22.0F) * 0.7F);
            // Fully opaque until 26 ticks, then reaches 0 at 64, the end of the shatter window.
            fade = age < 26.0F ? 1.0F : 1.0F - (age - 26.0F) / 38.0F;
            flash = Math.max(0.0F, 1.0F - age / 8.0F) * 1.2F;
            if (age > 44.0F) {
                // Shrinks from full size at 44 ticks to 0.4 at 64.
                grow = 1.0F - 0.6F * (age - 44.0F) / 20.0F;
            }
        } else {
            slide = 0.18F * (1.0F - (float) Math.exp(-age / 3.0F));
            // A lost face falls from the start: after 10 ticks it has dropped 0.55 and faded to
            // two thirds.
            drop = 0.0055F * age * age;
            tilt = s.spin[face] * age * 0.8F;
            fade = 1.0F - age / 30.0F;
            flash = Math.max(0.0F, 1.0F - age / 6.0F) * 0.6F;
        }
        // Nothing is emitted once the shard is effectively invisible.
        if (shown * fade <= 0.01F) {
            return;
        }
        // Centroid with its height scaled to the body, matching the scaled corners below.
        float ccx = s.cx[face], ccy = s.cy[face] * sy, ccz = s.cz[face];
        // The centroid moves out along the face normal and falls
        float anchorX = bx + ccx + s.nx[face] * slide;
        float anchorY = by + ccy + s.ny[face] * slide - drop;
        float anchorZ = bz + ccz + s.nz[face] * slide;
        float[] c = new float[9];
        int[] ids = {s.fa[face], s.fb[face], s.fc[face]};
        float cosT = Mth.m_14089_(tilt);
        float sinT = Mth.m_14031_(tilt);
        for (int i = 0; i < 3; i++) {
            int vi = ids[i];
            // Corner offset from the centroid, scaled, then rotated about the spin axis (Rodrigues)
            float dx = (s.vx[vi] - ccx) * grow, dy = (s.vy[vi] * sy - ccy) * grow, dz = (s.vz[vi] - ccz) * grow;
            float kx = s.ax[face], ky = s.ay[face], kz = s.az[face];
            // Rodrigues rotation about the axis (ax, ay, az); the formula assumes a unit axis.
            float dot = kx * dx + ky * dy + kz * dz;
            float rx = ky * dz - kz * dy, ry = kz * dx - kx * dz, rz = kx * dy - ky * dx;
            c[i * 3] = anchorX + dx * cosT + rx * sinT + kx * dot * (1.0F - cosT);
            c[i * 3 + 1] = anchorY + dy * cosT + ry * sinT + ky * dot * (1.0F - cosT);
            c[i * 3 + 2] = anchorZ + dz * cosT + rz * sinT + kz * dot * (1.0F - cosT);
        }
        // The shard body goes to the glass layer, the flash over it to the glow layer.
        p.tri(p.glass, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8],
                0.84F, 0.95F, 1.0F, 0.20F * fade * shown);
        if (flash > 0.01F) {
            p.tri(p.glow, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8],
                    0.90F, 0.97F, 1.0F, 0.25F * flash * fade * shown);
        }
        // Edge brightness starts above 1 during the flash; Painter clamps each vertex alpha to 1.
        float ew = (0.5F + flash) * fade * shown;
        for (int i = 0; i < 3; i++) {
            int j = (i + 1) % 3;
            p.line(c[i * 3], c[i * 3 + 1], c[i * 3 + 2], c[j * 3], c[j * 3 + 1], c[j * 3 + 2],
                    0.0050F, 0.85F, 0.96F, 1.0F, ew, ew);
        }
    }

    /** The clock face on the ground: rings, hour ticks, the XII marker, the hand and its centre. */
    private static void clock(Painter p, StasisFieldClient.Field f, float cx, float cy,
                              float cz, float t, float partial, float ground, float vivid, int id) {
        // Outer and inner ring radii; the hour ticks and hand are sized against these.
        float outer = 1.12F, inner = 0.97F;
        // Brighter, greener blue as vividness rises.
        float r = mix(0.62F, 0.72F, vivid);
        float g = mix(0.84F, 0.90F, vivid);
        // A broken field dashes the outer rings and dims everything except the XII marker and
        // hand.
        boolean half = f.broken;
        float dim = half ? 0.5F : 1.0F;

        // Outer ring plus a wide soft halo, both dashed when broken, and a thin inner ring
        p.flatRing(cx, cy, cz, outer, 0.016F, r, g, 1.0F, 0.50F * ground * dim, 64, half);
        p.flatRing(cx, cy, cz, outer, 0.080F, r, g, 1.0F, 0.09F * ground * dim, 64, half);
        p.flatRing(cx, cy, cz, inner, 0.009F, r, g, 1.0F, 0.20F * ground * dim, 64, false);

        // sin for x and -cos for z put tick 0 at -z, where the XII marker and a zero hand heading
        // also point.
        for (int tick = 0; tick < 12; tick++) {
            float th = tick * 6.2831855F / 12.0F;
            float sx = Mth.m_14031_(th);
            float sz = -Mth.m_14089_(th);
            // Ticks 0, 3, 6 and 9 are longer, thicker and brighter.
            boolean hour = tick % 3 == 0;
            float inR = hour ? 0.95F : 0.99F;
            float outR = hour ? outer : 1.09F;
            float a = (hour ? 0.60F : 0.42F) * ground * dim;
            p.flatLine(cx + sx * inR, cz + sz * inR, cx + sx * outR, cz + sz * outR, cy,
                    hour ? 0.010F : 0.007F, r, g, 1.0F, a, a);
        }
        // The XII marker, pulsing while broken
        float xa = (half ? 0.75F + 0.25F * Mth.m_14031_(t * 0.25F) : 0.5F) * ground;
        p.flatDiamond(cx, cy, cz - 1.22F, 0.045F, TWELVE[0], TWELVE[1], TWELVE[2], xa);
        p.flatDiamond(cx, cy, cz - 1.22F, 0.110F, TWELVE[0], TWELVE[1], TWELVE[2], xa * 0.18F);

        // The hand, with a short periodic twitch while the field is whole and settled
        float heading = Mth.m_14179_(partial, f.prevHand, f.hand);
        // The twitch is held off while broken and for 40 ticks after a reform.
        if (!half && t - f.reformAt > 40.0F) {
            // 5 ticks of each 56-tick cycle, offset per player, with a peak of 0.05 radians
            // halfway through.
            float twitch = (t + Math.floorMod(id * 17, 56)) % 56.0F;
            if (twitch < 5.0F) {
                heading += 0.05F * Mth.m_14031_(3.14159265F * twitch / 5.0F);
            }
        }
        // Same angle convention as the hour ticks.
        float dx = Mth.m_14031_(heading);
        float dz = -Mth.m_14089_(heading);
        // Filled needle with a soft glow line over it
        float px = -dz, pz = dx, hw = 0.024F, tip = 0.94F, tail = -0.18F, a = 0.85F * ground;
        // Triangle with its base across the tail and its point at the tip.
        p.flatTri(cx + dx * tail + px * hw, cz + dz * tail + pz * hw,
                cx + dx * tail - px * hw, cz + dz * tail - pz * hw,
                cx + dx * tip, cz + dz * tip, cy, 0.88F, 0.96F, 1.0F, a);
        p.flatLine(cx + dx * tail, cz + dz * tail, cx + dx * tip, cz + dz * tip, cy,
                0.070F, 0.70F, 0.90F, 1.0F, 0.18F * ground, 0.08F * ground);
        // Centre point
        p.flatDiamond(cx, cy, cz, 0.050F, 0.92F, 0.98F, 1.0F, 0.70F * ground);
    }

    /** The angle a hit came from; hits without one get an angle hashed from their time. */
    private static float blowAngle(StasisFieldClient.Hit hit) {
        // The hashed fallback is stable for a given hit time, so a hit keeps its angle across
        // frames.
        return Float.isNaN(hit.angle()) ? hash(hit.at() * 7 + 3) * 6.2831855F : hit.angle();
    }

    /**
     * Returns 1 − |cos| between a unit normal and the view vector; abs makes both sides of a face
     * behave alike. Example: n = (0,0,1), v = (0,0,−5) gives 0. A view vector shorter than 1e-4
     * returns 0.
     */
    private static float fresnel(float nx, float ny, float nz, float vx, float vy, float vz) {
        float vl = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
        if (vl < 1.0e-4F) {
            return 0.0F;
        }
        float cos = Math.abs(nx * vx + ny * vy + nz * vz) / vl;
        return 1.0F - cos;
    }

    /**
     * Unnormalised Gaussian: 1 at 0, about 0.37 at ±1, about 0.02 at ±2.
     */
    private static float gauss(float x) {
        return (float) Math.exp(-x * x);
    }

    /**
     * Smoothstep; callers keep x in 0..1, where it maps 0→0, 0.5→0.5, 1→1 with flat ends.
     */
    private static float smooth(float x) {
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Linear blend: i = 0 gives a, i = 1 gives b.
     */
    private static float mix(float a, float b, float i) {
        return a + (b - a) * i;
    }

    /**
     * Java's % keeps the sign of the dividend; this folds it into [0, m). Example: -0.5 with m 2.6
     * gives 2.1.
     */
    private static float floorMod(float a, float m) {
        float r = a % m;
        return r < 0.0F ? r + m : r;
    }

    /** Small integer hash mapped to [0,1). */
    private static float hash(int n) {
        // Multiply-and-shift mixing; only the low 24 bits survive the mask, and dividing by 2^24
        // puts the result in [0, 1).
        int h = n * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        return (h & 0x00FFFFFF) / 16777216.0F;
    }

    /**
     * Emits quads into the glass and glow layers: triangles, soft lines, camera-facing star
     * sparkles and flat horizontal shapes.
     */
    private static final class Painter {
        final VertexConsumer glass;
        final VertexConsumer glow;
        /**
         * Stage matrix applied to every emitted vertex.
         */
        private final Matrix4f m;
        /**
         * Camera left and up axes copied once, used to face stars toward the viewer.
         */
        private final float lx, ly, lz, ux, uy, uz;

        Painter(VertexConsumer glass, VertexConsumer glow, Matrix4f matrix, Camera camera) {
            this.glass = glass;
            this.glow = glow;
            this.m = matrix;
            Vector3f left = camera.m_252775_();
            Vector3f up = camera.m_253028_();
            this.lx = left.x();
            this.ly = left.y();
            this.lz = left.z();
            this.ux = up.x();
            this.uy = up.y();
            this.uz = up.z();
        }

        /**
         * Alpha is clamped because many callers pass sums that exceed 1, such as edge alpha plus
         * glow kick.
         */
        private void v(VertexConsumer out, float x, float y, float z, float r, float g, float b, float a) {
            out.m_252986_(m, x, y, z).m_85950_(r, g, b, Mth.m_14036_(a, 0.0F, 1.0F)).m_5752_();
        }

        /**
         * The layers take quads, so the third vertex is repeated to close a degenerate quad that
         * renders as a triangle.
         */
        void tri(VertexConsumer out, float x1, float y1, float z1, float x2, float y2, float z2,
                 float x3, float y3, float z3, float r, float g, float b, float a) {
            // Near-zero alpha skips all four vertices.
            if (a <= 0.004F) {
                return;
            }
            v(out, x1, y1, z1, r, g, b, a);
            v(out, x2, y2, z2, r, g, b, a);
            v(out, x3, y3, z3, r, g, b, a);
            v(out, x3, y3, z3, r, g, b, a);
        }

        /**
         * A soft line: two quads on either side of the segment, widened perpendicular to both the
         * segment and the view direction, fading to zero alpha at the outer edges.
         */
        void line(float x1, float y1, float z1, float x2, float y2, float z2, float width,
                  float r, float g, float b, float a1, float a2) {
            if (a1 <= 0.004F && a2 <= 0.004F) {
                return;
            }
            // m points from the segment midpoint to the camera at the origin; crossing it with the
            // segment gives a widening direction facing the viewer.
            float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
            float mx = -(x1 + x2) * 0.5F, my = -(y1 + y2) * 0.5F, mz = -(z1 + z2) * 0.5F;
            float cx = dy * mz - dz * my, cy = dz * mx - dx * mz, cz = dx * my - dy * mx;
            float cl = Mth.m_14116_(cx * cx + cy * cy + cz * cz);
            // Skips zero-length segments and ones pointing straight at the camera, where the cross
            // product vanishes.
            if (cl < 1.0e-6F) {
                return;
            }
            cx *= width / cl;
            cy *= width / cl;
            cz *= width / cl;
            // Sides -1 and +1 build one quad on each side; outer vertices carry alpha 0 for a soft
            // falloff.
            for (int side = -1; side <= 1; side += 2) {
                v(glow, x1, y1, z1, r, g, b, a1);
                v(glow, x2, y2, z2, r, g, b, a2);
                v(glow, x2 + cx * side, y2 + cy * side, z2 + cz * side, r, g, b, 0.0F);
                v(glow, x1 + cx * side, y1 + cy * side, z1 + cz * side, r, g, b, 0.0F);
            }
        }

        /** A four-pointed sparkle in the camera plane with a small bright core. */
        void star(float x, float y, float z, float size, float r, float g, float b, float a) {
            if (a <= 0.004F) {
                return;
            }
            // Four thin rays along the camera's up and left axes
            float w = size * 0.16F;
            // Rays 0 and 2 run along +up and −up, rays 1 and 3 along +left and −left; each is a
            // thin kite whose base width lies on the other axis.
            for (int ray = 0; ray < 4; ray++) {
                float ax = ray % 2 == 0 ? ux : lx;
                float ay = ray % 2 == 0 ? uy : ly;
                float az = ray % 2 == 0 ? uz : lz;
                float bx = ray % 2 == 0 ? lx : ux;
                float by = ray % 2 == 0 ? ly : uy;
                float bz = ray % 2 == 0 ? lz : uz;
                float s = ray < 2 ? size : -size;
                v(glow, x, y, z, r, g, b, a);
                v(glow, x + bx * w, y + by * w, z + bz * w, r, g, b, 0.0F);
                v(glow, x + ax * s, y + ay * s, z + az * s, r, g, b, 0.0F);
                v(glow, x - bx * w, y - by * w, z - bz * w, r, g, b, 0.0F);
            }
            // Small diamond-shaped core
            float hr = size * 0.30F;
            // Three quads: two degenerate ones cover the +left half of the core diamond, the third
            // a full quad over the −left half.
            v(glow, x, y, z, r, g, b, a * 0.8F);
            v(glow, x + lx * hr, y + ly * hr, z + lz * hr, r, g, b, 0.0F);
            v(glow, x - ux * hr, y - uy * hr, z - uz * hr, r, g, b, 0.0F);
            v(glow, x, y, z, r, g, b, a * 0.8F);
            v(glow, x, y, z, r, g, b, a * 0.8F);
            v(glow, x + ux * hr, y + uy * hr, z + uz * hr, r, g, b, 0.0F);
            v(glow, x + lx * hr, y + ly * hr, z + lz * hr, r, g, b, 0.0F);
            v(glow, x, y, z, r, g, b, a * 0.8F);
            v(glow, x, y, z, r, g, b, a * 0.8F);
            v(glow, x - ux * hr, y - uy * hr, z - uz * hr, r, g, b, 0.0F);
            v(glow, x - lx * hr, y - ly * hr, z - lz * hr, r, g, b, 0.0F);
            v(glow, x + ux * hr, y + uy * hr, z + uz * hr, r, g, b, 0.0F);
        }

        /**
         * A flat horizontal ring, full alpha along the radius and fading toward the inner and
         * outer edges; every 4th piece is skipped when dashed.
         */
        void flatRing(float cx, float y, float cz, float radius, float width,
                      float r, float g, float b, float a, int vines, boolean dashed) {
            if (a <= 0.004F) {
                return;
            }
            // Clamped so a width larger than the radius cannot invert the inner band.
            float inR = Math.max(0.0F, radius - width);
            float outR = radius + width;
            // Each piece is two quads, radius to outer edge and inner edge to radius, with alpha 0
            // at both edges.
            for (int i = 0; i < vines; i++) {
                // With 64 pieces this leaves 16 gaps.
                if (dashed && i % 4 == 3) {
                    continue;
                }
                float a0 = i * 6.2831855F / vines;
                float a1 = (i + 1) * 6.2831855F / vines;
                float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
                float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
                v(glow, cx + c0 * radius, y, cz + s0 * radius, r, g, b, a);
                v(glow, cx + c1 * radius, y, cz + s1 * radius, r, g, b, a);
                v(glow, cx + c1 * outR, y, cz + s1 * outR, r, g, b, 0.0F);
                v(glow, cx + c0 * outR, y, cz + s0 * outR, r, g, b, 0.0F);
                v(glow, cx + c0 * inR, y, cz + s0 * inR, r, g, b, 0.0F);
                v(glow, cx + c1 * inR, y, cz + s1 * inR, r, g, b, 0.0F);
                v(glow, cx + c1 * radius, y, cz + s1 * radius, r, g, b, a);
                v(glow, cx + c0 * radius, y, cz + s0 * radius, r, g, b, a);
            }
        }

        /** A flat horizontal line fading toward both sides. */
        void flatLine(float x1, float z1, float x2, float z2, float y, float width,
                      float r, float g, float b, float a1, float a2) {
            float dx = x2 - x1, dz = z2 - z1;
            float ll = Mth.m_14116_(dx * dx + dz * dz);
            // Skips zero-length lines and fully transparent ones.
            if (ll < 1.0e-5F || (a1 <= 0.004F && a2 <= 0.004F)) {
                return;
            }
            // Unit perpendicular of the line in the horizontal plane, scaled by width.
            float px = -dz / ll * width, pz = dx / ll * width;
            for (int side = -1; side <= 1; side += 2) {
                v(glow, x1, y, z1, r, g, b, a1);
                v(glow, x2, y, z2, r, g, b, a2);
                v(glow, x2 + px * side, y, z2 + pz * side, r, g, b, 0.0F);
                v(glow, x1 + px * side, y, z1 + pz * side, r, g, b, 0.0F);
            }
        }

        void flatTri(float x1, float z1, float x2, float z2, float x3, float z3, float y,
                     float r, float g, float b, float a) {
            // Flat triangles go to the glow layer, unlike face triangles.
            tri(glow, x1, y, z1, x2, y, z2, x3, y, z3, r, g, b, a);
        }

        /** A flat diamond fading out from its centre. */
        void flatDiamond(float cx, float y, float cz, float size, float r, float g, float b, float a) {
            if (a <= 0.004F) {
                return;
            }
            // Four points on the x and z axes; each quarter is a triangle from the centre, closed
            // by repeating the centre.
            float[][] pts = {{size, 0.0F}, {0.0F, size}, {-size, 0.0F}, {0.0F, -size}};
            for (int i = 0; i < 4; i++) {
                float[] p2 = pts[i];
                float[] p3 = pts[(i + 1) % 4];
                v(glow, cx, y, cz, r, g, b, a);
                v(glow, cx + p2[0], y, cz + p2[1], r, g, b, 0.0F);
                v(glow, cx + p3[0], y, cz + p3[1], r, g, b, 0.0F);
                v(glow, cx, y, cz, r, g, b, a);
            }
        }
    }
}
