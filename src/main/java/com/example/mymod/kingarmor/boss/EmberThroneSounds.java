/*
 * Registers three ember throne music sound events under the fantasyweapons namespace through a
 * deferred register. register must attach it to an event bus before the entries exist.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EmberThroneSounds {
    /**
     * Entries added here are only queued; they become real when the bus fires its registry event.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");
    public static final RegistryObject<SoundEvent> MUSIC_LOBBY = sound("ember.music.lobby");
    public static final RegistryObject<SoundEvent> MUSIC_WAR = sound("ember.music.war");
    public static final RegistryObject<SoundEvent> MUSIC_LONE_KING = sound("ember.music.lone_king");
    private EmberThroneSounds() {}
    public static void register(IEventBus bus) { SOUND_EVENTS.register(bus); }
    private static RegistryObject<SoundEvent> sound(String path) {
        // The sound's id reuses the registry path, so each event's name matches its entry.
        return SOUND_EVENTS.register(path, () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", path)));
    }
}
