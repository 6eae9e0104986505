/*
 * Runs an unattended screenshot session for the Tianshu sword. It starts when the title screen
 * opens and the FW_TIANSHU_PREVIEW variable names an output folder. It then creates a fresh flat
 * world, arms the player and spawns two target zombies. After that it steps through a script once
 * per client tick, aiming a client-only camera, firing left or right inputs on both client and
 * integrated server, and saving PNGs. The static fields carry the run: out gates the tick handler,
 * stage goes 0 setup, 1 camera, 2 script, 3 quit countdown, 4 finished, and wait is the tick
 * countdown shared by stages 1 to 3.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.TianshuInputPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * All handlers are static and subscribed only on the client side.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TianshuPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The value is the output directory; when it is unset or blank, nothing in this class does
     * anything.
     */
    private static final String ENV = "FW_TIANSHU_PREVIEW";
    /**
     * This world is deleted before creation and again after the run, so each run starts from a
     * freshly generated world.
     */
    private static final String WORLD = "zz_fw_tianshu_preview";
    /**
     * Id under which the camera armor stand is registered in the client level by
     * putNonPlayerEntity.
     */
    private static final int CAMERA_ID = -434343;

    /**
     * A non-null value also marks a started run; onClientTick returns at once while it is null.
     */
    private static Path out;
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 so the first call to next() moves to step 0.
     */
    private static int index = -1;
    private static int wait;
    private static int stage;
    /**
     * Counts every handled tick from the start of the run, whatever the stage.
     */
    private static int timeout;
    /**
     * Created in stage 1 and only dereferenced by frame for steps that have a camera offset.
     */
    private static ArmorStand camera;

    private TianshuPreview() {}

    /**
     * shot null means no screenshot, camera null means the player's own first-person view, input
     * null means no press, and delay is the tick count before the step completes, raised to at
     * least 1 by next().
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera,
                        @Nullable TianshuInputPacket.Input input, int delay) {}

    // Camera offsets are relative to the player's position; a null camera
    // means the normal first-person view.
    private static Step shot(String name, Vec3 camera, int wait) {
        return new Step(name, camera, null, wait);
    }

    /**
     * A press step never captures; its input fires when next() reaches it.
     */
    private static Step press(Vec3 camera, TianshuInputPacket.Input input, int wait) {
        return new Step(null, camera, input, wait);
    }

    private static List<Step> steps() {
        Vec3 front = new Vec3(2.4, 1.6, 3.4);
        Vec3 side = new Vec3(3.9, 1.5, 0.3);
        Vec3 back = new Vec3(-2.2, 2.0, -3.4);
        Vec3 high = new Vec3(3.0, 3.2, 2.6);
        TianshuInputPacket.Input L = TianshuInputPacket.Input.LEFT;
        TianshuInputPacket.Input R = TianshuInputPacket.Input.RIGHT;
        // Timing trace: press(side, L, 1) fires on tick T, completes on T+1 and arms 02a with wait
        // 1, so 02a is captured on T+2, 02b on T+3 and 02c on T+5; a delay of 0 behaves like 1.
        List<Step> all = new ArrayList<>(List.of(
                shot("01_rest_front", front, 30),
                shot("01_rest_side", side, 6),
                shot("01_rest_back", back, 6),
                shot("01_rest_fp", null, 6),
                press(side, L, 1),
                shot("02a_l1_coil", side, 0),
                shot("02b_l1_out", side, 1),
                shot("02c_l1_hold", side, 2),
                press(side, L, 9),
                shot("03a_l2_coil", side, 0),
                shot("03b_l2_out", side, 2),
                shot("03c_l2_rings", side, 2),
                shot("03d_l2_front", front, 1),
                // Pause without a shot.
                new Step(null, front, null, 20),
                press(front, R, 1),
                shot("04a_r1_wind", front, 0),
                shot("04b_r1_cross", front, 1),
                shot("04c_r1_after", front, 1),
                shot("04d_r2_cross", front, 3),
                shot("04e_r2_after", front, 1),
                shot("04f_r3_raise", front, 2),
                shot("04g_r3_cross", front, 1),
                shot("04h_r3_after", front, 1),
                shot("04i_r4_coil", front, 2),
                shot("04j_r4_cross", front, 2),
                shot("04k_r4_finish", front, 2),
                shot("04l_r4_star", front, 2),
                shot("04m_r4_held", front, 3),
                new Step(null, high, null, 20),
                press(high, R, 1),
                shot("05a_r1_high", high, 1),
                shot("05b_r2_high", high, 4),
                shot("05c_r3_high", high, 4),
                shot("05d_r4_high", high, 5),
                new Step(null, null, null, 25),
                press(null, L, 1),
                shot("06a_l1_fp", null, 1),
                shot("06b_l1_fp_hold", null, 2),
                press(null, L, 9),
                shot("06c_l2_fp", null, 2),
                shot("06d_l2_fp_rings", null, 2),
                new Step(null, null, null, 20),
                press(null, R, 1),
                shot("07a_r1_fp", null, 1),
                shot("07b_r2_fp", null, 4),
                shot("07c_r3_raise_fp", null, 3),
                shot("07d_r3_fp", null, 1),
                shot("07e_r4_coil_fp", null, 3),
                shot("07f_r4_fp", null, 2),
                shot("07g_r4_star_fp", null, 3),
                shot("07h_after_fp", null, 12)));

        // With a filter set, a shot whose name lacks the substring becomes a silent step with the
        // same camera, input and delay, so inputs and timing stay identical; for example "03"
        // keeps only the four 03 shots.
        String only = System.getenv("FW_TIANSHU_PREVIEW_ONLY");
        if (only != null && !only.isBlank()) {
            java.util.List<Step> kept = new java.util.ArrayList<>();
            for (Step step : all) {
                kept.add(step.shot != null && !step.shot.contains(only)
                        ? new Step(null, step.camera, step.input, step.delay)
                        : step);
            }
            all = kept;
        }
        return all;
    }

    /**
     * Angle 0 is straight along +Z from the player, with sin giving the X offset and cos the Z
     * offset; 3.2 at -18 degrees lands near (-0.99, 0, 3.04).
     */
    private static void target(ServerPlayer player, double distance, double angle) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.world.entity.monster.Zombie zombie = EntityType.ZOMBIE.create(level);
        if (zombie == null) return;
        double radians = Math.toRadians(angle);
        Vec3 at = player.position().add(
                Math.sin(radians) * distance, 0.0, Math.cos(radians) * distance);
        // Yaw 180 turns the zombie back toward the player, who faces yaw 0.
        zombie.moveTo(at.x, at.y, at.z, 180.0F, 0.0F);
        zombie.setNoAi(true);
        zombie.setPersistenceRequired();
        // Max health is raised first because setHealth clamps to the current maximum.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        zombie.setHealth(1000.0F);
        level.addFreshEntity(zombie);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the first title screen after launch starts a run.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        steps = steps();

        Minecraft mc = Minecraft.getInstance();
        // Deferred to the main thread so world creation runs after the screen has finished
        // initialising.
        mc.tell(() -> {
            try {
                Files.createDirectories(out);
                // Clears a world left behind by an interrupted earlier run.
                deleteWorld(mc);
                var settings = new net.minecraft.world.level.LevelSettings(
                        WORLD,
                        net.minecraft.world.level.GameType.SURVIVAL,
                        false,
                        Difficulty.PEACEFUL,
                        true,
                        new net.minecraft.world.level.GameRules(),
                        net.minecraft.world.level.WorldDataConfiguration.DEFAULT);
                // The two false flags turn off structure generation and the bonus chest.
                mc.createWorldOpenFlows().createFreshLevel(WORLD, settings,
                        new net.minecraft.world.level.levelgen.WorldOptions(20260930L, false, false),
                        reg -> reg.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                                .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                                .value().createWorldDimensions());
            } catch (Exception exception) {
                LOGGER.error("Tianshu preview could not create its world", exception);
                // Stopping the client keeps an unattended run from waiting at the title screen.
                mc.stop();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase of each tick is handled, and a finished run (stage 4) is ignored.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.getInstance();
        // Keeping the game unpaused when the window loses focus lets the integrated server keep
        // ticking while the script runs.
        mc.options.pauseOnLostFocus = false;
        if (mc.screen instanceof PauseScreen) mc.setScreen(null);
        // 4800 ticks is four minutes at 20 ticks per second; the check is skipped from stage 3 on
        // so the quit countdown cannot restart itself.
        if (++timeout > 20 * 60 * 4 && stage < 3) {
            LOGGER.error("Tianshu preview timed out at stage {}", stage);
            leave(mc);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Waits until the world is joined and the loading screen has closed.
                if (mc.player == null || mc.getSingleplayerServer() == null || mc.screen != null) return;
                onServer(mc, player -> {
                    net.minecraft.server.level.ServerLevel level = player.serverLevel();
                    // Day time 6000 with the daylight cycle off gives fixed noon lighting, and mob
                    // spawning is off so only the two targets appear.
                    level.setDayTime(6000L);
                    level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)
                            .set(false, level.getServer());
                    level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING)
                            .set(false, level.getServer());
                    // Difficulty leaves peaceful before the zombies spawn, since peaceful removes
                    // hostile mobs.
                    level.getServer().setDifficulty(Difficulty.EASY, true);
                    player.teleportTo(level, 8.5, player.getY(), 8.5, 0.0F, 0.0F);
                    player.getInventory().setItem(0,
                            new net.minecraft.world.item.ItemStack(MyMod.TIANSHU_EDICT_SWORD.get()));
                    player.getInventory().selected = 0;
                    // Resistance at amplifier 4 for 12000 ticks, with the particles hidden.
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 12000, 4, false, false));
                    // Two passive, durable zombies in front of the player as targets.
                    target(player, 3.2, -18.0);
                    target(player, 3.6, 22.0);
                });
                // The server work above runs later on the server thread; the 60-tick wait gives it
                // time to apply and reach the client.
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The stand exists only in the client level and is never sent to the server.
                camera = new ArmorStand(EntityType.ARMOR_STAND, mc.level);
                camera.setInvisible(true);
                camera.setNoGravity(true);
                // Client-only invisible entity used as the viewpoint for orbit shots.
                mc.level.putNonPlayerEntity(CAMERA_ID, camera);
                stage = 2;
                next(mc);
            }
            case 2 -> {
                // Framing runs every tick of the countdown so the player pose and camera stay
                // pinned, not just on the capture tick.
                if (index < steps.size()) frame(mc, steps.get(index));
                if (--wait > 0) return;
                Step step = steps.get(index);
                // The capture happens on the tick the countdown reaches zero, after the frame was
                // set.
                if (step.shot != null) capture(mc, step.shot);
                next(mc);
            }
            case 3 -> {
                // Waits 40 ticks after leave() so the disconnect can finish before the world is
                // deleted.
                if (--wait > 0) return;
                // Moving to stage 4 before stopping makes later ticks return at once.
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Tianshu preview done: {}", out.toAbsolutePath());
                mc.stop();
            }
        }
    }

    /**
     * Advances the script, fires the new step's input, and arms its countdown; past the last step
     * it starts the quit sequence.
     */
    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.input != null) {
            // The input is shown locally and also applied on the server, so both the client
            // visuals and the server combat state advance.
            TianshuVisualRenderer.previewLocalInput(step.input);
            boolean right = step.input == TianshuInputPacket.Input.RIGHT;
            onServer(mc, player -> {
                if (right) com.example.mymod.tianshu.TianshuCombatManager
                        .handleRightInput(player, 0L);
                else com.example.mymod.tianshu.TianshuCombatManager
                        .handleLeftInput(player, 0L);
            });
        }
        wait = Math.max(1, step.delay);
    }

    /**
     * Fixing yaw 0 and pitch 6 on both current and previous rotations stops tick interpolation
     * from blurring the pose between frames.
     */
    private static void frame(Minecraft mc, Step step) {
        if (mc.player == null) return;
        mc.player.setYRot(0.0F);
        mc.player.setXRot(6.0F);
        mc.player.yRotO = 0.0F;
        mc.player.xRotO = 6.0F;
        mc.player.setYHeadRot(0.0F);
        mc.player.yBodyRot = 0.0F;
        mc.player.yBodyRotO = 0.0F;
        if (step.camera == null) {
            mc.options.hideGui = false;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            if (mc.getCameraEntity() != mc.player) mc.setCameraEntity(mc.player);
            return;
        }
        // First-person mode with the GUI hidden renders straight from the stand's eyes, with no
        // hand or HUD in the shot.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.options.hideGui = true;

        // The camera aims 1.1 blocks above the player's feet; for the front offset, look is (-2.4,
        // -0.5, -3.4), giving yaw about 144.8 and pitch about 6.9 degrees downward.
        Vec3 target = mc.player.position().add(0.0, 1.1, 0.0);
        Vec3 eye = mc.player.position().add(step.camera);
        Vec3 look = target.subtract(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(
                look.y, Math.sqrt(look.x * look.x + look.z * look.z)));
        // The eye height is subtracted so the view origin lands exactly on the computed eye point.
        camera.moveTo(eye.x, eye.y - camera.getEyeHeight(), eye.z, yaw, pitch);
        // Old and previous positions are matched to the new one so partial-tick rendering does not
        // slide from the last spot.
        camera.xOld = camera.getX();
        camera.yOld = camera.getY();
        camera.zOld = camera.getZ();
        camera.xo = camera.getX();
        camera.yo = camera.getY();
        camera.zo = camera.getZ();
        camera.yRotO = yaw;
        camera.xRotO = pitch;
        camera.setYHeadRot(yaw);
        if (mc.getCameraEntity() != camera) mc.setCameraEntity(camera);
    }

    /**
     * Reads the main render target, so the image is the last rendered frame; a failed write is
     * logged and the script carries on.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(out.resolve(name + ".png"));
            LOGGER.info("Tianshu preview captured {}", name);
        } catch (Exception exception) {
            LOGGER.error("Tianshu preview capture failed: {}", name, exception);
        }
    }

    /**
     * The action runs on the server thread against the server-side player found by UUID, and is
     * skipped if either side has no player.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return;
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) action.accept(player);
        });
    }

    /**
     * Starts the 40-tick quit countdown and hands the view back to the player before
     * disconnecting.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.setCameraEntity(mc.player);
        mc.options.hideGui = false;
        if (mc.level != null) {
            mc.level.disconnect();
            mc.forceSetScreen(new GenericDirtMessageScreen(
                    Component.translatable("menu.savingLevel")));
        }
    }

    /**
     * A missing world is a no-op, and a failed delete is only logged.
     */
    private static void deleteWorld(Minecraft mc) {
        var source = mc.getLevelSource();
        if (!source.levelExists(WORLD)) return;
        try (var access = source.createAccess(WORLD)) {
            access.deleteLevel();
        } catch (Exception exception) {
            LOGGER.warn("Tianshu preview could not delete {}", WORLD, exception);
        }
    }
}
