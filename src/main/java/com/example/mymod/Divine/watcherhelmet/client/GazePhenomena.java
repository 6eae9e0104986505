package com.example.mymod.Divine.watcherhelmet.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The catalogue of small events that make the ordinary spaces around the player seem to react.
 * Each one is created by id and ticked until it reports that it is over.
 */
public final class GazePhenomena {

    interface Phenomenon {
        /** Advances one tick; returns false once the phenomenon is over. */
        boolean tick(Minecraft mc, LocalPlayer p);

        default void stop() {}
    }

    static final String[] IDS = {"echo", "door", "glimpse", "stare", "furnace", "chest",
            "follower", "quill", "approach", "ajar", "bedside", "torches"};

    private GazePhenomena() {}

    /**
     * Stage 4 reuses glimpse. Any other stage offers nothing.
     */
    static List<String> byStage(int stage) {
        return switch (stage) {
            case 1 -> List.of("echo", "door", "glimpse");
            case 2 -> List.of("stare", "furnace", "chest");
            case 3 -> List.of("follower", "quill", "approach", "ajar");
            case 4 -> List.of("bedside", "torches", "glimpse");
            default -> List.of();
        };
    }

    /**
     * Returns null for an unknown id, or when the chosen phenomenon finds nowhere to happen.
     */
    static Phenomenon create(String id, LocalPlayer p, boolean forced) {
        return switch (id) {
            case "echo" -> new Echo();
            case "door" -> Door.create(p);
            case "glimpse" -> Glimpse.create(p);
            case "stare" -> Stare.create(p);
            case "furnace" -> Furnace.create(p);
            case "chest" -> Chest.create(p);
            case "follower" -> Follower.create(p);
            case "quill" -> new Quill();
            case "approach" -> new Approach();
            case "ajar" -> Ajar.create(p);
            case "bedside" -> Bedside.create(p);
            case "torches" -> Torches.create(p);
            default -> null;
        };
    }

    private static Random random() {
        return GazeDirector.random();
    }

    private static Vec3 flatLook(LocalPlayer p) {
        Vec3 look = p.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
        // Looking straight up or down leaves almost no horizontal part. The fallback is +z, so
        // callers always get a unit vector.
        return look.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
    }

