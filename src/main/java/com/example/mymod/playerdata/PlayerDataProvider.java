/*
 * Gives each player one PlayerData through a capability. onAttach adds a provider to every Player
 * entity, and the provider answers lookups for CAPABILITY and delegates its save and load to the
 * data it owns. When a player entity is replaced, onClone copies the old data into the new one
 * through the save form. Both handlers listen on the Forge bus, while the nested Registration
 * class registers the data type on the mod bus.
 */
package com.example.mymod.playerdata;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Attaches {@link PlayerData} to every player, saves it with the player and keeps it on respawn. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerDataProvider implements ICapabilitySerializable<CompoundTag> {
    public static final Capability<PlayerData> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});
    public static final ResourceLocation ID = new ResourceLocation("fantasyweapons", "player_data");

    private final PlayerData data = new PlayerData();
    /**
     * One optional for the provider's lifetime, so every lookup hands out the same data object.
     */
    private final LazyOptional<PlayerData> holder = LazyOptional.of(() -> data);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // The holder is returned only when asked for CAPABILITY; any other capability gets an
        // empty result, and the side is ignored.
        return CAPABILITY.orEmpty(capability, holder);
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        data.deserializeNBT(tag);
    }

    @SubscribeEvent
    public static void onAttach(AttachCapabilitiesEvent<Entity> event) {
        // Only players receive the data; other entities get no provider.
        if (event.getObject() instanceof Player) {
            event.addCapability(ID, new PlayerDataProvider());
        }
    }

    /** The data outlives death and the return from the End. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        // The old entity's capabilities are revived so its data can still be looked up; without
        // this the lookup finds nothing and nothing is copied.
        original.reviveCaps();
        original.getCapability(CAPABILITY).ifPresent(old -> event.getEntity().getCapability(CAPABILITY)
                .ifPresent(copy -> copy.deserializeNBT(old.serializeNBT())));
        // The old capabilities are invalidated again once the copy is done.
        original.invalidateCaps();
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
            // Registers PlayerData as a capability type during the mod-bus event, which lets the
            // token-based CAPABILITY resolve.
            event.register(PlayerData.class);
        }
    }
}
