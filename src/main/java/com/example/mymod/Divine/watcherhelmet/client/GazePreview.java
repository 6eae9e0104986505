/*
 * Drives a scripted screenshot run as a tick-counted state machine. When the title screen opens
 * with the variable set, onScreenInit queues creation of a flat creative world, and every client
 * tick after that onTick advances `step` once `wait` runs down. Step 0 waits for the player, then
 * stages the scene on the server thread. Later steps pair a forced effect, a camera turn and a
 * `shoot`, each scheduling the next step through `next`. `leave` ends the run, deletes the world
 * and stops the client, and the `timeout` counter forces it if the script stalls.
 */
package com.example.mymod.Divine.watcherhelmet.client;

import com.example.mymod.Divine.watcherhelmet.WatcherGaze;
import com.example.mymod.MyMod;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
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
 * Captures preview screenshots of the Watcher Helmet's effects, opt-in via the
 * {@code FW_WATCHER_PREVIEW} environment variable: creates a throwaway flat world,
 * stages a scene, forces each effect in turn and saves a screenshot of it, then
 * deletes the world and quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GazePreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_WATCHER_PREVIEW";
    /**
     * Both `onScreenInit` and `leave` pass this name to `delete`, so a world left over from an
     * earlier run never survives into the next.
     */
    private static final String WORLD = "zz_fw_watcher_preview";

    /**
     * Stays null until the variable is found; onTick treats a null value as "no run in progress"
     * and does nothing.
     */
    private static Path out;
    /**
     * Keeps the run to a single start even if the title screen is initialised again later.
     */
    private static boolean started;
    /**
     * Index into the switch in onTick; `leave` sets it to -1, which makes every later tick return
     * at once.
     */
    private static int step;
    /**
     * Ticks left before the current step runs. Starting at 0, the first decrement gives -1, so
     * step 0 is tried immediately.
     */
    private static int wait;
    /**
     * Counts every end-phase tick once `out` is set, world creation included; past 2400 ticks (two
     * minutes at 20 ticks per second) the run is abandoned.
     */
    private static int timeout;
    /**
     * Player position recorded at step 0, used as the anchor for the figure placed in step 3.
     */
    private static Vec3 home;

    private GazePreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        Minecraft mc = Minecraft.getInstance();
        // Runs on the client's main thread after the current work, so the world is created outside
        // the screen event.
        mc.tell(() -> {
            try {
                Files.createDirectories(out);
                delete(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
                mc.createWorldOpenFlows().createFreshLevel(WORLD, settings,
                        new WorldOptions(20261004L, false, false),
                        access -> access.registryOrThrow(Registries.WORLD_PRESET)
                                .getOrThrow(WorldPresets.FLAT).value()
                                .createWorldDimensions());
            } catch (Exception e) {
                LOGGER.error("Watcher preview could not create its world", e);
                // Without a world the script could never leave step 0, so the client is stopped
                // rather than left waiting for the timeout.
                mc.stop();
            }
        });
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) return;
        Minecraft mc = Minecraft.getInstance();
        // Reapplied every tick so the shots always show the GUI and no pause screen covers them.
        mc.options.hideGui = false;
        if (mc.screen instanceof PauseScreen) mc.setScreen(null);
        if (++timeout > 2400) {
            leave(mc);
            return;
        }
        // After next(n), the following n-1 ticks return here and the step runs on the nth; with
        // next(40) the decrements run 39 down to 1, then 0 passes.
        if (--wait > 0) return;

        switch (step) {
            case 0 -> {
                // Returns without advancing, so this step retries each tick until the world has
                // loaded and the loading screen is gone.
                if (mc.player == null || mc.level == null || mc.screen != null) return;
                mc.getWindow().setWindowed(1600, 900);
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                home = mc.player.position();
                // The staging runs later on the server thread, and the 40-tick delay below keeps
                // step 1 from running before it.
                server(mc, player -> {
                    player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
                    player.serverLevel().setDayTime(18000L);
                    player.serverLevel().getGameRules()
                            .getRule(GameRules.RULE_DAYLIGHT).set(false, player.server);
                    WatcherGaze.set(player, 90);
                    // motionless cows for the staring shot
                    ServerLevel level = player.serverLevel();
                    for (int i = 0; i < 4; i++) {
                        Cow cow = EntityType.COW.create(level);
                        if (cow == null) continue;
                        // The four cows stand at x offsets -3, -1, 1 and 3, nine blocks toward +z,
                        // with yaw 180 so they face back toward the player.
                        cow.moveTo(player.getX() - 3.0 + i * 2, player.getY(), player.getZ() + 9.0, 180.0f, 0.0f);
                        cow.setNoAi(true);
                        level.addFreshEntity(cow);
                    }
                    // a furnace, a chest and a walled-in door
                    BlockPos base = BlockPos.containing(player.getX(), player.getY(), player.getZ() - 6.0);
                    level.setBlockAndUpdate(base.west(3), Blocks.FURNACE.defaultBlockState()
                            .setValue(FurnaceBlock.FACING, Direction.SOUTH));
                    level.setBlockAndUpdate(base, Blocks.CHEST.defaultBlockState()
                            .setValue(ChestBlock.FACING, Direction.SOUTH));
                    BlockPos door = base.east(3);
                    for (int y = 0; y < 3; y++) {
                        level.setBlockAndUpdate(door.west().above(y), Blocks.STONE_BRICKS.defaultBlockState());
                        level.setBlockAndUpdate(door.east().above(y), Blocks.STONE_BRICKS.defaultBlockState());
                    }
                    level.setBlockAndUpdate(door.above(2), Blocks.STONE_BRICKS.defaultBlockState());
                    BlockState oak = Blocks.OAK_DOOR.defaultBlockState()
                            .setValue(DoorBlock.FACING, Direction.SOUTH);
                    // Flag 2 sends the change to clients but leaves out the block update (flag 1)
                    // that setBlockAndUpdate includes. Each door half is placed separately.
                    level.setBlock(door, oak, 2);
                    level.setBlock(door.above(), oak.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
                    // The torches sit at x offsets -6, -3, 0, 3 and 6 from the chest, three blocks
                    // farther toward -z.
                    for (int i = 0; i < 5; i++) // torches for the snuff shot
                        level.setBlockAndUpdate(base.offset(-6 + i * 3, 0, -3),
                                Blocks.TORCH.defaultBlockState());
                });
                next(40);
            }
            case 1 -> {
                // Yaw 0 looks toward +z at the cows, away from the block row.
                face(mc, 0, 0);
                GazeDirector.force("glimpse");
                next(12);
            }
            case 2 -> shoot(mc, "a_glimpse_edge", 4);
            case 3 -> {
                GazeDirector.stopAll();
                face(mc, 0, 5);
                GazeFigure.show(home.add(-4, 0, 11));
                next(6);
            }
            case 4 -> shoot(mc, "b_figure_close", 4);
            case 5 -> {
                GazeDirector.stopAll();
                face(mc, 180, 10);
                next(8);
            }
            case 6 -> shoot(mc, "c_behind_before", 4);
            // Each block effect is forced while the camera faces away, then the camera turns to
            // yaw 180, and the shot comes one step later.
            case 7 -> {
                face(mc, 0, 0);
                GazeDirector.force("furnace");
                next(10);
            }
            case 8 -> {
                face(mc, 180, 10);
                next(8);
            }
            case 9 -> shoot(mc, "d_furnace_lit", 4);
            case 10 -> {
                face(mc, 0, 0);
                GazeDirector.stopAll();
                GazeDirector.force("chest");
                next(10);
            }
            case 11 -> {
                face(mc, 180, 10);
                next(8);
            }
            case 12 -> shoot(mc, "e_chest_open", 4);
            case 13 -> {
                face(mc, 0, 0);
                GazeDirector.stopAll();
                GazeDirector.force("ajar");
                next(10);
            }
            case 14 -> {
                face(mc, 180, 10);
                next(8);
            }
            case 15 -> shoot(mc, "f_door_ajar", 4);
            case 16 -> {
                face(mc, 0, 0);
                GazeDirector.stopAll();
                GazeDirector.force("torches");
                next(84);
            }
            case 17 -> {
                face(mc, 180, 10);
                next(6);
            }
            case 18 -> shoot(mc, "g_torches_out", 4);
            case 19 -> {
                GazeDirector.stopAll();
                face(mc, 0, 0);
                GazeDirector.force("stare");
                next(45);
            }
            case 20 -> shoot(mc, "h_animals_staring", 4);
            // Reached after step 20's shot advances to 21.
            default -> leave(mc);
        }
    }

    /**
     * The previous-tick angles are set as well, because rendering interpolates between old and new
     * rotation; otherwise the first frame would blend from the earlier view.
     */
    private static void face(Minecraft mc, float yaw, float pitch) {
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
        mc.player.yHeadRot = yaw;
        mc.player.yHeadRotO = yaw;
    }

    /**
     * Every step that finishes calls this, so a step that returns early without calling it is
     * retried on the next tick.
     */
    private static void next(int delay) {
        wait = delay;
        step++;
    }

    private static void shoot(Minecraft mc, String name, int delay) {
        // Try-with-resources closes the native image buffer. A failed capture is only logged and
        // still advances, so one bad shot does not stall the script.
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(out.resolve(name + ".png"));
            LOGGER.info("Watcher preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Watcher preview capture failed: {}", name, e);
        }
        next(delay);
    }

    /**
     * Resolves the server-side player by UUID inside the server task, since the client player
     * object cannot be handed to server code. Nothing is queued without an integrated server or
     * client player, and a player missing by run time is skipped.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return;
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) action.accept(player);
        });
    }

    /**
     * Setting step to -1 first stops onTick from re-entering the script while the world is closed.
     */
    private static void leave(Minecraft mc) {
        step = -1;
        if (mc.level != null) {
            // Disconnecting and clearing the level before `delete` releases the world so its
            // folder can be removed.
            mc.level.disconnect();
            mc.clearLevel(new GenericDirtMessageScreen(
                    Component.translatable("menu.savingLevel")));
        }
        delete(mc);
        LOGGER.info("Watcher preview done: {}", out.toAbsolutePath());
        mc.stop();
    }

    /**
     * Does nothing if no such world exists; a failed deletion is logged as a warning and otherwise
     * ignored.
     */
    private static void delete(Minecraft mc) {
        LevelStorageSource source = mc.getLevelSource();
        if (!source.levelExists(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.createAccess(WORLD)) {
            access.deleteLevel();
        } catch (Exception e) {
            LOGGER.warn("Watcher preview could not delete {}", WORLD, e);
        }
    }
}
