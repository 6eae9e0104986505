/*
 * Drives an unattended screenshot run on the client. The run starts when the title screen first
 * appears and the output-directory variable is set: it deletes and recreates a dedicated creative
 * world, then a stage machine on client ticks stages the champions, the King and three zombie
 * marks on the integrated server. It then builds the ordered Step list and plays it through a
 * client-only armor stand used as the camera. Each step queues its server action onto the server
 * thread and hands its client cues straight to LegionArts, while a server-tick hook runs whichever
 * motion ticker the latest server action installed. After the last step, or a timeout, it leaves
 * the world, deletes it and shuts the client down.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingWeapons;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.networking.LegionArtPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camera script for the champions' arts: stages the legion champions, the King and a few
 * zombie marks in a fresh flat world, feeds each art's cue straight to the client handler
 * and saves screenshots of the named frames.
 *
 * Runs only when {@code FW_CHAMPION_ARTS_PREVIEW} names an output directory; each shot lands
 * there as a PNG.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ChampionArtsPreview {
    /**
     * Read once, on the first title screen that fires the init event. The value is used as a path,
     * and the directory is created with any missing parents before the world is made.
     */
    private static final String ENV = "FW_CHAMPION_ARTS_PREVIEW";
    /**
     * Save-folder name of the scratch world. It is deleted before creation in onScreenInit and
     * again in stage 3 after the run, so each run starts from a save that did not exist.
     */
    private static final String WORLD = "zz_fw_champion_arts_preview";
    /**
     * Entity id under which the camera stand is added to the client level in stage 1. The stand is
     * created on the client only, so the integrated server has no entity for it.
     */
    private static final int CAMERA_ID = -464646;

    private ChampionArtsPreview() {
    }

    /**
     * One scripted beat. shot names the PNG written when the beat's wait runs out, or is null for
     * a beat that is not captured. eye and look place and aim the camera, server runs on the
     * server thread through onServer, and client runs on the client thread when the beat starts.
     * delay is how many client ticks the beat holds, raised to at least 1 by next.
     */
    private record Step(@Nullable String shot, Vec3 eye, Vec3 look,
            @Nullable Consumer<ServerLevel> server, @Nullable Consumer<Minecraft> client, int delay) {
    }

    /**
     * Output directory, set once in onScreenInit. Both tick handlers return early while it is
     * null, so in an ordinary session neither the stage machine nor the tickers do anything.
     */
    private static Path out;
    /**
     * Set before the world is created so a later title-screen init, such as after the world is
     * left, cannot start a second run.
     */
    private static boolean started;
    /**
     * Built in stage 1 rather than at class load, because every position inside it is computed
     * from ground at the moment steps() runs.
     */
    private static List<Step> steps;
    /**
     * Index of the playing step. It starts at -1 so the first call to next moves to 0, and running
     * past the last index hands over to leave.
     */
    private static int index = -1;
    /**
     * Client-tick countdown shared by three stages: the 60-tick settle wait of stage 1, each
     * step's delay in stage 2, and the 40-tick wait after leaving in stage 3.
     */
    private static int wait;
    /**
     * 0 stages the scene, 1 settles and builds, 2 plays steps, 3 waits after leaving, and 4 is
     * finished. onClientTick ignores every tick once the stage passes 3.
     */
    private static int stage;
    /**
     * Counts client ticks from the start of the run. Past 24000 while still before stage 3, leave
     * is forced, so a step list that never finishes still ends the run.
     */
    private static int timeout;
    /**
     * Client-only armor stand that the view is switched to. frame repositions it on every tick of
     * stage 2, and leave switches the view back to the player.
     */
    private static ArmorStand camera;
    /**
     * Y of the player's feet, written when the stage-0 setup runs on the server thread and read on
     * the client thread by at and grounded, hence volatile. Every stage position is built on it.
     */
    private static volatile double ground;
    /**
     * The current per-server-tick motion, fed the overworld game time by onServerTick. Only one is
     * held: installing a new ticker replaces the old one, and place or an explicit null stops
     * motion.
     */
    @Nullable private static volatile LongConsumer ticker;

    /**
     * The y argument is a height above ground. For example, grounded(10.0, 2.2, 14.0) with ground
     * at 4.0 gives y 6.2.
     */
    private static Vec3 grounded(double x, double y, double z) {
        return new Vec3(x, ground + y, z);
    }

    /**
     * Lane x positions of the moon champion, the fox and the guard, all in the row at z 18.5; each
     * .5 lands on a block centre. spawn faces all three with yaw 180, toward negative z.
     */
    private static final double MOON_X = 4.5, FOX_X = 13.5, JIN_X = -5.5, ROW_Z = 18.5;
    /**
     * The primary zombie mark, 8 blocks from the row on the side the champions face. It sits
     * between the moon and fox lanes in x.
     */
    private static final double MARK_X = 8.5, MARK_Z = 10.5;
    /**
     * The King's spot, 11 blocks east of the fox lane and 6 blocks nearer the mark row than the
     * champions.
     */
    private static final double KING_X = 24.5, KING_Z = 12.5;

    // The shot list: each step may run something on the server and fire a cue on the client,
    // then waits its delay; a named step is captured when that wait runs out.
    private static List<Step> steps() {
        // The list is filled in play order: the blessing, curse, moon, veil, rescue, parry, dash
        // and escape arts here, then the helper methods append their arts in call order.
        var s = new ArrayList<Step>();
        // Shared camera pairs. moonEye sits 5.5 east and 4.5 north of the moon lane, wideEye looks
        // down from 7 above over the row and the marks, and foxEye sits 5.5 west and 4.5 north of
        // the fox lane.
        Vec3 moonEye = grounded(10.0, 2.2, 14.0), moonLook = grounded(4.5, 1.3, 18.5);
        Vec3 wideEye = grounded(20.5, 7.0, 5.5), wideLook = grounded(7.5, 1.5, 14.5);
        Vec3 foxEye = grounded(8.0, 2.2, 14.0), foxLook = grounded(13.5, 1.2, 18.5);

        // Blessing.
        s.add(new Step("00_rest", wideEye, wideLook, null, null, 40));
        // The blessing is centred on the moon lane at both ends, with moon, fox and mark as
        // victims. ids drops any of them not found on the client, so the cue still plays with
        // fewer targets.
        s.add(new Step(null, wideEye, wideLook, null, mc -> cue(mc, moon(mc), LegionArtPacket.Cue.BLESSING,
                0, 0, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z), ids(moon(mc), fox(mc), mark(mc))), 8));
        s.add(new Step("01_blessing_08", wideEye, wideLook, null, null, 10));
        // A one-tick beat from moonEye adds a close shot straight after the wide one without
        // changing the overall timing much.
        s.add(new Step("01_blessing_18", moonEye, moonLook, null, null, 1));
        s.add(new Step(null, wideEye, wideLook, null, null, 40));

        // Curse, once for each landing kind.
        for (int kind : new int[]{3, 0}) {
            // The flight is cued from the moon lane to the mark. Its camera stands 3 blocks north
            // of the mark and looks past it toward the row.
            s.add(new Step(null, grounded(MARK_X, 2.4, MARK_Z - 3.0), grounded(MARK_X - 2.0, 0.8, MARK_Z + 4.0),
                    null, mc -> cue(mc, moon(mc), LegionArtPacket.Cue.CURSE, 40, 0, at(MOON_X, ROW_Z),
                            at(MARK_X, MARK_Z), ids(mark(mc))), 12));
            s.add(new Step("02_curse" + kind + "_12", grounded(MARK_X, 2.4, MARK_Z - 3.0), grounded(MARK_X - 2.0, 0.8, MARK_Z + 4.0),
                    null, null, 22));
            s.add(new Step("02_curse" + kind + "_34", grounded(MARK_X + 3.0, 2.2, MARK_Z - 3.5), grounded(MARK_X, 0.3, MARK_Z),
                    null, null, 6));
            // The landing is cued 12 + 22 + 6 = 40 client ticks after the flight cue, matching the
            // flight's 40-tick duration, and carries the loop's kind as aux.
            s.add(new Step(null, grounded(MARK_X + 3.0, 2.2, MARK_Z - 3.5), grounded(MARK_X, 0.3, MARK_Z),
                    null, mc -> cue(mc, moon(mc), LegionArtPacket.Cue.CURSE_LAND, 0, kind, at(MARK_X, MARK_Z),
                            at(MARK_X, MARK_Z), ids(mark(mc))), 1));
            s.add(new Step("02_curse" + kind + "_land1", grounded(MARK_X + 3.0, 2.2, MARK_Z - 3.5), grounded(MARK_X, 0.3, MARK_Z),
                    null, null, 4));
            s.add(new Step("02_curse" + kind + "_land5", grounded(MARK_X + 3.0, 2.2, MARK_Z - 3.5), grounded(MARK_X, 0.3, MARK_Z),
                    null, null, 30));
        }

        // Full moon, then the broken moon.
        fullMoon(s, false, moonEye, moonLook, wideEye, wideLook);
        fullMoon(s, true, moonEye, moonLook, wideEye, wideLook);

        // Veil.
        Vec3 veilEye = grounded(12.5, 3.5, 9.5), veilLook = grounded(MOON_X, 2.0, ROW_Z);
        // The 246-tick veil spans the six beats that follow. The beats before the last one add up
        // to 10 + 14 + 9 + 27 + 60 + 116 = 236 ticks from this cue.
        s.add(new Step(null, veilEye, veilLook, null, mc -> cue(mc, moon(mc), LegionArtPacket.Cue.VEIL,
                246, 0, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 10));
        // Same eye as moonEye, but aimed 1.2 higher so the frame reaches up the beam.
        s.add(new Step("05_veil_010_beam", moonEye, moonLook.m_82520_(0.0, 1.2, 0.0), null, null, 14));
        s.add(new Step("05_veil_024_gather", moonEye, moonLook.m_82520_(0.0, 1.2, 0.0), null, null, 9));
        s.add(new Step("05_veil_033_bloom", veilEye, veilLook, null, null, 27));
        s.add(new Step("05_veil_060_hold", veilEye, veilLook, null, null, 60));
        // The inside shot puts the eye 2 east and 3 north of the moon lane, looking back past her
        // into the veil.
        s.add(new Step("05_veil_120_inside", grounded(MOON_X + 2.0, 1.7, ROW_Z - 3.0),
                grounded(MOON_X - 3.0, 2.5, ROW_Z + 4.0), null, null, 116));
        s.add(new Step("05_veil_236_dissolve", veilEye, veilLook, null, null, 30));

        // Rescue, cast on the fox and then on the caster herself.
        Vec3 resEye = grounded(MARK_X + 0.5, 3.2, MARK_Z);
        Vec3 resLook = grounded(11.0, 1.6, ROW_Z);
        // RESCUE is cued twice with 300 and aux 30. The first cue runs from the moon lane to the
        // fox with the fox as victim. The later one uses the moon lane at both ends with the moon
        // champion as her own victim.
        s.add(new Step(null, resEye, resLook, null, mc -> cue(mc, moon(mc), LegionArtPacket.Cue.RESCUE,
                300, 30, at(MOON_X, ROW_Z), at(FOX_X, ROW_Z), ids(fox(mc))), 8));
        s.add(new Step("05r_rescue_08_call", resEye, resLook, null, null, 12));
        s.add(new Step("05r_rescue_20_crescent", foxEye, foxLook.m_82520_(0.0, 1.0, 0.0), null, null, 12));
        s.add(new Step("05r_rescue_32_bloom", foxEye, foxLook.m_82520_(0.0, 1.0, 0.0), null, null, 40));
        s.add(new Step("05r_rescue_72_blessing", foxEye, foxLook.m_82520_(0.0, 1.0, 0.0), null, null, 40));
        s.add(new Step(null, moonEye, moonLook, null, mc -> cue(mc, moon(mc), LegionArtPacket.Cue.RESCUE,
                300, 30, at(MOON_X, ROW_Z), at(MOON_X, ROW_Z), ids(moon(mc))), 14));
        s.add(new Step("05r_rescue_self_14", moonEye, moonLook.m_82520_(0.0, 1.0, 0.0), null, null, 20));

        // Parry stance with a plain sword in hand.
        s.add(new Step(null, foxEye, foxLook, server -> {
            // Swaps a vanilla item into the fox's main hand for the parry sequence. The next place
            // puts SPIRIT_FOX back.
            OldKingdomLegionEntity f = serverChampion(server, OldKingdomLegionKind.HUGUAN);
            if (f != null) {
                f.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            }
        }, mc -> cue(mc, fox(mc), LegionArtPacket.Cue.PARRY_STANCE, 20, 0, at(FOX_X, ROW_Z), at(FOX_X, ROW_Z)), 8));
        s.add(new Step("06_guard_08", foxEye, foxLook, null, null, 3));
        // Parry and the counter that follows it.
        s.add(new Step(null, foxEye, foxLook, server -> counterTicker(server), mc -> {
            Vec3 fox = at(FOX_X, ROW_Z);
            cue(mc, fox(mc), LegionArtPacket.Cue.PARRY, 0, 0,
                    fox.m_82520_(0.0, 1.3, -0.9), fox.m_82520_(0.0, 1.3, -0.9));
            cue(mc, fox(mc), LegionArtPacket.Cue.COUNTER, 3, 1, fox, new Vec3(0, 0, -1));
        }, 1));
        s.add(new Step("06_parry_01", foxEye, foxLook, null, null, 2));
        s.add(new Step("06_coil_06", foxEye, foxLook, null, null, 6));
        s.add(new Step("06_coil_11", foxEye, foxLook, null, null, 4));
        // The counter shots switch to an eye south-west of the fox's path, so the camera looks
        // along the ground the counter covers.
        s.add(new Step("06_counter_s1", grounded(10.5, 3.0, 14.5),
                grounded(14.5, 0.5, 21.0), null, null, 2));
        s.add(new Step("06_counter_s3", grounded(10.5, 3.0, 14.5),
                grounded(14.5, 0.5, 21.0), null, null, 3));
        s.add(new Step("06_counter_s6_side", grounded(9.0, 1.4, 22.0),
                grounded(13.5, 0.6, 23.7), null, null, 3));
        s.add(new Step("06_counter_13_front", grounded(14.5, 1.3, 27.5),
                grounded(13.5, 0.6, 23.7), null, null, 20));
        // place clears the counter ticker and returns the fox and the moon champion to their lanes
        // with their own weapons. END closes the art on the client handler.
        s.add(new Step(null, foxEye, foxLook, server -> place(server), mc -> cue(mc, fox(mc),
                LegionArtPacket.Cue.END, 0, 0, at(FOX_X, ROW_Z), at(FOX_X, ROW_Z)), 20));

        // Shadow dash: ready, locked, then the dash past the mark.
        Vec3 dashEye = grounded(FOX_X + 6.0, 4.5, ROW_Z - 3.0);
        Vec3 dashLook = grounded(MARK_X + 2.5, 0.8, MARK_Z + 4.0);
        // Computed once here from the ground value at build time. The ready cues, the dash cue and
        // the server ticker all use this same end point.
        Vec3 dashTo = shadowEnd();
        // SHADOW_READY is sent twice: first for 12 ticks with aux 0, then after six ticks for 4
        // ticks with aux 1, before the dash itself.
        s.add(new Step(null, dashEye, dashLook, null, mc -> cue(mc, fox(mc), LegionArtPacket.Cue.SHADOW_READY,
                12, 0, at(FOX_X, ROW_Z), dashTo), 6));
        s.add(new Step("07_shadow_06_ready", dashEye, dashLook, null, null, 2));
        s.add(new Step(null, dashEye, dashLook, null, mc -> cue(mc, fox(mc), LegionArtPacket.Cue.SHADOW_READY,
                4, 1, at(FOX_X, ROW_Z), dashTo), 3));
        // This named beat also starts the dash. The server ticker moves the fox over six server
        // ticks while the client plays SHADOW_DASH for 6, and this beat is captured two ticks
        // later.
        s.add(new Step("07_shadow_11_locked", dashEye, dashLook, server -> dashTicker(server, dashTo),
                mc -> cue(mc, fox(mc), LegionArtPacket.Cue.SHADOW_DASH, 6, 0, at(FOX_X, ROW_Z), dashTo), 2));
        s.add(new Step("07_shadow_dash02", dashEye, dashLook, null, null, 2));
        s.add(new Step("07_shadow_dash04", dashEye, dashLook, null, null, 4));
        s.add(new Step("07_shadow_dash08", dashEye, dashLook, null, null, 5));
        // The last dash shot is framed from 3 east and 3 north of the dash end, 2 above ground.
        s.add(new Step("07_shadow_dash13", grounded(dashTo.f_82479_ + 3.0, 2.0, dashTo.f_82481_ - 3.0),
                grounded(dashTo.f_82479_, 1.0, dashTo.f_82481_), null, null, 20));
        // Resets positions and weapons after the dash, the same way the counter sequence ends.
        s.add(new Step(null, foxEye, foxLook, server -> place(server), mc -> cue(mc, fox(mc),
                LegionArtPacket.Cue.END, 0, 0, at(FOX_X, ROW_Z), at(FOX_X, ROW_Z)), 20));

        // Escape leap, then the volley loosed from where it lands.
        Vec3 escapeTo = grounded(19.5, 0.0, 24.5);
        Vec3 escapeEye = grounded(22.5, 3.0, 15.5), escapeLook = grounded(16.5, 1.6, 21.5);
        // The escape ticker and ESCAPE both last nine ticks. The volley is cued 2 + 2 + 2 + 5 = 11
        // client ticks later, when the ticker's progress is already capped at 1, and it is loosed
        // from 1.6 above the landing spot.
        s.add(new Step(null, escapeEye, escapeLook, server -> escapeTicker(server, escapeTo),
                mc -> cue(mc, fox(mc), LegionArtPacket.Cue.ESCAPE, 9, 0,
                        at(FOX_X, ROW_Z), escapeTo), 2));
        s.add(new Step("08_escape_02", escapeEye, escapeLook, null, null, 2));
        s.add(new Step("08_escape_04", escapeEye, escapeLook, null, null, 2));
        s.add(new Step("08_escape_06", escapeEye, escapeLook, null, null, 5));
        s.add(new Step(null, escapeEye, escapeLook, null, mc -> cue(mc, fox(mc),
                LegionArtPacket.Cue.ESCAPE_VOLLEY, 3, 0,
                escapeTo.m_82520_(0.0, 1.6, 0.0), escapeTo.m_82520_(0.0, 1.6, 0.0),
                ids(mark(mc), moon(mc))), 1));
        s.add(new Step("08_volley_01", wideEye, wideLook, null, null, 2));
        s.add(new Step("08_volley_03", wideEye, wideLook, null, null, 2));
        s.add(new Step("08_volley_05", wideEye, wideLook, null, null, 20));

        // Each helper appends to the same list in this order, so the barrage plays first and the
        // maneuvers last before the final rest.
        barrage(s);
        king(s);
        guards(s);
        duels(s);
        maneuvers(s);

        // The closing rest beat runs place once more, so the last frame shows the fox and the moon
        // champion back in their lanes.
        s.add(new Step("99_rest_after", wideEye, wideLook, server -> place(server),
                mc -> cue(mc, fox(mc), LegionArtPacket.Cue.END, 0, 0, at(FOX_X, ROW_Z), at(FOX_X, ROW_Z)), 30));

        // FW_CHAMPION_ARTS_PREVIEW_ONLY=name|name captures only shots whose name contains one of
        // the parts; the other steps still play, uncaptured.
        String filter = System.getenv("FW_CHAMPION_ARTS_PREVIEW_ONLY");
        if (filter != null && !filter.isBlank()) {
            var kept = new ArrayList<Step>();
            for (Step st : s) {
                // Unnamed beats are kept as they are. A named beat is kept if any bar-separated
                // part occurs in its name: "veil|clash" keeps 05_veil_010_beam and 14_clash_01 but
                // not 10_step_02_gather.
                boolean keep = st.shot == null || Arrays.stream(filter.split("\\|")).anyMatch(st.shot::contains);
                // A dropped shot becomes the same beat with a null name. Camera moves, actions and
                // delays stay the same, so kept shots land at the same tick as in a full run.
                kept.add(keep ? st : new Step(null, st.eye, st.look, st.server, st.client, st.delay));
            }
            s = kept;
        }

        return s;
    }

    /**
     * Appends the moon champion's step and mirror arts, then the guard's brace, block, bash and
     * charge, in that order.
     */
    private static void guards(List<Step> s) {
        Vec3 moon = at(MOON_X, ROW_Z);
        // End point of the moon step, 5 west and 4 south of the moon lane.
        Vec3 step = at(MOON_X - 5.0, ROW_Z + 4.0);
        Vec3 stepIn = grounded(MOON_X + 4.5, 3.4, 12.0);
        Vec3 stepLook = grounded(MOON_X - 2.5, 0.8, ROW_Z + 2.0);
        // Moon step: the cue plays the move, the server step moves the champion to its end point.
        s.add(new Step(null, stepIn, stepLook, null, mc -> cue(mc, moon(mc), LegionArtPacket.Cue.MOON_STEP,
                8, 0, moon, step), 2));
        s.add(new Step("10_step_02_gather", stepIn, stepLook, null, null, 3));
        // The champion is teleported to the end point at the start of this beat, 2 + 3 = 5 client
        // ticks after MOON_STEP begins, facing yaw 140.
        s.add(new Step("10_step_05_travel", stepIn, stepLook,
                server -> {
                    OldKingdomLegionEntity m = serverChampion(server, OldKingdomLegionKind.YUESHEN);
                    if (m != null) {
                        put(m, step, 140.0f);
                    }
                }, null, 4));
        s.add(new Step("10_step_09_formed", stepIn, stepLook, null, null, 6));
        s.add(new Step("10_step_15_crescent", stepIn, stepLook, null, null, 7));
        // The burst is cued at the starting lane. place, two beats later, moves the champion back
        // there.
        s.add(new Step(null, stepIn, stepLook, null, mc -> cue(mc, moon(mc),
                LegionArtPacket.Cue.MOON_STEP_BURST, 0, 0, moon, moon), 2));
        s.add(new Step("10_burst_02", stepIn, stepLook, null, null, 4));
        s.add(new Step("10_burst_06", stepIn, stepLook, null, null, 20));
        s.add(new Step(null, stepIn, stepLook, server -> place(server), null, 20));

        // Mirror stance and the reflection toward the mark.
        Vec3 mirrorLook = grounded(MOON_X, 1.4, 18.0);
        Vec3 mirrorEye = grounded(MOON_X + 3.5, 2.0, 13.0);
        // MIRROR_STANCE holds for 24 ticks facing negative z. The reflection is cued 7 + 2 + 2 =
        // 11 ticks in.
        s.add(new Step(null, mirrorEye, mirrorLook, null, mc -> cue(mc, moon(mc),
                LegionArtPacket.Cue.MIRROR_STANCE, 24, 0, moon, new Vec3(0, 0, -1)), 7));
        s.add(new Step("11_mirror_07", mirrorEye, mirrorLook, null, null, 2));
        s.add(new Step("11_mirror_09_side", grounded(MOON_X + 4.5, 1.6, 17.0),
                grounded(MOON_X, 1.3, 18.0), null, null, 2));
        // The reflection runs from 1.3 up and 0.8 north of the moon lane to 1.6 above the mark,
        // with aux 1.
        s.add(new Step(null, mirrorEye, mirrorLook, null, mc -> cue(mc, moon(mc),
                LegionArtPacket.Cue.MIRROR, 0, 1, moon.m_82520_(0.0, 1.3, -0.8),
                at(MARK_X, MARK_Z).m_82520_(0.0, 1.6, 0.0)), 1));
        s.add(new Step("11_reflect_01", grounded(10.5, 3.5, 11.5),
                grounded(6.5, 1.2, 14.5), null, null, 2));
        s.add(new Step("11_reflect_03", grounded(10.5, 3.5, 11.5),
                grounded(6.5, 1.2, 14.5), null, null, 3));
        s.add(new Step("11_reflect_06", mirrorEye, mirrorLook, null, null, 20));
        s.add(new Step(null, mirrorEye, mirrorLook, null, mc -> cue(mc, moon(mc),
                LegionArtPacket.Cue.END, 0, 0, moon, moon), 10));

        // Shield brace and the block it takes.
        Vec3 jin = at(JIN_X, ROW_Z);
        Vec3 bracedIn = grounded(-1.5, 2.2, 13.5);
        Vec3 bracedLook = grounded(JIN_X, 1.2, 17.9);
        // Puts the guard into off-hand use with the off-hand item that spawn gives every champion,
        // while BRACE plays for 30 ticks facing negative z.
        s.add(new Step(null, bracedIn, bracedLook, server -> {
            OldKingdomLegionEntity j = serverChampion(server, OldKingdomLegionKind.JINJUN);
            if (j != null) {
                j.m_6672_(InteractionHand.OFF_HAND);
            }
        }, mc -> cue(mc, jin(mc), LegionArtPacket.Cue.BRACE, 30, 0, jin, new Vec3(0, 0, -1)), 7));
        s.add(new Step("12_brace_07", bracedIn, bracedLook, null, null, 2));
        s.add(new Step("12_brace_09_side", grounded(-1.0, 1.5, 18.0),
                grounded(JIN_X, 1.2, 18.0), null, null, 2));
        // The block lands at 1 up and 0.7 north of the guard, at both ends of the cue.
        s.add(new Step(null, bracedIn, bracedLook, null, mc -> cue(mc, jin(mc),
                LegionArtPacket.Cue.BRACE_BLOCK, 0, 0, jin.m_82520_(0.0, 1.0, -0.7),
                jin.m_82520_(0.0, 1.0, -0.7)), 1));
        s.add(new Step("12_block_01", bracedIn, bracedLook, null, null, 3));

        // Shield bash: the guard is lowered and the bash pushes forward.
        s.add(new Step(null, bracedIn, bracedLook, server -> {
            OldKingdomLegionEntity j = serverChampion(server, OldKingdomLegionKind.JINJUN);
            if (j != null) {
                j.m_5810_();
            }
        }, mc -> cue(mc, jin(mc), LegionArtPacket.Cue.SHIELD_BASH, 3, 0,
                jin, jin.m_82520_(0.0, 0.0, -1.6)), 2));
        s.add(new Step("12_bash_02", bracedIn, bracedLook, null, null, 3));
        s.add(new Step("12_bash_05", bracedIn, bracedLook, null, null, 20));
        // place does not touch the guard, so resetting him here relies on END alone. The bash
        // moved no server entity.
        s.add(new Step(null, bracedIn, bracedLook, server -> place(server),
                mc -> cue(mc, jin(mc), LegionArtPacket.Cue.END, 0, 0, jin, jin), 12));

        // Charge: ready, run, impact.
        Vec3 chargeTo = at(JIN_X + 3.0, KING_Z - 3.0);
        Vec3 chEye = grounded(JIN_X + 8.0, 4.5, ROW_Z - 2.0);
        Vec3 chLook = grounded(-4.0, 0.6, 14.0);
        s.add(new Step(null, chEye, chLook, null, mc -> cue(mc, jin(mc),
                LegionArtPacket.Cue.CHARGE_READY, 9, 0, jin, chargeTo), 7));
        s.add(new Step("13_charge_ready_07", chEye, chLook, null, null, 2));
        // The three-argument chargeTicker runs for 7 ticks, the same length as the CHARGE cue. The
        // impact is cued 3 + 4 = 7 client ticks later, when the run is over.
        s.add(new Step(null, chEye, chLook, server -> chargeTicker(server, jin, chargeTo), mc -> cue(mc, jin(mc),
                LegionArtPacket.Cue.CHARGE, 7, 0, jin, chargeTo), 3));
        s.add(new Step("13_charge_run_03", chEye, chLook, null, null, 4));
        s.add(new Step(null, chEye, chLook, null, mc -> cue(mc, jin(mc),
                LegionArtPacket.Cue.CHARGE_IMPACT, 0, 1, chargeTo, chargeTo), 2));
        s.add(new Step("13_charge_impact_02", chEye, chLook, null, null, 6));
        s.add(new Step("13_charge_impact_08", chEye, chLook, null, null, 20));
        s.add(new Step(null, chEye, chLook, server -> place(server),
                mc -> cue(mc, jin(mc), LegionArtPacket.Cue.END, 0, 0, jin, jin), 12));
    }

    /**
     * Appends the King's clash, the three guard breaks, the guard's cover and the vault, in that
     * order.
     */
    private static void duels(List<Step> s) {
        // The King's sword clash.
        Vec3 king = at(KING_X, KING_Z);
        // Contact point 1.6 up and 1.3 north of the King.
        Vec3 duelAt = king.m_82520_(0.0, 1.6, -1.3);
        Vec3 duelEye = grounded(KING_X + 5.0, 2.2, KING_Z - 3.5);
        Vec3 duelLook = grounded(KING_X, 1.5, 11.2);
        // The server hands the King the VICTORY item while the client cues CLASH toward negative
        // z, with the mark as victim.
        s.add(new Step(null, duelEye, duelLook, server -> kingWeapon(server, MyMod.VICTORY.get()), mc -> cue(mc,
                king(mc), LegionArtPacket.Cue.CLASH, 0, 0, duelAt, new Vec3(0, 0, -1), ids(mark(mc))), 1));
        s.add(new Step("14_clash_01", duelEye, duelLook, null, null, 2));
        s.add(new Step("14_clash_03", duelEye, duelLook, null, null, 3));
        s.add(new Step("14_clash_06", duelEye, duelLook, null, null, 6));
        s.add(new Step("14_clash_12", duelEye, duelLook, null, null, 20));

        // Guard break on the fox.
        Vec3 fox = at(FOX_X, ROW_Z);
        Vec3 brIn = grounded(FOX_X - 4.0, 2.2, ROW_Z - 4.0);
        Vec3 brLook = grounded(FOX_X, 1.3, ROW_Z);
        // Guard break on the fox, 26 ticks with aux 0, from a point 1.3 up and 0.6 north of him,
        // heading toward positive z.
        s.add(new Step(null, brIn, brLook, null, mc -> cue(mc, fox(mc),
                LegionArtPacket.Cue.GUARD_BREAK, 26, 0, fox.m_82520_(0.0, 1.3, -0.6),
                new Vec3(0, 0, 1)), 1));
        s.add(new Step("15_break_01", brIn, brLook, null, null, 3));
        s.add(new Step("15_break_04", brIn, brLook, null, null, 8));
        s.add(new Step("15_break_12_reel", brIn, brLook, null, null, 20));
        s.add(new Step(null, brIn, brLook, null, mc -> cue(mc, fox(mc),
                LegionArtPacket.Cue.END, 0, 0, fox, fox), 6));

        // Guard break interrupting the moon champion.
        Vec3 moon = at(MOON_X, ROW_Z);
        Vec3 moonIn = grounded(MOON_X + 4.0, 2.2, ROW_Z - 4.0);
        Vec3 moonIn2 = grounded(MOON_X, 1.3, ROW_Z);
        // The same cue with aux 1 and 18 ticks, aimed at the moon champion from 1.5 up and 0.4
        // north.
        s.add(new Step(null, moonIn, moonIn2, null, mc -> cue(mc, moon(mc),
                LegionArtPacket.Cue.GUARD_BREAK, 18, 1, moon.m_82520_(0.0, 1.5, -0.4),
                new Vec3(0, 0, 1)), 2));
        s.add(new Step("15_interrupt_02", moonIn, moonIn2, null, null, 8));
        s.add(new Step("15_interrupt_10", moonIn, moonIn2, null, null, 20));
        s.add(new Step(null, moonIn, moonIn2, null, mc -> cue(mc, moon(mc),
                LegionArtPacket.Cue.END, 0, 0, moon, moon), 4));

        // Guard break on the King.
        Vec3 breakerEye = grounded(KING_X + 4.5, 2.4, KING_Z - 4.5);
        Vec3 breakerLook = grounded(KING_X, 1.4, KING_Z);
        s.add(new Step(null, breakerEye, breakerLook, null, mc -> cue(mc,
                king(mc), LegionArtPacket.Cue.GUARD_BREAK, 30, 0,
                king.m_82520_(0.0, 1.7, -0.7), new Vec3(0, 0, 1)), 8));
        s.add(new Step("15_break_king_08", breakerEye, breakerLook, null, null, 30));
        s.add(new Step(null, breakerEye, breakerLook, null, mc -> cue(mc, king(mc),
                LegionArtPacket.Cue.END, 0, 0, king, king), 10));

        // Cover: the guard runs to a spot ahead and braces there.
        Vec3 jin = at(JIN_X, ROW_Z);
        // Cover spot 3.5 east and 4.5 north of the guard lane.
        Vec3 coverTo = at(-2.0, 14.0);
        Vec3 drIn = grounded(3.5, 4.0, 9.5);
        Vec3 drLook = grounded(-3.0, 0.8, 15.5);
        // The four-argument chargeTicker runs the 6-tick cover dash. The next beat starts 3 + 3 =
        // 6 client ticks later, stops the ticker and pins the guard at coverTo.
        s.add(new Step(null, drIn, drLook, server -> chargeTicker(server, jin, coverTo, 6),
                mc -> cue(mc, jin(mc), LegionArtPacket.Cue.COVER, 6, 0, jin, coverTo), 3));
        s.add(new Step("16_cover_03_run", drIn, drLook, null, null, 3));
        // Clearing ticker before the teleport stops the dash from moving the guard again on a
        // later server tick.
        s.add(new Step(null, drIn, drLook, server -> {
            ticker = null;
            OldKingdomLegionEntity j = serverChampion(server, OldKingdomLegionKind.JINJUN);
            if (j != null) {
                put(j, coverTo, 180.0f);
                j.m_6672_(InteractionHand.OFF_HAND);
            }
        }, mc -> cue(mc, jin(mc), LegionArtPacket.Cue.BRACE, 30, 1, coverTo, new Vec3(0, 0, -1)), 4));
        s.add(new Step("16_cover_04_set", drIn, drLook, null, null, 8));
        s.add(new Step("16_cover_12_shelter", grounded(-2.0, 2.6, 8.0),
                grounded(-2.0, 0.6, 15.0), null, null, 20));
        // The guard is put back by hand because place moves only the moon champion and the fox.
        s.add(new Step(null, drIn, drLook, server -> {
            OldKingdomLegionEntity j = serverChampion(server, OldKingdomLegionKind.JINJUN);
            if (j != null) {
                j.m_5810_();
                put(j, jin, 180.0f);
            }
        }, mc -> cue(mc, jin(mc), LegionArtPacket.Cue.END, 0, 0, jin, jin), 12));

        // Vault: the fox runs up to the braced guard, is launched over him toward the mark
        // and looses on the marks from the air.
        Vec3 markAt = at(MARK_X, MARK_Z);
        // dir is the unit vector from the guard to the mark, with no height. The guard at (-5.5,
        // 18.5) and the mark at (8.5, 10.5) give a gap of (14, -8), about 16.12 long.
        Vec3 dir = new Vec3(markAt.f_82479_ - jin.f_82479_, 0.0, markAt.f_82481_ - jin.f_82481_).m_82541_();
        // The run-up starts 7 blocks behind the guard along dir and 1.5 to one side along (-dz, 0,
        // dx), so the fox comes in at an angle.
        Vec3 foxFrom = jin.m_82546_(dir.m_82490_(7.0))
                .m_82549_(new Vec3(-dir.f_82481_, 0.0, dir.f_82479_).m_82490_(1.5));
        // step is 1.1 behind the guard, the end of the run-up. launch is 0.6 behind him and 1 up,
        // where the arc starts.
        Vec3 step = jin.m_82546_(dir.m_82490_(1.1));
        Vec3 launch = jin.m_82546_(dir.m_82490_(0.6)).m_82520_(0.0, 1.0, 0.0);
        // The landing distance is the gap less 3.5, kept between 6 and 18. Here 16.12 - 3.5 =
        // 12.62, so the fox lands about 3.5 short of the mark.
        double reach = Math.min(18.0, Math.max(6.0, markAt.m_82546_(jin).m_165924_() - 3.5));
        Vec3 land = jin.m_82549_(dir.m_82490_(reach));
        // Targets for the mark and loose cues: the mark, the other two zombie spots, and points
        // 3.2 east and 3.2 south of the mark.
        List<Vec3> marks = List.of(markAt, at(4.5, 7.5), at(13.5, 8.5), markAt.m_82520_(3.2, 0.0, 0.0),
                markAt.m_82520_(0.0, 0.0, 3.2));
        Vec3 mid = jin.m_165921_(markAt, 0.5);
        Vec3 perp = new Vec3(dir.f_82481_, 0.0, -dir.f_82479_);
        // The eye is 14 blocks to the side of the guard–mark midpoint and 5 up, looking 3 above
        // that midpoint, so the run-up and the flight are seen side-on.
        Vec3 vaEye = mid.m_82549_(perp.m_82490_(-14.0)).m_82520_(0.0, 5.0, 0.0);
        Vec3 vaLook = mid.m_82520_(0.0, 3.0, 0.0);
        // Faces the guard back along negative dir, toward the fox's approach.
        float jinYaw = (float) Math.toDegrees(Math.atan2(-dir.f_82481_, -dir.f_82479_)) - 90.0f;
        // Order matters here: the guard is placed and braced and the fox is moved to the run-up
        // start before vaultTicker reads the game time as its tick zero.
        s.add(new Step(null, vaEye, vaLook, server -> {
            OldKingdomLegionEntity f = serverChampion(server, OldKingdomLegionKind.HUGUAN);
            OldKingdomLegionEntity j = serverChampion(server, OldKingdomLegionKind.JINJUN);
            if (j != null) {
                put(j, jin, jinYaw);
                j.m_6672_(InteractionHand.OFF_HAND);
            }
            if (f != null) {
                put(f, foxFrom, 0.0f);
            }
            vaultTicker(server, foxFrom, step, launch, land, dir);
        }, mc -> {
            // The guard gets VAULT_SET along dir for 25 ticks. The fox gets VAULT from the run-up
            // start to the guard, with the guard as victim.
            cue(mc, jin(mc), LegionArtPacket.Cue.VAULT_SET, 25, 0, jin, dir);
            cue(mc, fox(mc), LegionArtPacket.Cue.VAULT, 10, 0, foxFrom, jin, ids(jin(mc)));
        }, 4));
        s.add(new Step("17_vault_05_run", vaEye, vaLook, null, null, 4));
        // The kneel shot sits 4 behind the guard along dir, 3 to the side and 1.8 up, looking at
        // his middle.
        s.add(new Step("17_vault_09_kneel",
                grounded(jin.f_82479_ - dir.f_82479_ * 4.0 + dir.f_82481_ * 3.0, 1.8,
                        jin.f_82481_ - dir.f_82481_ * 4.0 - dir.f_82479_ * 3.0),
                jin.m_82520_(0.0, 0.8, 0.0), null, null, 1));
        // The launch is cued 4 + 4 + 1 = 9 client ticks in. The server run-up lasts to tick 10 and
        // the flight 24 ticks more, matching this cue's 24.
        s.add(new Step(null, vaEye, vaLook, null, mc -> cue(mc, fox(mc),
                LegionArtPacket.Cue.VAULT_LAUNCH, 24, 0, launch, land), 2));
        s.add(new Step("17_vault_12_heave", vaEye, vaLook, null, null, 2));
        // The mark cue passes the five targets as points and no victims.
        s.add(new Step(null, vaEye, vaLook, null, mc -> cue(mc, fox(mc),
                LegionArtPacket.Cue.VAULT_MARK, 14, 0, markAt, markAt, marks, new int[0]), 3));
        s.add(new Step("17_vault_17_rise", vaEye, vaLook, null, null, 5));
        // The loose starts from the fox's eye as the client sees it mid-flight. If the fox is
        // absent, land is used, but cue then does nothing because who is null.
        s.add(new Step(null, vaEye, vaLook, null, mc -> {
            LivingEntity f = fox(mc);
            Vec3 eye = f == null ? land : f.m_146892_();
            cue(mc, f, LegionArtPacket.Cue.VAULT_LOOSE, 6, 0, eye, eye, marks, new int[0]);
        }, 2));
        s.add(new Step("17_vault_24_arrows", vaEye, vaLook, null, null, 2));
        s.add(new Step("17_vault_26_arrows", vaEye, vaLook, null, null, 3));
        s.add(new Step("17_vault_29_impact", vaEye, vaLook, null, null, 3));
        s.add(new Step("17_vault_32_flip", vaEye, vaLook, null, null, 4));
        s.add(new Step("17_vault_36_landed", vaEye, vaLook, null, null, 10));
        // place clears the vault ticker and returns the fox. The guard needs his off-hand use
        // ended and his lane restored separately.
        s.add(new Step(null, vaEye, vaLook, server -> {
            place(server);
            OldKingdomLegionEntity j = serverChampion(server, OldKingdomLegionKind.JINJUN);
            if (j != null) {
                j.m_5810_();
                put(j, jin, 180.0f);
            }
        }, mc -> {
            cue(mc, fox(mc), LegionArtPacket.Cue.END, 0, 0, foxFrom, foxFrom);
            cue(mc, jin(mc), LegionArtPacket.Cue.END, 0, 0, jin, jin);
        }, 12));
    }

    /**
     * Appends the moon wheel and swap, the guard's sweep and hook, the fox's zigzag, and the two
     * triumphs.
     */
    private static void maneuvers(List<Step> s) {
        Vec3 moon = at(MOON_X, ROW_Z);
        Vec3 mark = at(MARK_X, MARK_Z);
        Vec3 fox = at(FOX_X, ROW_Z);
        Vec3 scout = at(JIN_X, ROW_Z);

        // Moon wheel: a curved glide past the mark, bowed out to one side.
        Vec3 chord = mark.m_82546_(moon).m_82541_();
        // The glide runs past the mark. Moon to mark is sqrt(4² + 8²) ≈ 8.94, plus 3 is 11.94,
        // capped at 10, so the glide ends 10 blocks along the line.
        double wheelLen = Math.min(10.0, moon.m_82554_(mark) + 3.0);
        Vec3 wheelTo = moon.m_82549_(chord.m_82490_(wheelLen));
        // The bend point is the glide's midpoint pushed 2.6 blocks sideways along (-cz, 0, cx),
        // which bows the path out to one side.
        Vec3 wheelBend = moon.m_165921_(wheelTo, 0.5).m_82549_(
                new Vec3(-chord.f_82481_, 0.0, chord.f_82479_).m_82490_(2.6));
        Vec3 wcamTarget = grounded(FOX_X, 4.5, 9.5);
        Vec3 wcamLook = grounded(7.5, 0.8, 14.5);
        // pathTicker waits 6 ticks and then glides for 16. MOON_WHEEL is cued for 6 ticks, with
        // the bend as its single point.
        s.add(new Step(null, wcamTarget, wcamLook, server -> pathTicker(server, OldKingdomLegionKind.YUESHEN,
                moon, wheelBend, wheelTo, 6, 16),
                mc -> cue(mc, moon(mc), LegionArtPacket.Cue.MOON_WHEEL, 6, 0, moon,
                        wheelTo, List.of(wheelBend), new int[0]), 4));
        s.add(new Step("18_wheel_04_draw", wcamTarget, wcamLook, null, null, 6));
        s.add(new Step("18_wheel_10_glide", wcamTarget, wcamLook, null, null, 5));
        s.add(new Step("18_wheel_15_glide", wcamTarget, wcamLook, null, null, 8));
        s.add(new Step("18_wheel_23_end", wcamTarget, wcamLook, null, null, 12));
        s.add(new Step(null, wcamTarget, wcamLook, server -> place(server),
                mc -> cue(mc, moon(mc), LegionArtPacket.Cue.END, 0, 0, moon, moon), 12));

        // Moon swap: the moon champion and the fox trade places.
        Vec3 swapEye = grounded(MARK_X + 0.5, 4.0, ROW_Z - 9.0);
        Vec3 swapLook = grounded(MARK_X + 0.5, 1.2, ROW_Z);
        // MOON_SWAP lists the fox as victim. The actual trade of places happens on the server at
        // the next named beat, 3 + 5 = 8 client ticks later.
        s.add(new Step(null, swapEye, swapLook, null, mc -> cue(mc, moon(mc),
                LegionArtPacket.Cue.MOON_SWAP, 12, 0, moon, fox, ids(fox(mc))), 3));
        s.add(new Step("19_swap_03_gather", swapEye, swapLook, null, null, 5));
        // Both are teleported in the same server task, each to the other's lane and facing yaw
        // 180.
        s.add(new Step("19_swap_08_ribbon", swapEye, swapLook, server -> {
            OldKingdomLegionEntity m = serverChampion(server, OldKingdomLegionKind.YUESHEN);
            OldKingdomLegionEntity fx = serverChampion(server, OldKingdomLegionKind.HUGUAN);
            if (m != null) {
                put(m, fox, 180.0f);
            }
            if (fx != null) {
                put(fx, moon, 180.0f);
            }
        }, null, 4));
        s.add(new Step("19_swap_12_formed", swapEye, swapLook, null, null, 3));
        s.add(new Step(null, swapEye, swapLook, server -> place(server),
                mc -> cue(mc, moon(mc), LegionArtPacket.Cue.END, 0, 0, moon, moon), 16));

        // Sweep.
        Vec3 tripLook = grounded(JIN_X, 1.0, ROW_Z);
        Vec3 tripEye = grounded(0.0, 3.2, 13.0);
        // The sweep is cued at the guard lane toward negative z. Nothing moves on the server.
        s.add(new Step(null, tripEye, tripLook, null, mc -> cue(mc, jin(mc), LegionArtPacket.Cue.SWEEP, 8, 0,
                scout, new Vec3(0, 0, -1)), 6));
        s.add(new Step("20_sweep_06_drawn", tripEye, tripLook, null, null, 5));
        s.add(new Step("20_sweep_11_turn", tripEye, tripLook, null, null, 3));
        s.add(new Step("20_sweep_14_turn", tripEye, tripLook, null, null, 4));
        s.add(new Step("20_sweep_18_dust", tripEye, tripLook, null, null, 14));
        s.add(new Step(null, tripEye, tripLook, null,
                mc -> cue(mc, jin(mc), LegionArtPacket.Cue.END, 0, 0, scout, scout), 10));

        // Hook: thrown at the mark, which is then hauled in toward the guard.
        Vec3 hookDir = mark.m_82546_(scout).m_82541_();
        Vec3 hand = scout.m_82520_(0.0, 1.3, 0.0).m_82549_(hookDir.m_82490_(0.6));
        Vec3 pullTo = scout.m_82549_(hookDir.m_82490_(1.8));
        Vec3 hookEye = grounded(4.5, 5.0, 5.5);
        Vec3 hookLook = grounded(1.5, 0.8, 14.5);
        // Turns the guard to face the mark, using the same atan2(z, x) minus 90 rule as the
        // tickers.
        float jinYaw = (float) Math.toDegrees(Math.atan2(hookDir.f_82481_, hookDir.f_82479_)) - 90.0f;
        s.add(new Step(null, hookEye, hookLook, server -> {
            OldKingdomLegionEntity j = serverChampion(server, OldKingdomLegionKind.JINJUN);
            if (j != null) {
                put(j, scout, jinYaw);
            }
        }, mc -> cue(mc, jin(mc), LegionArtPacket.Cue.HOOK, 8, 0, scout, mark), 6));
        s.add(new Step("21_hook_06_marked", hookEye, hookLook, null, null, 2));
        s.add(new Step(null, hookEye, hookLook, null, mc -> cue(mc, jin(mc),
                LegionArtPacket.Cue.HOOK_THROW, 4, 0, hand, mark.m_82520_(0.0, 1.0, 0.0)), 2));
        s.add(new Step("21_hook_10_flying", hookEye, hookLook, null, null, 2));
        // dragTicker hauls the zombie from the mark to pullTo while HOOK_THROW is cued again with
        // aux 1, pullTo as its point and the mark as victim.
        s.add(new Step(null, hookEye, hookLook, server -> dragTicker(server, mark, pullTo), mc -> cue(mc,
                jin(mc), LegionArtPacket.Cue.HOOK_THROW, 6, 1, hand, mark.m_82520_(0.0, 1.0, 0.0),
                List.of(pullTo), ids(mark(mc))), 3));
        s.add(new Step("21_hook_15_haul", hookEye, hookLook, null, null, 5));
        s.add(new Step("21_hook_20_bash", hookEye, hookLook, null, null, 3));
        // The hauled zombie goes back to its mark and the guard back to his lane.
        s.add(new Step(null, hookEye, hookLook, server -> {
            // The haul is stopped before the zombie nearest pullTo is sent back, so the ticker
            // cannot pull it forward again.
            ticker = null;
            Zombie z = server.m_45976_(Zombie.class, new AABB(-64, -80, -64, 80, 80, 80)).stream()
                    .min(Comparator.<Zombie>comparingDouble(e -> e.m_20238_(pullTo))).orElse(null);
            if (z != null) {
                put(z, mark, 0.0f);
            }
            OldKingdomLegionEntity j = serverChampion(server, OldKingdomLegionKind.JINJUN);
            if (j != null) {
                put(j, scout, 180.0f);
            }
        }, mc -> cue(mc, jin(mc), LegionArtPacket.Cue.END, 0, 0, scout, scout), 12));

        // Zigzag: three hops away from the mark, a volley after each.
        Vec3 zigEye = grounded(FOX_X + 6.0, 3.5, 9.5);
        Vec3 zigLook = grounded(FOX_X, 1.0, 16.5);
        Vec3 zigStart = at(FOX_X, ROW_Z);
        // Zigzag geometry: zigDir points from the fox lane to the mark, and zigPerp is its
        // sideways turn.
        Vec3 zigDir = mark.m_82546_(zigStart).m_82541_();
        Vec3 zigPerp = new Vec3(-zigDir.f_82481_, 0.0, zigDir.f_82479_);
        // Four points: the start, 3 to the side and 0.9 back, 1.8 back on the centre line, then 3
        // to the side and 2.7 back. Each hop moves away from the mark and swaps sides.
        Vec3[] zigHops = {zigStart,
                zigStart.m_82549_(zigPerp.m_82490_(3.0)).m_82549_(zigDir.m_82490_(-0.9)),
                zigStart.m_82549_(zigDir.m_82490_(-1.8)),
                zigStart.m_82549_(zigPerp.m_82490_(3.0)).m_82549_(zigDir.m_82490_(-2.7))};
        // Each hop lasts 2 ticks of ZIG_HOP and 2 more, then a volley from the fox's eye at the
        // mark, then 2 more. hopTicker lands the fox after three server ticks.
        for (int z = 0; z < 3; z++) {
            Vec3 hopAt = zigHops[z];
            Vec3 hopTo = zigHops[z + 1];
            s.add(new Step(null, zigEye, zigLook, server -> hopTicker(server, hopAt, hopTo),
                    mc -> cue(mc, fox(mc), LegionArtPacket.Cue.ZIG_HOP, 4, 0, hopAt, hopTo), 2));
            // Only the middle hop's air beat and the last hop's loose beat are captured.
            s.add(new Step(z == 1 ? "22_zig_hop2_air" : null, zigEye, zigLook, null, null, 2));
            s.add(new Step(null, zigEye, zigLook, null, mc -> {
                LivingEntity fx = fox(mc);
                if (fx != null) {
                    cue(mc, fx, LegionArtPacket.Cue.ESCAPE_VOLLEY, 4, 0, fx.m_146892_(),
                            fx.m_146892_(), ids(mark(mc)));
                }
            }, 1));
            s.add(new Step(z == 2 ? "22_zig_hop3_loose" : null, zigEye, zigLook, null, null, 2));
        }
        s.add(new Step("22_zig_end", zigEye, zigLook, null, null, 4));
        s.add(new Step(null, zigEye, zigLook, server -> place(server),
                mc -> cue(mc, fox(mc), LegionArtPacket.Cue.END, 0, 0, fox, fox), 12));

        // Triumph, for the King and then the guard.
        Vec3 triumphAt = at(KING_X, KING_Z);
        Vec3 triumphEye = grounded(KING_X + 5.0, 2.6, KING_Z - 5.0);
        Vec3 triumphLook = grounded(KING_X, 1.8, KING_Z);
        // The King is given VICTORY again on the server before his triumph plays for 26 ticks at
        // his spot.
        s.add(new Step(null, triumphEye, triumphLook, server -> kingWeapon(server, MyMod.VICTORY.get()),
                mc -> cue(mc, king(mc), LegionArtPacket.Cue.TRIUMPH, 26, 0, triumphAt, triumphAt), 8));
        s.add(new Step("23_triumph_king", triumphEye, triumphLook, null, null, 2));
        s.add(new Step(null, triumphEye, triumphLook, null,
                mc -> cue(mc, king(mc), LegionArtPacket.Cue.END, 0, 0, triumphAt, triumphAt), 20));

        // The guard's triumph reuses the sweep camera pair.
        s.add(new Step(null, tripEye, tripLook, null,
                mc -> cue(mc, jin(mc), LegionArtPacket.Cue.TRIUMPH, 26, 0, scout, scout), 8));
        s.add(new Step("23_triumph_guard", tripEye, tripLook, null, null, 2));
        s.add(new Step(null, tripEye, tripLook, null,
                mc -> cue(mc, jin(mc), LegionArtPacket.Cue.END, 0, 0, scout, scout), 20));
    }

    /** Moves a champion along the bent path from {@code from} through {@code bend} to {@code to},
     * starting {@code ride} ticks in and taking {@code flight} ticks. */
    private static void pathTicker(ServerLevel level, OldKingdomLegionKind kind, Vec3 from, Vec3 bend,
            Vec3 to, int ride, int flight) {
        // Tick zero for the ride and flight offsets.
        long start = level.m_46467_();
        ticker = now -> {
            OldKingdomLegionEntity s = serverChampion(level, kind);
            if (s == null) {
                return;
            }
            // The argument is ticks past the ride, divided by the flight. With ride 6 and flight
            // 16, tick 14 gives 0.5 before smoothing.
            double p = ChampionArtTimeline.smooth(((double) (now - start) - ride) / flight);
            // Only x and z come from the bent path. y stays at from's height and the champion
            // keeps its current yaw.
            double[] at = ChampionArtTimeline.bend(from.f_82479_, from.f_82481_,
                    bend.f_82479_, bend.f_82481_, to.f_82479_, to.f_82481_, p);
            put(s, new Vec3(at[0], from.f_82480_, at[1]), s.m_146908_());
        };
    }

    /** Drags the zombie nearest the path from {@code from} to {@code row} in a small arc over six ticks. */
    private static void dragTicker(ServerLevel level, Vec3 from, Vec3 row) {
        long start = level.m_46467_();
        ticker = now -> {
            // The zombie is looked up again on every tick within 20 blocks of from, picking the
            // one nearest the midpoint of the haul.
            Zombie z = level.m_45976_(Zombie.class,
                    new AABB(from, from).m_82400_(20.0)).stream()
                    .min(Comparator.<Zombie>comparingDouble(e -> e.m_20238_(from.m_165921_(row, 0.5))))
                    .orElse(null);
            if (z == null) {
                return;
            }
            // Progress over six ticks. The lift sin(pi·p)·0.8 is 0 at both ends and peaks at 0.8
            // at p 0.5.
            double p = ChampionArtTimeline.easeOut(Math.min(1.0, (now - start) / 6.0));
            put(z, from.m_165921_(row, p).m_82520_(0.0, Math.sin(p * Math.PI) * 0.8, 0.0), z.m_146908_());
        };
    }

    /** One zigzag hop of the fox, eased, with a small arc and no gravity while in the air. */
    private static void hopTicker(ServerLevel level, Vec3 from, Vec3 to) {
        long start = level.m_46467_();
        ticker = now -> {
            OldKingdomLegionEntity s = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (s == null) {
                return;
            }
            // The +1 makes the first tick already a quarter in: ticks 0, 1, 2 and 3 give 0.25,
            // 0.5, 0.75 and 1. The height sin(pi·p)·0.9 peaks at 0.9 on tick 1 and is 0 on tick 3.
            double p = Math.min(1.0, (now - start + 1) / 4.0);
            s.m_20242_(p < 1.0);
            Vec3 at = from.m_165921_(to, ChampionArtTimeline.easeOut(p));
            put(s, at.m_82520_(0.0, Math.sin(p * Math.PI) * 0.9, 0.0), 0.0f);
        };
    }

    /** The vault: ten ticks of run-up to {@code pre}, then the arc from {@code over} to {@code land}. */
    private static void vaultTicker(ServerLevel level, Vec3 from, Vec3 pre, Vec3 over, Vec3 land, Vec3 dir) {
        long start = level.m_46467_();
        // Yaw along dir, by the same atan2(z, x) minus 90 rule used by every ticker.
        float yaw = (float) Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90.0f;
        ticker = now -> {
            OldKingdomLegionEntity s = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (s == null) {
                return;
            }
            long t = now - start;
            // Run-up: the fraction a·(0.55 + 0.45a) gives 0.5 × 0.775 = 0.3875 at tick 5 and
            // exactly 1 at tick 10, where the fox reaches pre.
            if (t <= 10) {
                double a = t / 10.0;
                put(s, from.m_165921_(pre, a * (0.55 + 0.45 * a)), yaw);
            } else {
                // Flight from tick 10 for 24 ticks; tick 22 gives p 0.5. The airborne flag is
                // dropped at p 1.
                double p = Math.min(1.0, (t - 10) / 24.0);
                double[] flown = ChampionArtTimeline.vaultArc(over.f_82479_, over.f_82480_, over.f_82481_,
                        land.f_82479_, land.f_82480_, land.f_82481_, p);
                s.m_20242_(p < 1.0);
                put(s, new Vec3(flown[0], flown[1], flown[2]), yaw);
            }
        };
    }

    /** Runs the guard from {@code from} to {@code to} over {@code flight} ticks, slowing at the end. */
    private static void chargeTicker(ServerLevel level, Vec3 from, Vec3 to, int flight) {
        long start = level.m_46467_();
        // Yaw toward to, fixed once for the whole run.
        Vec3 forward = to.m_82546_(from);
        float yaw = (float) Math.toDegrees(Math.atan2(forward.f_82481_, forward.f_82479_)) - 90.0f;
        ticker = now -> {
            OldKingdomLegionEntity s = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (s == null) {
                return;
            }
            double p = Math.min(1.0, (double) (now - start) / flight);
            // Ease-out quad: with a 6-tick flight, tick 3 gives p 0.5 and 0.75 of the distance.
            double eased = 1.0 - (1.0 - p) * (1.0 - p);
            put(s, from.m_165921_(to, eased), yaw);
        };
    }

    /**
     * Fixed seven-tick run with an ease-in-out curve. The four-argument form takes the length as a
     * parameter and eases out only.
     */
    private static void chargeTicker(ServerLevel level, Vec3 from, Vec3 to) {
        long start = level.m_46467_();
        Vec3 forward = to.m_82546_(from);
        float yaw = (float) Math.toDegrees(Math.atan2(forward.f_82481_, forward.f_82479_)) - 90.0f;
        ticker = now -> {
            OldKingdomLegionEntity s = serverChampion(level, OldKingdomLegionKind.JINJUN);
            if (s == null) {
                return;
            }
            double p = Math.min(1.0, (now - start) / 7.0);
            // Ease-in-out quad: p 0.25 gives 0.125, and p 0.75 gives 1 - 0.5²/2 = 0.875, so the
            // run starts and finishes slowly.
            double eased = p < 0.5 ? 2.0 * p * p : 1.0 - Math.pow(-2.0 * p + 2.0, 2.0) / 2.0;
            put(s, from.m_165921_(to, eased), yaw);
        };
    }

    /** The King's parry, counter, shadow ready and moon arts. */
    private static void king(List<Step> s) {
        Vec3 king = at(KING_X, KING_Z);
        Vec3 kingEye = grounded(KING_X + 4.5, 2.4, KING_Z - 4.5);
        Vec3 frameLook = grounded(KING_X, 1.4, KING_Z);
        // Second camera, 5 blocks west of the King and 1.8 up.
        Vec3 slide = grounded(KING_X - 5.0, 1.8, KING_Z);
        Vec3 slideLook = grounded(KING_X, 1.0, KING_Z);

        s.add(new Step(null, kingEye, frameLook, server -> kingWeapon(server, MyMod.VICTORY.get()),
                mc -> cue(mc, king(mc), LegionArtPacket.Cue.PARRY_STANCE, 20, 0, king, king), 8));
        s.add(new Step("10_king_guard", kingEye, frameLook, null, null, 3));
        // PARRY and COUNTER fire in the same tick. The parry point is 1.6 up and 1 north of the
        // King, and the counter heads toward negative z.
        s.add(new Step(null, kingEye, frameLook, null, mc -> {
            cue(mc, king(mc), LegionArtPacket.Cue.PARRY, 0, 0,
                    king.m_82520_(0.0, 1.6, -1.0), king.m_82520_(0.0, 1.6, -1.0));
            cue(mc, king(mc), LegionArtPacket.Cue.COUNTER, 3, 1, king, new Vec3(0, 0, -1));
        }, 10));
        s.add(new Step("10_king_coil", kingEye, frameLook, null, null, 4));
        s.add(new Step("10_king_slide", slide, slideLook, null, null, 8));
        s.add(new Step(null, kingEye, frameLook, null,
                mc -> cue(mc, king(mc), LegionArtPacket.Cue.END, 0, 0, king, king), 20));

        // SHADOW_READY for 12 ticks toward a point 12 blocks north. No dash follows for the King.
        s.add(new Step(null, kingEye, frameLook, null, mc -> cue(mc, king(mc),
                LegionArtPacket.Cue.SHADOW_READY, 12, 0, king, king.m_82520_(0.0, 0.0, -12.0)), 9));
        s.add(new Step("10_king_shadow_ready", slide, slideLook, null, null, 2));
        s.add(new Step(null, kingEye, frameLook, null, mc -> cue(mc, king(mc),
                LegionArtPacket.Cue.END, 0, 0, king, king), 20));

        // Moon rise, then the newest moon is aged 120 ticks so the fall and impact play at once.
        s.add(new Step(null, kingEye, frameLook, server -> kingWeapon(server, MyMod.MOON_RITE.get()), mc -> cue(mc,
                king(mc), LegionArtPacket.Cue.MOON_RISE, 70, 0, king, king), 2));
        s.add(new Step(null, kingEye, frameLook, null, mc -> {
            // If the rise cue was skipped because no King was found, the list can be empty, and
            // nothing is aged.
            LegionArts.Moon m = LegionArts.MOONS.isEmpty() ? null : LegionArts.MOONS.get(LegionArts.MOONS.size() - 1);
            if (m != null) {
                m.start -= 120.0;
            }
            cue(mc, king(mc), LegionArtPacket.Cue.MOON_FALL, 20, 0, king, king);
            cue(mc, king(mc), LegionArtPacket.Cue.MOON_IMPACT, 0, 0, king, king);
        }, 4));
        s.add(new Step("10_king_moon_landed", kingEye, frameLook, null, null, 12));
        s.add(new Step(null, kingEye, frameLook, null,
                mc -> cue(mc, king(mc), LegionArtPacket.Cue.END, 0, 0, king, king), 20));
    }

    @Nullable
    private static LivingEntity king(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return null;
        }
        return mc.f_91073_.m_45976_(NewKingBossEntity.class,
                mc.f_91074_.m_20191_().m_82400_(96.0)).stream().findFirst().orElse(null);
    }

    /**
     * Equips every boss found in the stage box, each with its own new stack.
     */
    private static void kingWeapon(ServerLevel level, Item item) {
        for (NewKingBossEntity boss : level.m_45976_(NewKingBossEntity.class,
                new AABB(-64, -80, -64, 80, 80, 80))) {
            boss.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
        }
    }

    /** The banner barrage: lanes, fire and crows over the marks. */
    private static void barrage(List<Step> s) {
        Vec3 stand = at(JIN_X, ROW_Z);
        // The banner sits 0.75 west and 0.55 north of the guard. The roll line is at z 9.5, 1
        // block north of the mark. The source is 30 up and 64 south of the roll.
        Vec3 banner = stand.m_82520_(-0.75, 0.0, -0.55);
        Vec3 roll = at(MARK_X, 9.5);
        Vec3 source = roll.m_82520_(0.0, 30.0, 64.0);
        Vec3 forward = new Vec3(0.0, 0.0, -1.0);
        // Targets: the mark and the other two zombie spots.
        List<Vec3> quarry = List.of(at(MARK_X, MARK_Z), at(4.5, 7.5), at(13.5, 8.5));

        Vec3 rankEye = grounded(30.5, 13.0, 24.5);
        Vec3 rankLook = grounded(5.5, 1.0, 11.5);
        Vec3 drawEye = grounded(-1.0, 2.6, 13.5);
        Vec3 drawLook = grounded(-6.0, 2.4, ROW_Z);
        Vec3 lowEye = grounded(17.5, 3.0, 1.5);
        Vec3 lowLook = grounded(7.5, 1.5, 12.5);

        s.add(new Step(null, drawEye, drawLook, null,
                mc -> cue(mc, jin(mc), LegionArtPacket.Cue.BARRAGE, 20, 0, banner, source), 12));
        s.add(new Step("09_barrage_12_lift", drawEye, drawLook, null, null, 10));
        s.add(new Step("09_barrage_22_planted", drawEye, drawLook, null, null, 4));

        // The lanes cue is sent more than once with aux 5. These calls differ only in the y
        // component, 0 or 3.5, of the direction vector.
        s.add(new Step(null, rankEye, rankLook, null, mc -> cue(mc, jin(mc),
                LegionArtPacket.Cue.BARRAGE_LANES, 28, 5, roll,
                new Vec3(forward.f_82479_, 0.0, forward.f_82481_)), 14));
        s.add(new Step("09_lanes_40_flight", rankEye, rankLook, null, null, 4));
        s.add(new Step(null, rankEye, rankLook, null, mc -> cue(mc, jin(mc),
                LegionArtPacket.Cue.BARRAGE_LANES, 28, 5, roll,
                new Vec3(forward.f_82479_, 3.5, forward.f_82481_)), 6));
        s.add(new Step("09_lanes_50_both", rankEye, rankLook, null, null, 5));
        s.add(new Step("09_lanes_55_landA", lowEye, lowLook, null, null, 19));
        s.add(new Step("09_lanes_74_landB", rankEye, rankLook, null, null, 8));

        // BARRAGE_FIRE runs from the guard's stand to the source with the targets as points.
        // Another lanes cue follows 8 ticks later.
        s.add(new Step(null, rankEye, rankLook, null,
                mc -> cue(mc, jin(mc), LegionArtPacket.Cue.BARRAGE_FIRE, 24, 0,
                        stand, source, quarry, new int[0]), 8));
        s.add(new Step(null, rankEye, rankLook, null, mc -> cue(mc, jin(mc),
                LegionArtPacket.Cue.BARRAGE_LANES, 28, 5, roll,
                new Vec3(forward.f_82479_, 3.5, forward.f_82481_)), 6));
        s.add(new Step("09_fire_96_flight", rankEye, rankLook, null, null, 12));
        s.add(new Step("09_fire_108_impact", lowEye, lowLook, null, null, 10));
        // The crows fly from the source to four points: the three targets and (9.5, 14.5).
        s.add(new Step(null, lowEye, lowLook, null, mc -> cue(mc, jin(mc),
                LegionArtPacket.Cue.BARRAGE_CROWS, 30, 0, source, source, List.of(
                        quarry.get(0), quarry.get(1), quarry.get(2),
                        at(9.5, 14.5)), new int[0]), 8));
        s.add(new Step("09_burning_126", lowEye, lowLook, null, null, 10));
        s.add(new Step("09_crows_136", rankEye, rankLook, null, null, 8));
        s.add(new Step("09_crows_144", lowEye, lowLook, null, null, 6));
        s.add(new Step("09_crows_burst150", rankEye, rankLook, null, null, 6));
        s.add(new Step("09_crows_burst156", lowEye, lowLook, null, null, 14));
        s.add(new Step(null, rankEye, rankLook, null,
                mc -> cue(mc, jin(mc), LegionArtPacket.Cue.END, 0, 0, stand, stand), 30));
    }

    /**
     * The opening beats are shared; shatter then picks the ward-and-shatter ending or the lock,
     * fall and impact ending.
     */
    private static void fullMoon(List<Step> s, boolean shatter, Vec3 moonEye, Vec3 moonLook,
            Vec3 wideEye, Vec3 wideLook) {
        String tag = shatter ? "04_moonbreak" : "03_moon";
        Vec3 look = moonLook.m_82520_(0.0, 3.2, 0.0);
        Vec3 side = grounded(FOX_X, 4.0, 9.5);

        // moonTicker with the same flag lifts the champion on the server while MOON_RISE plays for
        // 70 ticks on the client.
        s.add(new Step(null, side, look, server -> moonTicker(server, shatter),
                mc -> cue(mc, moon(mc), LegionArtPacket.Cue.MOON_RISE, 70, 0,
                        at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 15));
        s.add(new Step(tag + "_015", side, look, null, null, 15));
        s.add(new Step(tag + "_030", side, look, null, null, 10));
        // Only the full moon holds an extra 30-tick beat here, which brings its next cue to 70
        // ticks after the rise.
        if (!shatter) {
            s.add(new Step(tag + "_040", side, look, null, null, 30));
        }
        // The broken moon is warded, then shattered before it falls.
        if (shatter) {
            // The broken moon is warded for 380 ticks, against 720 for the full moon, and is
            // shattered two ticks later.
            s.add(new Step(tag + "_040_warded", moonEye.m_82520_(0.0, 3.0, 0.0), look, null,
                    mc -> cue(mc, moon(mc), LegionArtPacket.Cue.MOON_WARD, 380, 0,
                            at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 2));
            // moonCore is read when the cue fires, so the shatter centre follows the champion's
            // current lifted position on the client.
            s.add(new Step(null, side, look, null,
                    mc -> cue(mc, moon(mc), LegionArtPacket.Cue.MOON_SHATTER, 0, 0,
                            moonCore(mc), moonCore(mc)), 1));
            s.add(new Step(tag + "_shatter01", side, look, null, null, 3));
            s.add(new Step(tag + "_shatter04", side, look, null, null, 6));
            s.add(new Step(tag + "_shatter10", side, look, null, null, 30));
            s.add(new Step(null, wideEye, wideLook, server -> place(server),
                    mc -> cue(mc, moon(mc), LegionArtPacket.Cue.END, 0, 0,
                            at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 20));
            return;
        }

        // The full moon locks on the mark, falls and lands there.
        s.add(new Step(null, side, look, null,
                mc -> cue(mc, moon(mc), LegionArtPacket.Cue.MOON_LOCK, 30, 0,
                        at(MARK_X, MARK_Z), at(MARK_X, MARK_Z)), 10));
        s.add(new Step(tag + "_080_full", moonEye.m_82520_(0.0, 2.5, 0.0), look, null,
                mc -> cue(mc, moon(mc), LegionArtPacket.Cue.MOON_WARD, 720, 0,
                        at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 10));
        s.add(new Step(tag + "_090_mark", wideEye, wideLook, null, null, 10));
        // The fall is cued 70 + 10 + 10 + 10 = 100 ticks after the rise, the tick at which
        // moonTicker starts its 20-tick descent. The impact follows 8 + 8 + 4 = 20 ticks later.
        s.add(new Step(null, wideEye, wideLook, null,
                mc -> cue(mc, moon(mc), LegionArtPacket.Cue.MOON_FALL, 20, 0,
                        moonCore(mc), at(MARK_X, MARK_Z)), 8));
        s.add(new Step(tag + "_108_fall", wideEye, wideLook, null, null, 8));
        s.add(new Step(tag + "_116_fall", wideEye, wideLook, null, null, 4));
        s.add(new Step(null, wideEye, wideLook, null,
                mc -> cue(mc, moon(mc), LegionArtPacket.Cue.MOON_IMPACT, 0, 0,
                        at(MARK_X, MARK_Z), at(MARK_X, MARK_Z)), 1));
        s.add(new Step(tag + "_impact01", wideEye, wideLook, null, null, 3));
        s.add(new Step(tag + "_impact04", wideEye, wideLook, null, null, 6));
        s.add(new Step(tag + "_impact10_form", grounded(12.5, 2.0, 6.5),
                grounded(MARK_X, 1.0, MARK_Z), null, null, 10));
        s.add(new Step(tag + "_impact20_kneel", grounded(12.5, 2.0, 6.5),
                grounded(MARK_X, 1.0, MARK_Z), null, null, 20));
        s.add(new Step(null, wideEye, wideLook, server -> place(server),
                mc -> cue(mc, moon(mc), LegionArtPacket.Cue.END, 0, 0,
                        at(MOON_X, ROW_Z), at(MOON_X, ROW_Z)), 20));
    }

    /**
     * Reads ground at call time. Positions built before stage 0 has run would sit at the field's
     * default.
     */
    private static Vec3 at(double x, double z) {
        return new Vec3(x, ground, z);
    }

    /** Where the shadow dash ends: 2.5 blocks past the mark on the line from the fox's lane. */
    private static Vec3 shadowEnd() {
        Vec3 fox = at(FOX_X, ROW_Z);
        Vec3 mark = at(MARK_X, MARK_Z);
        Vec3 dir = mark.m_82546_(fox).m_82541_();
        return mark.m_82549_(dir.m_82490_(2.5));
    }

    private static int[] ids(Entity... entities) {
        // Missing entities are dropped, so a victim list can be shorter than the arguments or
        // empty.
        return Arrays.stream(entities).filter(Objects::nonNull).mapToInt(Entity::m_19879_).toArray();
    }

    @Nullable
    private static LivingEntity champion(Minecraft mc, OldKingdomLegionKind kind) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return null;
        }
        return mc.f_91073_.m_6443_(OldKingdomLegionEntity.class,
                mc.f_91074_.m_20191_().m_82400_(64.0),
                s -> s.getLegionKind() == kind)
                .stream().findFirst().orElse(null);
    }

    @Nullable
    private static LivingEntity moon(Minecraft mc) {
        return champion(mc, OldKingdomLegionKind.YUESHEN);
    }

    @Nullable
    private static LivingEntity jin(Minecraft mc) {
        return champion(mc, OldKingdomLegionKind.JINJUN);
    }

    @Nullable
    private static LivingEntity fox(Minecraft mc) {
        return champion(mc, OldKingdomLegionKind.HUGUAN);
    }

    /**
     * Returns the first zombie within 64 blocks. With three zombies staged, the code does not pin
     * which one this is.
     */
    @Nullable private static LivingEntity mark(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return null;
        }
        return mc.f_91073_.m_45976_(Zombie.class, mc.f_91074_.m_20191_().m_82400_(64.0)).stream().findFirst().orElse(null);
    }

    /** The moon's centre, taken from the moon champion when present, else from her lane. */
    private static Vec3 moonCore(Minecraft mc) {
        LivingEntity moon = moon(mc);
        return moon == null ? at(MOON_X, ROW_Z).m_82520_(0.0, 5.6, 0.0)
                : moon.m_20182_().m_82520_(0.0, 1.1, 0.0);
    }

    /** Hands the cue straight to the client-side handler, as if it had come from the server. */
    private static void cue(Minecraft mc, @Nullable LivingEntity who, LegionArtPacket.Cue cue,
            int dur, int aux, Vec3 from, Vec3 to, int... victims) {
        cue(mc, who, cue, dur, aux, from, to, List.of(), victims);
    }

    /** Same, with a list of points. */
    private static void cue(Minecraft mc, @Nullable LivingEntity who, LegionArtPacket.Cue cue,
            int dur, int aux, Vec3 from, Vec3 to, List<Vec3> points, int... victims) {
        if (who == null) {
            return;
        }
        LegionArts.handle(new LegionArtPacket(who.m_19879_(), cue, dur, aux, from, to, victims, points));
    }

    /**
     * Searches the fixed stage box and returns the first match. It can return null, and every
     * caller checks for that.
     */
    private static OldKingdomLegionEntity serverChampion(ServerLevel level, OldKingdomLegionKind kind) {
        return level.m_6443_(OldKingdomLegionEntity.class,
                new AABB(-64, -80, -64, 80, 80, 80), e -> e.getLegionKind() == kind)
                .stream().findFirst().orElse(null);
    }

    /**
     * Sets position, yaw and zero pitch. Living entities also get the same yaw for their two extra
     * rotations, so body and head turn with the teleport.
     */
    private static void put(Entity e, Vec3 at, float yaw) {
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0f);
        if (e instanceof LivingEntity living) {
            living.m_5618_(yaw);
            living.m_5616_(yaw);
        }
    }

    /** Stops any ticker and puts the moon champion and the fox back in their lanes with their own weapons. */
    private static void place(ServerLevel level) {
        ticker = null;
        clearSlimes(level);
        OldKingdomLegionEntity m = serverChampion(level, OldKingdomLegionKind.YUESHEN);
        OldKingdomLegionEntity f = serverChampion(level, OldKingdomLegionKind.HUGUAN);
        if (m != null) {
            // Undoes the airborne flag that the tickers set during leaps and the moon lift.
            m.m_20242_(false);
            m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.MOON_RITE.get()));
            put(m, at(MOON_X, ROW_Z), 180.0f);
        }
        if (f != null) {
            f.m_20242_(false);
            f.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.SPIRIT_FOX.get()));
            put(f, at(FOX_X, ROW_Z), 180.0f);
        }
    }

    /** Lifts the moon champion with the moon; the full moon then carries her down onto the mark,
     * the broken one lets her sink back after tick 41. */
    private static void moonTicker(ServerLevel level, boolean broken) {
        long start = level.m_46467_();
        Vec3 base = at(MOON_X, ROW_Z);
        Vec3 mark = at(MARK_X, MARK_Z);
        ticker = now -> {
            OldKingdomLegionEntity m = serverChampion(level, OldKingdomLegionKind.YUESHEN);
            if (m == null) {
                return;
            }
            double t = now - start;
            m.m_20242_(true);
            if (broken) {
                double lift = t > 41.0
                        ? Math.max(0.0, ChampionArtTimeline.moonLift(41.0) * (1.0 - (t - 41.0) / 8.0))
                        : ChampionArtTimeline.moonLift(t);
                put(m, base.m_82520_(0.0, Math.max(0.0, lift), 0.0), 180.0f);
            } else if (t <= 100.0) {
                put(m, base.m_82520_(0.0, ChampionArtTimeline.moonLift(t), 0.0), 180.0f);
            } else if (t < 120.0) {
                double u = (t - 100.0) / 20.0;
                put(m, base.m_82520_(0.0, 4.5, 0.0).m_165921_(mark, u * u), 180.0f);
            } else {
                m.m_20242_(false);
                put(m, mark, 180.0f);
            }
        };
    }

    /** The counter as the server plays it: the fox follows the counter path from tick 12 to 15. */
    private static void counterTicker(ServerLevel level) {
        long start = level.m_46467_();
        // Equips the vanilla item once, when installed. The ticker itself only moves the fox.
        OldKingdomLegionEntity hu = serverChampion(level, OldKingdomLegionKind.HUGUAN);
        if (hu != null) {
            hu.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        }
        ticker = now -> {
            OldKingdomLegionEntity s = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (s == null) {
                return;
            }
            // Ticks 12 to 15 map to 0 to 1, so tick 13.5 is halfway. Before tick 12 the fox is
            // held at the start of the path.
            double elapsed = (double) (now - start) - 12;
            double arc = Mth.m_14008_(elapsed / 3.0, 0.0, 1.0);
            double[] at = ChampionArtTimeline.counterPoint(FOX_X, ROW_Z, 0.0, -1.0, 1, arc);
            // Height is pinned to ground, and the facing comes from the same path position.
            put(s, new Vec3(at[0], ground, at[1]),
                    ChampionArtTimeline.counterYaw(FOX_X, ROW_Z, 0.0, -1.0, 1, arc));
        };
    }

    /** The dash: from the fox's lane to {@code to} over six ticks. */
    private static void dashTicker(ServerLevel level, Vec3 to) {
        // Travel is eased out over six ticks, and the facing is fixed toward the dash end.
        long start = level.m_46467_();
        Vec3 from = at(FOX_X, ROW_Z);
        Vec3 heading = to.m_82546_(from);
        float yaw = (float) Math.toDegrees(Math.atan2(heading.f_82481_, heading.f_82479_)) - 90.0f;
        OldKingdomLegionEntity hu = serverChampion(level, OldKingdomLegionKind.HUGUAN);
        if (hu != null) {
            hu.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        }
        ticker = now -> {
            OldKingdomLegionEntity s = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (s == null) {
                return;
            }
            double p = Math.min(1.0, (now - start) / 6.0);
            put(s, from.m_165921_(to, ChampionArtTimeline.easeOut(p)), yaw);
        };
    }

    /** The escape leap: from the fox's lane to {@code to} over nine ticks, facing back the way he came. */
    private static void escapeTicker(ServerLevel level, Vec3 to) {
        long start = level.m_46467_();
        Vec3 from = at(FOX_X, ROW_Z);
        // heading points from the landing spot back to the lane, which is why the fox faces back.
        Vec3 heading = from.m_82546_(to);
        float yaw = (float) Math.toDegrees(Math.atan2(heading.f_82481_, heading.f_82479_)) - 90.0f;
        ticker = now -> {
            OldKingdomLegionEntity s = serverChampion(level, OldKingdomLegionKind.HUGUAN);
            if (s == null) {
                return;
            }
            double p = Math.min(1.0, (now - start) / 9.0);
            s.m_20242_(p < 1.0);
            Vec3 at = from.m_165921_(to, ChampionArtTimeline.easeOut(p));
            // One arc over the whole leap, peaking at 2.2 blocks.
            double stride = Math.sin(p * Math.PI) * 2.2;
            // The arc uses raw p while ground travel is eased. Ticks 4 and 5 both sit near the
            // peak at about 2.17.
            put(s, at.m_82520_(0.0, stride, 0.0), yaw);
        };
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String env = System.getenv(ENV);
        if (env == null || env.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(env);
        Minecraft mc = Minecraft.m_91087_();
        // The work is handed to the client's task queue, so the world is created outside the
        // screen-init event.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Deleting first clears any world left with this name by an earlier run that did
                // not finish.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE,
                        false, Difficulty.EASY, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // Creative, easy, with a fixed seed and a preset looked up from the world-preset
                // registry.
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261008L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception exception) {
                // Any failure while preparing or creating the world shuts the client down.
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only end-of-tick events are handled, only during a run, and not after stage 4.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Clears the option flag and closes any pause screen on every tick, so the script keeps
        // playing when the window loses focus.
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // The timeout only forces leave before stage 3; once leaving, the final wait still runs.
        if (++timeout > 24000 && stage < 3) {
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until the world is joined: a player, an integrated server and no open
                // screen.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                onServer(mc, player -> {
                    ServerLevel level = player.m_284548_();
                    // ground is set inside the queued server task. Nothing reads it until steps()
                    // runs in stage 1, 60 client ticks later.
                    ground = player.m_20186_();
                    // Sets the time to 18000 and switches two game rules off. It also gives the
                    // player a hidden effect lasting 36000 ticks.
                    level.m_8615_(18000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 36000, 0, false, false));
                    // The player stands at (MARK_X, ground, 2.5), close enough that every lane is
                    // inside the 64-block champion search and the King inside the 96-block one.
                    player.m_8999_(level, MARK_X, ground, 2.5, 0.0f, 0.0f);
                    clearSlimes(level);
                    spawn(level, OldKingdomLegionKind.YUESHEN, MOON_X);
                    spawn(level, OldKingdomLegionKind.HUGUAN, FOX_X);
                    spawn(level, OldKingdomLegionKind.JINJUN, JIN_X);
                    NewKingBossEntity king = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
                    if (king != null) {
                        // Flagged and set up by the same two calls that spawn makes on the
                        // champions, then armed with the sword loadout and placed facing yaw 180.
                        king.getPersistentData().m_128379_("fw_dev_preview", true);
                        king.m_21557_(true);
                        king.m_21530_();
                        NewKingWeapons.equip(king, RoyalDuelMove.SWORD);
                        put(king, at(KING_X, KING_Z), 180.0f);
                        level.m_7967_(king);
                    }
                    // Zombie marks.
                    for (double[] lane : new double[][]{{MARK_X, MARK_Z}, {4.5, 7.5}, {13.5, 8.5}}) {
                        Zombie zombie = EntityType.f_20501_.m_20615_(level);
                        if (zombie == null) {
                            continue;
                        }
                        zombie.m_21557_(true);
                        zombie.m_21530_();
                        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
                        put(zombie, at(lane[0], lane[1]), 0.0f);
                        level.m_7967_(zombie);
                    }
                });
                // The 60-tick wait gives the queued setup time to run and the new entities time to
                // reach the client before positions and lookups depend on them.
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // steps() runs now because the positions depend on ground.
                steps = steps();
                // Sets the window to 1600 by 900, so the screenshots share one size.
                mc.m_91268_().m_166447_(1600, 900);
                onServer(mc, player -> clearSlimes(player.m_284548_()));
                // The camera exists only in the client level, so the server never moves or removes
                // it.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Starts step 0 in this same tick.
                next(mc);
            }
            case 2 -> {
                // The current step is reframed on every tick, holding the camera at its eye even
                // while other entities move.
                if (index < steps.size()) {
                    frame(mc, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                // The capture happens when the wait runs out, before next reframes for the
                // following step.
                Step shot = steps.get(index);
                if (shot.shot != null) {
                    capture(mc, shot.shot);
                }
                next(mc);
            }
            case 3 -> {
                if (--wait > 0) {
                    return;
                }
                // Stage 4 is set first, so ticks during shutdown return early.
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
            }
        }
    }

    private static void clearSlimes(ServerLevel level) {
        // Removes every slime in a box of 336 by 160 by 336 blocks around the stage. It runs at
        // setup, before playback and on each place.
        for (Slime slime : level.m_45976_(Slime.class, new AABB(-160, -80, -160, 176, 80, 176))) {
            slime.m_146870_();
        }
    }

    private static void spawn(ServerLevel level, OldKingdomLegionKind kind, double x) {
        // May return null. The champion is then simply not staged, and every lookup tolerates its
        // absence.
        OldKingdomLegionEntity entity = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
        if (entity == null) {
            return;
        }
        entity.getPersistentData().m_128379_("fw_dev_preview", true);
        entity.setLegionKind(kind);
        entity.setChampion(true);
        entity.m_21557_(true);
        entity.m_21530_();
        // Head items differ by kind. Chest, legs, feet and off-hand are the same for all three
        // champions.
        entity.m_8061_(EquipmentSlot.HEAD, new ItemStack(kind == OldKingdomLegionKind.YUESHEN ? Items.f_42671_
                : kind == OldKingdomLegionKind.JINJUN ? Items.f_42664_ : Items.f_42660_));
        entity.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42481_));
        entity.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42482_));
        entity.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42483_));
        entity.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        // The main-hand weapon matches the kind. place later restores only the moon and fox
        // weapons.
        entity.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(kind == OldKingdomLegionKind.YUESHEN
                ? MyMod.MOON_RITE.get() : kind == OldKingdomLegionKind.JINJUN ? MyMod.BLAZING_SUN.get() : MyMod.SPIRIT_FOX.get()));
        put(entity, at(x, ROW_Z), 180.0f);
        level.m_7967_(entity);
    }

    private static void next(Minecraft mc) {
        // Passing the last index ends the run through leave instead of reading past the list.
        if (++index >= steps.size()) {
            leave(mc);
            return;
        }
        Step shot = steps.get(index);
        frame(mc, shot);
        // The server action is queued while the client action runs now. A client cue can therefore
        // run before the server-side move of the same beat has taken effect.
        if (shot.server != null) {
            onServer(mc, player -> shot.server.accept(player.m_284548_()));
        }
        if (shot.client != null) {
            shot.client.accept(mc);
        }
        wait = Math.max(1, shot.delay);
    }

    private static void frame(Minecraft mc, Step shot) {
        // Does nothing until a local player exists.
        if (mc.f_91074_ == null) {
            return;
        }
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.f_91066_.f_92062_ = true;
        Vec3 heading = shot.look.m_82546_(shot.eye);
        // Yaw is atan2(-dx, dz) and pitch is minus atan2(dy, horizontal length). Looking due north
        // gives yaw 180; looking 45° down gives pitch 45.
        float yaw = (float) Math.toDegrees(Math.atan2(-heading.f_82479_, heading.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(heading.f_82480_,
                Math.sqrt(heading.f_82479_ * heading.f_82479_ + heading.f_82481_ * heading.f_82481_)));
        // The stand's eye height is subtracted so that its eye, the point the view uses, lands
        // exactly on shot.eye.
        camera.m_7678_(shot.eye.f_82479_, shot.eye.f_82480_ - camera.m_20192_(), shot.eye.f_82481_, yaw, pitch);
        // Copies the new position and rotation into the earlier-tick fields, so interpolation
        // between ticks has nothing to blend and the camera cuts cleanly.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The view entity is switched only when it is not already the stand.
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    private static void capture(Minecraft mc, String name) {
        // Grabs the current frame buffer and writes it as name.png in the output directory,
        // replacing any file with that name.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
            // A failed capture only loses that one screenshot.
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Read once into a local, so a ticker cleared between the check and the call cannot turn
        // into a null call.
        LongConsumer tick = ticker;
        if (event.phase != TickEvent.Phase.END || tick == null || out == null) {
            return;
        }
        // Every ticker measures time by the overworld game time, the same clock it read when
        // installed.
        ServerLevel level = event.getServer().m_129783_();
        tick.accept(level.m_46467_());
    }

    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        // The UUID is read on the client thread. The server player is looked up again inside the
        // task, and the action is dropped if it is not found.
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    private static void leave(Minecraft mc) {
        // Stage 3 with a 40-tick wait, then the view goes back to the player, the options flag is
        // cleared and the world is left behind a saving screen.
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // Only an existing world is opened and deleted. Any error during deletion is swallowed, so
        // shutdown still follows.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
