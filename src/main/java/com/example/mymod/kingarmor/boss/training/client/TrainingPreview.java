/*
 * Runs an unattended screenshot session on the client. The first time the title screen is
 * initialized with the environment variable set, it creates a fresh creative world. A client-tick
 * state machine then advances `stage` from 0 to 4: stage 0 builds a small arena and spawns the
 * dummy on the integrated server, stage 1 finds that dummy on the client and adds a hidden armor
 * stand as a free camera, stage 2 walks the step list, and stage 3 waits, deletes the world and
 * ends the game. All progress lives in static fields, so the sequence runs at most once per
 * launch.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingHit;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Dev-only capture harness, used solely when the {@code FW_TRAINING_PREVIEW} environment variable is
 * set: it creates a throwaway world, steps through the training UI states and saves a screenshot of
 * each under {@code $FW_TRAINING_PREVIEW/<name>.png}, then leaves the world, deletes it and closes
 * the game.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TrainingPreview {
  private static final Logger LOGGER = LogUtils.getLogger();
  private static final String ENV = "FW_TRAINING_PREVIEW";
  /**
   * Save name used both when creating the world and in deleteWorld, which runs before creation and
   * again at the end, so each run starts without a leftover save of this name.
   */
  private static final String WORLD = "zz_fw_training_preview";
  /**
   * Entity id for the camera stand, which is added only to the client level.
   */
  private static final int CAMERA_ID = -454545;
  /**
   * Doubles as the on switch: onClientTick returns at once while this is null, so nothing happens
   * unless onScreenInit found the variable.
   */
  private static Path out;
  /**
   * Set on the first qualifying title screen init, so later title screens never start a second
   * world.
   */
  private static boolean started;

  private TrainingPreview() {
  }

  /**
   * action runs once when the step begins; shot, if non-null, is the PNG name written when the
   * delay runs out; camera is an offset from the dummy, or null for the player's own first-person
   * view; delay is in ticks and clamped to at least 1 by next.
   */
  private record Step(@Nullable Runnable action, @Nullable String shot, @Nullable Vec3 camera, int delay) {
  }

  /**
   * Starts at -1 so the first call to next moves to step 0 and runs its action.
   */
  private static int index = -1;
  /**
   * Tick countdown shared by stages 1 to 3; each stage decrements it before acting.
   */
  private static int wait;
  /**
   * 0 waits for the world, 1 waits for the dummy, 2 plays the steps, 3 waits before cleanup, and 4
   * makes onClientTick return early forever.
   */
  private static int stage;
  /**
   * Counts ticks across stages 0 to 2 without being reset.
   */
  private static int timeout;
  private static List<Step> steps;
  private static ArmorStand camera;
  private static TrainingDummyEntity dummy;
  /**
   * Fixed seed, so storm produces the same sequence of hits whenever the steps run in the same
   * order.
   */
  private static final Random RANDOM = new Random(7L);

  private static List<Step> steps() {
    // Camera offsets are x, height, z; frame negates z, so a positive z puts the camera at a
    // smaller world z than the dummy, on the player's side.
    Vec3 front = new Vec3(-1.3D, 1.5D, 3.4D);
    Vec3 quarter = new Vec3(2.4D, 1.7D, 2.2D);
    Vec3 side = new Vec3(3.3D, 1.3D, 0.1D);
    Vec3 low = new Vec3(1.2D, 0.7D, 2.2D);
    // A step with delay 0 still gets wait 1 from next, so its shot is taken at the end of the very
    // next tick. A preceding shotless step with a delay lets an animation run before that capture.
    List<Step> all = new ArrayList<>(List.of(
        // — The dummy: idle, a struck sway, the spin —
        new Step(() -> dummy.setTrainingActive(true), "01_idle_front", front, 20),
        new Step(null, "01_idle_quarter", quarter, 4),
        new Step(null, "01_idle_side", side, 4),
        new Step(null, "01_plinth_low", low, 4),
        new Step(() -> hit(new Vec3(-2.0D, 1.0D, 1.0D), 12.0F), null, quarter, 3),
        new Step(null, "02a_sway_early", quarter, 0),
        new Step(null, "02b_sway_back", quarter, 3),
        // Four side hits in the same tick, then one critical hit from the other side.
        new Step(() -> {
          for (int i = 0; i < 4; i++) {
            hit(new Vec3(-2.0D, 1.0D, 1.0D), 10.0F);
          }
          hit(new Vec3(1.5D, 1.0D, 1.5D), 80.0F, true);
        }, null, front, 4),
        new Step(null, "03a_spin", front, 0),
        new Step(null, "03b_spin_later", front, 5),
        // — The dummy's swing —
        new Step(null, null, front, 50),
        new Step(() -> dummy.m_6674_(InteractionHand.MAIN_HAND), null, quarter, 2),
        new Step(null, "04a_swing", quarter, 0),
        new Step(null, "04b_swing_late", quarter, 3),
        // — Countdown and start —
        new Step(null, null, quarter, 40),
        new Step(() -> TrainingDummyHud.update(
            live(1, 40, 0, 0F, dps())), null, null, 6),
        new Step(null, "05_countdown", null, 0),
        new Step(() -> TrainingDummyHud.update(
            live(2, 0, 0, 0F, dps())), null, null, 2),
        // — Live fight: incoming hits and live numbers —
        new Step(TrainingPreview::storm, null, null, 1),
        new Step(TrainingPreview::storm, null, null, 1),
        new Step(TrainingPreview::storm, null, null, 1),
        new Step(TrainingPreview::storm, null, null, 1),
        new Step(() -> TrainingDummyHud.update(
            live(2, 0, 460, 7840F, dps())), null, null, 3),
        new Step(null, "06a_numbers_hud", null, 0),
        new Step(TrainingPreview::storm, null, null, 4),
        new Step(null, "06b_numbers_later", null, 0),
        // — Kill mode HUD, then the attempt ends —
        new Step(() -> TrainingDummyHud.update(
            live(2, 0, 180, 1850F, kill())), null, null, 3),
        new Step(TrainingPreview::storm, "07_kill_hud", null, 2),
        new Step(() -> TrainingDummyHud.update(new TrainingDummySnapshotPacket(
            3, dummy.m_19879_(), true, "", 0, 0, dps(), 0,
            0F, 0F, 0F, 0F, List.of(), List.of(), Float.NaN, Float.NaN)), null, null, 2),
        // — Settings screen, with the pointer away and then hovering —
        new Step(() -> Minecraft.m_91087_().m_91152_(settings(new float[] { -100F, -100F })),
            null, null, 12),
        new Step(null, "08a_ledger", null, 0),
        new Step(() -> Minecraft.m_91087_().m_91152_(settings(new float[] { 300F, 246F })),
            null, null, 12),
        new Step(null, "08b_ledger_hint", null, 0),
        // — The attempt report: plain, with the timeline hovered, then with a section expanded —
        new Step(() -> Minecraft.m_91087_().m_91152_(result(new float[] { -100F, -100F })),
            null, null, 20),
        new Step(null, "09a_report", null, 0),
        new Step(() -> Minecraft.m_91087_().m_91152_(result(new float[] { 300F, 150F })),
            null, null, 16),
        new Step(null, "09b_report_timeline", null, 0),
        new Step(() -> {
          TrainingDummyScreen expanded = result(new float[] { 200F, 272F });
          expanded.previewExpand("tianshu.formation");
          Minecraft.m_91087_().m_91152_(expanded);
        }, null, null, 16),
        new Step(null, "09c_report_expanded", null, 0),

        // — Close the screen —
        new Step(() -> Minecraft.m_91087_().m_91152_(null), null, null, 4)));
    // Only capture the shots whose name contains the env value; every step still runs.
    String only = System.getenv("FW_TRAINING_PREVIEW_ONLY");
    // Matching is a case-sensitive substring test, so a value of 09 keeps the three report shots.
    // Unmatched steps lose only their shot and keep their action, camera and delay, so the world
    // state at each kept capture matches a full run.
    if (only != null && !only.isBlank()) {
      List<Step> kept = new ArrayList<>();
      for (Step s : all) {
        kept.add(s.shot != null && !s.shot.contains(only)
            ? new Step(s.action, null, s.camera, s.delay) : s);
      }
      all = kept;
    }
    return all;
  }

  /**
   * Non-critical shorthand for the three-argument hit.
   */
  private static void hit(Vec3 from, float amount) {
    hit(from, amount, false);
  }

  /** Pushes the dummy from a point relative to it and reports one hit to its motion. */
  private static void hit(Vec3 from, float amount, boolean crit) {
    // The offset is combined with the dummy's position to get the world point handed to
    // TrainingDummyMotion.hit.
    Vec3 point = dummy.m_20182_().m_82549_(from);
    TrainingDummyMotion.hit(dummy, point);
    // struck is keyed by the dummy's m_19879_ value, the same value every snapshot packet here
    // carries, and receives a one-element list with the amount in both of its first two fields.
    TrainingDummyMotion.struck(dummy.m_19879_(),
        List.of(new TrainingHit(amount, amount, 0, crit, 1)));
  }

  /** One beat of random incoming hits across several damage kinds, sometimes a crit. */
  private static void storm() {
    // The first hit is always added. The others join with chances of 1/2, 1/3, 1/3, 1/4 and 1/5,
    // so one beat holds 1 to 6 hits, about 2.6 on average.
    List<TrainingHit> hits = new ArrayList<>();
    hits.add(new TrainingHit(38 + RANDOM.nextInt(20), 52F, 0, false, 1));
    if (RANDOM.nextBoolean()) {
      hits.add(new TrainingHit(22 + RANDOM.nextInt(10), 22F, 1, false, 3));
    }
    if (RANDOM.nextInt(3) == 0) {
      hits.add(new TrainingHit(140 + RANDOM.nextInt(60), 190F, 0, true, 1));
    }
    if (RANDOM.nextInt(3) == 0) {
      hits.add(new TrainingHit(64F, 64F, 2, false, 1));
    }
    if (RANDOM.nextInt(4) == 0) {
      hits.add(new TrainingHit(9.5F, 12F, 3, false, 2));
    }
    if (RANDOM.nextInt(5) == 0) {
      hits.add(new TrainingHit(48F, 60F, 4, false, 1));
    }
    // The push point is the local player's position, so the sway comes from the player's side.
    TrainingDummyMotion.hit(dummy, Minecraft.m_91087_().f_91074_.m_20182_());
    // The same list goes to the numbers, the motion and the HUD, so all three show identical hits.
    TrainingNumbers.add(dummy.m_19879_(), hits);
    TrainingDummyMotion.struck(dummy.m_19879_(), hits);
    TrainingDummyHud.hits(hits);
  }

  /**
   * Config for the countdown, live, end, settings and report snapshots.
   */
  private static TrainingConfig dps() {
    return new TrainingConfig(60, 500F, 10F, 4F, 1, 2, TrainingConfig.Mode.DPS,
        TrainingConfig.TargetType.BOSS, true, false, false, false, false, true, false, true, true);
  }

  /**
   * Differs from dps in mode, a reference health of 5000, target type and several flags.
   */
  private static TrainingConfig kill() {
    return new TrainingConfig(60, 5000F, 10F, 4F, 1, 2, TrainingConfig.Mode.KILL,
        TrainingConfig.TargetType.ELITE, false, false, false, false, false, false, false, true, true);
  }

  private static TrainingDummySnapshotPacket live(int phase, int countdown,
      int elapsed, float total, TrainingConfig config) {
    // Only in kill mode does health drop with damage. For example, kill() with a total of 1850
    // gives 5000 - 1850 = 3150, while dps() always reports 500.
    float health = config.mode() == TrainingConfig.Mode.KILL
        ? config.referenceHealth() - total : config.referenceHealth();
    // Live snapshots pass 1 as the first value; settings pass 0, the report passes 2 and the
    // end-of-attempt update passes 3.
    return new TrainingDummySnapshotPacket(1, dummy.m_19879_(), true, "", phase, countdown, config,
        elapsed, total, health, 212F, 0F, List.of(), List.of(), Float.NaN, Float.NaN);
  }

  /**
   * mouse holds x then y. The step list passes -100, -100 for a pointer placed away from the
   * screen and 300, 246 for the hover shot.
   */
  private static TrainingDummyScreen settings(float[] mouse) {
    TrainingDummyScreen screen = new TrainingDummyScreen(new TrainingDummySnapshotPacket(0,
        dummy.m_19879_(), true, "", 0, 0, dps(), 0, 0F, 0F, 0F, 0F, List.of(), List.of(),
        Float.NaN, Float.NaN));
    screen.previewOpened(2D);
    if (mouse != null) {
      screen.previewMouse(mouse[0], mouse[1]);
    }
    return screen;
  }

  /** The report screen for one finished attempt. */
  private static TrainingDummyScreen result(float[] mouse) {
    List<TrainingDummySnapshotPacket.Entry> entries = new ArrayList<>();
    // Arguments follow entry's parameters: id, casts, hits, damage, highest, raw, crits, kind. The
    // formation's 6120 equals its .magic 4020 plus its .resonance 2100.
    entries.add(entry("tianshu.formation", 4, 58, 6120F, 188F, 6120F, 0, 1));
    entries.add(entry("tianshu.formation.magic", 0, 40, 4020F, 130F, 4020F, 0, 1));
    entries.add(entry("tianshu.formation.resonance", 0, 18, 2100F, 188F, 2100F, 0, 2));
    entries.add(entry("tianshu.l2", 7, 7, 3410F, 610F, 4260F, 3, 0));
    entries.add(entry("tianshu.l1", 12, 12, 2280F, 240F, 2850F, 2, 0));
    entries.add(entry("tianshu.r4", 9, 9, 3790F, 412F, 4750F, 2, 0));
    entries.add(entry("tianshu.r3", 9, 9, 2350F, 301F, 2950F, 2, 0));
    entries.add(entry("tianshu.r2", 9, 9, 1910F, 262F, 2400F, 1, 0));
    entries.add(entry("tianshu.r1", 9, 9, 1820F, 240F, 2300F, 1, 0));
    entries.add(entry("tianshu.guardian", 1, 22, 1460F, 98F, 1700F, 0, 0));
    entries.add(entry("damage_type.minecraft.on_fire", 0, 31, 186F, 6F, 186F, 0, 3));
    // Five damage traces over one minute, one per timeline series.
    int seconds = 60;
    // One row per series, one column per second.
    float[][] bands = new float[5][seconds];
    for (int s = 0; s < seconds; s++) {
      // Bursts cover seconds 8 to 11 of every 12. Band 0 then swings around 380 by up to 90, and
      // otherwise cycles 60, 90, 120.
      boolean burst = s % 12 >= 8;
      bands[0][s] = burst ? 380F + 90F * (float) Math.sin(s) : 60 + (s % 3) * 30;
      // Band 1 is zero for the first five seconds, band 2 spikes to 480 at seconds 3, 11, 19 and
      // so on, and band 3 spikes to 190 at seconds 1, 6, 11 and so on.
      bands[1][s] = s >= 5 ? 85F + 30F * (float) Math.sin(s * 0.7D) : 0F;
      bands[2][s] = s % 8 == 3 ? 480F : 0F;
      bands[3][s] = s % 5 == 1 ? 190F : 0F;
      bands[4][s] = 40F + 20F * (float) Math.cos(s * 1.3D);
    }
    // Series ids don't follow band order: r4 gets band 0 and the formation band 1. The last series
    // has an empty id.
    List<TrainingDummySnapshotPacket.Series> timeline = List.of(
        new TrainingDummySnapshotPacket.Series("tianshu.formation", bands[1]),
        new TrainingDummySnapshotPacket.Series("tianshu.r4", bands[0]),
        new TrainingDummySnapshotPacket.Series("tianshu.l2", bands[2]),
        new TrainingDummySnapshotPacket.Series("tianshu.l1", bands[3]),
        new TrainingDummySnapshotPacket.Series("", bands[4]));
    // Equals the sum of the top-level entries, leaving out the formation's .magic and .resonance
    // parts: 6120 + 3410 + 2280 + 3790 + 2350 + 1910 + 1820 + 1460 + 186 = 23326.
    float total = 23_326F;
    TrainingDummyScreen screen = new TrainingDummyScreen(new TrainingDummySnapshotPacket(
        2, dummy.m_19879_(), true, "", 3, 0, dps(), 1200, total, 500F, 610F, 0F,
        entries, timeline, 361.2F, Float.NaN));
    screen.previewOpened(2D);
    if (mouse != null) {
      screen.previewMouse(mouse[0], mouse[1]);
    }
    return screen;
  }

  private static TrainingDummySnapshotPacket.Entry entry(String id, int casts, int hits,
      float damage, float highest, float raw, int crits, int kind) {
    // Any id that starts with damage_type maps to the fixed on-fire key; every other id becomes
    // training.damage. followed by the id.
    return new TrainingDummySnapshotPacket.Entry(id, Component.m_237115_(
        id.startsWith("damage_type") ? "training.damage_type.minecraft.on_fire"
            : "training.damage." + id), casts, hits, damage, highest, raw, crits, kind);
  }

  @SubscribeEvent
  public static void onScreenInit(ScreenEvent.Init.Post event) {
    // Reacts only to the first title screen, and only when the variable names a non-blank
    // directory.
    if (started || !(event.getScreen() instanceof TitleScreen)) {
      return;
    }
    String dir = System.getenv(ENV);
    if (dir == null || dir.isBlank()) {
      return;
    }
    started = true;
    out = Path.of(dir);
    Minecraft mc = Minecraft.m_91087_();
    mc.m_6937_(() -> {
      try {
        Files.createDirectories(out);
        // Removes a save left by an interrupted run before a world of the same name is created.
        deleteWorld(mc);
        LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.PEACEFUL,
            true, new GameRules(), WorldDataConfiguration.f_244649_);
        // Fixed seed with creative mode and peaceful difficulty, so the terrain and setup repeat
        // on every run.
        mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20_260_930L, false, false),
            registries -> registries.m_175515_(Registries.f_256729_)
                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
      } catch (Exception exception) {
        LOGGER.error("Training preview could not create its world", exception);
        // A failed setup ends the game through the same call as a finished run.
        mc.m_91395_();
      }
    });
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    // Works once per tick, at the end phase, and only while a run is active and not finished.
    if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    mc.f_91066_.f_92126_ = false;
    // Closing any pause screen keeps the singleplayer world ticking while the window is unfocused.
    if (mc.f_91080_ instanceof PauseScreen) {
      mc.m_91152_(null);
    }
    // 4800 ticks is four minutes at 20 ticks per second, counted over stages 0 to 2. Stage 3 is
    // exempt so the shutdown wait is never cut short.
    if (stage < 3 && ++timeout > 4800) {
      LOGGER.error("Training preview timed out at stage {}", stage);
      leave(mc);
      return;
    }
    switch (stage) {
      case 0 -> {
        // Waits until the player and the integrated server exist and no screen is open, that is,
        // until the world has finished loading.
        if (mc.f_91074_ != null && mc.m_91092_() != null && mc.f_91080_ == null) {
          onServer(mc, player -> {
            ServerLevel level = player.m_284548_();
            level.m_8615_(13_400L); // the same time of day on every run
            level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
            level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
            // Moves the player to x 8.5, z 8.5 at the same height; the arena below is laid out
            // around that point.
            player.m_8999_(level, 8.5D, player.m_20186_(), 8.5D, 0F, 0F);
            // One below the player's block, so the floor replaces the ground the player stands on.
            int y = player.m_20183_().m_123342_() - 1;
            // The floor is 9 by 10 blocks, world x 4 to 12 and z 6 to 15. The border uses one
            // block, the centre column x = 8 another, and the rest a third.
            for (int x = -4; x <= 4; x++) {
              for (int z = -2; z <= 7; z++) {
                boolean edge = Math.abs(x) == 4 || z == -2 || z == 7;
                level.m_46597_(new BlockPos(8 + x, y, 8 + z),
                    edge ? Blocks.f_50735_.m_49966_()
                        : x == 0 ? Blocks.f_50225_.m_49966_() : Blocks.f_50470_.m_49966_());
              }
            }
            // A two-block post on each side edge, level with the dummy.
            for (int x : new int[] { -4, 4 }) {
              level.m_46597_(new BlockPos(8 + x, y + 1, 12), Blocks.f_50711_.m_49966_());
              level.m_46597_(new BlockPos(8 + x, y + 2, 12), Blocks.f_50681_.m_49966_());
            }
            TrainingDummyEntity dummyEntity =
                ModEntityTypes.TRAINING_DUMMY.get().m_20615_(level);
            if (dummyEntity != null) {
              // Places the dummy 3 blocks in front of the player at yaw 180, near the posts at z
              // 12.
              dummyEntity.m_7678_(8.5D, y + 1, 11.5D, 180F, 0F);
              level.m_7967_(dummyEntity);
            }
          });
          mc.m_91268_().m_166447_(1_600, 900);
          stage = 1;
          // Gives the server time to run the queued setup and send the dummy to the client before
          // stage 1 searches.
          wait = 60;
        }
      }
      case 1 -> {
        if (--wait > 0) {
          return;
        }
        // If several dummies exist, the last one listed wins. If none is found yet, the search
        // retries every 10 ticks.
        for (Entity e : mc.f_91073_.m_104735_()) {
          if (e instanceof TrainingDummyEntity candidate) {
            dummy = candidate;
          }
        }
        if (dummy == null) {
          wait = 10;
          return;
        }
        camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
        // The stand is hidden so it never appears in its own shots.
        camera.m_6842_(true);
        camera.m_20242_(true);
        mc.f_91073_.m_104627_(CAMERA_ID, camera);
        steps = steps();
        stage = 2;
        // Runs step 0's action at once and sets its wait.
        next(mc);
      }
      case 2 -> {
        // Re-aims the camera every tick, not only at capture time, so the view follows the moving
        // dummy.
        if (index < steps.size()) {
          frame(mc, steps.get(index));
        }
        if (--wait > 0) {
          return;
        }
        Step step = steps.get(index);
        if (step.shot != null) {
          capture(mc, step.shot);
        }
        next(mc);
      }
      case 3 -> {
        // 40 ticks set by leave, so the world can be left and saved before its files are deleted.
        if (--wait > 0) {
          return;
        }
        // Moved past 3 before cleanup, so later ticks return immediately and cleanup runs only
        // once.
        stage = 4;
        deleteWorld(mc);
        LOGGER.info("Training preview done: {}", out.toAbsolutePath());
        mc.m_91395_();
      }
      default -> {
      }
    }
  }

  private static void next(Minecraft mc) {
    // Past the last step, the run switches to shutdown instead of reading a missing step.
    index++;
    if (index >= steps.size()) {
      leave(mc);
      return;
    }
    Step step = steps.get(index);
    if (step.action != null) {
      step.action.run();
    }
    wait = Math.max(1, step.delay);
  }

  /**
   * Pins the player at yaw 0 and pitch 12, writing the same values to the extra rotation fields so
   * every shot has the same view.
   */
  private static void frame(Minecraft mc, Step step) {
    if (mc.f_91074_ == null || dummy == null) {
      return;
    }
    mc.f_91074_.m_146922_(0F);
    mc.f_91074_.m_146926_(12F);
    mc.f_91074_.f_19859_ = 0F;
    mc.f_91074_.f_19860_ = 12F;
    mc.f_91074_.m_5616_(0F);
    mc.f_91074_.m_6842_(step.camera != null); // hide the player while the free camera is used
    if (step.camera == null) {
      // Player-view steps leave this option flag false; free-camera steps set it true.
      mc.f_91066_.f_92062_ = false;
      mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
      if (mc.m_91288_() != mc.f_91074_) {
        mc.m_91118_(mc.f_91074_);
      }
      return;
    }
    mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
    mc.f_91066_.f_92062_ = true;
    // The camera aims at a point 1.2 blocks above the dummy's base.
    Vec3 target = dummy.m_20182_().m_82520_(0D, 1D + 0.2D, 0D);
    Vec3 eye = dummy.m_20182_().m_82520_(step.camera.f_82479_, step.camera.f_82480_,
        -step.camera.f_82481_);
    Vec3 look = target.m_82546_(eye);
    // Example for the front offset (-1.3, 1.5, 3.4): look is (1.3, -0.3, 3.4), so yaw =
    // atan2(-1.3, 3.4) ≈ -20.9° and pitch = -atan2(-0.3, 3.64) ≈ 4.7°, turning slightly and
    // looking slightly down.
    float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
    float pitch = (float) -Math.toDegrees(
        Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_
            + look.f_82481_ * look.f_82481_)));
    // Subtracts the stand's m_20192_ value from the height so the view point lands on eye rather
    // than at the stand's feet.
    camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
    // Every stored copy of the stand's position and rotation gets the new values, so the frame
    // shows no blend from where the stand was before.
    camera.f_19854_ = camera.m_20185_();
    camera.f_19855_ = camera.m_20186_();
    camera.f_19856_ = camera.m_20189_();
    camera.f_19790_ = camera.m_20185_();
    camera.f_19791_ = camera.m_20186_();
    camera.f_19792_ = camera.m_20189_();
    camera.f_19859_ = yaw;
    camera.f_19860_ = pitch;
    camera.m_5616_(yaw);
    if (mc.m_91288_() != camera) {
      mc.m_91118_(camera);
    }
  }

  private static void capture(Minecraft mc, String name) {
    // A failed capture is only logged, and the sequence goes on to the next step.
    try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
      image.m_85066_(out.resolve(name + ".png"));
      LOGGER.info("Training preview captured {}", name);
    } catch (Exception exception) {
      LOGGER.error("Training preview capture failed: {}", name, exception);
    }
  }

  /**
   * Finds the matching server player by the client player's UUID and runs the action through
   * server.execute. It does nothing if there is no server, no client player or no matching server
   * player.
   */
  private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
    IntegratedServer server = mc.m_91092_();
    if (server == null || mc.f_91074_ == null) {
      return;
    }
    UUID uuid = mc.f_91074_.m_20148_();
    server.execute(() -> {
      ServerPlayer player = server.m_6846_().m_11259_(uuid);
      if (player != null) {
        action.accept(player);
      }
    });
  }

  private static void leave(Minecraft mc) {
    // Shutdown waits 40 ticks in stage 3. The view goes back to the player and the option flag
    // used by free-camera shots is cleared.
    stage = 3;
    wait = 40;
    mc.m_91118_(mc.f_91074_);
    mc.f_91066_.f_92062_ = false;
    if (mc.f_91073_ != null) {
      // Only when a level is loaded: the client level is closed and a saving screen is shown.
      mc.f_91073_.m_7462_();
      mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
    }
  }

  private static void deleteWorld(Minecraft mc) {
    LevelStorageSource source = mc.m_91392_();
    // A missing save is not an error. Failures during deletion are only logged, so shutdown still
    // proceeds.
    if (!source.m_78255_(WORLD)) {
      return;
    }
    try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
      access.m_78311_();
    } catch (Exception exception) {
      LOGGER.warn("Training preview could not delete {}", WORLD, exception);
    }
  }
}
