package com.example.mymod.Divine.watcherhelmet.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays the Helmet's sounds at world positions, queues delayed sounds behind the
 * player, and echoes the player's own footsteps behind them while echoing is on.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GazeSounds {
    // tracked by identity, so only the exact instances played here are recognised
    private static final Set<SoundInstance> OURS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /* ---- step echo: the player's steps repeated quieter behind them ---- */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Starts 1000 ticks before clock zero, so no step seems recent before the first one is heard.
     */
    static long lastStepAt = -1000;
    static ResourceLocation lastStep;
    private static SoundInstance lastStepSound;

    /**
     * A null fixed position means the spot is worked out behind the player when the sound plays;
     * like is the instance whose pitch is reused.
     */
    private record Pending(long at, ResourceLocation sound, float volume, float pitch,
                           boolean behind, Vec3 fixed, SoundInstance like) {}

    private GazeSounds() {}

    static SoundInstance play(ResourceLocation sound, Vec3 where, float volume, float pitch) {
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, SoundSource.AMBIENT,
                volume, pitch, RandomSource.create(), false, 0,
                SoundInstance.Attenuation.LINEAR, where.x, where.y, where.z, false);
        // Registered before playing so onSound recognises it and does not treat it as a player
        // step.
        OURS.add(instance);
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    static SoundInstance play(SoundEvent sound, Vec3 where, float volume, float pitch) {
        return play(sound.getLocation(), where, volume, pitch);
    }

    static void stop(SoundInstance instance) {
        if (instance != null) Minecraft.getInstance().getSoundManager().stop(instance);
    }

    /** Queues a sound to play behind the player {@code ticks} from now. */
    static void later(int ticks, ResourceLocation sound, float volume, float pitch) {
        PENDING.add(new Pending(GazeDirector.clock() + ticks, sound, volume, pitch, true, null, null));
    }

    /** The player's own last step, repeated {@code ticks} later behind them, its pitch scaled by {@code pitch}. */
    static void laterLikeLastStep(int ticks, float volume, float pitch) {
        // Does nothing until a nearby step has been heard.
        if (lastStep == null) return;
        PENDING.add(new Pending(GazeDirector.clock() + ticks, lastStep, volume, pitch, true, null, lastStepSound));
    }

    /** When set, each of the player's steps is repeated softly behind them. */
    static boolean echoing;

    private static float pitchOf(SoundInstance s) {
        // getPitch reads the resolved sound, so an instance not yet resolved falls back to 1.0.
        return (s == null || s.getSound() == null) ? 1.0f : s.getPitch();
    }

    @SubscribeEvent
    public static void onSound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null) return;
        // Echoes are played through play(), so they land here and are never echoed again.
        if (OURS.remove(sound)) return; // our own pass through
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (sound.getSource() == SoundSource.PLAYERS) {
            ResourceLocation id = sound.getLocation();
            if (!id.getPath().endsWith(".step")) return;
            if (mc.player.position().distanceToSqr(sound.getX(), sound.getY(), sound.getZ()) > 6.25) return;
            // a step close to the player (within 2.5 blocks) is remembered and,
            // while echoing, repeated 7 ticks later, softer, behind the player
            lastStepAt = GazeDirector.clock();
            lastStep = id;
            lastStepSound = sound;
            if (echoing)
                PENDING.add(new Pending(GazeDirector.clock() + 7, id, 0.32f, 0.96f, true, null, sound));
            return;
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // With no player there is nothing to stand behind, so queued sounds are dropped.
        if (mc.player == null) {
            PENDING.clear();
            return;
        }
        long now = GazeDirector.clock();
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (now < p.at) continue;
            it.remove();
            Vec3 at = p.fixed;
            if (at == null) { // behind where the player stands now
                // Flattened to the horizontal; looking straight up or down leaves almost no
                // length, so +Z is used instead.
                Vec3 facing = mc.player.getViewVector(1.0F).multiply(1.0, 0.0, 1.0);
                facing = facing.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : facing.normalize();
                // 1.8 blocks behind; at (10, 64, 10) facing +Z the sound plays at (10, 64, 8.2).
                at = mc.player.position().subtract(facing.scale(1.8));
            }
            play(p.sound, at, p.volume, p.like == null ? p.pitch : pitchOf(p.like) * p.pitch);
        }
    }

    /**
     * The last step heard and its time are kept; only the queue, echoing and the pitch source are
     * reset.
     */
    static void clear() {
        PENDING.clear();
        echoing = false;
        lastStepSound = null;
    }
}
