package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Floating damage numbers rising from duelists. The damage side takes its corner's arena
 * ink; heals use a fixed cream ink. Hits landing on one target close together merge into a
 * single count-up with a "×hits" tag; bigger totals draw larger. A number whose skill has a
 * name shows that name beneath it. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ArenaNumbers {
    /**
     * Lifetime in ticks, counted from the latest merged hit rather than the first one.
     */
    private static final double LIFE = 30.0;
    private static final double MERGE = 8.0;    // ticks — hits this close stack into one number
    /**
     * Once this many are showing, the oldest are removed first.
     */
    private static final int MAX = 40;

    private static final List<Number> NUMBERS = new ArrayList<>();
    private static int lane;

    private ArenaNumbers() {}

    private static final class Number {
        final int entityId;
        final int side;         // 0 left · 1 right · -1 heal
        final String skill;     // the ability that dealt it; "" when unknown
        final double born;
        final float drift;
        float amount;
        int count;
        double popAt;

        Number(int entityId, int side, String skill, float amount, double born, float drift) {
            this.entityId = entityId; this.side = side; this.skill = skill; this.amount = amount;
            this.count = 1; this.born = born; this.popAt = born; this.drift = drift;
        }
    }

    /** A duel hit landed. {@code side} tints it (-1 heal), {@code skill} is the ability id
     * ("" for basics). */
    static void add(int entityId, float amount, int side, String skill) {
        // Zero or negative amounts never show a number.
        if (amount <= 0) return;
        double now = ArenaBroadcast.gameTime(0);
        for (Number n : NUMBERS) {
            // Merging is measured from the latest merged hit (popAt), so a steady stream of hits
            // keeps extending the same number.
            if (n.entityId == entityId && n.side == side && n.skill.equals(skill == null ? "" : skill)
                    && now - n.popAt < MERGE) {
                n.amount += amount;
                n.count++;
                n.popAt = now;
                return;
            }
        }
        // Lane cycles 0..4, so successive new numbers fan out sideways. Offsets are -0.44, -0.22,
        // 0, 0.22, 0.44, plus up to ±0.05 of jitter.
        lane = (lane + 1) % 5;
        float drift = (lane - 2) * 0.22f + (float) (Math.random() - 0.5) * 0.1f;
        // A null skill is stored as "".
        NUMBERS.add(new Number(entityId, side, skill == null ? "" : skill, amount, now, drift));
        while (NUMBERS.size() > MAX) NUMBERS.remove(0);
    }

    static void clear() { NUMBERS.clear(); }

    static int showing() { return NUMBERS.size(); }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || NUMBERS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // While the broadcast is hidden, numbers are kept but not drawn. Anything that ran out
        // expires on the next shown frame.
        if (mc.f_91073_ == null || !ArenaBroadcast.shown()) {
            // Nothing drawn; once the level is gone the numbers are dropped.
            if (mc.f_91073_ == null) NUMBERS.clear();
            return;
        }
        double now = ArenaBroadcast.gameTime(event.getPartialTick());

        Camera camera = event.getCamera();
        Vec3 eye = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        Font font = mc.f_91062_;

        Iterator<Number> it = NUMBERS.iterator();
        while (it.hasNext()) {
            Number number = it.next();
            double age = now - number.born;
            double sincePop = now - number.popAt;      // resets when the hit merges
            // Also drops numbers stamped more than 20 ticks ahead of now. Otherwise sincePop stays
            // negative and they would never time out.
            if (sincePop > LIFE || age < -20) { it.remove(); continue; }
            Entity entity = mc.f_91073_.m_6815_(number.entityId);
            if (entity == null) { it.remove(); continue; }

            // Progress over a lifetime stretched by the merging period. Born at 0 with a last pop
            // at 10 gives a span of 40, so at tick 20 t = 0.5.
            float t = (float) Mth.m_14008_(age / (LIFE + (number.popAt - number.born)), 0, 1);
            float since = (float) Mth.m_14008_(sincePop / LIFE, 0, 1);
            // Amounts up to 12 keep weight 1, 48 gives 2, and about 58 or more caps at 2.2.
            float weight = Mth.m_14036_((float) Math.sqrt(number.amount / 12f), 1f, 2.2f);
            // For two ticks after each hit the size eases from 1.75× back to 1×.
            float pop = sincePop < 2 ? Mth.m_14179_((float) (sincePop / 2), 1.75f, 1f) : 1f;
            // Ease-out rise: t = 0.5 is already 0.75 of the way up.
            float rise = 1f - (1f - t) * (1f - t);
            // Opaque for the first 21 ticks after the last hit, then fades linearly to zero at 30.
            float alpha = since < 0.7f ? 1f : 1f - (since - 0.7f) / 0.3f;

            Vec3 centre = entity.m_20318_(event.getPartialTick())
                    .m_82520_(0, entity.m_20206_() * 0.85, 0);
            // Horizontal direction to the camera. It falls back to +Z when the camera is straight
            // overhead.
            Vec3 toEye = eye.m_82546_(centre).m_82542_(1, 0, 1);
            if (toEye.m_82556_() < 1.0E-4D) toEye = new Vec3(0, 0, 1);
            toEye = toEye.m_82541_();
            Vec3 right = new Vec3(-toEye.f_82481_, 0, toEye.f_82479_);
            // Anchor rides with the combatant; the number sways and rises from there.
            Vec3 at = centre.m_82549_(toEye.m_82490_(0.6))
                    .m_82549_(right.m_82490_(number.drift * (1 + t * 0.8)))
                    .m_82520_(0, 0.25 + rise * 0.9, 0);

            // Grows with distance past five blocks so far numbers stay readable; bigger hits
            // draw larger.
            double distance = eye.m_82554_(at);
            // Below five blocks the factor is 1; at ten blocks it is 2^0.8, about 1.74.
            float scale = 0.016f * weight * pop * (float) Math.max(1.0, Math.pow(distance / 5.0, 0.8));

            // Heals (-1) map to LEFT here, but their ink below ignores the corner.
            EmberArenaKinds.Side side = number.side == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
            // Heals use a fixed ink regardless of corner.
            int main = number.side < 0 ? 0xF1E6D2 : ArenaInk.bright(side);
            int shade = number.side < 0 ? 0x2A1E14 : ArenaInk.deep(side);
            String label = format(number.amount);
            FormattedCharSequence text = Component.m_237113_(label).m_7532_();
            // Alpha is clamped to 0..255 and goes into the top byte of each ARGB colour.
            int alphaBits = Mth.m_14045_((int) (alpha * 255), 0, 255);

            pose.m_85836_();
            // The pose is moved relative to the camera eye.
            pose.m_85837_(at.f_82479_ - eye.f_82479_, at.f_82480_ - eye.f_82480_, at.f_82481_ - eye.f_82481_);
            // Face the camera.
            pose.m_252781_(camera.m_253121_());
            // Heavy hits (weight above 1.5, i.e. more than 27 damage) wobble for four ticks after
            // each hit. The swing is at most 4 and shrinks to 0.
            if (weight > 1.5f && sincePop < 4) {
                pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.sin(sincePop * 9)
                        * 4.0f * (float) (1 - sincePop / 4)));
            }
            // Negative X and Y flip the font's y-down drawing the right way round in the world.
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // Centres the number on the anchor.
            float dx = -font.m_92724_(text) / 2f;
            font.m_168645_(text, dx, 0, (alphaBits << 24) | main, (alphaBits << 24) | shade,
                    matrix, buffers, 0xF000F0);
            // The hit count sits to the right of the number at 0.6 size.
            if (number.count > 1) {
                FormattedCharSequence hits = Component.m_237113_("×" + number.count).m_7532_();
                pose.m_85836_();
                pose.m_252880_(font.m_92724_(text) / 2f + 2f, 1.5f, 0);
                pose.m_85841_(0.6f, 0.6f, 0.6f);
                font.m_168645_(hits, 0, 0, (alphaBits << 24) | 0xF1E6D2, (alphaBits << 24) | shade,
                        pose.m_85850_().m_252922_(), buffers, 0xF000F0);
                pose.m_85849_();
            }
            // The skill's name, small beneath the number, when it has one.
            if (ArenaInk.named(number.skill)) {
                FormattedCharSequence script = ArenaInk.skillName(number.skill).m_7532_();
                pose.m_85836_();
                pose.m_252880_(0, 10, 0);
                pose.m_85841_(0.5f, 0.5f, 0.5f);
                font.m_168645_(script, -font.m_92724_(script) / 2f, 0, (alphaBits << 24) | 0xE8C27A,
                        (alphaBits << 24) | 0x1A1208, pose.m_85850_().m_252922_(), buffers, 0xF000F0);
                pose.m_85849_();
            }
            pose.m_85849_();
        }
        // Flushes the batched text once all numbers are queued.
        buffers.m_109911_();
    }

    /** Compact damage reading: 12.3k past four digits, whole numbers below. */
    static String format(float amount) {
        // 12345 reads "12.3k". Because of rounding, 9999.6 still reads "10000". Locale.ROOT keeps
        // '.' as the decimal point.
        if (amount >= 10_000f) return String.format(Locale.ROOT, "%.1fk", amount / 1000f);
        return String.format(Locale.ROOT, "%.0f", amount);
    }

}
