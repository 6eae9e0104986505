/*
 * Runs an unattended capture of the godform HUD. onScreenInit starts it once from a title screen
 * and creates a fresh survival world. onClientTick then walks a step counter: wait acts as a
 * countdown, and the gui tick is polled so that captures line up with GodformHud's 120-tick sheen.
 * Between shots it switches GodformHud.previewPath and changes the server player's health and
 * effects through onServer. leave ends the run on completion or timeout and removes the world.
 */
package com.example.mymod.Divine;

import com.example.mymod.MyMod;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 神形 HUD 预览：设置环境变量 {@code FW_GODFORM_HUD_PREVIEW} 为输出目录后，
 * 程序在标题界面自建测试世界、穿好盔甲，按四个阶位各截一帧，
 * 再截取低血、回血与吸收/再生状态，写入该目录后删除测试世界并退出。
 * 未设置该变量时不做任何事。
 */
@Mod.EventBusSubscriber(
    modid = "fantasyweapons",
    value = Dist.CLIENT)
public final class GodformHudPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_GODFORM_HUD_PREVIEW";
    private static final String WORLD = "zz_fw_godform_hud_preview";

    private GodformHudPreview() {}

    /**
     * out stays null until a run starts, which keeps onClientTick inert; step −1 marks the run as
     * finished; timeout counts every end-phase tick of the whole run.
     */
    private static Path out;
    private static boolean started;
    private static int step;
    private static int wait;
    private static int timeout;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post e) {
        // started makes every later title-screen init do nothing.
        if (started || !(e.getScreen() instanceof TitleScreen)) return;
        var dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        var mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Any world left over under the same name is removed before a new one is created.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(
                    WORLD,
                    GameType.SURVIVAL,
                    false,
                    Difficulty.PEACEFUL,
                    true,
                    new GameRules(),
                    WorldDataConfiguration.f_244649_);
                mc.m_231466_()
                    .m_233157_(
                        WORLD,
                        settings,
                        new WorldOptions(20261001L, false, false),
                        registries -> registries.m_175515_(
                            Registries.f_256729_)
                            .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception ex) {
                // On failure the error is logged and m_91395_ is called, the same call leave ends
                // with.
                LOGGER.error("Godform HUD preview could not create its world", ex);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || out == null || step < 0) return;
        var mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // The 1800-tick limit covers the whole run, not a single step; on expiry, leave still
        // deletes the world.
        if (++timeout > 1800) {
            LOGGER.error("Godform HUD preview timed out");
            leave(mc);
            return;
        }
        // wait comes from next(); until it runs out, the step is not evaluated, and steps that
        // return early without calling next() re-check on every tick.
        if (--wait > 0) return;
        int gt = mc.f_91065_.m_93079_();
        switch (step) {
            case 0 -> {
                // Waits until the world and player exist and no screen is open.
                if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
                // 固定窗口尺寸，使各张截图大小一致
                mc.m_91268_().m_166447_(1600, 900);
                // Armour and pitch are set on the server player, and the pitch is also set on the
                // client player.
                onServer(mc, player -> {
                    player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
                    player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                    player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
                    player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
                    player.m_146926_(60f);  // 低头看向地面
                });
                mc.f_91074_.m_146926_(60f);
                next(40);
            }
            // 奇数步切换预览阶位，偶数步在光泽扫过时截图
            case 1, 3, 5, 7 -> {
                // Steps 1, 3, 5 and 7 map to paths 1 to 4.
                int path = (step + 1) / 2;
                GodformHud.previewPath = path;
                next(10);
            }
            case 2, 4, 6, 8 -> {
                // Gui tick 12 of the 120-tick cycle falls inside GodformHud's 26-tick sheen
                // window, so the band shows mid-bar; steps 2 to 8 name the files path1 to path4.
                if (gt % 120 != 12) return;
                shoot(mc, "path" + step / 2 + "_sheen");
                next(4);
            }
            case 9 -> {
                // Tick 70 is outside the sheen window, giving a frame without the band; afterwards
                // path 2 is restored and health drops to 4 for the low-health shot.
                if (gt % 120 != 70) return;
                shoot(mc, "path4_idle");
                GodformHud.previewPath = 2;
                onServer(mc, player -> player.m_21153_(4f));
                next(6);
            }
            case 10 -> {
                if (gt % 120 != 10) return;
                // With health 4 and no absorption, GodformHud adds jitter; raising health to 9
                // afterwards exceeds its 0.49 heal threshold, which starts the flash.
                shoot(mc, "low_health_sheen");
                onServer(mc, player -> player.m_21153_(9f));
                // Only three ticks, so the capture lands inside the 12-tick flash.
                next(3);
            }
            case 11 -> {
                shoot(mc, "healed");
                onServer(mc, player -> {
                    player.m_21153_(player.m_21233_());
                    // Full health plus 600-tick f_19617_ and f_19605_ effects set up the
                    // absorb_regen shot.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 600, 1));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 600, 1));
                });
                next(10);
            }
            case 12 -> {
                if (gt % 120 != 16) return;
                shoot(mc, "absorb_regen");
                next(4);
            }
            default -> leave(mc);
        }
    }

    /**
     * With a delay of n, the pre-decrement in onClientTick evaluates the new step on the n-th
     * following tick.
     */
    private static void next(int delay) {
        wait = delay;
        step++;
    }

    private static void shoot(Minecraft mc, String name) {
        // A failed capture is only logged, and later steps still run.
        try (var image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Godform HUD preview captured {}", name);
        } catch (Exception ex) {
            LOGGER.error("Godform HUD preview capture failed: {}", name, ex);
        }
    }

    /**
     * Runs on the thread of the server returned by m_91092_, looking the player up by the client
     * player's UUID at run time; the action is skipped when there is no server, no client player,
     * or no matching player.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        var server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        var id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            var player = server.m_6846_()
                .m_11259_(id);
            if (player != null) action.accept(player);
        });
    }

    private static void leave(Minecraft mc) {
        // step is set first, so any tick during cleanup returns at once.
        step = -1;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(
                new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        deleteWorld(mc);
        LOGGER.info("Godform HUD preview done: {}", out.toAbsolutePath());
        mc.m_91395_();
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // If the world is missing there is nothing to delete; delete errors are only logged.
        if (!source.m_78255_(WORLD)) return;
        try (var access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ex) {
            LOGGER.warn("Godform HUD preview could not delete {}", WORLD, ex);
        }
    }
}
