/*
 * Runs the screenshot script as a one-shot state machine shared through static fields.
 * onScreenInit fires on the first title screen while the variable is set, builds the step list and
 * asks for the temporary world. onClientTick then moves through five stages: stage 0 waits for the
 * player, the integrated server and no open screen, then equips the player on the server; stage 1
 * waits 60 ticks and spawns the camera stand; stage 2 plays one Step at a time through next, frame
 * and capture; stage 3 waits after leave; stage 4 means finished. While out is null, the tick
 * handler does nothing.
 */
package com.example.mymod.stasisarmor.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.platform.NativeImage;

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
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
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

/**
 * Scripted screenshot run for the stasis field. When the FW_STASIS_PREVIEW
 * environment variable names a directory, the title screen starts a fresh
 * temporary world, dresses the player in the full set, steps through a list
 * of server-side changes and camera positions, saves screenshots there, then
 * leaves and deletes the world.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class StasisFieldPreview {
    private static final String ENV = "FW_STASIS_PREVIEW";
    private static final String WORLD = "zz_fw_stasis_preview";
    /**
     * The id under which stage 1 adds the camera stand to the client level only; the server never
     * has this entity.
     */
    private static final int CAMERA_ID = -575757;

    private static Path out;
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 so that the first next() call moves to step 0.
     */
    private static int index = -1;
    /**
     * Ticks left in the current stage or step, decremented before it is tested: a delay of n ends
     * the step on the n-th following tick.
     */
    private static int wait;
    private static int stage;
    /**
     * Counts every tick after the run starts, across all stages, including the wait in stage 0.
     */
    private static int timeout;
    private static ArmorStand camera;

    private StasisFieldPreview() {}

    /**
     * A null shot takes no picture, and a null camera shows the player's own first-person view
     * (target is then ignored). The server action runs once when the step begins, and the capture
     * and advance happen delay ticks later.
     */
    private record Step(
        @Nullable String shot, @Nullable Vec3 camera, @Nullable Vec3 target,
        @Nullable Consumer<ServerPlayer> server, int delay) {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started stays true for the rest of the session, so the title screen shown after leaving
        // does not start a second run.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        steps = steps();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removes a leftover world of the same name first, so creation always starts from
                // a fresh save.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(
                    WORLD, GameType.SURVIVAL, false, Difficulty.NORMAL, true,
                    new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                    new WorldOptions(20261021L, false, false),
                    rl -> rl.m_175515_(Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226438_).m_203334_()
                        .m_247748_());
            } catch (Exception exception) {
                // Any failure in directory creation, deletion or world creation ends the run with
                // the same call the final stage uses.
                mc.m_91395_();
            }
        });
    }

    /**
     * Steps with a null shot apply a server change and give the client time to receive it; the
     * following shot step records the result.
     */
    private static List<Step> steps() {
        // Camera positions and targets are offsets from the player's position.
        Vec3 eye = new Vec3(0, 1.1D, 0);
        Vec3 lookUp = new Vec3(1.6D, 1.9D, 3.4D);
        Vec3 lookSide = new Vec3(3.4D, 1.4D, 0.6D);
        Vec3 lookDown = new Vec3(2.0D, 3.8D, 2.4D);
        Vec3 lookClose = new Vec3(0.9D, 1.6D, 2.0D);
        List<Step> script = new ArrayList<>();

        // The first shot lands 40 ticks after the camera stand is placed, and the three other
        // angles follow 6 ticks apart.
        script.add(new Step("01_whole_front", lookUp, eye, null, 40));
        script.add(new Step("02_whole_side", lookSide, eye, null, 6));
        script.add(new Step("03_whole_above", lookDown,
            new Vec3(0, 0.4D, 0), null, 6));
        script.add(new Step("04_whole_close", lookClose, eye, null, 6));

        script.add(new Step(null, lookUp, eye,
            p -> p.m_284548_().m_8615_(6000L), 30));
        script.add(new Step("05_daylight", lookUp, eye, null, 4));
        script.add(new Step(null, lookUp, eye,
            p -> p.m_284548_().m_8615_(14000L), 30));

        // Each shield change holds for 26 ticks, and the shot is taken 2 ticks into the next step,
        // which is 28 ticks after the change.
        script.add(new Step(null, lookUp, eye, shield(0.58F), 26));
        script.add(new Step("06_cracking_58", lookUp, eye, null, 2));
        script.add(new Step(null, lookUp, eye, shield(0.30F), 26));
        script.add(new Step("07_failing_30", lookUp, eye, null, 2));
        script.add(new Step(null, lookUp, eye, shield(0.10F), 26));
        script.add(new Step("08_last_10", lookUp, eye, null, 2));
        // Only 3 ticks after dropping from 0.10 to 0.08, then a shot 4 ticks later, so this one is
        // taken 7 ticks after the drop.
        script.add(new Step(null, lookUp, eye, shield(0.08F), 3));
        script.add(new Step("08b_facet_falls", lookUp, eye, null, 4));

        script.add(new Step(null, lookUp, eye, shield(0.90F), 26));
        script.add(new Step(null, lookUp, eye, blow(6.0F), 2));
        script.add(new Step("09_blow_a", lookUp, eye, null, 1));
        script.add(new Step("09_blow_b", lookUp, eye, null, 4));
        script.add(new Step("09_blow_c", lookUp, eye, null, 7));

        // Relative to the start of the blow step, the break shots fall at ticks 2, 5, 12, 22 and
        // 36, and the collapse shot falls at 76.
        script.add(new Step(null, lookUp, eye, shield(0.04F), 30));
        script.add(new Step(null, lookUp, eye, blow(12.0F), 1));
        script.add(new Step("10_break_a", lookUp, eye, null, 1));
        script.add(new Step("10_break_b", lookUp, eye, null, 3));
        script.add(new Step("10_break_c", lookUp, eye, null, 7));
        script.add(new Step("10_break_d", lookUp, eye, null, 10));
        script.add(new Step("10_break_e", lookUp, eye, null, 14));
        script.add(new Step("11_collapse_cocoon", lookUp, eye, null, 40));
        script.add(new Step("11b_collapse_above", lookDown,
            new Vec3(0, 0.4D, 0), null, 4));
        // Hit the player again while still broken.
        script.add(new Step(null, lookUp, eye, blow(6.0F), 3));
        script.add(new Step("12_cocoon_spent_a", lookUp, eye, null, 1));
        script.add(new Step("12_cocoon_spent_b", lookUp, eye, null, 9));

        // Writes 2 into the broken-timer tag. The reform shots then fall 5, 11, 19, 25 and 55
        // ticks after this step starts.
        script.add(new Step(null, lookUp, eye,
            p -> p.getPersistentData().m_128405_(
                "mymod:stasis_broken_timer", 2), 3));
        script.add(new Step("13_reform_a", lookUp, eye, null, 2));
        script.add(new Step("13_reform_b", lookUp, eye, null, 6));
        script.add(new Step("13_reform_c", lookUp, eye, null, 8));
        script.add(new Step("13_reform_d", lookDown,
            new Vec3(0, 0.4D, 0), null, 6));
        script.add(new Step("13_reform_e", lookUp, eye, null, 30));

        // Unlike shield(), the out-of-combat timer is set to 1 and the broken timer is left
        // untouched.
        script.add(new Step(null, lookUp, eye, p -> {
            CompoundTag tag = p.getPersistentData();
            tag.m_128350_("mymod:stasis_current",
                tag.m_128457_("mymod:stasis_max") * 0.06F);
            tag.m_128405_("mymod:stasis_ooc_timer", 1);
        }, 30));
        script.add(new Step("14_reshape_a", lookUp, eye, null, 2));
        script.add(new Step("14_reshape_b", lookUp, eye, null, 20));
        // A null camera sends frame() down its first-person path.
        script.add(new Step("15_first_person", null, null, null, 6));
        return script;
    }

    /**
     * Current is set as a fraction of the stored max: with max 20 and 0.58, it becomes 11.6.
     * Health is also set back to its maximum, so the player survives the blows that follow.
     */
    private static Consumer<ServerPlayer> shield(float fraction) {
        return p -> {
            CompoundTag tag = p.getPersistentData();
            tag.m_128405_("mymod:stasis_broken_timer", 0);
            tag.m_128350_("mymod:stasis_current",
                tag.m_128457_("mymod:stasis_max") * fraction);
            tag.m_128405_("mymod:stasis_ooc_timer", 2000);
            p.m_21153_(p.m_21233_());
        };
    }

    /**
     * The zombie is never added to the level; it serves only as the damage source, placed 5 blocks
     * off on x. Clearing the hurt cooldown first keeps a blow from being ignored when it comes
     * soon after another.
     */
    private static Consumer<ServerPlayer> blow(float damage) {
        return p -> {
            Zombie attacker = new Zombie(p.m_9236_());
            attacker.m_6034_(p.m_20185_() + 5.0D, p.m_20186_(),
                p.m_20189_() + 0.8D);
            p.f_19802_ = 0;
            p.m_6469_(p.m_269291_().m_269333_(attacker), damage);
            p.getPersistentData().m_128405_("mymod:stasis_ooc_timer", 2000);
            p.m_21153_(p.m_21233_());
        };
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        // Pausing on lost focus is turned off and any pause screen is closed. StasisFieldClient
        // stops ticking its fields while the game is paused, so this keeps the script's countdowns
        // and the field moving.
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // A hard cap of 4800 ticks across all stages before leaving.
        if (++timeout > 4800 && stage < 3) {
            leave(mc);
            return;
        }

        if (stage == 0) {
            if (mc.f_91074_ == null || mc.m_91092_() == null
                || mc.f_91080_ != null) {
                return;
            }
            // The player is centred on block 8,8 and given all four pieces, which matches the
            // count of 4 that StasisFieldClient requires before it builds a field.
            onServer(mc, p -> {
                ServerLevel level = p.m_284548_();
                level.m_8615_(14000L);
                level.m_46469_().m_46170_(GameRules.f_46140_)
                    .m_46246_(false, level.m_7654_());
                level.m_46469_().m_46170_(GameRules.f_46150_)
                    .m_46246_(false, level.m_7654_());
                level.m_46469_().m_46170_(GameRules.f_46134_)
                    .m_46246_(false, level.m_7654_());
                p.m_8999_(level, 8.5D, p.m_20186_(), 8.5D, 0, 0);
                p.m_8061_(EquipmentSlot.HEAD,
                    new ItemStack(MyMod.STASIS_CROWN.get()));
                p.m_8061_(EquipmentSlot.CHEST,
                    new ItemStack(MyMod.STASIS_CHESTPLATE.get()));
                p.m_8061_(EquipmentSlot.LEGS,
                    new ItemStack(MyMod.STASIS_LEGGINGS.get()));
                p.m_8061_(EquipmentSlot.FEET,
                    new ItemStack(MyMod.STASIS_BOOTS.get()));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                    12000, 4, false, false));
            });
            stage = 1;
            // 60 ticks for the server changes to reach the client before the camera is placed.
            wait = 60;
            return;
        }

        if (stage == 1) {
            if (--wait > 0) return;
            // The stand is invisible and has no gravity, so it stays exactly where frame() puts it
            // each tick.
            camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
            camera.m_6842_(true);
            camera.m_20242_(true);
            mc.f_91073_.m_104627_(CAMERA_ID, camera);
            stage = 2;
            // Starts step 0 straight away, which also runs its server action.
            next(mc);
            return;
        }

        if (stage == 2) {
            // The pose and camera are applied again on every tick of the step, because the player
            // and the stand can drift between ticks.
            if (index < steps.size()) frame(mc, steps.get(index));
            if (--wait > 0) return;
            Step current = steps.get(index);
            if (current.shot != null) capture(mc, current.shot);
            next(mc);
            return;
        }

        // Stage 3 gives the save and disconnect 40 ticks, then deletes the world and ends the run.
        if (--wait > 0) return;
        stage = 4;
        deleteWorld(mc);
        mc.m_91395_();
    }

    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) onServer(mc, step.server);
        // A delay of 0 or less still lasts one tick.
        wait = Math.max(1, step.delay);
    }

    /**
     * The player's rotation is fixed (yaw 0, pitch 40), with previous values matching, so each
     * shot shares the same pose.
     */
    private static void frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null) return;
        // Fixed player rotation so every frame starts from the same pose.
        mc.f_91074_.m_146922_(0F);
        mc.f_91074_.m_146926_(40F);
        mc.f_91074_.f_19859_ = 0F;
        mc.f_91074_.f_19860_ = 40F;
        mc.f_91074_.m_5616_(0F);
        mc.f_91074_.f_20886_ = 0F;
        mc.f_91074_.f_20883_ = 0F;
        mc.f_91074_.f_20884_ = 0F;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        // First-person shots show the GUI and hand the view back to the player.
        if (step.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != mc.f_91074_) mc.m_91118_(mc.f_91074_);
            return;
        }

        mc.f_91066_.f_92062_ = true;
        // Place the camera stand at the step's offset and aim it at the target.
        Vec3 center = mc.f_91074_.m_20182_().m_82549_(step.target);
        Vec3 eye = mc.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 look = center.m_82546_(eye);
        // For lookUp, look = (-1.6, -0.8, -3.4). That gives yaw atan2(1.6, -3.4) ≈ 154.8° and
        // pitch -atan2(-0.8, 3.76) ≈ +12.0°, which aims slightly down.
        float yaw = (float) Math.toDegrees(
            Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(
            Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_
                    + look.f_82481_ * look.f_82481_)));
        // Subtracting the stand's eye height puts its eye, not its feet, at the computed camera
        // point.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(),
            eye.f_82481_, yaw, pitch);
        // Setting the old position, old rotation and interpolation values equal to the current
        // ones stops partial-tick rendering from blending in from the stand's previous place.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (mc.m_91288_() != camera) mc.m_91118_(camera);
    }

    private static void capture(Minecraft mc, String name) {
        // The file is named after the shot, for example 06_cracking_58.png in the output
        // directory, and the image is closed by the try block.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception exception) {
            // A failed shot is skipped.
        }
    }

    /**
     * Looks the player up by UUID inside a task on the server, because the client player object is
     * not the server's. A missing player just skips the action.
     */
    private static void onServer(Minecraft mc,
        Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        UUID player = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(player);
            if (sp != null) action.accept(sp);
        });
    }

    /**
     * The view and GUI go back to the player before the client level is left, and the saving
     * screen is shown while stage 3 counts down.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(
                Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing when no save of that name exists; a failed delete is ignored.
     */
    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access =
                 source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            // Cleanup is best effort.
        }
    }
}
