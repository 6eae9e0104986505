package com.example.mymod.codex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Codex entries that stand for a whole armour set: each set is one entry, and
 * finding any of its pieces finds the set.
 */
public final class CodexEntries {
    private static final TagKey<Item> ENTRIES = ItemTags.create(new ResourceLocation("fantasyweapons", "codex_entries"));

    /** A set entry and the item ids of its pieces. */
    public record Group(String entryId, List<String> itemIds) {
        public Group {
            itemIds = List.copyOf(itemIds);
        }
    }

    public static final Group STASIS_SET = set("stasis_set", "stasis_crown", "stasis_chestplate", "stasis_leggings", "stasis_boots");
    public static final Group STARLIGHT_SET = set("starlight_set", "starlight_crown", "starlight_chestplate", "starlight_leggings", "starlight_boots");
    public static final Group KINGS_SET = set("kings_set", "kings_crown", "kings_chestplate", "kings_leggings", "kings_boots");
    public static final Group KINGDOM_IRON_GUARD_SET = set("kingdom_iron_guard_set", "kingdom_iron_guard_helmet",
            "kingdom_iron_guard_chestplate", "kingdom_iron_guard_leggings", "kingdom_iron_guard_boots");

    public static final List<Group> GROUPS = List.of(STASIS_SET, STARLIGHT_SET, KINGS_SET, KINGDOM_IRON_GUARD_SET);

    private CodexEntries() {
    }

    public static Optional<Group> groupForEntry(String entryId) {
        return GROUPS.stream().filter(group -> group.entryId().equals(entryId)).findFirst();
    }

    /** The set a piece belongs to, by the piece's item id. */
    public static Optional<Group> groupForItem(String itemId) {
        return GROUPS.stream().filter(group -> group.itemIds().contains(itemId)).findFirst();
    }

    /** Every entry: tagged items, with set pieces folded into their set. */
    public static Set<String> expected() {
        Set<String> ids = new LinkedHashSet<>();
        for (ResourceLocation id : ForgeRegistries.ITEMS.getKeys()) {
            if (!new ItemStack(ForgeRegistries.ITEMS.getValue(id)).m_204117_(ENTRIES)) continue;
            ids.add(groupForItem(id.toString()).map(Group::entryId).orElse(id.toString()));
        }
        return ids;
    }

    private static Group set(String entry, String... pieces) {
        return new Group("fantasyweapons:" + entry, List.of(pieces).stream().map(p -> "fantasyweapons:" + p).toList());
    }
}