    /** Positions near the player that he cannot directly see — matched by a block predicate. */
    private static List<BlockPos> unseen(LocalPlayer p, int radius, int height, double minDist, Predicate<BlockState> match) {
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1.0F);
        BlockPos centre = p.m_20183_();
        List<BlockPos> out = new ArrayList<>();
        // Scans a (2r+1) x (2h+1) x (2r+1) box. For radius 20 and height 5 that is 41 x 11 x 41 =
        // 18491 positions.
        for (BlockPos bp : BlockPos.m_121940_(centre.m_7918_(-radius, -height, -radius), centre.m_7918_(radius, height, radius))) {
            if (!match.test(p.m_9236_().m_8055_(bp))) continue;
            Vec3 to = Vec3.m_82512_(bp).m_82546_(eye);
            // Compared squared to avoid a square root. With minDist 6, anything nearer than 36
            // squared blocks is skipped.
            if (to.m_82556_() < minDist * minDist) continue;
            // A dot product below 0.2 means more than about 78 degrees from the look direction.
            // Positions that pass this are taken even when in line of sight.
            boolean behind = to.m_82541_().m_82526_(look) < 0.2; // roughly outside the view cone
            if (!behind && GazeFigure.inSight(p, Vec3.m_82512_(bp).m_82492_(0.0, 1.5, 0.0))) continue; // he can see it
            // The box iterator reuses one mutable position, so each kept position must be copied
            // before it is stored.
            out.add(bp.m_7949_());
        }
        return out;
    }

    private static BlockPos bedNear(LocalPlayer p, int radius) {
        BlockPos centre = p.m_20183_();
        for (BlockPos bp : BlockPos.m_121940_(centre.m_7918_(-radius, -4, -radius), centre.m_7918_(radius, 4, radius))) {
            BlockState st = p.m_9236_().m_8055_(bp);
            // Only the head half is returned, so each bed is found once. The first match in scan
            // order wins, and null means there is no bed within the box.
            if (st.m_60734_() instanceof BedBlock && st.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) return bp.m_7949_();
        }
        return null;
    }

    private static ResourceLocation stepAt(ClientLevel level, Vec3 feet) {
        BlockPos under = BlockPos.m_274446_(feet).m_7495_();
        BlockState st = level.m_8055_(under);
        // An air block under the feet falls back to the block one lower.
        if (st.m_60795_()) st = level.m_8055_(under.m_7495_());
        return st.m_60827_().m_56776_().m_11660_();
    }

    // ---- client-side block changes --------------------------------------------------------

    /** Local, client-only block swaps, remembered so they can be put back. The callers pick
     *  positions the player can't see. */
    static final class Changed {
        private static final Map<BlockPos, BlockState[]> ORIGINAL = new LinkedHashMap<>();
        private Changed() {}

        static void set(ClientLevel level, BlockPos pos, BlockState state) {
            // computeIfAbsent keeps the state from before the first change, so swapping the same
            // position twice still restores the true original. rec[1] always holds the latest
            // state set here.
            BlockState[] rec = ORIGINAL.computeIfAbsent(pos, k -> new BlockState[]{level.m_8055_(pos), null});
            rec[1] = state;
            // Flags 11 are 1 | 2 | 8: notify neighbours, send to clients, and re-render at once.
            // This is only a local change on the client level.
            level.m_7731_(pos, state, 11);
        }

        static void restore(ClientLevel level, BlockPos pos) {
            BlockState[] rec = ORIGINAL.remove(pos);
            if (rec == null || level == null) return;
            // restores go straight back to what they were — skip if the world moved on
            if (level.m_8055_(pos) == rec[1]) level.m_7731_(pos, rec[0], 11);
        }

        /**
         * Drops every record without touching the world, so nothing gets restored afterwards.
         */
        static void forget() {
            ORIGINAL.clear();
        }

        static void restoreAll() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // The keys are copied because restore removes entries from the map while it is being
            // iterated. A null level (no world loaded) just drops every record.
            for (BlockPos pos : new ArrayList<>(ORIGINAL.keySet())) restore(level, pos);
            ORIGINAL.clear();
        }
    }

    /** Swing a door (or trapdoor / gate) ajar, locally. */
    private static void swing(ClientLevel level, BlockPos pos, boolean open) {
        BlockState st = level.m_8055_(pos);
        if (st.m_60734_() instanceof DoorBlock) {
            // The given position may be either half of the door. Both halves are changed from the
            // lower one, and each half is re-checked so a broken door is not written.
            BlockPos lower = st.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
            for (BlockPos half : new BlockPos[]{lower, lower.m_7494_()}) {
                BlockState s = level.m_8055_(half);
                if (s.m_60734_() instanceof DoorBlock) Changed.set(level, half, s.m_61124_(BlockStateProperties.f_61446_, open));
            }
        } else {
            // The block must have the open property; setting a property a state lacks throws.
            Changed.set(level, pos, st.m_61124_(BlockStateProperties.f_61446_, open));
        }
    }

    private static void unswing(ClientLevel level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        if (st.m_60734_() instanceof DoorBlock) {
            BlockPos lower = st.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
            // Both door halves are restored. A half that was never changed has no record and is
            // left alone.
            Changed.restore(level, lower);
            Changed.restore(level, lower.m_7494_());
        } else {
            Changed.restore(level, pos);
        }
    }

    // ---- phenomena ------------------------------------------------------------------------

    /** An echo of his own footstep, played 14 ticks after one of his real steps. */
    static final class Echo implements Phenomenon {
        private int age;
        private int endAt = -1;
        /**
         * Lasts 300 to 499 ticks if no echo is played.
         */
        private final int length = 300 + random().nextInt(200);

        Echo() {
            GazeSounds.echoing = true;
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            long sinceStep = GazeDirector.clock() - GazeSounds.lastStepAt;
            // his real step landed 14 ticks ago: play the echo once, then end shortly after
            if (endAt < 0 && age > 60 && sinceStep == 14 && GazeSounds.lastStep != null) {
                GazeSounds.echoing = false;
                GazeSounds.laterLikeLastStep(5, 0.30f, 0.94f);
                endAt = age + 12;
            }
            // Once the echo has played, the event ends 12 ticks later whatever length says.
            if (endAt >= 0) return age < endAt;
            return age < length;
        }

        @Override
        public void stop() {
            GazeSounds.echoing = false;
        }
    }

    /** A door, trapdoor, gate, chest or barrel somewhere behind him makes its opening sound. */
    static final class Door implements Phenomenon {
        private boolean done;

        static Door create(LocalPlayer p) {
            // Returns null, and plays nothing, when no such block lies 6 to 20 blocks away and out
            // of view.
            List<BlockPos> behind = unseen(p, 20, 5, 6, s -> sound(s) != null);
            if (behind.isEmpty()) return null;
            BlockPos at = behind.get(random().nextInt(behind.size()));
            GazeSounds.play(sound(p.m_9236_().m_8055_(at)), Vec3.m_82512_(at), 0.55f, 0.95f + random().nextFloat() * 0.08f);
            return new Door();
        }

        private static SoundEvent sound(BlockState s) {
            Block b = s.m_60734_();
            if (b instanceof DoorBlock) return SoundEvents.f_12626_;
            if (b instanceof TrapDoorBlock) return SoundEvents.f_12628_;
            if (b instanceof FenceGateBlock) return SoundEvents.f_11872_;
            if (b instanceof ChestBlock) return SoundEvents.f_11747_;
            if (b instanceof BarrelBlock) return SoundEvents.f_11724_;
            return null;
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            boolean first = !done;
            done = true;
            // The sound plays in create, so the event lives for exactly one tick.
            return first; // one nudge, then over
        }
    }

    /** A figure off to the side of his view; it vanishes when he looks at it, turns sharply
     *  towards it, walks away, or after a while. */
    static final class Glimpse implements Phenomenon {
        private final Vec3 from;
        private int age;

        private Glimpse(Vec3 from) {
            this.from = from;
        }

        static Glimpse create(LocalPlayer p) {
            Vec3 look = flatLook(p);
            boolean near = GazeDirector.stage() >= 4;
            for (int i = 0; i < 8; i++) {
                // Each try picks 40 to 48 degrees to one side. Tries last 9 to 14 blocks out at
                // stage 4 or above and 18 to 32 otherwise. After 8 failed tries create returns
                // null.
                double off = Math.toRadians((40 + random().nextInt(9)) * (random().nextBoolean() ? 1 : -1));
                double dist = near ? 9 + random().nextInt(6) : 18 + random().nextInt(15);
                // Rotates the flat look vector about the vertical axis by off.
                Vec3 dir = new Vec3(
                        look.f_82479_ * Math.cos(off) - look.f_82481_ * Math.sin(off), 0, look.f_82479_ * Math.sin(off) + look.f_82481_ * Math.cos(off));
                Vec3 feet = GazeFigure.ground(Minecraft.m_91087_().f_91073_, p.m_20182_().m_82549_(dir.m_82490_(dist)));
                if (feet == null || !GazeFigure.inSight(p, feet)) continue;
                GazeFigure.show(feet);
                if (GazeDirector.angleTo(p, GazeFigure.head()) < 34) { GazeFigure.hide(); continue; } // already looking at it? retry
                return new Glimpse(p.m_20182_());
            }
            return null;
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            float ang = GazeDirector.angleTo(p, GazeFigure.head());
            // vanish: he looked (near the head), or he turned quickly and the point swept by him
            boolean swept = ang < 46 && GazeDirector.turnedLately() > 25;
            if (ang < 30 || swept) return false;
            // The figure also vanishes after 300 ticks, once he has moved 8 blocks from where it
            // appeared (64 squared), or once its head is within 6 blocks of his eyes (36 squared).
            return age < 300 && p.m_20182_().m_82557_(from) < 64.0 && GazeFigure.head().m_82557_(p.m_146892_()) > 36.0;
        }

        @Override
        public void stop() {
            GazeFigure.hide();
        }
    }

    /** Nearby animals, villagers and golems turn their heads to look at the player. Pure client
     *  rendering: head yaw and pitch are set each time the entity renders. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    static final class Stare implements Phenomenon {
        private static final Set<Integer> WATCHING = new HashSet<>();
        private static long since;
        private int age;
        private boolean lookedAway;

        static Stare create(LocalPlayer p) {
            List<Integer> watching = new ArrayList<>();
            for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(28.0),
                    e -> e instanceof Animal || e instanceof AbstractVillager || e instanceof AbstractGolem)) {
                // An entity is taken only when it is within 60 degrees of his view and in his line
                // of sight.
                if (GazeDirector.angleTo(p, e.m_146892_()) < 60 && p.m_142582_(e)) watching.add(e.m_19879_());
            }
            if (watching.isEmpty()) return null;
            // WATCHING and since are static, so a new Stare replaces the entities and the start
            // time of any earlier one.
            WATCHING.clear();
            WATCHING.addAll(watching);
            since = GazeDirector.clock();
            return new Stare();
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            // If none of the entities are loaded, worst stays 180, which counts as looking away.
            float worst = 180;
            for (int id : WATCHING) {
                Entity e = mc.f_91073_.m_6815_(id);
                if (e != null) worst = Math.min(worst, GazeDirector.angleTo(p, e.m_146892_()));
            }
            if (worst > 80) lookedAway = true;
            // ends once he has looked away and then back at them
            return age < 400 && !(lookedAway && worst < 55);
        }

        @Override
        public void stop() {
            WATCHING.clear();
        }

        @SubscribeEvent
        public static void onRender(RenderLivingEvent.Pre<?, ?> event) {
            LivingEntity e = event.getEntity();
            if (WATCHING.isEmpty() || !WATCHING.contains(e.m_19879_())) return;
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            if (p == null) return;
            Vec3 d = p.m_20299_(event.getPartialTick()).m_82546_(e.m_20299_(event.getPartialTick()));
            // 57.2957763671875 is 180 / pi as a float. Subtracting 90 turns the atan2 angle into
            // the game's yaw, where 0 faces +z.
            float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.2957763671875) - 90.0F;
            float pitch = (float) -(Mth.m_14136_(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)) * 57.2957763671875);
            // ease the gaze in over 30 ticks rather than snapping
            float t = Mth.m_14036_((GazeDirector.clock() - since + event.getPartialTick()) / 30f, 0, 1);
            // Smoothstep, 3t² − 2t³. It starts and ends with zero speed; at 15 ticks t is 0.5 and
            // stays 0.5.
            t = t * t * (3 - 2 * t);
            // The current and previous head yaw are both set, so frame interpolation does not pull
            // the head back. The rotation lerp wraps across ±180 degrees.
            e.f_20885_ = e.f_20886_ = Mth.m_14189_(t, e.f_20885_, yaw);
            e.m_146926_(Mth.m_14179_(t, e.m_146909_(), pitch));
            // The previous pitch is matched for the same reason.
            e.f_19860_ = e.m_146909_();
        }
    }

    /** A furnace somewhere just out of sight is lit; it goes out again once he has watched it
     *  for a while and turned away, or after a minute. */
    static final class Furnace implements Phenomenon {
        private final BlockPos pos;
        private int age;
        private int seen;

        private Furnace(BlockPos pos) {
            this.pos = pos;
        }

        static Furnace create(LocalPlayer p) {
            // Only unlit furnaces 4 to 16 blocks away and out of view are chosen.
            List<BlockPos> cold = unseen(p, 16, 4, 4, s -> s.m_60734_() instanceof AbstractFurnaceBlock && !s.m_61143_(BlockStateProperties.f_61443_));
            if (cold.isEmpty()) return null;
            BlockPos at = cold.get(random().nextInt(cold.size()));
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            Changed.set(level, at, level.m_8055_(at).m_61124_(BlockStateProperties.f_61443_, true));
            GazeSounds.play(SoundEvents.f_11907_, Vec3.m_82512_(at), 0.7f, 1.0f);
            return new Furnace(at);
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            if (GazeDirector.angleTo(p, Vec3.m_82512_(pos)) < 35) seen++;
            // The lighting sound repeats every 40 ticks until he has looked at the furnace even
            // once.
            if (age % 40 == 0 && seen == 0) GazeSounds.play(SoundEvents.f_11907_, Vec3.m_82512_(pos), 0.5f, 1.0f);
            // once he has watched it properly and turned away, it ends
            boolean awayLong = GazeDirector.angleTo(p, Vec3.m_82512_(pos)) > 70;
            // seen counts ticks within 35 degrees, not necessarily in a row. 1200 ticks is one
            // minute at 20 ticks per second.
            return age < 1200 && !(seen > 60 && awayLong);
        }

        @Override
        public void stop() {
            Changed.restore(Minecraft.m_91087_().f_91073_, pos);
        }
    }

    /** A chest just out of sight makes a sound, and its lid lifts. */
    static final class Chest implements Phenomenon {
        private final BlockPos pos;
        private int age;
        private int seen;

        private Chest(BlockPos pos) {
            this.pos = pos;
        }

        static Chest create(LocalPlayer p) {
            List<BlockPos> chests = unseen(p, 16, 4, 4, s -> s.m_60734_() instanceof ChestBlock);
            if (chests.isEmpty()) return null;
            BlockPos at = chests.get(random().nextInt(chests.size()));
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // the chest's own block event drives the lid animation, like a real open/close
            level.m_7696_(at, level.m_8055_(at).m_60734_(), 1, 1);
            GazeSounds.play(SoundEvents.f_11749_, Vec3.m_82512_(at), 0.45f, 0.90f + random().nextFloat() * 0.1f);
            return new Chest(at);
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            float ang = GazeDirector.angleTo(p, Vec3.m_82512_(pos));
            if (ang < 35) seen++;
            return age < 1200 && !(seen > 30 && ang > 70);
        }

        @Override
        public void stop() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level != null && level.m_8055_(pos).m_60734_() instanceof ChestBlock)
                level.m_7696_(pos, level.m_8055_(pos).m_60734_(), 1, 0);
        }
    }

    /** A figure stands on his own trail, where he walked a few seconds ago, out of his view. */
    static final class Follower implements Phenomenon {
        private int age;
        private int seen;

        static Follower create(LocalPlayer p) {
            List<Vec3> trail = new ArrayList<>(GazeDirector.TRAIL);
            boolean near = GazeDirector.stage() >= 4;
            // old enough that he has walked on, recent enough that he must have been close
            for (int back = 60; back <= 100 && back < trail.size(); back += 4) {
                Vec3 then = trail.get(trail.size() - 1 - back);
                double d = then.m_82554_(p.m_20182_());
                // The spot must be 8 blocks away at stage 4 or above, 14 otherwise, and at most
                // 35.
                if (d < (near ? 8 : 14) || d > 35) continue;
                Vec3 feet = GazeFigure.ground(Minecraft.m_91087_().f_91073_, then);
                if (feet == null) continue;
                GazeFigure.show(feet);
                if (GazeDirector.angleTo(p, GazeFigure.head()) < 70) { GazeFigure.hide(); continue; } // must stay just out of view
                return new Follower();
            }
            return null;
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            float ang = GazeDirector.angleTo(p, GazeFigure.head());
            // Counts as seen only when he looks within 20 degrees and the point 1.62 below the
            // head is in sight.
            if (ang < 20 && GazeFigure.inSight(p, GazeFigure.head().m_82492_(0.0, 1.62, 0.0))) seen++;
            // it stays until he has looked at it long enough or comes within 8 blocks
            return age < 500 && seen < 30 && GazeFigure.head().m_82557_(p.m_146892_()) > 64.0;
        }

        @Override
        public void stop() {
            GazeFigure.hide();
        }
    }

    /** A quill's scratching behind him while he stands still; it stops as soon as he moves. */
    static final class Quill implements Phenomenon {
        private int age;
        private int next;
        private boolean started;
        private SoundInstance current;

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            // Moving ends it only after the scratching has begun. Before that it keeps waiting, up
            // to 900 ticks, for 50 still ticks.
            if (started && GazeDirector.stillTicks == 0) { GazeSounds.stop(current); return false; }
            if (GazeDirector.stillTicks < 50) return age < 900;
            // a few blocks behind him, a little above his feet
            if (age >= next) {
                // Music is stopped once, when the first scratch plays.
                if (!started) { mc.m_91397_().m_120186_(); }
                started = true;
                // Each scratch is 6 to 8 blocks behind his current facing and 1 block up.
                // Scratches repeat every 18 to 30 ticks.
                Vec3 at = p.m_20182_().m_82546_(flatLook(p).m_82490_(6 + random().nextInt(3))).m_82520_(0.0, 1.0, 0.0);
                current = GazeSounds.play(SoundEvents.f_12565_, at, 0.35f, 0.85f + random().nextFloat() * 0.2f);
                next = age + 18 + random().nextInt(13);
            }
            return age < 900;
        }

        @Override
        public void stop() {
            GazeSounds.stop(current);
        }
    }

    /** Footsteps that walk up behind him by degrees and stop just behind him — and there is
     *  nothing to turn around to see. */
    static final class Approach implements Phenomenon {
        private static final int STEPS = 9;
        private int age;
        private int step = -1;
        private int nextAt;
        private Vec3 behind;

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            if (step < 0) {
                if (GazeDirector.stillTicks < 50) return age < 900;
                // The direction is fixed when the steps begin, but each step is placed from his
                // current position.
                behind = flatLook(p).m_82490_(-1.0);
                step = 0;
                nextAt = age;
                mc.m_91397_().m_120186_();
            }
            if (GazeDirector.stillTicks == 0) return false; // he moved first — leave him alone
            if (age >= nextAt && step < STEPS) {
                // Steps run from 11 blocks at step 0 to 1.6 at step 8. Step 4 is at 6.3.
                double dist = Mth.m_14139_(step / (double) (STEPS - 1), 11.0, 1.6);
                Vec3 at = p.m_20182_().m_82549_(behind.m_82490_(dist));
                // ease the volume up as it closes
                GazeSounds.play(stepAt(mc.f_91073_, at), at, 0.22f + 0.20f * step / STEPS, 0.92f + random().nextFloat() * 0.06f);
                step++;
                nextAt = age + 9 + random().nextInt(3);
            }
            // It ends 40 ticks after the time the next step would have come, about 49 to 51 ticks
            // after the last step.
            return step < STEPS || age < nextAt + 40;
        }
    }

    /** A door, trapdoor or gate out of sight stands open; it shuts again once he has looked at it
     *  and turned away, or after a while. */
    static final class Ajar implements Phenomenon {
        private final BlockPos pos;
        private int age;
        private int seen;

        private Ajar(BlockPos pos) {
            this.pos = pos;
        }

        static Ajar create(LocalPlayer p) {
            // Only lower door halves match, so each door is counted once. Only closed blocks are
            // chosen.
            List<BlockPos> shut = unseen(p, 18, 4, 4, s -> ((s.m_60734_() instanceof DoorBlock && s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER)
                    || s.m_60734_() instanceof TrapDoorBlock || s.m_60734_() instanceof FenceGateBlock) && !s.m_61143_(BlockStateProperties.f_61446_));
            if (shut.isEmpty()) return null;
            BlockPos at = shut.get(random().nextInt(shut.size()));
            swing(Minecraft.m_91087_().f_91073_, at, true);
            return new Ajar(at);
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            float ang = GazeDirector.angleTo(p, Vec3.m_82512_(pos));
            if (ang < 35) seen++;
            // ends once it has been properly seen and he looks away, otherwise after a while
            return age < 1800 && !(seen > 30 && ang > 80);
        }

        @Override
        public void stop() {
            unswing(Minecraft.m_91087_().f_91073_, pos);
        }
    }

    /** A figure stands beside a bed near him, placed only where he is not already looking. */
    static final class Bedside implements Phenomenon {
        private int age;
        private int seen;

        static Bedside create(LocalPlayer p) {
            BlockPos bed = bedNear(p, 24);
            if (bed == null) return null;
            // The four blocks beside the bed head are tried in turn. A spot is rejected if it is
            // within 8 blocks of him or within 45 degrees of his view.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                Vec3 feet = GazeFigure.ground(Minecraft.m_91087_().f_91073_,
                        Vec3.m_82539_(bed.m_121945_(side)));
                if (feet == null || feet.m_82554_(p.m_20182_()) < 8.0) continue;
                GazeFigure.show(feet);
                if (GazeDirector.angleTo(p, GazeFigure.head()) < 45) { GazeFigure.hide(); continue; }
                return new Bedside();
            }
            return null;
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            if (GazeDirector.angleTo(p, GazeFigure.head()) < 20) seen++;
            // it stays until he has looked at it long enough or comes within 6 blocks
            return age < 500 && seen < 30 && GazeFigure.head().m_82557_(p.m_146892_()) > 36.0;
        }

        @Override
        public void stop() {
            GazeFigure.hide();
        }
    }

    /** Torches out of sight go out one by one; they are put back when it ends. */
    static final class Torches implements Phenomenon {
        private final List<BlockPos> torches;
        private int age;
        private int out;

        private Torches(List<BlockPos> torches) {
            this.torches = torches;
        }

        static Torches create(LocalPlayer p) {
            List<BlockPos> found = unseen(p, 14, 4, 3, s -> s.m_60734_() instanceof TorchBlock || s.m_60734_() instanceof WallTorchBlock);
            // At least two torches are needed. Up to six random ones are used.
            if (found.size() < 2) return null;
            Collections.shuffle(found, random());
            return new Torches(new ArrayList<>(found.subList(0, Math.min(6, found.size()))));
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer p) {
            age++;
            // One torch goes out every 14 ticks.
            if (out < torches.size() && age % 14 == 0) {
                BlockPos pos = torches.get(out++);
                Changed.set(mc.f_91073_, pos, Blocks.f_50016_.m_49966_());
            }
            // For six torches it ends at 154 ticks, 70 after the last one goes out at 84.
            return age < torches.size() * 14 + 70;
        }

        @Override
        public void stop() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Torches not yet put out have no record, so restoring them does nothing.
            for (BlockPos pos : torches) Changed.restore(level, pos);
        }
    }
}
