package com.example.mymod.codex;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The codex's record of what a player has found: the first time an item of codex_entries comes
 * into the player's hands (a set piece finds its set), with the day, dimension, biome and how it
 * came. Kept with the player's data.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CodexDiscoveries {
    private static final TagKey<Item> ENTRIES = ItemTags.create(new ResourceLocation("fantasyweapons", "codex_entries"));

    private CodexDiscoveries() {
    }

    /** The entry an item stands under: its set's, or its own id. */
    public static String entryId(String itemId) {
        return CodexEntries.groupForItem(itemId).map(CodexEntries.Group::entryId).orElse(itemId);
    }

    /** Records the stack's entry, unless it is no entry or was found before. */
    public static void record(ServerPlayer player, ItemStack stack, CodexDiscoverySource source) {
        if (!stack.m_204117_(ENTRIES)) return;
        String entryId = entryId(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString());
        PlayerDataAccess.get(player).ifPresent(data -> {
            if (data.hasCodexDiscovery(entryId)) return;
            Level level = player.m_9236_();
            String biome = level.m_204166_(player.m_20183_()).m_203543_().map(key -> key.m_135782_().toString()).orElse("");
            data.addCodexDiscovery(new CodexDiscovery(entryId, (int) (level.m_46468_() / 24000L) + 1,
                    level.m_46472_().m_135782_().toString(), biome, source, false));
        });
    }

    /**
     * Whatever the player carries that came by no way the game announces (taken from a chest, or
     * given) counts as loot.
     */
    public static void recordCarried(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            record(player, inventory.m_8020_(slot), CodexDiscoverySource.LOOT);
        }
    }

    public static List<CodexDiscovery> of(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::getCodexDiscoveries).orElse(List.of());
    }

    @SubscribeEvent
    public static void onPickup(PlayerEvent.ItemPickupEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) record(player, event.getStack(), CodexDiscoverySource.PICKUP);
    }

    @SubscribeEvent
    public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) record(player, event.getCrafting(), CodexDiscoverySource.CRAFTED);
    }

    /** Runs after the tick's pickups, so a picked-up entry is already recorded as such. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) recordCarried(player);
    }
}
