/*
 * Builds and draws a client-side arena audience made of puppet entities that exist only in the
 * CROWD list. fill() seats puppets through ArenaVenue, using one fixed seed for the bowl's layout
 * and one seed per bout for the folk. onClientTick drains the shared EXCITE levels and starts or
 * clears the wave clock. onRender refills the crowd when the level, bout or theme changes, then
 * poses each puppet from excitement, wave and focus and hands it to the entity render dispatcher.
 * It finishes by drawing the tank's translucent water. strike, roar and look are the entry points
 * that feed excitement and focus into that render path.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.baoshi.mixin.WardenTendrilAccessor;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The arena's spectators: puppet entities that never enter the world, spawned client-side, placed by hand,
 * animated and rendered directly each frame. They cheer when a combatant strikes, turn their heads toward the
 * action, and run a wave around the ring between bouts.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCrowd {
    private ArenaCrowd() {}

    /** Whether the crowd should be drawn at all. */
    static boolean shown() {
        // Both the venue and the broadcast must report shown; onRender returns early otherwise, so
        // no refill and no drawing happens.
        return ArenaVenue.shown() && ArenaBroadcast.shown();
    }

    /** The current tournament round, or 0 outside a series. */
    private static int bout() {
        EmberTournamentPacket s = ArenaSeries.state();
        // The round is only trusted while a series is active and its state packet exists; the 0
        // result is what fill() mixes into the per-bout seed outside a series.
        return ArenaSeries.active() && s != null ? s.round() : 0;
    }

    // ===================================================================
    // The crowd
    // ===================================================================

    private enum Kind { LEGION, PERSON, BEAST, STILL, FLOATER, WALKER, WARDEN }

    /**
     * One seated puppet with its fixed seat, angle around the ring and per-spectator randomness,
     * built once by fill() and read each frame by onRender.
     */
    private static final class Spectator {
        final LivingEntity puppet;
        /**
         * The resting position; bobbing is added on top of it each frame, and walkers replace it
         * with walk().
         */
        final Vec3 seat;
        /**
         * Angle around the ring in degrees, compared with the wave's position in onRender and used
         * as the centre of a walker's swing.
         */
        final double degrees;
        /** Which section's excitement this one leans into, or -1 for an independent ambient. */
        final int section;
        final Kind kind;
        /**
         * phase offsets the bob so neighbours do not hop in unison; keen scales how strongly this
         * spectator reacts to excitement.
         */
        final float phase, keen;

        Spectator(LivingEntity puppet, Vec3 seat, double degrees, int section, Kind kind, RandomSource r) {
            this.puppet = puppet;
            this.seat = seat;
            this.degrees = degrees;
            this.section = section;
            this.kind = kind;
            // Each Spectator consumes two draws from the generator it is given, so inserting or
            // reordering adds in fill() shifts every later draw and reshuffles the rest of the
            // crowd.
            this.phase = r.m_188501_() * 6.28f;
            // keen is 0.6 plus 0.6 times a draw; onRender clamps excite*keen to 1, so a keen value
            // above 1 cannot push excite past 1.
            this.keen = 0.6f + r.m_188501_() * 0.6f;
        }
    }

    /**
     * Rebuilt wholesale by fill() and iterated by onRender every frame.
     */
    private static final List<Spectator> CROWD = new ArrayList<>();
    /**
     * The level the crowd was built in; a different level object (or null before the first fill)
     * forces a rebuild.
     */
    private static ClientLevel madeFor;
    /** The bout the crowd was dressed for, and the theme it kept. */
    private static int filledBout = Integer.MIN_VALUE;
    /**
     * Starts null and filledBout starts at Integer.MIN_VALUE, so the first shown frame always
     * triggers fill().
     */
    private static ArenaTheme filledTheme;
    /**
     * Stays at its default until a series starts, when onRender replaces it with the packet's
     * crowdSeed; fill() mixes it with the bout number.
     */
    private static long seriesSalt = 20261012L;
    /**
     * Last frame's series-active flag, used to catch the moment a series begins so the salt is
     * read once per series.
     */
    private static boolean wasSeries;

    // ===================================================================
    // Excitement
    // ===================================================================

    /** Left, right, ambient. */
    private static final float[] EXCITE = new float[3];
    /**
     * Temporary focus set by look(); onRender uses it only until interestUntil, then falls back to
     * action().
     */
    private static Vec3 interest;
    private static long interestUntil;
    /**
     * Millisecond time when the current wave started, or -1 when no wave runs; onRender turns it
     * into waveDegree.
     */
    private static long waveAt = -1;

    /** Someone struck in a bout: that side's section stirs, the rest a little, and eyes turn toward it. */
    static void strike(int killerSide, Vec3 where) {
        // Only sides 0 and 1 index a section; any other killerSide just lifts the ambient slot.
        // Math.max means a strike never lowers a level that is already higher.
        if (killerSide == 0 || killerSide == 1) EXCITE[killerSide] = Math.max(EXCITE[killerSide], 1.0f);
        EXCITE[2] = Math.max(EXCITE[2], 0.55f);
        look(where, 2500L);
    }

    static void roar(float howMuch) {
        // Raises all three slots to at least howMuch; like strike it never lowers a current value.
        for (int i = 0; i < 3; i++) EXCITE[i] = Math.max(EXCITE[i], howMuch);
    }

    /** Where the eyes should be for the next milliseconds. */
    static void look(Vec3 focus, long ms) {
        interest = focus;
        // The deadline is an absolute millisecond time, so a later look() call simply replaces the
        // focus and its deadline.
        interestUntil = Util.m_137550_() + ms;
    }

    // ===================================================================
    // Filling the bowl
    // ===================================================================

    private static final int BEASTS = 14;

    /**
     * Clears and rebuilds CROWD. r is seeded with a constant, so Legion seats, armour stands and
     * endermen land the same way on every fill. l is seeded from seriesSalt*31 + bout*7919, so its
     * draws differ by bout and series. For example bout 2 with the default salt seeds l with
     * 20261012*31 + 15838.
     */
    private static void fill(ClientLevel level) {
        CROWD.clear();
        madeFor = level;
        filledBout = bout();
        filledTheme = ArenaTheme.now();
        ArenaTheme th = filledTheme;
        // Only the code below that draws from r (Legion seats, armour stands, endermen, exhibits)
        // stays identical across fills; everything drawn from l changes with the bout.
        RandomSource r = RandomSource.m_216335_(20261012L); // the bowl is always the same bowl
        RandomSource l = RandomSource.m_216335_(seriesSalt * 31 + filledBout * 7919L); // the folk are this bout's

        // This gathering's own shape: how full the bowl is, and how many folk rather than beasts sit among it.
        float bowlFill = 0.5f + l.m_188501_() * 0.3f;
        // crowd is the chance threshold for a person rather than a beast in the second pass, 0.35
        // plus up to 0.3 from a draw; KINGDOM adds 0.2 on top.
        float crowd = 0.35f + l.m_188501_() * 0.3f;
        if (th == ArenaTheme.KINGDOM) crowd += 0.2f;
        List<Integer> kinds = new ArrayList<>();
        for (int b = 0; b < BEASTS; b++) kinds.add(b);
        // The shuffle uses a java.util.Random seeded from l, so the chosen kinds still follow the
        // bout seed.
        Collections.shuffle(kinds, new Random(l.m_188505_()));
        // The first 5 + l.m_188503_(4) entries of the shuffle become the only beast kinds beast()
        // may pick from; subList is a view into kinds, which is not changed afterwards.
        List<Integer> here = kinds.subList(0, 5 + l.m_188503_(4)); // the few kinds this gathering likes

        // Where this gathering's foxes and raid party sit; two ravagers flank the raid's stretch of the front row.
        double villageRoad = -60 + l.m_188503_(5) * 6;       // the foxes' stretch of rail
        boolean silver = l.m_188499_();
        double raidLine = (silver ? 104 : 48) + l.m_188503_(3) * 4; // where the raid party starts
        // The two flank positions sit 5 degrees inside each end of the 24-degree raid stretch.
        // With raidLine 48 they are at 53 and 67, and the illager zone spans 48 up to 72.
        double[] careful = {raidLine + 5, raidLine + 24 - 5};
        for (double w : careful) {
            LivingEntity lord = EntityType.f_20518_.m_20615_(level);
            // These two flankers are seated on ring 0 at the exact flank arcs, with section -1, so
            // only ambient excitement and the wave move them.
            if (lord != null) CROWD.add(new Spectator(lord, ArenaVenue.seat(0, w), w, -1, Kind.BEAST, l));
        }
        // Set once any seated raider reports m_33067_(); until then every ring-2 illager is
        // offered the captain role.
        boolean captainSeated = false;

        // -- The seats --
        for (int side = 0; side < 2; side++) {
            // Side 0 is centred on 180 degrees and side 1 on 0; each side covers 34 degrees either
            // way of its centre.
            double mid = side == 0 ? 180.0 : 0.0;
            for (int ring = 0; ring < 4; ring++) {
                double radius = 51.5 + ring * 2.0;
                // Turns a spacing of 1.9 blocks along the ring into degrees. For ring 0 (radius
                // 51.5) that is about 2.11 degrees, giving 33 candidate seats from 146 to 214.
                // Ring 3 (radius 57.5) steps about 1.89 degrees.
                double step = Math.toDegrees(1.9 / radius);
                for (double arc = mid - 34; arc <= mid + 34; arc += step) {
                    // Leaves a seat empty when the draw exceeds 0.72, so the Legion blocks have
                    // gaps.
                    if (r.m_188501_() > 0.72f) continue;
                    if (aisle(arc)) continue;
                    // The legion kind is drawn from r, so soldier kinds per seat are the same on
                    // every fill.
                    OldKingdomLegionKind lk = OldKingdomLegionKind.values()[r.m_188503_(3)];
                    LivingEntity soldier = NewKingUnitFactory.soldierPuppet(level, lk, side == 1);
                    // section equals side here, so these soldiers react to their own side's EXCITE
                    // slot as well as the ambient one.
                    add(soldier, ring, arc, side, Kind.LEGION, r);
                }
            }
        }

        // The second pass walks every ring all the way round and fills only the arcs that no
        // section claims.
        for (int ring = 0; ring < 4; ring++) {
            double radius = 51.5 + ring * 2.0;
            double step = Math.toDegrees(1.9 / radius);
            for (double arc = -180; arc < 180; arc += step) {
                // Arcs that belong to a section were filled by the Legion pass above.
                if (ArenaVenue.section(arc) >= 0) continue;
                if (ArenaVenue.gate(arc) || aisle(arc)) continue;
                if (ArenaVenue.boxArc(arc) && ring >= 3) continue; // no top row along the box
                boolean west = arc > 0;
                // The raid stretch covers rings 0 to 2 only; ring 3 above it is treated like any
                // other arc.
                boolean careZone = arc >= raidLine && arc < raidLine + 24 && ring < 3;
                if (careZone) {
                    // The raid's stretch: illagers, leaving room around the ravagers.
                    boolean flank = ring <= 1;
                    // On rings 0 and 1, seats within 3.5 degrees of either flanker are left empty.
                    if (flank && (Math.abs(arc - careful[0]) < 3.5 || Math.abs(arc - careful[1]) < 3.5)) continue;
                    // An illager fills the remaining raid seats unless the draw exceeds 0.85.
                    if (l.m_188501_() > 0.85f) continue;
                    // Only ring 2 is offered a captain, and only while no captain is seated yet.
                    LivingEntity ill = illager(level, l, !captainSeated && ring == 2);
                    if (ill instanceof Raider raider && raider.m_33067_()) captainSeated = true;
                    add(ill, ring, arc, -1, Kind.PERSON, l);
                    continue;
                }
                // How full this part of the bowl is: the arc > 0 half sits thinner, its top row empty.
                float density = west ? (ring < 3 ? bowlFill * 0.64f : 0f) : bowlFill;
                if (l.m_188501_() > density) continue;
                // Foxes appear only in the two themes that also use beast(); in any other theme
                // this stretch gets ordinary folk and local creatures.
                boolean village = arc > villageRoad && arc < villageRoad + 12 && ring < 3
                        && (th == ArenaTheme.THRONE || th == ArenaTheme.KINGDOM);
                if (village) {
                    Fox fox = EntityType.f_20452_.m_20615_(level);
                    // A fox is made the SNOW type only when l.m_188503_(4) returns 0.
                    if (fox != null && l.m_188503_(4) == 0) fox.m_28464_(Fox.Type.SNOW);
                    add(fox, ring, arc, -1, Kind.BEAST, l);
                    continue;
                }
                float roll = l.m_188501_();
                if (roll < crowd) {
                    add(person(level, l, th), ring, arc, -1, Kind.PERSON, l);
                } else {
                    // THRONE and KINGDOM draw from this gathering's chosen kinds; every other
                    // theme uses the theme's own local creatures.
                    LivingEntity beast = th == ArenaTheme.THRONE || th == ArenaTheme.KINGDOM
                            ? beast(level, l, arc, here)
                            : local(level, l, th);
                    // Flying, water and Blaze creatures become floaters, which bob slowly
                    // regardless of excitement; all other creatures hop only when excited.
                    add(beast, ring, arc, -1, beast instanceof FlyingMob
                            || beast instanceof WaterAnimal || beast instanceof Blaze ? Kind.FLOATER : Kind.BEAST, l);
                }
            }
        }

        // -- The still faces: armour stands along the front row --
        for (double a = -168.75; a < 180; a += 22.5) {
            if (ArenaVenue.gate(a)) continue;
            // Keeps a stand only when r.m_188503_(3) is 0, and because r is fixed the same stands
            // reappear on every fill.
            if (r.m_188503_(3) != 0) continue;
            // The stand takes the section of its angle, though as STILL it never bobs.
            add(EntityType.f_20460_.m_20615_(level), 0, a, ArenaVenue.section(a), Kind.STILL, r);
        }
        // Six endermen on the rim above the stands, three per side, each holding a block.
        for (int cluster = 0; cluster < 6; cluster++) {
            // Clusters 0 to 2 sit at 160, 180 and 200 degrees, clusters 3 to 5 at -20, 0 and 20,
            // matching the two sides' centres.
            double center = cluster < 3 ? 160 + cluster * 20.0 : -20 + (cluster - 3) * 20.0;
            EnderMan eyes = EntityType.f_20566_.m_20615_(level);
            if (eyes != null) {
                eyes.m_32521_((cluster < 3 ? Blocks.f_50108_ : Blocks.f_50105_).m_49966_());
                double rad = Math.toRadians(center);
                double fromWall = 65.5;
                // Placed 65.5 blocks out from the middle and 13 blocks up, rather than on a venue
                // seat.
                Vec3 at = ArenaVenue.middle().m_82520_(Math.cos(rad) * fromWall, 13.0, Math.sin(rad) * fromWall);
                // Clusters 0 to 2 get section 0 and the rest section 1, which only feeds the
                // excite value; as STILL they do not bob.
                CROWD.add(new Spectator(eyes, at, center, cluster < 3 ? 0 : 1, Kind.STILL, r));
            }
        }
        // -- Exhibits --
        Vec3 b = ArenaVenue.box();
        // An elder guardian floating in the tank.
        LivingEntity squid = EntityType.f_20563_.m_20615_(level);
        // Every exhibit faces -90 degrees in its Spectator record, but onRender recomputes yaw
        // toward the middle from the actual position.
        if (squid != null) CROWD.add(new Spectator(squid, ArenaVenue.tank().m_82520_(0, 0.25, 0), -90, -1, Kind.FLOATER, r));
        Warden warden = EntityType.f_217015_.m_20615_(level);
        // Kind.WARDEN is what enables the tendril animation in onRender; it needs the puppet to
        // implement WardenTendrilAccessor.
        if (warden != null) CROWD.add(new Spectator(warden, b.m_82520_(-2.5, 0, -1.5), -90, -1, Kind.WARDEN, r));
        LivingEntity gloom = EntityType.f_20496_.m_20615_(level);
        if (gloom != null) CROWD.add(new Spectator(gloom, b.m_82520_(2.8, 0.6, -1.5), -90, -1, Kind.FLOATER, r));
        // The gentleman knight stands in the box.
        var idol = ((EntityType<? extends GentlemanKnightEntity>) ModEntityTypes.GENTLEMAN_KNIGHT.get()).m_20615_(level);
        if (idol != null) {
            idol.setLook(GentlemanKnightEntity.Look.BLESSED);
            idol.setStance(GentlemanKnightEntity.Stance.STAND);
            // onRender skips this puppet while an ArenaKnightEntity is among the field units.
            CROWD.add(new Spectator(idol, b.m_82520_(7.2, 0, -1.0), -90, -1, Kind.STILL, r));
        }
        // A wandering trader and its llama, strolling the front row.
        LivingEntity wander = EntityType.f_20494_.m_20615_(level);
        // The two walkers start 2 degrees apart and use the same swing formula in walk(), so they
        // keep that gap as they move.
        if (wander != null) CROWD.add(new Spectator(wander, ArenaVenue.seat(0, -120), -120, -1, Kind.WALKER, r));
        LivingEntity packbeast = EntityType.f_20488_.m_20615_(level);
        if (packbeast != null) CROWD.add(new Spectator(packbeast, ArenaVenue.seat(0, -122), -122, -1, Kind.WALKER, r));

        // Gives each puppet its own negative value counting down from -0x60000, so no two puppets
        // in the list share one.
        for (int i = 0; i < CROWD.size(); i++) CROWD.get(i).puppet.m_20234_(-0x60000 - i);
        LogUtils.getLogger().info("Ember arena crowd: {} on the stands", CROWD.size());
    }

    private static boolean aisle(double arc) {
        // Aisles repeat every 22.5 degrees, counted from -11.25: the ones the venue lays.
        return ArenaVenue.aisle(arc);
    }

    /**
     * Null puppets (a failed create) are dropped silently, so CROWD holds only non-null entities
     * and counts can vary.
     */
    private static void add(LivingEntity e, int ring, double arc, int section, Kind kind, RandomSource r) {
        if (e == null) return;
        CROWD.add(new Spectator(e, ArenaVenue.seat(ring, arc), arc, section, kind, r));
    }

    /**
     * pick out of 20: 0 to 8, 9 to 14, 15 to 17, 18 and 19 select the five types, so the first two
     * branches cover most seats.
     */
    private static LivingEntity illager(ClientLevel level, RandomSource r, boolean captain) {
        int pick = r.m_188503_(20);
        AbstractIllager iv;
        if (pick < 9) {
            Pillager p = EntityType.f_20513_.m_20615_(level);
            if (p != null) p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
            iv = p;
        } else if (pick < 15) {
            Vindicator v = EntityType.f_20493_.m_20615_(level);
            if (v != null) v.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
            iv = v;
        } else if (pick < 18) {
            iv = EntityType.f_20568_.m_20615_(level);
        } else if (pick == 18) {
            // This branch returns directly, so it never goes through the captain step below.
            return EntityType.f_20495_.m_20615_(level);
        } else {
            iv = EntityType.f_20459_.m_20615_(level);
        }
        // Even when offered, captaincy takes only when r.m_188503_(3) is not 0, so a ring-2
        // illager may decline and a later one is offered again.
        if (iv != null && captain && r.m_188503_(3) != 0) {
            iv.m_33075_(true);
            iv.m_8061_(EquipmentSlot.HEAD, Raid.m_37779_());
        }
        return iv;
    }

    /**
     * Picks a seated person for the theme; every theme without its own case, THRONE and KINGDOM
     * among them, falls back to villagers.
     */
    private static LivingEntity person(ClientLevel level, RandomSource r, ArenaTheme th) {
        return switch (th) {
            case NETHER -> {
                // When l.m_188503_(5) is 0 the case yields another type and skips the piglin
                // set-up below.
                if (r.m_188503_(5) == 0) yield EntityType.f_20531_.m_20615_(level);
                Piglin piglin = EntityType.f_20511_.m_20615_(level);
                if (piglin != null) {
                    piglin.m_34670_(true);
                    if (r.m_188499_()) piglin.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42430_));
                    if (r.m_188503_(8) == 0) piglin.m_6863_(true);
                }
                yield piglin;
            }
            case END -> r.m_188503_(3) == 0
                    ? EntityType.f_20521_.m_20615_(level)
                    : EntityType.f_20566_.m_20615_(level);
            case OCEAN -> r.m_188503_(4) == 0
                    ? EntityType.f_20490_.m_20615_(level)
                    : EntityType.f_20562_.m_20615_(level);
            default -> villager(level, r);
        };
    }

    /**
     * One pick is drawn before the switch, so each call consumes the same number of draws whatever
     * the theme.
     */
    private static LivingEntity local(ClientLevel level, RandomSource r, ArenaTheme th) {
        int pick = r.m_188503_(6);
        return switch (th) {
            case NETHER -> switch (pick) {
                case 0 -> EntityType.f_20482_.m_20615_(level);
                case 1 -> {
                    Hoglin h = EntityType.f_20456_.m_20615_(level);
                    if (h != null) {
                        // Both flags are applied only when the create returned a Hoglin.
                        h.m_34564_(true);
                        h.m_6863_(true);
                    }
                    yield h;
                }
                case 2 -> EntityType.f_20468_.m_20615_(level);
                case 3 -> EntityType.f_20551_.m_20615_(level);
                case 4 -> EntityType.f_20497_.m_20615_(level);
                default -> EntityType.f_20482_.m_20615_(level);
            };
            case END -> switch (pick) {
                // In END, picks 0 and 1 share one type, and picks 4 and 5 fall to the default.
                case 0, 1 -> EntityType.f_20567_.m_20615_(level);
                case 2 -> EntityType.f_20509_.m_20615_(level);
                case 3 -> EntityType.f_217014_.m_20615_(level);
                default -> EntityType.f_20566_.m_20615_(level);
            };
            default -> switch (pick) {
                case 0 -> EntityType.f_147034_.m_20615_(level);
                case 1 -> EntityType.f_147039_.m_20615_(level);
                case 2 -> EntityType.f_20559_.m_20615_(level);
                case 3 -> EntityType.f_20516_.m_20615_(level);
                case 4 -> EntityType.f_20489_.m_20615_(level);
                default -> EntityType.f_20455_.m_20615_(level);
            };
        };
    }

    private static LivingEntity villager(ClientLevel level, RandomSource r) {
        Villager v = EntityType.f_20492_.m_20615_(level);
        if (v == null) return null;
        // Every profession and type, folk in every kind of work, every kind of skin.
        List<VillagerProfession> jobs = BuiltInRegistries.f_256735_.m_123024_().toList();
        List<VillagerType> skins = BuiltInRegistries.f_256934_.m_123024_().toList();
        v.m_34375_(v.m_7141_()
                .m_35565_(jobs.get(r.m_188503_(jobs.size())))
                .m_35567_(skins.get(r.m_188503_(skins.size()))));
        // Applies age -24000 when r.m_188503_(9) is 0.
        if (r.m_188503_(9) == 0) v.m_146762_(-24000);
        return v;
    }

    /**
     * here holds the kinds allowed in this gathering, so only those cases can be chosen; a value
     * of 13 lands in default.
     */
    private static LivingEntity beast(ClientLevel level, RandomSource r, double seatArc, List<Integer> here) {
        LivingEntity mob = switch (here.get(r.m_188503_(here.size()))) {
            case 0 -> EntityType.f_20557_.m_20615_(level);
            case 1 -> {
                Sheep sheep = EntityType.f_20520_.m_20615_(level);
                // Sheep on arcs whose cosine is negative, meaning more than 90 degrees from 0, get
                // RED; the rest get BLUE or LIGHT_BLUE by a coin draw.
                if (sheep != null) sheep.m_29855_(Math.cos(Math.toRadians(seatArc)) < 0
                        ? DyeColor.RED : r.m_188499_() ? DyeColor.BLUE : DyeColor.LIGHT_BLUE);
                yield sheep;
            }
            case 2 -> EntityType.f_20510_.m_20615_(level);
            case 3 -> EntityType.f_20555_.m_20615_(level);
            case 4 -> EntityType.f_20553_.m_20615_(level);
            case 5 -> EntityType.f_147035_.m_20615_(level);
            case 6 -> EntityType.f_20517_.m_20615_(level);
            case 7 -> EntityType.f_20504_.m_20615_(level);
            case 8 -> EntityType.f_20499_.m_20615_(level);
            case 9 -> EntityType.f_20507_.m_20615_(level);
            case 10 -> EntityType.f_20514_.m_20615_(level);
            case 11 -> EntityType.f_20466_.m_20615_(level);
            case 12 -> EntityType.f_20505_.m_20615_(level);
            default -> EntityType.f_217012_.m_20615_(level);
        };
        // Any AgeableMob from the switch may get age -24000 when r.m_188503_(6) is 0.
        if (mob instanceof AgeableMob young && r.m_188503_(6) == 0) young.m_146762_(-24000);
        return mob;
    }

    // ===================================================================
    // Ambient motion
    // ===================================================================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at END only, so the decay below happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Excitement leaks away.
        for (int i = 0; i < 3; i++) EXCITE[i] = Math.max(0f, EXCITE[i] - 0.012f);
        // During the opening and intermissions the wave runs the ring.
        EmberTournamentPacket s = ArenaSeries.state();
        boolean wave = ArenaSeries.active() && s != null
                && (s.stage() == EmberArenaKinds.Stage.INTERMISSION || s.stage() == EmberArenaKinds.Stage.OPENING);
        if (wave) {
            // The start time is latched only on the first tick of a wave stage, so the wave keeps
            // running smoothly through that stage.
            if (waveAt < 0) waveAt = Util.m_137550_();
        } else {
            // Clearing to -1 means the next OPENING or INTERMISSION starts a new lap from -180
            // degrees.
            waveAt = -1;
        }
    }

    // ===================================================================
    // Rendering
    // ===================================================================

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // All drawing happens at AFTER_ENTITIES, and the refill below is also driven from here
        // rather than from the tick.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!shown() || mc.f_91073_ == null) return;
        // A fresh tournament dresses the seats for itself.
        if (ArenaSeries.active() && !wasSeries && ArenaSeries.state() != null) {
            seriesSalt = ArenaSeries.state().crowdSeed();
        }
        wasSeries = ArenaSeries.active();
        // A new bout or theme brings different folk to the same seats.
        if (madeFor != mc.f_91073_ || bout() != filledBout || filledTheme != ArenaTheme.now()) fill(mc.f_91073_);

        Vec3 cam = event.getCamera().m_90583_();
        Frustum frustum = event.getFrustum();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        float pt = event.getPartialTick();
        // Animation time is world ticks plus the partial tick, while wave and focus timing use
        // wall-clock milliseconds.
        float t = mc.f_91073_.m_46467_() + pt;
        long ms = Util.m_137550_();

        // An unexpired look() focus wins; otherwise eyes follow action().
        Vec3 focus = interest != null && ms < interestUntil ? interest : action();
        // The wave's position around the ring, in degrees.
        double waveDegree = waveAt < 0 ? Double.NaN
                : ((ms - waveAt) / 1000.0 * 70.0) % 360.0 - 180.0;

        // The flag switched off here is switched back on in the outer finally, so an exception
        // from any puppet cannot leave it off.
        dispatcher.m_114468_(false);
        boolean statued = knightOnField(mc);
        try {
        for (Spectator sp : CROWD) {
            LivingEntity e = sp.puppet;
            // The stands' knight stays hidden while an arena knight is out on the field.
            if (statued && e instanceof GentlemanKnightEntity) continue;
            Vec3 seat = sp.seat;
            if (sp.kind == Kind.WALKER) seat = walk(sp, ms);
            // The type's default size placed at the seat, padded by 1 block up and down and 0.5
            // sideways to leave room for bobbing and head movement when culling.
            AABB box = e.m_6095_().m_20680_()
                    .m_20393_(seat).m_82377_(0.5, 1.0, 0.5);
            if (frustum != null && !frustum.m_113029_(box)) continue;

            // Ambient excitement applies to everyone; a section spectator also takes its side's
            // slot, whichever is higher.
            float excite = Math.max(EXCITE[2], sp.section >= 0 ? EXCITE[sp.section] : 0f);
            if (!Double.isNaN(waveDegree)) {
                double dist = Math.abs(Mth.m_14175_(sp.degrees - waveDegree));
                // Wave excitement falls linearly to 0 over 14 degrees; m_14175_ wraps the
                // difference so spectators near ±180 are measured the short way. For example 7
                // degrees away gives 0.5.
                excite = Math.max(excite, (float) Math.max(0, 1.0 - dist / 14.0));
            }
            // The clamp stops a keen value above 1 from pushing excite past 1.
            excite = Mth.m_14036_(excite * sp.keen, 0f, 1f);

            double bob = 0;
            if (sp.kind == Kind.LEGION || sp.kind == Kind.PERSON) {
                // The lower clamp at 0 means these spectators only rise above the seat; with
                // excite 0 the bob is 0, so calm Legion and person spectators sit still.
                bob = Math.max(0, Mth.m_14031_(t * 0.55f + sp.phase)) * 0.38 * excite;
            } else if (sp.kind == Kind.BEAST) {
                // Beasts hop at a faster rate but with about half the person height factor, 0.20
                // against 0.38.
                bob = Math.max(0, Mth.m_14031_(t * 0.7f + sp.phase)) * 0.20 * excite;
            } else if (sp.kind == Kind.FLOATER) {
                bob = Mth.m_14031_(t * 0.05f + sp.phase) * 0.25 + 0.0; // lazy bobbing, whatever the excitement
            }
            Vec3 at = seat.m_82520_(0, bob, 0);

            // Heads turn toward the focus, at most 60 degrees off facing the middle.
            Vec3 eyes = at.m_82520_(0, e.m_20206_() * 0.85, 0);
            Vec3 look = focus.m_82546_(eyes);
            // atan2 of the z and x offsets to the middle, minus 90, gives the yaw that faces the
            // middle of the arena.
            float wantYaw = (float) Math.toDegrees(Math.atan2(
                    ArenaVenue.middle().f_82481_ - at.f_82481_, ArenaVenue.middle().f_82479_ - at.f_82479_)) - 90f; // face the middle
            float headWant = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.295776F) - 90f;
            // The head offset is wrapped into range and clamped to ±60 degrees of that facing, so
            // a focus behind a spectator leaves its head turned only 60 degrees.
            headWant = Mth.m_14036_(Mth.m_14177_(headWant - wantYaw), -60f, 60f);
            // Pitch is the negated elevation angle of the focus relative to the horizontal
            // distance, so a focus below the eyes gives a positive pitch.
            float pitch = (float) (-(Mth.m_14136_(look.f_82480_,
                    Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)) * 57.295776F));

            // Walkers' bodies face along the rail while their heads still turn toward the focus,
            // relative to the middle-facing yaw.
            placePuppet(e, at, sp.kind == Kind.WALKER ? walkYaw(sp, ms) : wantYaw, wantYaw + headWant, pitch);
            // The counter is world time plus phase*10, up to about 62 ticks apart, so puppets of
            // the same type start from different points.
            e.f_19797_ = (int) t + (int) (sp.phase * 10);

            if (sp.kind == Kind.WALKER) {
                e.f_267362_.m_267566_(0.35f, 0.4f); // legs going down the road
            }
            if (sp.kind == Kind.WARDEN && e instanceof WardenTendrilAccessor tn) {
                // Uses the raw ambient and stronger side slots, not this spectator's excite. For
                // example ambient 0.55 and side 1.0 give round(5.5 + 4) = 10.
                int u = Math.round(EXCITE[2] * 10f + Math.max(EXCITE[0], EXCITE[1]) * 4f);
                tn.fantasyweapons$setTendrilO(tn.fantasyweapons$getTendril());
                // The value is clamped to 0..10 and forced to 0 on two of every four ticks, making
                // the tendrils pulse; the old value is copied first so the renderer has both.
                tn.fantasyweapons$setTendril(Mth.m_14045_(u, 0, 10) * ((int) t % 4 < 2 ? 1 : 0));
            }

            // The cheer pose is staged just before this puppet is drawn and undone in the finally
            // below, so it never carries over to other renders.
            if (sp.kind == Kind.LEGION) ArenaPoses.stageCheer(e, excite, t);
            try {
                dispatcher.m_114384_(e, at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_,
                        at.f_82481_ - cam.f_82481_, e.m_146908_(), pt, pose, buffers, 0xF000F0);
            } catch (RuntimeException ignored) {
            } finally {
                if (sp.kind == Kind.LEGION) ArenaPoses.unstage(e);
            }
        }
        } finally {
            dispatcher.m_114468_(true);
        }
        // The crowd's buffered geometry is ended here, before the water is added to the separate
        // FX buffers.
        buffers.m_109911_();
        water(pose, cam);
    }

    // ===================================================================
    // The tank's water
    // ===================================================================

    private static final RenderType WATER = Water.create();

    /**
     * Subclasses RenderType so create() can build the tank's render type from state fields
     * inherited from RenderType.
     */
    private static final class Water extends RenderType {
        private Water(String name, VertexFormat format, VertexFormat.Mode mode,
                      int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState,
                      Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        static RenderType create() {
            // Named arena_tank_water, with QUADS mode, a 1024-byte buffer and the sort flag set to
            // true.
            return RenderType.m_173215_("arena_tank_water",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1024, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /**
     * Draws five camera-relative quads around the tank's water box in one translucent colour; the
     * bottom face is left out.
     */
    private static void water(PoseStack pose, Vec3 cam) {
        AABB tank = ArenaVenue.tankWater();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        VertexConsumer out = buffers.m_6299_(WATER);
        Matrix4f pm = pose.m_85850_().m_252922_();
        // Coordinates are made relative to the camera, matching the offsets used for the puppets,
        // since the pose stack is the event's.
        float x0 = (float) (tank.f_82288_ - cam.f_82479_), y0 = (float) (tank.f_82289_ - cam.f_82480_), z0 = (float) (tank.f_82290_ - cam.f_82481_);
        float x1 = (float) (tank.f_82291_ - cam.f_82479_), y1 = (float) (tank.f_82292_ - cam.f_82480_), z1 = (float) (tank.f_82293_ - cam.f_82481_);
        // Four sides and the top; corners near the bottom are shaded darker.
        float r = 0.20f, g = 0.48f, b = 0.82f, a = 0.32f;
        float[][] faces = {
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1},
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
        };
        for (float[] f : faces) {
            for (int k = 0; k < 4; k++) {
                // Vertices more than 0.5 above the box bottom get full colour; lower ones scale
                // red and green by 0.75, leaving blue and alpha unchanged, which makes the base
                // read deeper blue.
                float h = f[k * 3 + 1] > y0 + 0.5f ? 1f : 0.75f;
                out.m_252986_(pm, f[k * 3], f[k * 3 + 1], f[k * 3 + 2])
                        .m_85950_(r * h, g * h, b, a).m_5752_();
            }
        }
        // Only the WATER batch of the FX buffers is ended here.
        buffers.m_109912_(WATER);
    }

    /** Whether an arena knight is among the units on the field. */
    private static boolean knightOnField(Minecraft mc) {
        // With no state packet or no level there is no knight, so the gentleman knight stays
        // visible.
        EmberArenaStatePacket state = EmberArenaClient.state;
        if (state == null || mc.f_91073_ == null) return false;
        for (EmberArenaStatePacket.UnitView view : state.units()) {
            // Units whose ids do not resolve in the client level are ignored.
            if (mc.f_91073_.m_6815_(view.entityId()) instanceof ArenaKnightEntity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the same coordinates into every position field it sets, and the same body yaw into
     * every yaw field, so the drawn pose does not depend on values left from the previous frame.
     */
    private static void placePuppet(LivingEntity e, Vec3 at, float bodyYaw, float headYaw, float pitch) {
        e.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        e.f_19854_ = e.f_19790_ = at.f_82479_;
        e.f_19855_ = e.f_19791_ = at.f_82480_;
        e.f_19856_ = e.f_19792_ = at.f_82481_;
        e.m_146922_(bodyYaw);
        e.f_19859_ = bodyYaw;
        e.f_20883_ = bodyYaw;
        e.f_20884_ = bodyYaw;
        // Both head yaw fields get headYaw, so the head's offset from the body is exactly the
        // clamped turn computed in onRender.
        e.f_20885_ = headYaw;
        e.f_20886_ = headYaw;
        e.m_146926_(pitch);
        e.f_19860_ = pitch;
    }

    /** The wandering trader and its llama, swinging along the front row on a slow sine of their own. */
    private static Vec3 walk(Spectator sp, long ms) {
        double speed = 0.6; // pace of their stroll
        // With speed 0.6 the sine argument t/12 grows by 0.05 per second, so one full swing takes
        // about 126 seconds.
        double t = ms / 1000.0 * speed;
        // The walker swings up to 30 degrees either side of its starting angle; the trader,
        // starting at -120, ranges from -150 to -90.
        double deg = sp.degrees + Math.sin(t / 12.0) * 30.0;
        return ArenaVenue.seat(0, deg).m_82492_(0, 0, 0);
    }

    private static float walkYaw(Spectator sp, long ms) {
        double speed = 0.6;
        double t = ms / 1000.0 * speed;
        // The cosine is the sign of the swing's rate of change, so it tells which way along the
        // rail the walker is moving.
        double dirRate = Math.cos(t / 12.0);
        double deg = sp.degrees + Math.sin(t / 12.0) * 30.0;
        // Heading tangent to the rail.
        double ang = Math.toRadians(deg + (dirRate > 0 ? 90 : -90));
        // The atan2 round trip wraps the tangent angle into -180..180 before the same -90 offset
        // used for facing the middle.
        return (float) Math.toDegrees(Math.atan2(Math.sin(ang), Math.cos(ang))) - 90f;
    }

    /** The centre of the living units on the field, a block up; otherwise the arena's middle. */
    private static Vec3 action() {
        Minecraft mc = Minecraft.m_91087_();
        EmberArenaStatePacket s = EmberArenaClient.state;
        // Without a state packet or a level, eyes go to the arena's middle.
        if (s == null || mc.f_91073_ == null) return ArenaVenue.middle();
        Vec3 sum = Vec3.f_82478_;
        int n = 0;
        for (EmberArenaStatePacket.UnitView v : s.units()) {
            Entity e = mc.f_91073_.m_6815_(v.entityId());
            // Only units that resolve to a LivingEntity passing m_6084_() are averaged, so units
            // whose ids do not resolve drop out of the centre.
            if (e instanceof LivingEntity lv && lv.m_6084_()) {
                sum = sum.m_82549_(e.m_20182_());
                n++;
            }
        }
        if (n == 0) {
            // During a draw, glance between the two coaches every few seconds.
            EmberTournamentPacket st = ArenaSeries.state();
            if (ArenaSeries.active() && st != null
                    && st.stage() == EmberArenaKinds.Stage.DRAW) {
                // Alternates every 4000 ms: even quotients of the time divided by 4000 pick the
                // left coach and odd ones the right.
                return ArenaCoaches.head(Util.m_137550_() / 4000L % 2 == 0
                        ? EmberArenaKinds.Side.LEFT
                        : EmberArenaKinds.Side.RIGHT);
            }
            return ArenaVenue.middle();
        }
        // Averages the positions, for example units at x 0 and x 10 give x 5, then lifts the
        // result by one block.
        return sum.m_82490_(1.0 / n).m_82520_(0, 1, 0);
    }
}
