package com.example.mymod.title.client;

import com.example.mymod.title.AuthorRevision;
import com.example.mymod.title.AuthorTitleStyle;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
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
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Screenshot harness for the author title animation.
 *
 * Off by default. When {@code FW_AUTHOR_TITLE_PREVIEW} holds a directory,
 * this creates a world, spawns a motionless stand-in player carrying the
 * credit, places a camera on it and captures a screenshot at each phase of
 * the animation, then deletes the world and quits. It changes nothing when
 * the variable is unset.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class AuthorTitlePreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_AUTHOR_TITLE_PREVIEW";
    /**
     * A fixed name, so each run first deletes what an earlier run left.
     */
    private static final String WORLD = "zz_fw_author_preview";

    /** Client-side entity ids of the stand-in and its camera. */
    private static final int STAND_IN = -555;
    private static final int CAMERA = -556;

    /**
     * Null means no run. Every handler returns early on it.
     */
    private static Path out;
    /**
     * The title screen is shown again on leaving, and this keeps the run from restarting.
     */
    private static boolean started;
    /**
     * 0 waiting for the world · 1 waiting, then spawning the stand-in ·
     * 2 capturing · 3 waiting before quitting · 4 done.
     */
    private static int stage;
    private static int wait;
    /**
     * Counts every tick of the run. 20 × 150 = 3000 ticks, about 150 s at 20 ticks per second.
     */
    private static int timeout;

    private static RemotePlayer standIn;
    private static ArmorStand camera;
    /** Clock time at which the stand-in was placed. */
    private static double seenAt = -1;

    private static boolean shotWriting;
    private static boolean shotRest;
    private static boolean shotStruck;
    private static boolean shotRewrite;

    private static boolean shotChat;
    /** Whether the camera uses the wider framing. */
    private static boolean wide;
    /** Progress through the ring and revision shots after the chat shot. */
    private static int ringShots;
    private AuthorTitlePreview() {}

    /** Gives the stand-in the credit in front of its name. */
    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        if (out == null || event.getEntity() != standIn) return;
        event.setDisplayname(AuthorTitleStyle.decorate(
                Component.m_237115_("title.fantasyweapons.author.name"))
                .m_130946_(" ").m_7220_(event.getDisplayname()));
    }

    /** Starts the run from the title screen by creating the preview world. */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;

        // This is set before the world is scheduled, so a second title-screen init cannot start
        // another run.
        started = true;
        out = Path.of(dir);
        Minecraft mc = Minecraft.m_91087_();

        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(
                        WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true,
                        new GameRules(), WorldDataConfiguration.f_244649_);
                // Fixed seed, so frames are reproducible.
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261001L, false, false),
                        d -> d.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_()
                                .m_247748_());
            } catch (Exception e) {
                LOGGER.error("Author title preview could not create its world", e);
                // Without a world the run cannot go on, so the client stops as it does after the
                // last frame.
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Stage 4 ends all ticking work.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;

        Minecraft mc = Minecraft.m_91087_();

        mc.f_91066_.f_92126_ = false; // pause on lost focus off, so the run keeps going

        // A pause screen would cover the frames, so it is closed every tick.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);

        // The timeout spans all stages and leaves by the normal route, so the world is still
        // deleted.
        if (stage < 3 && ++timeout > 20 * 150) {
            LOGGER.error("Author title preview timed out");
            leave(mc);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Waits until player and level exist and no screen is open.
                if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
                // A fixed window size keeps every frame the same shape.
                mc.m_91268_().m_166447_(1600, 900);
                // Fixed time of day on the integrated server.
                if (mc.m_91092_() != null) {
                    mc.m_91092_().execute(() -> mc.m_91092_().m_129783_().m_8615_(6000));
                }
                stage = 1;
                wait = 40; // let the chunks around us load
            }
            case 1 -> {
                if (--wait > 0) return;
                // The subject: a client-side player with a fixed UUID.
                standIn = new RemotePlayer(mc.f_91073_,
                        new GameProfile(UUID.fromString("0f000000-0000-4000-8000-00000000a0a0"), "Dev"));
                Vec3 at = mc.f_91074_.m_20182_().m_82520_(0, 0, 3.2);
                // Position, head and body all face the same way.
                standIn.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180f, 0f);
                standIn.m_5616_(180f);
                standIn.f_20883_ = 180f;
                mc.f_91073_.m_104630_(STAND_IN, standIn);

                // The camera is an invisible, gravity-free armor stand.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA, camera);

                mc.f_91066_.f_92062_ = false;
                mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                place(mc);

                seenAt = now(mc);
                stage = 2;
            }
            case 2 -> {
                place(mc);
                double since = now(mc) - seenAt;
                // The stand-in's animation phase, on the same clock as the nameplate.
                double phase = ((now(mc) + (standIn == null ? 0 : standIn.m_19879_() % 7) * 2.3) % 16.0 + 16.0) % 16.0;

                // Shots are chained: each flag gates the next. A phase window missed is caught on
                // the next 16 s cycle. A 0.25 s window covers about five ticks.
                if (!shotWriting && since > 0.7) {
                    capture(mc, "a_writing");
                    shotWriting = true;
                } else if (!shotRest && since > 3.0
                        && phase > 2.0 && phase < 8.0) {
                    capture(mc, "b_rest");
                    shotRest = true;
                } else if (shotRest && !shotStruck
                        && phase > 9.55 && phase < 9.8) {
                    capture(mc, "c_struck");
                    shotStruck = true;
                } else if (shotStruck && !shotRewrite
                        && phase > 10.35 && phase < 10.6) {
                    capture(mc, "d_rewrite");
                    shotRewrite = true;
                } else if (shotRewrite && !shotChat) {
                    // The unlock message, then a chat line from the stand-in.
                    mc.f_91065_.m_93076_().m_93785_(Component.m_237110_("message.fantasyweapons.title.unlocked",
                            AuthorTitleStyle.decorate(Component.m_237115_("title.fantasyweapons.author.name"))));
                    mc.f_91065_.m_93076_().m_93785_(Component.m_237113_("<")
                            .m_7220_(standIn.m_5446_()).m_130946_("> \u932f\u8aa4\uff1a\u5df2\u4fee\u6b63\u3002"));
                    shotChat = true;
                    // Ten ticks let the chat lines render before capture.
                    wait = 10;
                } else if (shotChat && ringShots == 0 && --wait <= 0) {
                    capture(mc, "e_chat");
                    mc.f_91065_.m_93076_().m_93795_(false);
                    // Switch to the wide framing for the ring shots.
                    wide = true;
                    ringShots = 1;
                    wait = 20;
                } else if (ringShots > 0 && ringShots <= 6 && --wait <= 0) {
                    capture(mc, "f_ring_" + ringShots);
                    ringShots++;
                    wait = 4;
                } else if (ringShots == 7 && phase > 9.25 && phase < 9.45) {
                    capture(mc, "g_revision_stroke");
                    ringShots = 8;
                } else if (ringShots == 8 && phase > 9.9
                        && phase < 10.1) {
                    capture(mc, "h_revision_red");
                    ringShots = 9;
                } else if (ringShots == 9 && phase > 11.5 && phase < 11.7) {
                    capture(mc, "i_revision_after");
                    leave(mc);
                }
            }
            case 3 -> {
                // Gives the save 40 ticks before the world is deleted.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Author title preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
        }
    }

    /** Places the camera near the stand-in, aimed at its nameplate (or its body in the wide framing). */
    private static void place(Minecraft mc) {
        if (standIn == null || camera == null) return;
        Vec3 aim = standIn.m_20182_().m_82520_(0, wide ? 1.25 : 2.05, 0);
        Vec3 eye = standIn.m_20182_().m_82520_(wide ? 1.9 : 0.6, wide ? 1.75 : 2.1, wide ? -2.9 : -2.4);
        Vec3 look = aim.m_82546_(eye);
        // Close framing example: look is (-0.6, -0.05, 2.4), so yaw is atan2(0.6, 2.4), about 14°,
        // and pitch is about 1.2°.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));

        // Eye height is subtracted so the view sits exactly at eye.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // Sync the previous positions and rotations so the camera does not interpolate.
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
        camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
        camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (mc.m_91288_() != camera) mc.m_91118_(camera);

    }

    /** The same clock the nameplate uses. */
    private static double now(Minecraft mc) {
        // Must match AuthorNameplate.now(), or the phase windows of the shots miss the animation.
        return mc.f_91073_ == null ? 0 : ((double) mc.f_91073_.m_46467_() + mc.m_91296_()) / 20.0;
    }

    private static void capture(Minecraft mc, String name) {
        // Same offset formula as the nameplate, so the logged frame matches the one on screen.
        double clock = now(mc) + (standIn == null ? 0 : standIn.m_19879_() % 7) * 2.3;
        LOGGER.info("Author title preview frame {}: {} (id {})", name, AuthorRevision.at(now(mc) - seenAt, clock), standIn == null ? 0 : standIn.m_19879_());
        // The image is closed by try-with-resources. A failed capture is only logged and the run
        // goes on.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Author title preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Author title preview capture failed: {}", name, e);
        }
    }

    /** Returns the camera to the player and leaves the world. */
    private static void leave(Minecraft mc) {
        // Stage 3 stops the capture stage from running again.
        stage = 3;
        wait = 40;
        // The view goes back to the player before the level is left.
        mc.m_91118_(mc.f_91074_);
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // Does nothing when no such world exists. A failed delete is only logged.
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Author title preview could not delete {}", WORLD, e);
        }
    }
}
