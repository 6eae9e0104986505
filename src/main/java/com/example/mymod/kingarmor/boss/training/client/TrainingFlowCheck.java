/*
 * Runs a scripted check of the training ground inside one client session, but only when an
 * environment variable names an output folder. Opening the title screen queues creation of a
 * dedicated world. After that, every client tick end advances a numbered stage machine. The static
 * fields stage, wait and timeout are shared between the two handlers and decide which step runs
 * next and when. Server-side steps are handed to the integrated server through onServer and find
 * the player by UUID. Client-side steps log dummy counts and save screenshots. Every finishing
 * path goes through leave, which moves to stage 20, where the world is deleted before the client
 * is closed.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.MyMod;
import com.example.mymod.celestial.CelestialDownfallHandler;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Automated client run of the training-ground flow. Set
 * {@code FW_TRAINING_FLOW_CHECK} to an output directory and launch through the
 * normal client.
 *
 * <p>The run creates a throwaway world, enters the preview court, starts a
 * session against the nearest dummy, hits it with vanilla arrows, an
 * obliteration and a Golden Rush throw and use, stops the session, leaves and
 * re-enters the court. Each phase logs the server-side and client-side dummy
 * counts and positions, and screenshots are saved to the output directory.
 * Afterwards the world is deleted and the client quits.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TrainingFlowCheck {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Environment variable that turns the check on; its value is used as the folder for
     * screenshots.
     */
    private static final String ENV = "FW_TRAINING_FLOW_CHECK";
    /**
     * The world this check creates and later deletes. deleteWorld looks for it by exactly this
     * name.
     */
    private static final String WORLD = "zz_fw_training_flow";

    /**
     * Output folder. It stays null unless the variable is set, so onClientTick does nothing in a
     * normal launch.
     */
    private static Path out;
    /**
     * Set once the run has begun, so a later init of the title screen cannot start a second run.
     */
    private static boolean started;
    /**
     * Current step of the tick state machine. Values 0 to 15 are the scripted steps, 20 means
     * "waiting to delete and quit", and 21 means finished. Any stage above 20 makes the tick
     * handler return at once.
     */
    private static int stage;
    /**
     * Ticks left before the current stage runs. next loads it, and each tick decrements it before
     * the switch.
     */
    private static int wait;
    /**
     * Counts ticks over the whole run and is never reset per stage. That makes 6000 ticks a single
     * budget that includes world creation and all the stage waits (928 ticks in total).
     */
    private static int timeout;

    private TrainingFlowCheck() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the title screen can start the run, and only once.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        // A missing or blank value leaves out null, so the check stays fully off.
        if (dir == null || dir.isBlank()) return;
        started = true;
        // out is set here, before the queued task runs, so onClientTick starts counting the
        // timeout from this point.
        out = Path.of(dir);
        Minecraft mc = Minecraft.m_91087_();
        // World creation runs as a later client task, not inside the title
        // screen's init.
        mc.m_6937_(() -> {
            try {
                // The folder must exist before capture writes into it. Creating a folder that
                // already exists is fine.
                Files.createDirectories(out);
                // Removes a world left over from an earlier run, so the new world can use the same
                // name.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20260930L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception exception) {
                // If world creation fails, the failure is logged and the same call that ends a
                // successful run is made, so no stage ever runs.
                LOGGER.error("TRAINING CHECK could not create its world", exception);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The check acts once per tick at END. Once stage passes 20 it does nothing more.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 20) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // The timeout is skipped from stage 20 onwards, so a slow shutdown cannot call leave a
        // second time.
        if (stage < 20 && ++timeout > 6000) {
            LOGGER.error("TRAINING CHECK timed out at stage {}", stage);
            leave(mc);
            return;
        }
        // wait starts at 0, so stage 0 is tried on every tick. After next(40), the next stage runs
        // on the 40th tick that follows.
        if (--wait > 0) return;

        switch (stage) {
            case 0 -> {
                // Stage 0 only moves on once the player, the integrated server and an empty screen
                // all exist. Until then it keeps retrying on every tick.
                if (mc.f_91074_ != null && mc.m_91092_() != null && mc.f_91080_ == null) {
                    onServer(mc, p -> LOGGER.info("TRAINING CHECK enter: {}",
                            EmberThroneEpilogueManager.previewEnter(p)));
                    // This leaves 200 ticks for the preview court to be set up before the dummies
                    // are searched.
                    next(200);
                }
            }
            // Stand four blocks in front of the nearest dummy.
            case 1 -> {
                // Finds the dummy and moves the player to a spot offset four blocks along negative
                // z from it. The log line comes first, so the counts are taken before the move.
                onServer(mc, p -> {
                    count("server before start", p);
                    TrainingDummyEntity dummy = nearest(p);
                    if (dummy != null) {
                        Vec3 front = dummy.m_20182_().m_82520_(0.0, 0.0, -4.0);
                        p.m_8999_(p.m_284548_(), front.f_82479_, front.f_82480_, front.f_82481_, 0.0f, 10.0f);
                    }
                });
                next(40);
            }
            case 2 -> {
                countClient("client before start", mc);
                capture(mc, "a_before");
                // -1 and TrainingConfig.DEFAULT are passed as given. The client count and
                // screenshot above are taken before this queued start runs.
                onServer(mc, p -> TrainingGroundManager.start(p, -1, TrainingConfig.DEFAULT));
                next(90);
            }
            case 3 -> {
                onServer(mc, p -> count("server after start", p));
                countClient("client after start", mc);
                capture(mc, "b_running");
                onServer(mc, p -> {
                    TrainingDummyEntity dummy = nearest(p);
                    if (dummy == null) return;
                    // three vanilla arrows at varying aim height
                    for (int i = 0; i < 3; i++) {
                        // Each arrow leaves just below the value from m_20188_. It is aimed at the
                        // dummy position raised by 1.2, 1.4 and then 1.6 for i = 0, 1 and 2, with
                        // 2.5f and 0.0f passed alongside the vector.
                        Arrow arrow = new Arrow(p.m_9236_(), p);
                        arrow.m_6034_(p.m_20185_(), p.m_20188_() - 0.1, p.m_20189_());
                        Vec3 to = dummy.m_20182_().m_82520_(0.0, 1.2 + i * 0.2, 0.0).m_82546_(arrow.m_20182_());
                        arrow.m_6686_(to.f_82479_, to.f_82480_, to.f_82481_, 2.5f, 0.0f);
                        arrow.m_36781_(4.0);
                        p.m_9236_().m_7967_(arrow);
                    }
                });
                next(40);
            }
            case 4 -> {
                onServer(mc, p -> {
                    // nearest rescans on each call. Recorded damage is logged as NaN when no dummy
                    // is found.
                    LOGGER.info("TRAINING CHECK after arrows: running={} recorded={}",
                            nearest(p) != null && TrainingGroundManager.isRunning(nearest(p)),
                            nearest(p) == null ? Float.NaN : TrainingGroundManager.recordedDamage(nearest(p)));
                    count("server after arrows", p);
                });
                countClient("client after arrows", mc);
                capture(mc, "c_after_arrows");
                next(40);
            }
            // real obliteration through the bow's handler
            case 5 -> {
                onServer(mc, p -> {
                    TrainingDummyEntity dummy = nearest(p);
                    // The damage before the hit is read first, so the log can be compared with the
                    // value logged in stage 6.
                    float before = TrainingGroundManager.recordedDamage(dummy);
                    ItemStack bow = new ItemStack(MyMod.CELESTIA_DOWNFALL.get());
                    CelestialDownfallHandler.executeObliteration(p, dummy, bow);
                    LOGGER.info("TRAINING CHECK obliteration fired at {} (recorded before {})",
                            dummy.m_20148_(), before);
                });
                next(40);
            }
            // real Golden Rush throw aimed at the dummy
            case 6 -> {
                onServer(mc, p -> {
                    TrainingDummyEntity dummy = nearest(p);
                    LOGGER.info("TRAINING CHECK after obliteration: recorded={}",
                            TrainingGroundManager.recordedDamage(dummy));
                    ItemStack spear = new ItemStack(MyMod.GOLDEN_RUSH.get());
                    // The spear is placed in the main hand, and the player is turned toward a
                    // point 1.2 above the dummy, before the item's use method runs.
                    p.m_21008_(InteractionHand.MAIN_HAND, spear);
                    p.m_7618_(EntityAnchorArgument.Anchor.EYES, dummy.m_20182_().m_82520_(0.0, 1.2, 0.0));
                    var result = spear.m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
                    LOGGER.info("TRAINING CHECK spear thrown: {}", result.m_19089_());
                });
                next(30);
            }
            // use the held item again for the signpost pursuit
            case 7 -> {
                onServer(mc, p -> {
                    ItemStack stack = p.m_21205_();
                    // Reads whatever is in the main hand after the throw. The log shows "no tag"
                    // when there is no tag, the stored string when mymod:signpost_target is
                    // present, and "none" otherwise.
                    CompoundTag tag = stack.m_41783_();
                    LOGGER.info("TRAINING CHECK signpost: {} cooldown={}",
                            tag == null ? "no tag" : tag.m_128403_("mymod:signpost_target") ? tag.m_128342_("mymod:signpost_target") : "none",
                            p.m_36335_().m_41519_(stack.m_41720_()));
                    TrainingDummyEntity dummy = nearest(p);
                    float before = TrainingGroundManager.recordedDamage(dummy);
                    // The held item is used a second time. Recorded damage is logged from before
                    // the use and right after it, within the same server task.
                    var result = stack.m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
                    LOGGER.info("TRAINING CHECK pursuit: {} recorded {} -> {} cooldown={}",
                            result.m_19089_(), before,
                            TrainingGroundManager.recordedDamage(nearest(p)),
                            p.m_36335_().m_41519_(stack.m_41720_()));
                });
                next(20);
            }
            // the owner stops the session
            case 8 -> {
                onServer(mc, p -> {
                    TrainingDummyEntity dummy = nearest(p);
                    LOGGER.info("TRAINING CHECK owner stop: {}", TrainingGroundManager.ownerStop(p, dummy));
                });
                next(8);
            }
            case 9 -> {
                capture(mc, "e_closing");
                next(30);
            }
            case 10 -> {
                LOGGER.info("TRAINING CHECK screen after close: {}", mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getSimpleName());
                capture(mc, "f_report");
                // Passing null to m_91152_ clears whatever report screen the stop may have left
                // open, before the court is left.
                mc.m_91152_(null);
                next(10);
            }
            case 11 -> {
                // Leaving is followed by a 100-tick wait, and re-entering by a 200-tick wait, so
                // the re-entry counts in stages 13 and 14 show the state after a full round trip.
                onServer(mc, p -> LOGGER.info("TRAINING CHECK left court: {}", EmberThroneEpilogueManager.leave(p)));
                next(100);
            }
            case 12 -> {
                onServer(mc, p -> LOGGER.info("TRAINING CHECK re-enter: {}",
                        EmberThroneEpilogueManager.previewEnter(p)));
                next(200);
            }
            case 13 -> {
                onServer(mc, p -> {
                    count("server after re-enter", p);
                    TrainingDummyEntity dummy = nearest(p);
                    if (dummy != null) {
                        Vec3 front = dummy.m_20182_().m_82520_(0.0, 0.0, -4.0);
                        p.m_8999_(p.m_284548_(), front.f_82479_, front.f_82480_, front.f_82481_, 0.0f, 10.0f);
                    }
                });
                next(60);
            }
            case 14 -> {
                onServer(mc, p -> {
                    count("server near dummy after re-enter", p);
                });
                countClient("client after re-enter", mc);
                capture(mc, "d_reenter");
                next(20);
            }
            // The normal end of the script. leave jumps to stage 20, so stages 16 to 19 are never
            // reached.
            case 15 -> leave(mc);
            default -> {
                // Stage 20 runs once, when the wait set by leave runs out. It moves to 21 first,
                // so the tick guard stops all further work even while the client is closing.
                if (stage == 20) {
                    stage = 21;
                    deleteWorld(mc);
                    LOGGER.info("TRAINING CHECK done");
                    mc.m_91395_();
                }
            }
        }
    }

    /**
     * Advances the stage and sets how many ticks pass before it runs.
     */
    private static void next(int ticks) {
        stage++;
        wait = ticks;
    }

    /**
     * Searches a box grown by 200 around the player's block. The first dummy with a running
     * session is returned as soon as it is found. Otherwise the dummy with the smallest m_20280_
     * value is returned, or null if the box holds none.
     */
    private static TrainingDummyEntity nearest(ServerPlayer p) {
        java.util.List<TrainingDummyEntity> all = p.m_284548_().m_45976_(
                TrainingDummyEntity.class, new net.minecraft.world.phys.AABB(p.m_20183_()).m_82400_(200));
        TrainingDummyEntity best = null;
        for (TrainingDummyEntity d : all) {
            if (TrainingGroundManager.isRunning(d)) return d; // a running session takes priority
            if (best == null || d.m_20280_(p) < best.m_20280_(p)) best = d;
        }
        return best;
    }

    private static void count(String label, ServerPlayer p) {
        net.minecraft.server.level.ServerLevel level = p.m_284548_();
        // Uses the same 200-block box as nearest, so the logged counts match the dummies that
        // nearest can pick.
        java.util.List<TrainingDummyEntity> all = level.m_45976_(
                TrainingDummyEntity.class, new net.minecraft.world.phys.AABB(p.m_20183_()).m_82400_(200));
        StringBuilder sb = new StringBuilder();
        for (TrainingDummyEntity d : all) {
            // Only the first eight characters of the UUID are logged. That is enough to tell
            // dummies apart between stages while keeping the line short.
            sb.append(String.format(" [id=%d uuid=%s pos=%.2f,%.2f,%.2f running=%s removed=%s]",
                    d.m_19879_(), d.m_20148_().toString().substring(0, 8),
                    d.m_20185_(), d.m_20186_(), d.m_20189_(),
                    TrainingGroundManager.isRunning(d), d.m_213877_()));
        }
        LOGGER.info("TRAINING CHECK {}: {} dummies in {}{}", label, all.size(),
                level.m_46472_().m_135782_(), sb);
    }

    private static void countClient(String label, Minecraft mc) {
        // Logs nothing when f_91073_ is null, for example after leave.
        if (mc.f_91073_ == null) return;
        StringBuilder sb = new StringBuilder();
        int n = 0;
        // Client-side view of the dummies: every entity from m_104735_ is checked, with no
        // distance limit, unlike the server-side count.
        for (net.minecraft.world.entity.Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof TrainingDummyEntity d) {
                n++;
                sb.append(String.format(" [id=%d pos=%.2f,%.2f,%.2f active=%s]",
                        d.m_19879_(), d.m_20185_(), d.m_20186_(), d.m_20189_(), d.trainingActive()));
            }
        }
        LOGGER.info("TRAINING CHECK {}: {} dummies{}", label, n, sb);
    }

    private static void capture(Minecraft mc, String name) {
        // The image is written as name.png in the output folder. A failure is only logged, so one
        // missing screenshot does not stop the run.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception exception) {
            LOGGER.error("TRAINING CHECK capture failed: {}", name, exception);
        }
    }

    /**
     * Runs an action against the server-side copy of the local player. The action is queued with
     * server.execute instead of run in place, so it runs later than the client-side logging of the
     * same tick.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        // The UUID is read on the client thread, and the server player is then looked up by it. If
        // that player is gone, the action is silently skipped.
        java.util.UUID uuid = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) action.accept(player);
        });
    }

    /**
     * Shared exit for normal completion and timeout. World deletion waits 40 ticks in stage 20.
     */
    private static void leave(Minecraft mc) {
        stage = 20;
        wait = 40;
        if (mc.f_91073_ != null) {
            // Only done while f_91073_ exists, so a timeout before the world has loaded goes
            // straight to deletion and quitting.
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Deletes the check's world if it exists. Used before creation to clear leftovers and again at
     * the end.
     */
    private static void deleteWorld(Minecraft mc) {
        net.minecraft.world.level.storage.LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        // The access is closed by try-with-resources even if deletion fails. Failures are logged
        // as warnings and do not stop the run.
        try (net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("TRAINING CHECK could not delete {}", WORLD, exception);
        }
    }
}
