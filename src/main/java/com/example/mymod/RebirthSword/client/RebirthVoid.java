/*
 * Each frame, apply writes the uniforms into a pass that ensure builds on first use, runs it from
 * the main target into the offscreen target, then copies that result back over the main target.
 * The pass and offscreen target are shared static state. Both are dropped and rebuilt together
 * when the main target's size changes. Either catch sets failed, which makes ensure refuse every
 * later call until reset clears it.
 */
package com.example.mymod.RebirthSword.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * A full-screen post pass, {@code fantasyweapons:rebirth_void}, that reads the main target's
 * colour and depth and writes the result back to the main target. If the pass fails to load or
 * to run, it is turned off until {@link #reset}.
 */
public final class RebirthVoid {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static PostPass pass;
    private static TextureTarget out;
    private static boolean failed;

    private RebirthVoid() {}

    /** One cut's shader parameters. */
    public record Cut(float angle, float offset, float glow, float shear) {
        static final Cut NONE = new Cut(0, 0, 0, 0);
    }

    public record Params(float amount, float voidAmount, float entryX, float entryY, float entryRadius, float entryEdge,
                         float backOffset, float backAngle, float backRadius, boolean back, Cut[] cuts,
                         float impact, float gap) {
        /**
         * With amount at or below 0.001 and an empty cuts array, nothing is drawn and this returns
         * false.
         */
        boolean visible() {
            if (amount > 0.001f) return true;
            for (Cut c : cuts) if (c.glow > 0.001f) return true;
            return false;
        }
    }

    public static void apply(Params params, float clock) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        if (!ensure(mc, main)) return;
        try {
            EffectInstance e = pass.m_110074_();
            e.m_108960_("Amount").m_5985_(params.amount());
            e.m_108960_("Void").m_5985_(params.voidAmount());
            e.m_108960_("Clock").m_5985_(clock);
            // The second value is floored at 64, so a smaller renderer value such as 32 still
            // sends 64.
            e.m_108960_("Planes").m_7971_(0.05f, Math.max(64f, mc.f_91063_.m_172790_()));
            e.m_108960_("Entry").m_5805_(params.entryX(), params.entryY(), params.entryRadius(), params.entryEdge());
            e.m_108960_("Back").m_5805_(params.backOffset(), params.backAngle(), params.backRadius(),
                params.back() ? 1f : 0f);
            e.m_108960_("Impact").m_5985_(params.impact());
            e.m_108960_("Gap").m_5985_(params.gap());
            // The shader always gets exactly four cut slots; with two cuts, Cut2 and Cut3 receive
            // the all-zero NONE, and any cuts past four are ignored.
            for (int i = 0; i < 4; i++) {
                Cut c = i < params.cuts().length ? params.cuts()[i] : Cut.NONE;
                e.m_108960_("Cut" + i).m_5805_(c.angle(), c.offset(), c.glow(), c.shear());
            }
            pass.m_110065_(clock / 20f);
            main.m_83947_(true);
            // The pass wrote into the offscreen target, so this copy is what puts its result on
            // screen.
            out.m_83957_(main.f_83915_, main.f_83916_, true);
        } catch (RuntimeException e) {
            // A failing pass turns itself off rather than breaking the frame.
            LOGGER.error("往生's colourless pass failed; turning it off", e);
            failed = true;
            close();
        } finally {
            // This runs on success and on failure, so later rendering gets the main target back
            // with depth and default blending on.
            main.m_83947_(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    private static boolean ensure(Minecraft mc, RenderTarget main) {
        if (failed) return false;
        try {
            // The offscreen target must match the main target's size. The old pass is closed too
            // because it was built around the old target.
            if (out == null || out.f_83915_ != main.f_83915_ || out.f_83916_ != main.f_83916_) {
                if (out != null) out.m_83930_();
                out = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                out.m_83931_(0, 0, 0, 0);
                if (pass != null) pass.close();
                pass = null;
            }
            if (pass == null) {
                pass = new PostPass(mc.m_91098_(), "fantasyweapons:rebirth_void", main, out);
                pass.m_253214_(
                    new Matrix4f().setOrtho(0, main.f_83915_, 0, main.f_83916_, 0.1f, 1000f));
                RenderTarget target = main;
                // The shader reads depth from the main target's depth attachment under the name
                // DepthSampler.
                pass.m_110069_("DepthSampler", target::m_83980_, main.f_83915_, main.f_83916_);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("往生's colourless pass could not load", e);
            failed = true;
            close();
            return false;
        }
    }

    /**
     * Leaves failed untouched, so after a plain close the next apply rebuilds both objects.
     * Calling it again once closed does nothing.
     */
    public static void close() {
        if (pass != null) pass.close();
        pass = null;
        if (out != null) out.m_83930_();
        out = null;
    }

    /** Releases the pass and allows another attempt after a failure. */
    public static void reset() {
        close();
        failed = false;
    }
}
