/*
 * Runs a scripted, screenshot-taking session driven by client events. A title-screen hook creates
 * the world once. The end-of-tick handler then walks a stage machine: stage 0 sets up the player
 * and targets, stage 1 lets things settle and adds the camera stand, stage 2 plays the step list,
 * and stage 3 waits, deletes the world and calls m_91395_. Static fields carry the state from tick
 * to tick: stage, wait counting down the current delay, index into steps, and the camera stand
 * that frame() moves. A step's action is applied when next() enters it, while its shot is taken
 * when its delay runs out.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.victory.VictoryResourceHelper;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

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
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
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
 * Scripted visual preview.
 *
 * <p>Enable by setting FW_VICTORY_PREVIEW to an output directory before client
 * launch. When the title screen opens, the client creates a temporary world,
 * equips Victory, runs a scripted hold and release, and writes named
 * screenshots. The temporary world is deleted on exit.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VictoryPreview {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Environment variable that holds the output directory; an unset or blank value leaves the
	 * preview off.
	 */
	private static final String ENV = "FW_VICTORY_PREVIEW";
	/**
	 * Save name, deleted both before creation and at the end, so a leftover from an aborted run
	 * never blocks a fresh world.
	 */
	private static final String WORLD = "zz_fw_victory_preview";
	/**
	 * Fixed id passed with the camera stand to m_104627_ on the client level.
	 */
	private static final int CAMERA_ID = -434344;

	/**
	 * Null until onScreenInit accepts the variable; the tick handler does nothing while it is
	 * null.
	 */
	private static Path out;
	/**
	 * Set on the first accepted title screen, so returning to the title later does not start
	 * another run.
	 */
	private static boolean started;
	/**
	 * Starts at -1 so the first next() moves to step 0.
	 */
	private static int index = -1;
	/**
	 * Ticks left before the current stage or step acts; set by stage 0, next() and leave().
	 */
	private static int wait;
	/**
	 * Stages 0 to 3 are live; 4 means finished, and the tick handler ignores anything above 3.
	 */
	private static int stage;
	/**
	 * Counts only ticks spent in stages 0 to 2; passing 4,800 forces leave().
	 */
	private static int timeout;
	private static ArmorStand camera;
	private static List<Step> steps;

	/**
	 * shot is a file name without ".png" (null means no capture), camera is an offset from the
	 * player (null means the player's own view), action is "hold", "release" or null, and delay is
	 * the number of ticks until the shot is taken.
	 */
	private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable String action, int delay) {}

	private VictoryPreview() {
	}

	private static List<Step> steps() {
		Vec3 side = new Vec3(6.5D, 2.2D, 2.0D);
		Vec3 front = new Vec3(-3.0D, 3.5D, 9.0D);
		Vec3 back = new Vec3(5.0D, 9.0D, -6.0D);
		// Impact variant: it waits 40 ticks, holds for 50, takes i_hold, releases, then takes one
		// shot per tick.
		if (System.getenv("FW_VICTORY_PREVIEW_IMPACT") != null) {
			List<Step> list = new ArrayList<>(List.of(
					new Step(null, null, null, 40),
					new Step(null, null, "hold", 50),
					new Step("i_hold", null, null, 1),
					new Step(null, null, "release", 1)));
			// Produces i_00 through i_15.
			for (int index = 0; index < 16; index++) {
				list.add(new Step("i_%02d".formatted(index), null, null, 1));
			}
			return list;
		}
		// Shots with a null camera use the player's own view.
		return new ArrayList<>(List.of(
				new Step("01_rest", side, null, 40),
				// Press and hold start here.
				new Step(null, side, "hold", 1),
				new Step("02_form", side, null, 4),
				new Step("03_c", side, null, 8),
				new Step("03b_c_close", new Vec3(3.4D, 1.6D, 1.6D), null, 3),
				new Step("04_b", null, null, 9),
				new Step("05_a", front, null, 8),
				new Step("05b_a_close", new Vec3(-2.6D, 1.7D, 2.6D), null, 3),
				new Step("06_s", side, null, 10),
				new Step("07_s_view", null, null, 3),
				new Step("08_s_high", back, null, 3),
				// Release after the S shots.
				new Step(null, side, "release", 1),
				new Step("09_windup", new Vec3(3.2D, 1.4D, 1.2D), null, 2),
				new Step("10_fall", side, null, 3),
				new Step("11_after", side, null, 3),
				new Step("12_after_view", null, null, 6),
				new Step("13_late", back, null, 20)));
	}

	// A sturdy, motionless zombie at the given distance and angle from the player.
	private static void target(ServerPlayer player, double distance, double degrees) {
		ServerLevel level = player.m_284548_();
		Zombie zombie = EntityType.f_20458_.m_20615_(level);
		// If m_20615_ returns null, no target is placed.
		if (zombie == null) {
			return;
		}
		// 0 degrees puts the target straight along +Z from the player; distance 7 at -8 degrees
		// gives offsets of about x -0.97, z 6.93.
		double yaw = Math.toRadians(degrees);
		Vec3 p = player.m_20182_().m_82520_(
				Math.sin(yaw) * distance, 0.0D, Math.cos(yaw) * distance);
		zombie.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, 180.0F, 0.0F);
		zombie.m_21557_(true);
		zombie.m_21530_();
		// The attribute is raised before the health is set, so the 1000 set next is not held below
		// the old maximum.
		zombie.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
		zombie.m_21153_(1000.0F);
		level.m_7967_(zombie);
	}

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		if (started || !(event.getScreen() instanceof TitleScreen)) {
			return;
		}
		// Read only after a title screen appears, so nothing happens without the variable.
		String value = System.getenv(ENV);
		if (value == null || value.isBlank()) {
			return;
		}
		started = true;
		out = Path.of(value);
		steps = steps();
		Minecraft mc = Minecraft.m_91087_();
		// The world work is handed to m_6937_ as a Runnable instead of running inside the screen
		// event.
		mc.m_6937_(() -> {
			try {
				// Any failure here, including creating the directory, is logged and ends with
				// m_91395_, and no world is created.
				Files.createDirectories(out);
				deleteWorld(mc);
				LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
						Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
				// A fixed seed keeps the terrain identical across runs.
				mc.m_231466_().m_233157_(WORLD, settings,
						new WorldOptions(20261018L, false, false),
						access -> access.m_175515_(Registries.f_256729_)
								.m_246971_(WorldPresets.f_226438_)
								.m_203334_()
								.m_247748_());
			} catch (Exception ex) {
				LOGGER.error("Victory preview could not create its world", ex);
				mc.m_91395_();
			}
		});
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Runs once per tick, in the END phase only; out == null means the preview is off, and
		// stage 4 means done.
		if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		mc.f_91066_.f_92126_ = false;
		// A pause screen is closed every tick so it never sits over the shots.
		if (mc.f_91080_ instanceof PauseScreen) {
			mc.m_91152_(null);
		}
		// 4,800 ticks is about four minutes at 20 ticks a second; stage 3 is excluded so the exit
		// countdown cannot re-enter leave().
		if (stage < 3 && ++timeout > 4_800) {
			LOGGER.error("Victory preview timed out at stage {}", stage);
			leave(mc);
			return;
		}
		switch (stage) {
			case 0 -> {
				// Waits until the player and integrated server exist and no screen is open, that
				// is, until the world has finished loading.
				if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
					return;
				}
				// Setup runs on the server thread, and the stage advances at once without waiting
				// for it; the 60-tick wait below gives it time.
				onServer(mc, player -> {
					ServerLevel level = player.m_284548_();
					// FW_VICTORY_PREVIEW_NIGHT picks 18000 instead of 6000.
					level.m_8615_(System.getenv("FW_VICTORY_PREVIEW_NIGHT") != null ? 18000L : 6000L);
					level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
					level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
					// The world was created PEACEFUL, which removes hostile mobs, so difficulty
					// goes to EASY before the zombie targets spawn.
					level.m_7654_().m_129827_(Difficulty.EASY, true);
					// Puts the player at x 8.5, z 8.5 at their current height, with yaw and pitch
					// 0.
					player.m_8999_(level, 8.5D, player.m_20186_(), 8.5D, 0.0F, 0.0F);
					ItemStack victory = new ItemStack(MyMod.VICTORY.get());
					// Victory starts with 200 set through VictoryResourceHelper.setHalfPoints.
					VictoryResourceHelper.setHalfPoints(victory, 200);
					player.m_150109_().m_6836_(0, victory);
					player.m_150109_().f_35977_ = 0;
					player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 12_000, 4, false, false));
					// Three targets at 7, 12 and 17 blocks, spread a few degrees to either side of
					// straight ahead.
					target(player, 7.0D, -8.0D);
					target(player, 12.0D, 6.0D);
					target(player, 17.0D, -3.0D);
				});
				stage = 1;
				wait = 60;
			}
			case 1 -> {
				if (--wait > 0) {
					return;
				}
				// The stand exists only in the client level; the server never sees it.
				camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
				camera.m_6842_(true);
				camera.m_20242_(true);
				mc.f_91073_.m_104627_(CAMERA_ID, camera);
				stage = 2;
				// Enters step 0, applies its action and loads its delay.
				next(mc);
			}
			case 2 -> {
				// frame() runs every tick while waiting, so the player's rotation and the camera
				// stay pinned between captures.
				if (index < steps.size()) {
					frame(mc, steps.get(index));
				}
				if (--wait > 0) {
					return;
				}
				// The capture happens on the tick the delay reaches zero, after frame() has run;
				// next() then starts the following step in the same tick.
				Step step = steps.get(index);
				if (step.shot != null) {
					capture(mc, step.shot);
				}
				next(mc);
			}
			case 3 -> {
				// Waits out the 40 ticks that leave() set before deleting the world.
				if (--wait > 0) {
					return;
				}
				// Stage becomes 4 before the delete, so later ticks return at the top.
				stage = 4;
				deleteWorld(mc);
				LOGGER.info("Victory preview done: {}", out.toAbsolutePath());
				mc.m_91395_();
			}
		}
	}

	private static void next(Minecraft mc) {
		// Running past the last step hands over to leave() instead of reading out of range.
		index++;
		if (index >= steps.size()) {
			leave(mc);
			return;
		}
		Step step = steps.get(index);
		if ("hold".equals(step.action)) {
			// The f_92095_ key stays down from the hold step until a release step sets it back to
			// false; m_233721_ is also called once for the main hand on the press.
			mc.f_91066_.f_92095_.m_7249_(true);
			if (mc.f_91072_ != null && mc.f_91074_ != null) {
				mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
			}
			LOGGER.info("Victory preview hold");
		} else if ("release".equals(step.action)) {
			mc.f_91066_.f_92095_.m_7249_(false);
			LOGGER.info("Victory preview release");
		}
		// A delay of 0 or less becomes 1, so every step lasts at least one tick.
		wait = Math.max(1, step.delay);
	}

	// Pins the player facing +Z, then either shows the player's own view or
	// moves the ghost camera to the step's offset, aimed at the player, with
	// the GUI hidden.
	private static void frame(Minecraft mc, Step step) {
		if (mc.f_91074_ == null) {
			return;
		}
		mc.f_91074_.m_146922_(0.0F);
		mc.f_91074_.m_146926_(10.0F);
		mc.f_91074_.f_19859_ = 0.0F;
		mc.f_91074_.f_19860_ = 10.0F;
		mc.f_91074_.m_5616_(0.0F);
		mc.f_91074_.f_20883_ = 0.0F;
		mc.f_91074_.f_20884_ = 0.0F;
		if (step.camera == null) {
			mc.f_91066_.f_92062_ = false;
			if (mc.m_91288_() != mc.f_91074_) {
				mc.m_91118_(mc.f_91074_);
			}
			return;
		}
		mc.f_91066_.f_92062_ = true;
		// Look target: the player's head for close shots, else a point in front.
		Vec3 lookAt = mc.f_91074_.m_20182_().m_82549_(
				step.camera.m_82553_() < 5.0D ? new Vec3(0.0D, 1.7D, 0.3D) : new Vec3(0.0D, 2.2D, 3.0D));
		Vec3 position = mc.f_91074_.m_20182_().m_82549_(step.camera);
		Vec3 offset = lookAt.m_82546_(position);
		// Yaw 0 looks along +Z. For the side camera the offset is (-6.5, 0, 1.0), giving a yaw of
		// atan2(6.5, 1.0), about 81.25 degrees, and a pitch of 0.
		float yaw = (float) Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_));
		float pitch = (float) -Math.toDegrees(Math.atan2(offset.f_82480_,
				Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_)));
		// y is lowered by the stand's m_20192_() before the stand is placed.
		camera.m_7678_(position.f_82479_, position.f_82480_ - camera.m_20192_(), position.f_82481_, yaw, pitch);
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
		// A failed capture is only logged; the script moves on to the next step either way.
		try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
			image.m_85066_(out.resolve(name + ".png"));
			LOGGER.info("Victory preview captured {}", name);
		} catch (Exception ex) {
			LOGGER.error("Victory preview capture failed: {}", name, ex);
		}
	}

	private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
		IntegratedServer server = mc.m_91092_();
		// With no server or player, the action is dropped without running.
		if (server == null || mc.f_91074_ == null) {
			return;
		}
		UUID uuid = mc.f_91074_.m_20148_();
		server.execute(() -> {
			// The player is looked up by the client player's UUID on the server thread; if none is
			// found, the action is skipped.
			ServerPlayer player = server.m_6846_().m_11259_(uuid);
			if (player != null) {
				action.accept(player);
			}
		});
	}

	private static void leave(Minecraft mc) {
		// Reached both after the last step and on timeout; stage 3 then waits 40 ticks before
		// deleting the world.
		stage = 3;
		wait = 40;
		// Hand the view back to the player before leaving the world.
		mc.m_91118_(mc.f_91074_);
		mc.f_91066_.f_92062_ = false;
		// With a level loaded, m_7462_ is called on it and the saving-level screen is shown.
		if (mc.f_91073_ != null) {
			mc.f_91073_.m_7462_();
			mc.m_91320_(new GenericDirtMessageScreen(
					Component.m_237115_("menu.savingLevel")));
		}
	}

	private static void deleteWorld(Minecraft mc) {
		LevelStorageSource access = mc.m_91392_();
		// Does nothing if the world does not exist, and a failed delete only logs a warning, so
		// both callers carry on.
		if (!access.m_78255_(WORLD)) {
			return;
		}
		try (LevelStorageSource.LevelStorageAccess session = access.m_78260_(WORLD)) {
			session.m_78311_();
		} catch (Exception ex) {
			LOGGER.warn("Victory preview could not delete {}", WORLD, ex);
		}
	}
}
