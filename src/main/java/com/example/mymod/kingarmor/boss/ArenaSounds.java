/*
 * Registers the arena show's sound events with Forge under the fantasyweapons namespace. Each
 * constant is created through sound(), which adds a deferred entry to SOUND_EVENTS. Those entries
 * only resolve after register() has attached that register to an event bus and the registry events
 * have fired, so the RegistryObject handles must not be read before then.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ArenaSounds {

    /**
     * This single deferred register collects every sound below. Its mod id matches the namespace
     * used in sound(), so each registry name and sound id agree.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
        DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    /**
     * SOUND_EVENTS is declared above these fields, so it is already initialised when these static
     * initialisers call sound(); moving it below them would leave it null at that point.
     */
    public static final RegistryObject<SoundEvent> INTRO = sound("arena.intro");
    public static final RegistryObject<SoundEvent> COUNT = sound("arena.count");
    public static final RegistryObject<SoundEvent> FIGHT = sound("arena.fight");
    public static final RegistryObject<SoundEvent> STING = sound("arena.sting");
    public static final RegistryObject<SoundEvent> KILL = sound("arena.kill");
    public static final RegistryObject<SoundEvent> RESULT = sound("arena.result");
    // the battle-stats page opening
    public static final RegistryObject<SoundEvent> STATS_OPEN = sound("arena.stats_open");
    // the count-up ticks on the stats page
    public static final RegistryObject<SoundEvent> STATS_TICK = sound("arena.stats_tick");

    // crowd beds and reactions
    public static final RegistryObject<SoundEvent> CROWD_CALM = sound("arena.crowd.bed_calm");
    public static final RegistryObject<SoundEvent> CROWD_FIGHT = sound("arena.crowd.bed_fight");
    public static final RegistryObject<SoundEvent> CROWD_ROAR = sound("arena.crowd.roar");
    public static final RegistryObject<SoundEvent> CROWD_CHEER = sound("arena.crowd.cheer");
    public static final RegistryObject<SoundEvent> CROWD_GASP = sound("arena.crowd.gasp");
    public static final RegistryObject<SoundEvent> CROWD_OH = sound("arena.crowd.oh");
    public static final RegistryObject<SoundEvent> CROWD_DRUMS = sound("arena.crowd.drums");
    public static final RegistryObject<SoundEvent> CROWD_DRUMS_WAR = sound("arena.crowd.drums_war");
    public static final RegistryObject<SoundEvent> CROWD_CHANT = sound("arena.crowd.chant");
    public static final RegistryObject<SoundEvent> CROWD_OOH = sound("arena.crowd.ooh");
    public static final RegistryObject<SoundEvent> CROWD_REACT = sound("arena.crowd.react");
    public static final RegistryObject<SoundEvent> CROWD_SURGE = sound("arena.crowd.surge");

    // the show's own bell and herald
    public static final RegistryObject<SoundEvent> GONG = sound("arena.gong");
    public static final RegistryObject<SoundEvent> HORN = sound("arena.horn");
    // the distant variant of the horn
    public static final RegistryObject<SoundEvent> HORN_FAR = sound("arena.horn_far");

    private ArenaSounds() {
    }

    /**
     * Must be called with the mod event bus before the registry events fire; otherwise none of
     * these sounds get registered.
     */
    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    /**
     * The name is used twice, as the registry path and as the sound id path. For example,
     * arena.crowd.roar becomes fantasyweapons:arena.crowd.roar, which the client resolves through
     * the mod's sounds.json.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUND_EVENTS.register(name,
            () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", name)));
    }
}
