/*
 * Declares seven sound events under the fantasyweapons namespace through one shared deferred
 * register, each built by sound(). register(bus) attaches that register to the given event bus;
 * the RegistryObject handles are created at class load, but the events behind them exist only once
 * the register has run on that bus.
 */
package com.example.mymod.sword;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Sound events for the Celestial Rift Iai.
 */
public final class CelestialRiftSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    public static final RegistryObject<SoundEvent> STANCE = sound("celestial_rift.stance");
    public static final RegistryObject<SoundEvent> DRAW = sound("celestial_rift.draw");
    public static final RegistryObject<SoundEvent> PERFECT = sound("celestial_rift.perfect");
    public static final RegistryObject<SoundEvent> CUT = sound("celestial_rift.cut");
    public static final RegistryObject<SoundEvent> CLICK = sound("celestial_rift.click");
    public static final RegistryObject<SoundEvent> RESOLVE = sound("celestial_rift.resolve");
    public static final RegistryObject<SoundEvent> READY = sound("celestial_rift.ready");

    private CelestialRiftSounds() {
    }

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    /**
     * The path serves as both the registry name and the sound location path, so celestial_rift.cut
     * yields fantasyweapons:celestial_rift.cut for each.
     */
    private static RegistryObject<SoundEvent> sound(String path) {
        return SOUND_EVENTS.register(path,
                () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", path)));
    }
}
