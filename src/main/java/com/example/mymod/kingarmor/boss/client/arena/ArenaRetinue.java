package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each side's retinue: one to four puppet units standing beside the arena,
 * chosen from the series key, facing the middle and cheering or despairing
 * with their side's coach mood (see {@link ArenaCoaches}, {@link ArenaPoses}).
 *
 * <p>The puppets are real entities with fixed negative ids, drawn through the
 * vanilla entity renderer; their own name tags are denied.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaRetinue {

    /** Member positions relative to the arena middle: {x distance, z offset}. */
    private static final double[][] SLOTS = {{45.6, -10.8}, {46.3, -6.3}, {46.3, -9.5}, {44.7, -11.3}};

    /**
     * `lag` is a per-member delay in ms before the mood shows. It also shifts the phase of the
     * hop.
     */
    private record Member(LivingEntity body, Vec3 at, float lag) {}

    /**
     * Indexed by side ordinal, one list per side.
     */
    private static final List<List<Member>> SIDES = List.of(new ArrayList<>(), new ArrayList<>());
    /**
     * MIN_VALUE marks "not built yet", which forces muster on the next draw.
     */
    private static final long[] KEY = {Long.MIN_VALUE, Long.MIN_VALUE};

    private ArenaRetinue() {}

    private static long key() {
        EmberTournamentPacket s = ArenaSeries.state();
        // Outside a series every side uses key 0, so the retinue stays fixed.
        if (s == null) return 0L;
        // A new format, round or pairing gives a new key and so a new retinue. The multiply
        // spreads the int hash over all 64 bits of the seed.
        return Objects.hash(s.format(), s.round(), s.left(), s.right()) * 0x9E3779B97F4A7C15L;
    }

    /** Rebuilds a side's puppets, seeded from the series key. */
    private static void muster(ClientLevel level, EmberArenaKinds.Side side, long key) {
        List<Member> out = SIDES.get(side.ordinal());
        out.clear();
        // Different salts per side, so both sides differ under the same key.
        RandomSource rnd = RandomSource.m_216335_(key ^ (side == EmberArenaKinds.Side.LEFT
                ? 20958L : 57847L));
        float roll = rnd.m_188501_();
        // 1 member 12%, 2 members 33%, 3 members 37%, 4 members 18%. Never more than the four
        // SLOTS.
        int count = roll < 0.12f ? 1 : roll < 0.45f ? 2 : roll < 0.82f ? 3 : 4;
        // One flag per kind drawn by nextInt(3) below.
        boolean[] realLeader = new boolean[3];
        int sign = side == EmberArenaKinds.Side.LEFT ? -1 : 1;
        Vec3 centre = ArenaVenue.middle();
        for (int i = 0; i < count; i++) {
            OldKingdomLegionKind faction = OldKingdomLegionKind.values()[rnd.m_188503_(3)];
            LivingEntity body;
            // The random draw comes first, so the sequence of rolls does not depend on the flag.
            if (rnd.m_188501_() < 0.3f && !realLeader[faction.ordinal()]) {
                // At most one champion per kind.
                realLeader[faction.ordinal()] = true;
                OldKingdomLegionEntity cmd = NewKingUnitFactory.championPuppet(level, faction);
                // Only right-side champions get the legion look.
                if (cmd != null && side == EmberArenaKinds.Side.RIGHT) cmd.setLegionLook(true);
                body = cmd;
            } else {
                body = NewKingUnitFactory.soldierPuppet(level, faction, side == EmberArenaKinds.Side.RIGHT);
            }
            // The member and its slot are skipped, and later members keep their own slot and id.
            if (body == null) continue;  // no puppet could be made
            // Left uses -19008..-19011 and right uses -19016..-19019, so no two members share an
            // id.
            body.m_20234_(-19_008 - side.ordinal() * 8 - i);   // never a real client id
            double[] slot = SLOTS[i];
            // X is mirrored per side. Both axes get up to ±0.15 of jitter, and Y is raised by 0.5.
            Vec3 at = centre.m_82520_(sign * slot[0] + (rnd.m_188500_() - 0.5) * 0.3, 0.5,
                    slot[1] + (rnd.m_188500_() - 0.5) * 0.3);
            // Lag is between 60 and 280 ms.
            out.add(new Member(body, at, 60.0f + rnd.m_188501_() * 220.0f));
        }
    }

    /** How strongly a member shows the given coach mood: 0 calm, 1 fully in it. */
    private static float mood(EmberArenaKinds.Side side, ArenaPoses.Coach want, long now, float lag) {
        // Ramps 0 to 1 over 300 ms after the coach's change plus this member's lag.
        float at = ArenaCoaches.now(side) == want
                ? Mth.m_14036_((now - ArenaCoaches.changed(side) - lag) / 300.0f, 0, 1) : 0;
        // The previous mood ramps back down over the same 300 ms. For example, with lag 100, 250
        // ms after the change, k = 0.5.
        float was = ArenaCoaches.before(side) == want && ArenaCoaches.now(side) != want
                ? 1 - Mth.m_14036_((now - ArenaCoaches.changed(side) - lag) / 300.0f, 0, 1) : 0;
        float k = Math.max(at, was);
        return k * k * (3 - 2 * k);   // smoothstep: the mood never snaps
    }

    // -------- no name tags on the benches -----------------------------------

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // Compared by reference to the pooled bodies.
        for (List<Member> side : SIDES)
            for (Member m : side)
                if (event.getEntity() == m.body)
                    event.setResult(Event.Result.DENY);
    }

    // -------- drawing ----------------------------------------------------------

    private static ClientLevel madeFor;   // a world swap with the same
    // tournament key must still re-bind the pooled bodies to the new level

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !ArenaCoaches.shown()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // A new level clears both keys, so the puppets are rebuilt for it.
        if (madeFor != mc.f_91073_) {
            madeFor = mc.f_91073_;
            KEY[0] = KEY[1] = Long.MIN_VALUE;
        }
        long key = key();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        long now = Util.m_137550_();
        float partial = event.getPartialTick();
        float tt = mc.f_91073_.m_46467_() + partial;
        Vec3 centre = ArenaVenue.middle();

        // Switched back on in the outer finally, even if drawing throws.
        dispatcher.m_114468_(false);
        try {
            for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
                int si = side.ordinal();
                if (KEY[si] != key) {
                    KEY[si] = key;
                    muster(mc.f_91073_, side, key);
                }
                for (Member m : SIDES.get(si)) {
                    float cheer = mood(side, ArenaPoses.Coach.CHEER, now, m.lag);
                    float wail = mood(side, ArenaPoses.Coach.DESPAIR, now, m.lag);
                    LivingEntity e = m.body;
                    // Cheering members hop.
                    double hop = Math.max(0.0, Mth.m_14031_(tt * 0.55f + m.lag)) * 0.30 * cheer;
                    Vec3 at = m.at.m_82520_(0.0, hop, 0.0);
                    // Yaw faces the middle. atan2(dz, dx) minus 90 matches Minecraft's yaw, where
                    // 0 faces +Z.
                    float yaw = (float) Math.toDegrees(Math.atan2(
                            centre.f_82481_ - at.f_82481_, centre.f_82479_ - at.f_82479_)) - 90f;
                    // Look at the middle of the arena.
                    Vec3 eye = centre.m_82546_(at.m_82520_(0, 1.7, 0));
                    // Pitch from eye height 1.7 towards the middle, converted from radians to
                    // degrees.
                    float look = (float) -(Mth.m_14136_(eye.f_82480_,
                            Math.sqrt(eye.f_82479_ * eye.f_82479_ + eye.f_82481_ * eye.f_82481_)) * 57.2957763671875);
                    e.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                    // Old and current positions are set equal, so partial-tick interpolation does
                    // not slide the puppet.
                    e.f_19854_ = e.f_19790_ = at.f_82479_;
                    e.f_19855_ = e.f_19791_ = at.f_82480_;
                    e.f_19856_ = e.f_19792_ = at.f_82481_;
                    // Every current and old yaw field gets the same value, so the body and head
                    // never turn while interpolating.
                    e.m_146922_(yaw); e.f_19859_ = yaw; e.f_20884_ = yaw; e.f_20883_ = yaw;
                    e.f_20886_ = yaw; e.f_20885_ = yaw;
                    e.m_146926_(look); e.f_19860_ = look;
                    e.f_19797_ = (int) tt;   // the puppet's animation clock
                    // Poses are staged only for this draw and cleared in the finally.
                    ArenaPoses.stageRetinue(e, si, cheer, wail, tt);
                    try {
                        dispatcher.m_114384_(e, at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_,
                                at.f_82481_ - cam.f_82481_, yaw, partial, pose, buffers, 0xF000F0);
                    } catch (RuntimeException ignored) {
                        // A puppet model that throws must not take the frame
                        // down with it.
                    } finally {
                        ArenaPoses.unstage(e);
                    }
                }
            }
        } finally {
            dispatcher.m_114468_(true);
        }
        // Flushed once after both sides have been drawn.
        buffers.m_109911_();
    }
}
