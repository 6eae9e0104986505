/*
 * Declares the Rebirth sword's sound events in a deferred register under the fantasyweapons
 * namespace, and maps combo steps to strike sounds. The constants resolve only after register has
 * attached SOUND_EVENTS to the mod event bus, so calls to get() on them must wait until
 * registration has run.
 */
package com.example.mymod.RebirthSword;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RebirthSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    public static final RegistryObject<SoundEvent> POMMEL = sound("rebirth.pommel");
    public static final RegistryObject<SoundEvent> INCH = sound("rebirth.inch");
    public static final RegistryObject<SoundEvent> TURN = sound("rebirth.turn");
    public static final RegistryObject<SoundEvent> DRAW = sound("rebirth.draw");
    public static final RegistryObject<SoundEvent> CLICK = sound("rebirth.click");
    public static final RegistryObject<SoundEvent> CAST = sound("rebirth.cast");
    public static final RegistryObject<SoundEvent> RAIN = sound("rebirth.rain");
    public static final RegistryObject<SoundEvent> ARC = sound("rebirth.arc");
    public static final RegistryObject<SoundEvent> SHEATHE = sound("rebirth.sheathe");
    public static final RegistryObject<SoundEvent> RETURN = sound("rebirth.return");
    public static final RegistryObject<SoundEvent> PARRY = sound("rebirth.parry");
    public static final RegistryObject<SoundEvent> GAIN = sound("rebirth.gain");
    public static final RegistryObject<SoundEvent> FULL = sound("rebirth.full");

    private RebirthSounds() {
    }

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    /**
     * Maps a combo step to its strike sound: 0 is pommel, 1 is inch and 2 is turn, while any other
     * value, including 3 or a negative step, falls to draw.
     */
    public static SoundEvent strike(int step) {
        return switch (step) {
            case 0 -> POMMEL.get();
            case 1 -> INCH.get();
            case 2 -> TURN.get();
            default -> DRAW.get();
        };
    }

    /**
     * Each path becomes an id in the fantasyweapons namespace, so rebirth.gain gives
     * fantasyweapons:rebirth.gain; the supplier runs only when the registry fires.
     */
    private static RegistryObject<SoundEvent> sound(String path) {
        return SOUND_EVENTS.register(path, () -> SoundEvent.m_262824_(
                new ResourceLocation("fantasyweapons", path)));
    }
}
