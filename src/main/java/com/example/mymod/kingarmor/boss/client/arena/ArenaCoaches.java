package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.LoneKingCrownRenderer;
import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberTournamentPacket;

import net.minecraft.Util;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The two coaches beside the arena: the King on the left and a copy of the local player in the King's armour on the
 * right. They are client-only puppets that never tick; every frame each side's pose is derived from the mirrored series
 * state and eased between poses, and the puppets are drawn through the entity renderer and added to
 * {@link LoneKingCrownRenderer#EXTRA}.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE, modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCoaches {
    private ArenaCoaches() {}

    /**
     * Indexed by side ordinal, like every per-side array here.
     */
    private static final net.minecraft.world.entity.LivingEntity[] PUPPETS = new net.minecraft.world.entity.LivingEntity[2];
    /**
     * The level the puppets were built for; any other level drops both.
     */
    private static net.minecraft.client.multiplayer.ClientLevel madeFor;

    /** Current and previous pose per side, and when the pose last changed. */
    private static final ArenaPoses.Coach[] NOW = { ArenaPoses.Coach.IDLE, ArenaPoses.Coach.IDLE };
    private static final ArenaPoses.Coach[] BEFORE = { ArenaPoses.Coach.IDLE, ArenaPoses.Coach.IDLE };
    private static final long[] CHANGED = new long[2];
    /** A short reaction pose per side and the time it ends. */
    private static final ArenaPoses.Coach[] REACTION = new ArenaPoses.Coach[2];
    private static final long[] REACTION_UNTIL = new long[2];
    /**
     * NaN means the yaw is unset, so the first frame snaps straight to the target.
     */
    private static final float[] YAW = { Float.NaN, Float.NaN };

    static boolean shown() {
        return ArenaVenue.shown() && ArenaSeries.active();
    }

    /** The puppet for a side, rebuilt whenever the client level changes. */
    static net.minecraft.world.entity.LivingEntity puppet(EmberArenaKinds.Side side) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return null;
        }
        if (madeFor != mc.f_91073_) {
            PUPPETS[0] = null;
            PUPPETS[1] = null;
            madeFor = mc.f_91073_;
        }
        int i = side.ordinal();
        // The right puppet copies the local player's profile, so it waits for one; until then null
        // is returned and the side is not drawn.
        if (PUPPETS[i] == null && (side == EmberArenaKinds.Side.LEFT || mc.f_91074_ != null)) {
            net.minecraft.world.entity.LivingEntity made;
            if (side == EmberArenaKinds.Side.LEFT) {
                /* The King himself, with his own equipment. */
                NewKingBossEntity king = new NewKingBossEntity(ModEntityTypes.NEW_KING_BOSS.get(), mc.f_91073_);
                king.configureEquipment();
                made = king;
            } else {
                RemotePlayer heir = new RemotePlayer(mc.f_91073_, mc.f_91074_.m_36316_());
                heir.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(MyMod.KINGS_CROWN.get()));
                heir.m_8061_(net.minecraft.world.entity.EquipmentSlot.CHEST,
                        new net.minecraft.world.item.ItemStack(MyMod.KINGS_CHESTPLATE.get()));
                heir.m_8061_(net.minecraft.world.entity.EquipmentSlot.LEGS,
                        new net.minecraft.world.item.ItemStack(MyMod.KINGS_LEGGINGS.get()));
                heir.m_8061_(net.minecraft.world.entity.EquipmentSlot.FEET,
                        new net.minecraft.world.item.ItemStack(MyMod.KINGS_BOOTS.get()));
                heir.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new net.minecraft.world.item.ItemStack(MyMod.VICTORY.get()));
                made = heir;
            }
            // Each puppet gets its own id: -18961 for index 0, -18962 for index 1.
            made.m_20234_(-18961 - i);
            PUPPETS[i] = made;
        }
        return PUPPETS[i];
    }

    static ArenaPoses.Coach now(EmberArenaKinds.Side side) {
        return NOW[side.ordinal()];
    }
    static ArenaPoses.Coach before(EmberArenaKinds.Side side) {
        return BEFORE[side.ordinal()];
    }
    static long changed(EmberArenaKinds.Side side) {
        return CHANGED[side.ordinal()];
    }

    /** Where a coach's working hand is: in front of and beside the coach, at raised-hand height. */
    static Vec3 hand(EmberArenaKinds.Side side) {
        Vec3 at = ArenaVenue.coach(side);
        Vec3 facing = forward(side);
        // Horizontal perpendicular (z, 0, -x); the left side's facing of about (0.97, 0, 0.24)
        // gives about (0.24, 0, -0.97).
        Vec3 across = new Vec3(facing.f_82481_, 0, -facing.f_82479_);
        return at.m_82549_(facing.m_82490_(0.35)).m_82549_(across.m_82490_(0.45)).m_82520_(0.0, 2.55, 0.0);
    }

    /** A coach's head height. */
    static Vec3 head(EmberArenaKinds.Side side) {
        return ArenaVenue.coach(side).m_82520_(0.0, 1.9, 0.0);
    }

    static Vec3 forward(EmberArenaKinds.Side side) {
        // Normalised, this is about (±0.970, 0, 0.243).
        return new Vec3(side == EmberArenaKinds.Side.LEFT ? 1.0 : -1.0, 0.0, 0.25).m_82541_();
    }

    /** A duel landed: the fallen side despairs and the other side cheers, both held longer when a leader fell. */
    static void fell(EmberArenaKinds.Side side, boolean leader) {
        long now = Util.m_137550_();
        react(side, ArenaPoses.Coach.DESPAIR, now + (leader ? 2600 : 1600));
        react(side == EmberArenaKinds.Side.LEFT ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT,
                ArenaPoses.Coach.CHEER, now + (leader ? 2200 : 1400));
    }

    /** A sponsor was played for this side: that coach raises a hand. */
    static void sponsor(EmberArenaKinds.Side side) {
        react(side, ArenaPoses.Coach.RAISE, Util.m_137550_() + 2600);
    }

    /**
     * A newer reaction replaces the side's older one. Reactions show only when the stage gives no
     * scripted pose.
     */
    private static void react(EmberArenaKinds.Side side, ArenaPoses.Coach pose, long until) {
        REACTION[side.ordinal()] = pose;
        REACTION_UNTIL[side.ordinal()] = until;
    }

    /** The scripted pose, derived every frame from the mirrored series state and the time since its stage began,
     *  timed against the draw plan ({@link ArenaDrawTimeline}); otherwise any pending reaction, else idle. */
    private static ArenaPoses.Coach want(EmberArenaKinds.Side side, long now) {
        int i = side.ordinal();
        EmberTournamentPacket s = ArenaSeries.state();
        if (s == null) {
            return ArenaPoses.Coach.IDLE;
        }
        // since is in milliseconds; dividing by 50 gives ticks.
        long since = now - ArenaSeries.stageAt();
        switch (s.stage()) {
            case DRAW -> {
                double tick = since / 50.0;
                java.util.List<Integer> taken = side == EmberArenaKinds.Side.LEFT ? s.left() : s.right();
                ArenaDrawTimeline plan = ArenaSeries.plan();
                // The first lot whose window holds the tick wins. For example, fire 100 and hold
                // 20 give REACH over ticks 91 to 99 and REVEAL over ticks 99 to 122.
                for (int k = 0, n = taken.size(); k < n; k++) {
                    int fire = plan.lot(i, k);
                    if (tick >= fire - 9 && tick < fire - 1) {
                        return ArenaPoses.Coach.REACH;
                    }
                    if (tick >= fire - 1 && tick < fire + plan.hold(i, k) + 2) {
                        return ArenaPoses.Coach.REVEAL;
                    }
                }
                /* A sponsor set for this round raises the hand around the sponsor's moment in the draw. */
                int vow = i == 0 ? s.sponsorLeft() : s.sponsorRight();
                int vowRound = i == 0 ? s.sponsorRoundLeft() : s.sponsorRoundRight();
                // A sponsor needs an index of 0 or more, this round, and at least one lot drawn.
                if (vow >= 0 && vowRound == s.round() && !taken.isEmpty()) {
                    int fire = plan.sponsor(i);
                    if (tick >= fire - 1 && tick < fire + 24) {
                        return ArenaPoses.Coach.RAISE;
                    }
                }
                /* When the fighters spawn, the coach points for a short while. */
                if (tick >= plan.spawn() && tick < plan.spawn() + 30) {
                    return ArenaPoses.Coach.POINT;
                }
            }
            case AFTER -> {
                /* From tick 495 the last round's winner points until tick 605 and then idles, while the loser
                 * despairs. Before that, within the first six seconds, the winner cheers and the loser despairs. */
                java.util.List<EmberTournamentPacket.RoundView> rounds = s.records();
                double tick = since / 50.0;
                // Tick 495 is 24.75 s and tick 605 is 30.25 s. Between 6 s and tick 495 this case
                // yields nothing and reactions apply.
                if (!rounds.isEmpty() && tick >= 495.0) {
                    int win = rounds.get(rounds.size() - 1).winner();
                    if (win == i) {
                        return tick < 605.0 ? ArenaPoses.Coach.POINT : ArenaPoses.Coach.IDLE;
                    }
                    // A winner index other than 0 or 1 matches neither side and falls through.
                    if (win == 1 - i) {
                        return ArenaPoses.Coach.DESPAIR;
                    }
                }
                if (rounds.isEmpty() || since >= 6000) {
                    break;
                }
                int win = rounds.get(rounds.size() - 1).winner();
                if (win == i) {
                    return ArenaPoses.Coach.CHEER;
                }
                if (win == 1 - i) {
                    return ArenaPoses.Coach.DESPAIR;
                }
            }
            case CLOSING -> {
                if (s.champion() == i) {
                    // The champion cheers for 12 s, then alternates in 3 s slices. 12000 to 14999
                    // gives 4, which is even, so it cheers; 15000 to 17999 gives 5, so it idles.
                    return since >= 12000 && (since / 3000) % 2 != 0 ? ArenaPoses.Coach.IDLE : ArenaPoses.Coach.CHEER;
                }
                if (s.champion() == 1 - i) {
                    return since < 8000 ? ArenaPoses.Coach.DESPAIR : ArenaPoses.Coach.IDLE;
                }
            }
            default -> {}
        }
        // Reached whenever the stage case returns no pose; an expired reaction is ignored.
        if (REACTION[i] != null && now < REACTION_UNTIL[i]) {
            return REACTION[i];
        }
        return ArenaPoses.Coach.IDLE;
    }

    /// --- the standard name tag, suppressed for the puppets ---

    @SubscribeEvent
    public static void onNameTag(net.minecraftforge.client.event.RenderNameTagEvent event) {
        // Only the puppets' own tags are denied; other entities are untouched.
        for (net.minecraft.world.entity.LivingEntity puppet : PUPPETS) {
            if (puppet != null && event.getEntity() == puppet) {
                event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
            }
        }
    }

    /// --- particles at the hand while a coach reveals a lot or raises a sponsor ---

    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || !shown()) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            if (NOW[side.ordinal()] == ArenaPoses.Coach.REVEAL || NOW[side.ordinal()] == ArenaPoses.Coach.RAISE) {
                Vec3 at = hand(side);
                boolean flung = NOW[side.ordinal()] == ArenaPoses.Coach.RAISE;
                // Two particles per tick per side, jittered within ±0.06 horizontally. Raise
                // particles start 0.4 above the hand.
                for (int i = 0; i < 2; i++) {
                    mc.f_91073_.m_7106_(flung ? net.minecraft.core.particles.ParticleTypes.f_123810_
                                    : net.minecraft.core.particles.ParticleTypes.f_123744_,
                            at.f_82479_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.12,
                            at.f_82480_ + (flung ? 0.4 : 0.0),
                            at.f_82481_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.12,
                            0, 0.02, 0);
                }
            }
        }
    }

    /// --- the coaches themselves, drawn after the entities ---

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        /// Clear the shared crown lane every frame so nothing stale is drawn while the coaches are hidden.
        com.example.mymod.kingarmor.LoneKingCrownRenderer.EXTRA.clear();
        if (!shown()) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        Vec3 cam = event.getCamera().m_90583_();
        com.mojang.blaze3d.vertex.PoseStack pose = event.getPoseStack();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                mc.m_91269_().m_110104_();
        net.minecraft.client.renderer.entity.EntityRenderDispatcher erd = mc.m_91290_();
        long now = Util.m_137550_();
        float pt = event.getPartialTick();

        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            net.minecraft.world.entity.LivingEntity puppet = puppet(side);
            if (puppet == null) {
                continue;
            }
            int i = side.ordinal();
            ArenaPoses.Coach want = want(side, now);
            // On a change, the pose being left becomes BEFORE and the blend clock restarts.
            if (want != NOW[i]) {
                BEFORE[i] = NOW[i];
                NOW[i] = want;
                CHANGED[i] = now;
            }
            /* Smoothstep blend from the previous pose to the current one over 260 ms. */
            float t = Mth.m_14036_((now - CHANGED[i]) / 260.0f, 0.0f, 1.0f);
            // For example, t 0.25 becomes 0.156 and 0.5 stays 0.5.
            t = t * t * (3.0f - 2.0f * t);

            Vec3 at = ArenaVenue.coach(side);
            /* This side's urn, which the coach turns partly toward while reaching or revealing. */
            Vec3 urn = ArenaVenue.urn(side);
            Vec3 base = forward(side); // facing the crowd otherwise
            boolean stepping = NOW[i] == ArenaPoses.Coach.REACH || NOW[i] == ArenaPoses.Coach.REVEAL;
            // Flattened to the horizontal, then summed with the unit base and normalised, which
            // gives the direction halfway between urn and crowd.
            Vec3 facing = stepping
                    ? urn.m_82546_(at).m_82542_(1, 0, 1).m_82541_()
                            .m_82549_(base).m_82541_()
                    : base;
            // For the left side's base this is 14.04 - 90 = -75.96 degrees.
            float target = (float) (Mth.m_14136_(facing.f_82481_, facing.f_82479_) * (180.0f / (float) Math.PI)) - 90.0f;
            if (Float.isNaN(YAW[i])) {
                YAW[i] = target;
            }
            // Each frame closes 12% of the wrapped difference, so the turn takes the short way
            // round.
            YAW[i] = YAW[i] + Mth.m_14177_(target - YAW[i]) * 0.12f;

            puppet.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            // The current and previous values are made equal, so interpolation by partial tick
            // does not move the puppet.
            puppet.f_19854_ = puppet.f_19790_ = at.f_82479_;
            puppet.f_19855_ = puppet.f_19791_ = at.f_82480_;
            puppet.f_19856_ = puppet.f_19792_ = at.f_82481_;
            puppet.m_146922_(YAW[i]);
            puppet.f_19859_ = YAW[i];
            puppet.f_20883_ = puppet.f_20884_ = YAW[i];
            /* The head looks toward the middle of the arena from eye height, its yaw clamped to 50 degrees either
             * side of the body. */
            Vec3 look = ArenaDirector.last != null && ArenaDirector.active()
                    ? ArenaVenue.middle()
                    : ArenaVenue.middle();
            Vec3 watch = look.m_82546_(at.m_82520_(0.0, 1.8, 0.0));
            float watchYaw = (float) (Mth.m_14136_(watch.f_82481_, watch.f_82479_) * (180.0f / (float) Math.PI)) - 90.0f;
            // For example, a target 80 degrees off the body is held at 50.
            watchYaw = YAW[i] + Mth.m_14036_(Mth.m_14177_(watchYaw - YAW[i]), -50.0f, 50.0f);
            puppet.f_20886_ = watchYaw;
            puppet.f_20885_ = watchYaw;
            // The sign is flipped, so a target below eye height gives a positive pitch.
            float pitch = (float) -(Mth.m_14136_(watch.f_82480_,
                    Math.sqrt(watch.f_82479_ * watch.f_82479_ + watch.f_82481_ * watch.f_82481_)) * (180.0f / (float) Math.PI));
            puppet.m_146926_(pitch);
            puppet.f_19860_ = pitch;
            /* The puppet's tick count and staged pose follow the level clock. */
            puppet.f_19797_ = (int) mc.f_91073_.m_46467_();
            ArenaPoses.stageCoach(puppet, i, BEFORE[i], NOW[i], t, mc.f_91073_.m_46467_() + pt);
            // The flag is restored in finally even when rendering throws.
            erd.m_114468_(false);
            try {
                // Positions are relative to the camera.
                erd.m_114384_(puppet, at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_,
                        at.f_82481_ - cam.f_82481_, YAW[i], pt, pose, buffers, 15728880);
            } catch (RuntimeException skipped) {
                /* A failed puppet render is skipped so the frame goes on. */
            } finally {
                erd.m_114468_(true);
                // Unstaging in finally keeps the staged pose from lingering on the puppet after a
                // failed render.
                ArenaPoses.unstage(puppet);
            }
            // Added every frame because EXTRA is cleared at the start of each frame.
            com.example.mymod.kingarmor.LoneKingCrownRenderer.EXTRA.add(puppet);
        }
        // Both puppets are flushed together once.
        buffers.m_109911_();
    }
}
