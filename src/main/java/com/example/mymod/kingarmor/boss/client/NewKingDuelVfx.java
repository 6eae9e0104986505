/*
 * Draws the New King boss's duel effects as glowing quads in space relative to the boss. render is
 * the entry point: it first replays a stored victory echo, recorded slashes and RoyalDuelEffects,
 * then, while a move is active, turns to the boss's yaw and draws the victory finisher or the
 * slash previews that lead into each hit. Shapes are built from ribbon (flat arcs), rim (upright
 * arc bands) and quad, all written to the RoyalLight.GLOW buffer, with timing shaped by ease over
 * a tick age that includes partialTick. Every helper pairs each pose push with a pop, so the
 * caller's pose is unchanged afterwards.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.RoyalMeleeProfile;
import com.example.mymod.victory.client.VictoryVisualRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class NewKingDuelVfx {
    /**
     * Mirror factors: loops over SIDES draw the same shape once at negative x and once at positive
     * x.
     */
    private static final int[] SIDES = { -1, 1 };
    private static final float[] MOON_COLOR = { 0.61F, 0.73F, 1.0F };
    private static final float[] ROYAL_COLOR = { 1.0F, 0.69F, 0.3F };

    private NewKingDuelVfx() {
    }

    /**
     * The echo, recorded slashes and shared effects are drawn before the NONE check, so they keep
     * playing after the boss's move has ended.
     */
    static void render(NewKingBossEntity boss, PoseStack pose, MultiBufferSource buffers,
            float partialTick) {
        RoyalDuelMove move = boss.duelMove();
        renderEcho(boss, pose, buffers, partialTick);
        renderSlashes(boss, pose, buffers, partialTick);
        RoyalDuelEffects.render(boss, pose, buffers, partialTick);
        if (move == RoyalDuelMove.NONE) {
            return;
        }
        float age = boss.duelAge(partialTick);
        // One GLOW consumer is fetched here and shared by all of the move's geometry below.
        VertexConsumer out = buffers.m_6299_(RoyalLight.GLOW);
        pose.m_85836_();
        // From age 62 of VICTORY the stored strike yaw replaces the interpolated body yaw, which
        // locks the final blade and aftermath to one direction even if the boss turns. This
        // matches the locked flag inside victory.
        float yaw = move == RoyalDuelMove.VICTORY && age >= 62F
                ? boss.duelStrikeYaw()
                : Mth.m_14189_(partialTick, boss.f_19859_, boss.m_146908_());
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        if (move == RoyalDuelMove.VICTORY) {
            victory(pose, out, age);
        }
        if (!move.external) {
            // Each hit of a non-external move gets a preview only in the 4 ticks before its
            // hitTick. For example, hitTick 10 at age 7.5 gives t = -2.5, which slash maps to
            // attack = ease(0.375). VICTORY is skipped because victory already drew it.
            for (int i = 0; i < move.hitCount(); i++) {
                float t = age - move.hitTick(i);
                if (t >= -4F && t < 0F && move != RoyalDuelMove.VICTORY) {
                    slash(pose, out, move, i, t);
                }
            }
        }
        pose.m_85849_();
    }

    /**
     * Replays slashes recorded as tags with Tick, Move, Index, X, Y, Z and Yaw. Each one shows for
     * 13 ticks, which is the span over which slash's decay falls. Subtracting the boss's
     * interpolated position from the stored X/Y/Z keeps a slash fixed in the world while the boss
     * moves, because the pose origin is the boss.
     */
    private static void renderSlashes(NewKingBossEntity boss, PoseStack pose,
            MultiBufferSource buffers, float partialTick) {
        ListTag entries = boss.duelSlashes();
        for (int n = 0; n < entries.size(); n++) {
            CompoundTag tag = entries.m_128728_(n);
            // The age counts game ticks since the slash was recorded, plus partialTick. It is
            // never negative here, so the attack input (age+4)/4 is at least 1.
            float age = boss.m_9236_().m_46467_() - tag.m_128454_("Tick") + partialTick;
            if (age < 0F || age > 13F) continue;
            RoyalDuelMove move = RoyalDuelMove.decode(tag.m_128451_("Move"));
            pose.m_85836_();
            pose.m_85837_(tag.m_128459_("X") - Mth.m_14139_(partialTick, boss.f_19790_, boss.m_20185_()),
                    tag.m_128459_("Y") - Mth.m_14139_(partialTick, boss.f_19791_, boss.m_20186_()),
                    tag.m_128459_("Z") - Mth.m_14139_(partialTick, boss.f_19792_, boss.m_20189_()));
            pose.m_252781_(Axis.f_252436_.m_252977_(-tag.m_128457_("Yaw")));
            slash(pose, buffers.m_6299_(RoyalLight.GLOW), move, tag.m_128451_("Index"), age);
            pose.m_85849_();
        }
    }

    /**
     * attack maps the pre-hit window, age -4 to 0, onto an input of 0 to 1. decay stays at 1 until
     * the hit and then falls over 13 ticks. Thrust hits take a separate path. Every other hit is a
     * horizontal arc.
     */
    private static void slash(PoseStack pose, VertexConsumer out, RoyalDuelMove move,
            int index, float age) {
        float attack = ease((age + 4F) / 4F);
        float decay = 1F - ease(Math.max(0F, age) / 13F);
        if (RoyalMeleeProfile.thrust(move, index)) {
            thrust(pose, out, move, attack, decay);
            return;
        }
        boolean ground = RoyalMeleeProfile.slam(move, index);
        boolean axe = move == RoyalDuelMove.AXE
                || move == RoyalDuelMove.AXE_PURSUIT
                || move == RoyalDuelMove.AXE_BREAKER;
        pose.m_85836_();
        // Air slashes sit at chest height 1.55 and are tilted about Z. AXE_BREAKER tilts -78°, the
        // third SWORD hit tilts 80°, the first hit of other moves tilts -18° and later hits tilt
        // 18°. Ground slams lie just above the floor.
        if (!ground) {
            pose.m_85837_(0D, 1.55D, 0D);
            pose.m_252781_(Axis.f_252403_.m_252977_(move == RoyalDuelMove.AXE_BREAKER ? -78F
                    : (move == RoyalDuelMove.SWORD && index == 2 ? 80F : (index == 0 ? -18F : 18F))));
        } else {
            pose.m_85837_(0D, 0.09D, 0D);
        }
        float radius = move == RoyalDuelMove.MOON ? 9.0F
                : (float) RoyalMeleeProfile.reach(move, index);
        float red = move == RoyalDuelMove.MOON ? 1F - index * 0.23F : 1F;
        float green = move == RoyalDuelMove.MOON ? 0.94F - index * 0.09F : (axe ? 0.43F : 0.78F);
        float blue = move == RoyalDuelMove.MOON ? 1F : (axe ? 0.14F : 0.43F);
        float from = ground ? 0F : (move == RoyalDuelMove.MOON ? -1.75F : -1.52F);
        // Ground slams draw the full circle from 0 to 2π. Air arcs start at `from` and grow
        // symmetrically, so attack 1 reaches -from. For example, from -1.52 at attack 0.5 gives
        // end 0.
        float end = ground ? 6.2831855F : from + attack * (-2F * from);
        float width = ground ? 0.22F
                : (axe ? 0.74F : (move == RoyalDuelMove.MOON ? 0.38F : 0.27F));
        // There are four layers: a wide coloured ribbon, a thin near-white core set 0.1 inward, a
        // vertical rim, and three short fixed streaks further in. Passing index == 1 mirrors every
        // layer, so the second hit sweeps the opposite way.
        ribbon(pose.m_85850_().m_252922_(), out, radius, from, end, width, decay * 0.55F,
                red, green, blue, index == 1);
        ribbon(pose.m_85850_().m_252922_(), out, radius - 0.1F, from, end, 0.055F, decay,
                1F, 0.98F, 0.9F, index == 1);
        rim(pose.m_85850_().m_252922_(), out, radius - 0.06F, from, end,
                ground ? 0.12F : 0.18F, decay * 0.75F, red, green, blue, index == 1);
        for (int n = 0; n < 3; n++) {
            ribbon(pose.m_85850_().m_252922_(), out, radius - 0.3F - n * 0.13F,
                    -0.8F + n * 0.6F, -0.47F + n * 0.6F, 0.016F, decay * 0.3F,
                    red, green, blue, index == 1);
        }
        pose.m_85849_();
        // Ground axe slams also get an upright arc, rotated 90° about Z, for their first 6 ticks.
        // It grows from -1.15 to 1.35 radians as attack reaches 1.
        if (ground && axe && age < 6F) {
            pose.m_85836_();
            pose.m_85837_(0D, 1.6D, 0D);
            pose.m_252781_(Axis.f_252403_.m_252977_(90F));
            ribbon(pose.m_85850_().m_252922_(), out, 3.2F, -1.15F, -1.15F + attack * 2.5F, 0.45F,
                    decay * 0.55F, 1F, 0.5F, 0.15F, false);
            pose.m_85849_();
        }
    }

    /**
     * The spear tip runs from z 0.6 out to the first hit's reach as attack rises. For example,
     * reach 4 at attack 0.5 gives end 2.3. A beam marks the shaft at height 1.35.
     */
    private static void thrust(PoseStack pose, VertexConsumer out, RoyalDuelMove move,
            float attack, float decay) {
        float length = (float)RoyalMeleeProfile.reach(move, 0);
        float end = 0.6F + (length - 0.6F) * attack;
        float green = move == RoyalDuelMove.SPEAR_DRIVE ? 0.53F : 0.85F;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        RoyalDuelEffects.beam(matrix, out, new Vec3(0D, 1.35F, 0.60D),
                new Vec3(0D, 1.35F, end), 0.045F, decay, 1F, 0.96F, 0.76F);
        // Each side adds two kite-shaped blades, one flat and one upright, that taper from the tip
        // back to the 0.6 base. Their widest point is clamped to at least z 0.6, so a short thrust
        // cannot fold behind its base.
        for (int side : new int[] { -1, 1 }) {
            quad(matrix, out, 0F, 1.35F, end, side * 0.26F, 1.35F,
                    Math.max(0.6F, end - 0.90F), side * 0.07F, 1.35F, 0.60F, 0F,
                    1.35F, 0.60F, 1F, green, 0.2F, decay * 0.65F);
            quad(matrix, out, 0F, 1.35F, end, 0F, 1.35F + side * 0.24F,
                    Math.max(0.6F, end - 0.90F), 0F, 1.35F + side * 0.06F, 0.60F,
                    0F, 1.35F, 0.60F, 1F, green, 0.2F, decay * 0.65F);
        }
    }

    /**
     * Replays the victory finisher at a stored position and yaw. It is skipped while VICTORY
     * itself runs, so the finisher is never drawn twice.
     */
    private static void renderEcho(NewKingBossEntity boss, PoseStack pose,
            MultiBufferSource buffers, float partialTick) {
        if (!boss.hasVictoryEcho() || boss.duelMove() == RoyalDuelMove.VICTORY) {
            return;
        }
        CompoundTag echo = boss.victoryEcho();
        // The age starts at 72, so the replay enters victory at its strike phase. Every part gated
        // on age below 72 is skipped, and drawing stops once the age passes VICTORY.duration.
        float age = 72L
                + (boss.m_9236_().m_46467_() - echo.m_128454_("Tick")) + partialTick;
        pose.m_85836_();
        pose.m_85837_(echo.m_128459_("X") - Mth.m_14139_(partialTick, boss.f_19790_, boss.m_20185_()),
                echo.m_128459_("Y") - Mth.m_14139_(partialTick, boss.f_19791_, boss.m_20186_()),
                echo.m_128459_("Z") - Mth.m_14139_(partialTick, boss.f_19792_, boss.m_20189_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(-echo.m_128457_("Yaw")));
        victory(pose, buffers.m_6299_(RoyalLight.GLOW), age);
        pose.m_85849_();
    }

    /**
     * The timeline runs in tick phases: nothing before 8; a guard sweep from 8 to 26; charging
     * from 26 to 72; the strike and its aftermath from 72.
     */
    private static void victory(PoseStack pose, VertexConsumer out, float age) {
        if (age < 8F || age > RoyalDuelMove.VICTORY.duration) return;
        int guard = 26;
        if (age < guard) {
            float s = Mth.m_14036_((age - 12F) / 6F, 0F, 1F);
            // This is a cubic ease-in-out of s. For example, s 0.25 gives 0.0625 and s 0.75 gives
            // 0.9375.
            float sweep = s < 0.5F ? 4F*s*s*s : 1F - (float)Math.pow(-2F*s+2F,3D)/2F;
            float follow = ease((age - 18F) / 3F);
            float lift = ease((age - 19F) / 7F);
            // The greatsword sweeps from -82° to 82° over ticks 12 to 18 and overshoots by 13°
            // after 18. Lift, from 19 to 26, then drives the angle to 0 while tilting the blade up
            // and shrinking it from 0.91 to 0.32.
            float angle = (Mth.m_14179_(sweep, -82F, 82F) + 13F*follow) * (1F - lift);
            pose.m_85836_();
            pose.m_85837_(0.0D, 1.45D - 0.10D*lift, 0.60D*lift);
            pose.m_252781_(Axis.f_252529_.m_252977_(-82F*lift));
            float scale = Mth.m_14179_(lift, 0.9102564F, 0.32F);
            pose.m_85841_(scale, scale, scale);
            VictoryVisualRenderer.renderRoyalGreatsword(out, pose.m_85850_().m_252922_(),
                    angle * 0.017453292F, ease((age - 8F) / 5F));
            if (age >= 12F && age <= 21F) {
                // Three afterimages lag by 0.6, 1.2 and 1.8 ticks, with alphas 0.115, 0.08 and
                // 0.045 that fade out after tick 18.
                for (int echo = 1; echo <= 3; echo++) {
                    float e = Mth.m_14036_((age - 12F - echo*0.6F) / 6F, 0F, 1F);
                    float es = e < 0.5F ? 4F*e*e*e : 1F - (float)Math.pow(-2F*e+2F,3D)/2F;
                    VictoryVisualRenderer.renderRoyalGreatsword(out, pose.m_85850_().m_252922_(),
                            Mth.m_14179_(es,-82F,82F)*(1F-lift)*0.017453292F,
                            (1F-ease((age - 18F)/3F)) * (0.15F - echo*0.035F));
                }
            }
            pose.m_85849_();
            if (age >= 12F) {
                pose.m_85836_();
                pose.m_85837_(0.0D, 1.45D, 0.0D);
                float alpha = 1F - ease((age - 18F) / 10F);
                // The sweep trail has radius 14.2 and spans -1.43 to 1.43 radians in step with
                // sweep.
                ribbon(pose.m_85850_().m_252922_(), out, 14.2F, -1.43F, -1.43F + 2.86F*sweep,
                        0.42F, alpha * 0.48F, 1F, 0.55F, 0.09F, true);
                rim(pose.m_85850_().m_252922_(), out, 14.2F, -1.43F, -1.43F + 2.86F*sweep,
                        0.10F, alpha*0.9F, 1F,0.95F,0.7F,true);
                pose.m_85849_();
            }
            // Returning here keeps the charge and strike layers out of the guard phase.
            return;
        }

        // grow fades in the charge layers over ticks 26 to 38. fade dims the held blade over ticks
        // 76 to 92.
        float grow = ease((age - 26F) / 12F), fade = 1F - ease((age - 76F) / 16F);
        boolean locked = age >= 62F;
        if (age < 72F) {
            convergence(pose.m_85850_().m_252922_(), out, age);
        }
        if (age < 73F) {
            float alpha = (locked ? 0.66F : 0.18F) * grow;
            Matrix4f m = pose.m_85850_().m_252922_();
            for (int side : SIDES) {
                // Math.ceil(16.5) gives 17 dashes per side at x ±2.6, starting at z 0, 2, … 32.
                // The last dash is clamped to run from 32 to 33, matching the 33-long strike path.
                for (int i = 0; i < Math.ceil(16.5D); i++) {
                    float x = side * 2.60F; float z = i * 2F; float end = Math.min(z+1.30F,33F);
                    quad(m, out, x-0.025F,0.07F,z, x+0.025F,0.07F,z, x+0.025F,0.07F,end, x-0.025F,0.07F,end, 1F,0.71F,0.30F,alpha);
                }
            }
        }

        // Each tier reached so far flashes for 10 ticks after its tick. One ring expands from 0.4
        // to 2.0+0.6k at chest height, and another from 0.8 to 3.3+1.2k on the floor.
        int tierNow = RoyalDuelMove.victoryTier(age);
        for (int k = 1; k <= tierNow; k++) {
            float t = age - RoyalDuelMove.victoryTierTick(k);
            if (t < 0F || t > 10F || age >= 72F) continue;
            float f = 1F - ease(t / 10F), r = 0.4F + ease(t / 10F) * (1.6F + 0.6F * k);
            // TIER_COLORS has five rows, so the tier index k must stay at 4 or below.
            float[] c = TIER_COLORS[k];
            pose.m_85836_();
            pose.m_85837_(0.0D, 1.35D, 0.6D);
            ribbon(pose.m_85850_().m_252922_(), out, r, 0F, 6.2831855F,
                    0.10F + 0.03F*k, f * 0.85F, c[0], c[1], c[2], false);
            pose.m_85849_();
            pose.m_85836_();
            pose.m_85837_(0.0D, 0.08D, 0.0D);
            float g = 0.8F + ease(t/10F)*(2.5F+1.2F*k);
            ribbon(pose.m_85850_().m_252922_(),out,g,0F,6.2831855F,0.12F+0.03F*k,f*0.7F,c[0],c[1],c[2],false);
            pose.m_85849_();
        }

        // Between ticks 66 and 70 the blade moves from (1.35+kick, 0.6) to (2.2, 0.1). kick adds
        // up to 0.12 of bounce that fades over 8 ticks after each of the four tier ticks.
        float lifted = ease((age - 66F) / 4F);
        float kick = 0F;
        for (int k = 1; k <= 4; k++) {
            float t = age - RoyalDuelMove.victoryTierTick(k);
            if (t >= 0F && t < 8F) kick = Math.max(kick, (1F - t/8F)*0.12F);
        }
        pose.m_85836_();
        pose.m_252880_(0F, Mth.m_14179_(lifted, 1.35F+kick, 2.20F),
                Mth.m_14179_(lifted, 0.6F, 0.1F));
        float swing = ease((age - 70F) / 2F);
        // endPitch, about 3.3°, is the angle that drops 1.9 over 32.75. From tick 70 to 72 the
        // pitch swings from the raised angle to this value, laying the blade forward along the
        // floor path.
        float endPitch = (float)Math.toDegrees(Math.atan2(1.90D, 32.75D));
        pose.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(swing, Mth.m_14179_(lifted,-82F,-100F), endPitch)));
        pose.m_85836_();
        // The final scale, about 2.10, makes the 15.6-long blade times cos(endPitch) equal 32.75,
        // so its tip lands at the end of the dashed path.
        float bladeScale = Mth.m_14179_(swing,
                (float)RoyalDuelMove.victoryBladeScale(age),
                (float)(32.75D / (15.6D * Math.cos(endPitch * 0.017453292F))));
        pose.m_85841_(bladeScale, bladeScale, bladeScale);
        VictoryVisualRenderer.renderRoyalGreatsword(out, pose.m_85850_().m_252922_(),0D,fade);
        pose.m_85849_();

        // 此处的局部 Y 轴对齐剑身: Y=0 是剑柄, Y=15.6×scale 是剑尖
        pose.m_252781_(Axis.f_252529_.m_252977_(90F));
        // length is the blade's current extent. The rising light and the tier pulses below are
        // placed along it.
        float length = 15.6F * bladeScale;
        if (age < 72F) {
            risingLight(pose.m_85850_().m_252922_(), out, age, length);
        }
        // For 8 ticks after each tier tick, a ring of six short rays spaced π/3 apart climbs from
        // hilt to tip. Its alpha, sin(pulse·π)·0.7, peaks halfway up.
        for (int k = 1; k <= 4; k++) {
            int stage = RoyalDuelMove.victoryTierTick(k);
            float pulse = (age - stage) / 8F;
            if (pulse < 0F || pulse > 1F) continue;
            pose.m_85836_();
            pose.m_252880_(0F, length * ease(pulse), 0F);
            float alpha = (float)Math.sin(pulse*Math.PI)*0.7F;
            for (int ray = 0; ray < 6; ray++) {
                float from = ray*3.1415927F/3F + 0.12F;
                ribbon(pose.m_85850_().m_252922_(),out,0.7F+ease(pulse)*1.7F,from,from+0.3F,
                        0.035F,alpha,1F,0.85F,0.5F,false);
            }
            pose.m_85849_();
        }
        pose.m_85849_();

        // The aftermath begins at tick 72. A wall of 36 segments rises along the path in the x = 0
        // plane, growing over 2 ticks and sinking between ticks 4 and 9 after the strike. It fades
        // out between 3 and 11 ticks after the strike.
        if (age >= 72F) {
            float after = age - 72F;
            float rise = ease(after/2F), drop = ease((after-4F)/5F);
            float riftA = (1F-ease((after-3F)/8F)) * 0.8F;
            Matrix4f rm = pose.m_85850_().m_252922_();
            float len = 33F; int n = 36;
            for (int i = 0; i < n; i++) {
                float z0 = 0.8F+(len-0.8F)*i/n, z1=0.8F+(len-0.8F)*(i+1)/n;
                // A fixed pseudo-random factor between 0.55 and 1.0 varies each segment's height,
                // and heights also taper by 40% toward the far end.
                float j0 = 0.55F+0.45F*Mth.m_14187_(Mth.m_14031_(i*12.9898F)*43758.55F);
                float j1 = 0.55F+0.45F*Mth.m_14187_(Mth.m_14031_((i+1)*12.9898F)*43758.55F);
                float h0 = 7.2F*rise*(1F-drop)*j0*(1F-0.4F*i/n), h1=7.2F*rise*(1F-drop)*j1*(1F-0.4F*(i+1)/n);
                // riftA does not depend on i, so once it reaches 0 the whole wall is skipped.
                if (riftA <= 0F) break;
                // A bright lower band covers 45% of each segment's height, and a dimmer orange
                // band sits above it.
                quad(rm,out,0F,0.10F,z0, 0F,0.10F,z1, 0F,h1*0.45F,z1, 0F,h0*0.45F,z0, 1F,0.97F,0.85F,riftA);
                quad(rm,out,0F,h0*0.45F,z0, 0F,h1*0.45F,z1, 0F,h1,z1, 0F,h0,z0, 1F,0.45F,0.20F,riftA*0.35F);
            }
            // Over 11 ticks two tracks part from ±0.6 to ±9.6. Their far ends spread 1.15 times
            // wider.
            float split = Mth.m_14036_(after/11F, 0F, 1F);
            if (split < 1F) for (int side : SIDES) {
                float off = side * (0.60F+9.0F*ease(split)); float a=1F-split;
                quad(rm,out,off-0.3F,0.12F,1F, off+0.3F,0.12F,1F,
                        off*1.15F+0.4F,0.12F,len,off*1.15F-0.4F,0.12F,len,1F,0.60F,0.25F,a*0.5F);
                quad(rm,out,off-0.06F,0.13F,1F, off+0.06F,0.13F,1F,
                        off*1.15F+0.08F,0.13F,len,off*1.15F-0.08F,0.13F,len,1F,0.97F,0.88F,a*0.8F);
            }
            // A centre line and two spreading side streaks fade over the 18 ticks after the
            // strike.
            float t=(age-72F)/18F, alpha=(1F-ease(t))*0.85F, end=33F;
            quad(pose.m_85850_().m_252922_(),out,-0.075F,0.10F,0F, 0.075F,0.10F,0F,
                    0.055F,0.10F,end,-0.055F,0.10F,end,1F,0.95F,0.75F,alpha);
            for (int side : SIDES) {
                float spread=side*(0.25F+2.4F*ease(t));
                quad(pose.m_85850_().m_252922_(),out,spread,0.14F,1F, spread+side*0.06F,0.14F,1F,
                        spread+side*0.12F,0.14F,end-1F, spread,0.14F,end-1F, 1F,0.6F,0.2F,alpha*0.5F);
            }
        }
    }

    /**
     * Eight helical lanes climb the blade, each with its head advancing 0.033 of the length per
     * tick. Each head trails ten segments that are 0.025 of the length, and segments that would
     * cross the hilt or tip are dropped rather than wrapped.
     */
    private static void risingLight(Matrix4f m, VertexConsumer out, float age, float length) {
        // The intensity ramps in over ticks 26 to 32 and out over ticks 62 to 68.
        float intensity = ease((age - 26F) / 6F) * (1F - ease((age - 62F) / 6F));
        for (int lane = 0; lane < 8; lane++) {
            float head = (age * 0.033F + lane * 0.618034F) % 1F;
            for (int segment = 0; segment < 10; segment++) {
                float p = head - segment * 0.025F, q = p + 0.025F;
                if (p < 0F || q > 1F) continue;
                float a = lane * 2.399963F + p * 4F, b = lane * 2.399963F + q * 4F;
                // Lanes sit at radii 0.24, 0.44 or 0.64, cycling by lane.
                float radius = 0.24F + 0.20F * (lane % 3);
                float alpha = (float)Math.sin(Math.PI * p) * intensity * (1F - segment / 10F);
                float x = Mth.m_14089_(a) * radius, z = Mth.m_14031_(a) * radius;
                float x2 = Mth.m_14089_(b) * radius, z2 = Mth.m_14031_(b) * radius;
                quad(m, out, x - 0.024F, p * length, z, x + 0.024F, p * length, z,
                        x2 + 0.024F, q * length, z2, x2 - 0.024F, q * length, z2,
                        1F, 0.83F, 0.43F, alpha * 0.8F);
            }
        }
        // Twenty-eight sparkles drift up the blade. Each is a pair of crossed diamond quads 0.44
        // tall.
        for (int i = 0; i < 28; i++) {
            float p = (age * 0.026F + i * 0.618034F) % 1F;
            float a = i * 2.399963F + p * 2F;
            float r = 0.45F + (i % 4) * 0.17F;
            float x = Mth.m_14089_(a) * r, z = Mth.m_14031_(a) * r, y = p * length;
            float alpha = (float)Math.sin(Math.PI * p) * intensity;
            float size = 0.04F;
            quad(m, out, x - size, y, z, x, y + 0.22F, z, x + size, y, z,
                    x, y - 0.22F, z, 1F, 0.97F, 0.76F, alpha);
            quad(m, out, x, y, z - size, x, y + 0.22F, z, x, y, z + size,
                    x, y - 0.22F, z, 1F, 0.84F, 0.48F, alpha);
        }
    }

    /**
     * Twelve streaks spiral inward from radius 7.5 while rising 2.4, and 48 motes fall in from
     * radii of 5 to 8. Both begin fading in at tick 22 and fade out from tick 62.
     */
    private static void convergence(Matrix4f m, VertexConsumer out, float age) {
        float intensity = ease((age - 26F + 4F) / 10F)
                * (1F - ease((age - 62F) / 6F));
        if (intensity <= 0F) {
            return;
        }
        for (int lane = 0; lane < 12; lane++) {
            float phase = (age * 0.026F + lane * 0.618034F) % 1F;
            float alpha = (float)Math.sin(phase * Math.PI) * intensity;
            float angle = lane * 2.399963F + phase * 0.65F;
            for (int piece = 0; piece < 8; piece++) {
                // Clamping p and q bunches a trail's pieces into zero-length quads at either end
                // instead of wrapping them around.
                float p = Mth.m_14036_(phase - piece * 0.027F, 0F, 1F);
                float q = Mth.m_14036_(p + 0.027F, 0F, 1F);
                float r = 7.5F * (1F - ease(p)), r2 = 7.5F * (1F - ease(q));
                float a = angle + p * 0.65F, b = angle + q * 0.65F;
                float y = 0.35F + (lane % 4) * 0.35F + ease(p) * 2.4F;
                float y2 = 0.35F + (lane % 4) * 0.35F + ease(q) * 2.4F;
                float width = 0.020F + 0.035F * (1F - piece / 8F);
                quad(m, out,
                        Mth.m_14089_(a)*r, y-width, Mth.m_14031_(a)*r,
                        Mth.m_14089_(a)*r, y+width, Mth.m_14031_(a)*r,
                        Mth.m_14089_(b)*r2, y2+width, Mth.m_14031_(b)*r2,
                        Mth.m_14089_(b)*r2, y2-width, Mth.m_14031_(b)*r2,
                        0.94F, 0.76F, 0.40F,
                        alpha * (1F - piece / 8F) * 0.55F);
            }
        }
        for (int mote = 0; mote < 48; mote++) {
            float p = (age * (0.021F + (mote % 5) * 0.0015F) + mote * 0.618034F) % 1F;
            float r = (5 + mote % 4) * (1F - ease(p));
            float a = mote * 2.399963F + p * 0.80F;
            float x = Mth.m_14089_(a)*r, z = Mth.m_14031_(a)*r;
            float y = 0.35F + (mote % 7) * 0.42F + ease(p) * (1 + mote % 3);
            float size = 0.025F + 0.045F * ease(p);
            float alpha = (float)Math.sin(p*Math.PI) * intensity;
            quad(m,out,x-size,y,z, x,y+size*2F,z, x+size,y,z, x,y-size*2F,z, 1F,0.95F,0.73F,alpha);
            quad(m,out,x,y,z-size, x,y+size*2F,z, x,y,z+size, x,y-size*2F,z, 1F,0.87F,0.53F,alpha);
        }
    }

    /**
     * These are the tier flash colours, indexed by tier number.
     */
    private static final float[][] TIER_COLORS = {{1F,0.94F,0.8F},{0.81F,0.89F,1F},
            {1F,0.88F,0.54F},{1F,0.69F,0.25F},{1F,0.35F,0.24F}};

    /**
     * Draws a flat arc band in the XZ plane. An angle puts x at sin and z at cos, so angle 0
     * points forward along +Z. An empty span or zero alpha draws nothing. The band extends inward
     * from r, and a sine taper thins and fades both ends.
     */
    static void ribbon(Matrix4f m, VertexConsumer out, float r, float start, float end,
            float width, float alpha, float red, float green, float blue, boolean reverse) {
        if (end <= start || alpha <= 0F) return;
        // The segment count is ceil(span·12), clamped to 4–64. For example, a span of 3.04 gives
        // 37 segments, and a full circle gives 76, clamped to 64.
        int count = Mth.m_14045_(Mth.m_14167_((end-start)*12F),4,64);
        for (int i = 0; i < count; i++) {
            float p = (float)i/count, q=(float)(i+1)/count;
            float a = Mth.m_14179_(p,start,end), b=Mth.m_14179_(q,start,end);
            // reverse negates the angles, mirroring the arc across the forward axis.
            if (reverse){a=-a;b=-b;}
            float taper=(float)Math.sin(Math.PI*(p+q)*0.5D), inner=r-width*taper;
            quad(m,out,Mth.m_14031_(a)*inner,0F,Mth.m_14089_(a)*inner, Mth.m_14031_(a)*r,0F,Mth.m_14089_(a)*r,
                    Mth.m_14031_(b)*r,0F,Mth.m_14089_(b)*r, Mth.m_14031_(b)*inner,0F,Mth.m_14089_(b)*inner,
                    red,green,blue,alpha*taper);
        }
    }

    /**
     * Draws an upright band of half-height `height` at a fixed radius. It uses the same
     * subdivision, mirroring and taper as ribbon.
     */
    static void rim(Matrix4f m, VertexConsumer out, float radius, float start, float end,
            float height, float alpha, float red, float green, float blue, boolean reverse) {
        if (end <= start || alpha <= 0F) return;
        int count=Mth.m_14045_(Mth.m_14167_((end-start)*12F),4,64);
        for(int i=0;i<count;i++){
            float p=(float)i/count,q=(float)(i+1)/count;
            float a=Mth.m_14179_(p,start,end),b=Mth.m_14179_(q,start,end);
            if(reverse){a=-a;b=-b;}
            float taper=(float)Math.sin(Math.PI*(p+q)*0.5D), h=height*taper;
            float ax=Mth.m_14031_(a)*radius, az=Mth.m_14089_(a)*radius;
            float bx=Mth.m_14031_(b)*radius, bz=Mth.m_14089_(b)*radius;
            quad(m,out,ax,-h,az, ax,h,az, bx,h,bz, bx,-h,bz, red,green,blue,alpha*taper);
        }
    }

    /**
     * Emits four corners in the given order with one flat colour, each transformed by m. Callers
     * list the corners around the quad's edge.
     */
    static void quad(Matrix4f m, VertexConsumer o, float ax, float ay, float az,
            float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
            float r, float g, float b, float a) {
        o.m_252986_(m, ax, ay, az).m_85950_(r, g, b, a).m_5752_();
        o.m_252986_(m, bx, by, bz).m_85950_(r, g, b, a).m_5752_();
        o.m_252986_(m, cx, cy, cz).m_85950_(r, g, b, a).m_5752_();
        o.m_252986_(m, dx, dy, dz).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Every timing curve in this class goes through RoyalDuelMove.smooth, so changing it reshapes
     * all of them.
     */
    private static float ease(float value) {
        return (float)RoyalDuelMove.smooth(value);
    }
}
