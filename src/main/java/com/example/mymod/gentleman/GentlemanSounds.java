/*
 * Declares the sound events of the Gentleman's court and music on one deferred register. Each
 * field is a handle whose sound exists only once register has hooked the register to the mod bus
 * and Forge has run registration, so get() must not be called on these fields before that.
 */
package com.example.mymod.gentleman;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Sound events of the Gentleman's court and its music, registered as fantasyweapons:gentleman.*. */
public final class GentlemanSounds {

    /**
     * The namespace given here also prefixes every name passed to sound, so COURT_SWING is
     * registered as fantasyweapons:gentleman.court_swing.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
        DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    public static final RegistryObject<SoundEvent> COURT_WINDUP = sound("gentleman.court_windup");
    public static final RegistryObject<SoundEvent> COURT_SWING = sound("gentleman.court_swing");
    public static final RegistryObject<SoundEvent> MUSIC_BATTLE = sound("gentleman.music.battle");
    public static final RegistryObject<SoundEvent> MUSIC_ANSWER = sound("gentleman.music.answer");
    public static final RegistryObject<SoundEvent> MUSIC_DUEL = sound("gentleman.music.duel");

    private GentlemanSounds() {
    }

    /** Must be given the mod event bus while the mod is being constructed. */
    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    private static RegistryObject<SoundEvent> sound(String name) {
        // The same name serves as the registry entry and as the sound event's own location, so the
        // id a resource pack looks up matches the registered one.
        return SOUND_EVENTS.register(name,
            () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", name)));
    }
}
