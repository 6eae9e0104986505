/*
 * Holds the fixed pool of ten Legacy pieces and the helpers around it: marking stacks as Legacy or
 * premium, finding a piece by registry id, rolling an offer, building the premium catalog and
 * describing arbitrary items. describe and premiumAllowed rest on inPool and premiumCatalog, so
 * the pool's order and contents shape offers, catalog indices and descriptions alike.
 * premiumCatalog builds a new list on every call.
 */
package com.example.mymod.LegacyChoice;

import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.MyMod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Legacy pool and everything the choice screen needs about an item: its
 * color, its lore key, its effect key and its kind. Items outside the pool are
 * described at runtime; missing lore or effect keys are left null.
 */
public final class LegacyChoices {

    /**
     * NBT keys; isLegacy reads the first, while this class only writes the second.
     */
    public static final String LEGACY_TAG = "mymod:is_legacy_item";
    public static final String PREMIUM_TAG = "mymod:legacy_premium";

    /**
     * rollOffer takes at most this many, so with ten pool pieces four are left out of each offer.
     */
    public static final int OFFER_SIZE = 6;

    /**
     * One offered piece. The short constructor derives the kind key from the id.
     */
    public record Choice(
            String id,
            RegistryObject<Item> item,
            int color,
            boolean mythic,
            @Nullable String loreKey,
            @Nullable String effectKey,
            String kindKey) {
        /**
         * For example, id "paladin" gets kindKey legacy.fantasyweapons.kind.paladin.
         */
        Choice(String id, RegistryObject<Item> item, int color, boolean mythic, String loreKey, String effectKey) {
            this(id, item, color, mythic, loreKey, effectKey, "legacy.fantasyweapons.kind." + id);
        }
    }

    /**
     * Order matters: rollOffer returns picks in this order, premiumCatalog starts with it and the
     * preview driver addresses pieces by index.
     */
    public static final List<Choice> POOL = List.of(
            new Choice("paladin", MyMod.PALADIN, 0xF0C860,
                    false,
                    "codex.fantasyweapons.paladin.lore",
                    "tooltip.fantasyweapons.paladin.effect"),
            new Choice("stasis_crown", MyMod.STASIS_CROWN, 0xD2A6FF,
                    false,
                    "codex.fantasyweapons.stasis_set.lore",
                    "legacy.fantasyweapons.stasis_crown.effect"),
            new Choice("the_silence", MyMod.THE_SILENCE, 0x78D3CC,
                    false,
                    "codex.fantasyweapons.the_silence.lore",
                    "tooltip.fantasyweapons.the_silence.effect"),
            new Choice("ochokochi", MyMod.Ochokochi, 0xE8634E,
                    false,
                    "codex.fantasyweapons.ochokochi.lore",
                    "tooltip.fantasyweapons.ochokochi.effect"),
            new Choice("super_light_bow", MyMod.SUPER_LIGHT, 0x9CC6FF,
                    false,
                    "codex.fantasyweapons.super_light_bow.lore",
                    "tooltip.fantasyweapons.super_light_bow.effect"),
            new Choice("ying_jie", MyMod.YING_JIE, 0x8FE3B4,
                    true,
                    "codex.fantasyweapons.ying_jie.lore",
                    "tooltip.fantasyweapons.ying_jie.effect"),
            new Choice("baoshi_body", MyMod.BAOSHI_BODY, 0xF2A444,
                    false,
                    "codex.fantasyweapons.baoshi_body.lore",
                    "legacy.fantasyweapons.baoshi_body.effect"),
            new Choice("guanlan", MyMod.GUANLAN, 0x5FB8E8,
                    false,
                    "codex.fantasyweapons.guanlan.lore",
                    "legacy.fantasyweapons.guanlan.effect"),
            new Choice("custom_sword", MyMod.CUSTOM_SWORD, 0x8C8CFF,
                    false,
                    "codex.fantasyweapons.custom_sword.lore",
                    "tooltip.fantasyweapons.custom_sword.effect"),
            new Choice("avalon_purification_matrix", MyMod.AVALON_PURIFICATION_MATRIX, 0xF3EBD0,
                    false,
                    "codex.fantasyweapons.avalon.lore",
                    "tooltip.fantasyweapons.avalon_purification_matrix.effect")
    );

    private LegacyChoices() {
    }

    public static boolean isLegacy(ItemStack stack) {
        // Empty stacks and stacks without a tag are rejected first, so the tag is read only when
        // one exists.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128471_(LEGACY_TAG);
    }

    public static ItemStack legacyStack(Item item, boolean premium) {
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128379_(LEGACY_TAG, true);
        // Premium stacks carry both flags, so they also pass isLegacy.
        if (premium) stack.m_41784_().m_128379_(PREMIUM_TAG, true);
        return stack;
    }

    /**
     * Linear scan of the pool; returns the first piece whose registry id matches, and empty for
     * any item outside the pool.
     */
    public static Optional<Choice> inPool(ResourceLocation itemId) {
        for (Choice choice : POOL) {
            if (choice.item().getId().equals(itemId)) return Optional.of(choice);
        }
        return Optional.empty();
    }

    /** Rolls the six offered pieces, preserving pool order. */
    public static List<ResourceLocation> rollOffer(RandomSource random) {
        // Fisher–Yates shuffle of a copy: i runs from the last index down to 1 and j is drawn from
        // 0 to i inclusive, so POOL itself is never reordered.
        List<Choice> shuffled = new ArrayList<>(POOL);
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            Choice swap = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, swap);
        }
        // The first six shuffled pieces are the picks; Math.min keeps subList valid if the pool
        // ever holds fewer than six.
        Set<Choice> picked = Set.copyOf(shuffled.subList(0, Math.min(OFFER_SIZE, shuffled.size())));
        List<ResourceLocation> offer = new ArrayList<>();
        // Walking POOL instead of the shuffle restores pool order: picks drawn as 9, 0, 4, … come
        // back as 0, 4, 9, ….
        for (Choice choice : POOL) {
            if (picked.contains(choice)) offer.add(choice.item().getId());
        }
        return offer;
    }

    /**
     * The full premium catalog: the Legacy pool followed by every legendary
     * loot-token reward, without duplicates.
     */
    public static List<Item> premiumCatalog() {
        // LinkedHashSet keeps first-seen order and drops a reward already added from the pool, so
        // distinct pool items keep indices 0 to 9 and the rewards follow.
        Set<Item> items = new LinkedHashSet<>();
        for (Choice choice : POOL) items.add(choice.item().get());
        LootTokenPools.allLegendaryRewards().forEach(reward -> items.add(reward.item().get()));
        return List.copyOf(items);
    }

    /**
     * Whether the item with this id may be delivered as a premium pick.
     */
    public static boolean premiumAllowed(ResourceLocation itemId) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // A null lookup is refused; otherwise the whole catalog is rebuilt for this one contains
        // check.
        return item != null && premiumCatalog().contains(item);
    }

    /**
     * Everything the screen needs about any item: pool pieces read their
     * authored data, anything else is described from the item itself.
     */
    public static Choice describe(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // An unregistered item falls back to fantasyweapons:unknown, which is not in the pool and
        // so takes the derived path.
        if (id == null) id = new ResourceLocation("fantasyweapons", "unknown");
        Optional<Choice> pooled = inPool(id);
        if (pooled.isPresent()) return pooled.get();

        String path = id.m_135815_();
        Language language = Language.m_128107_();
        // Only the lore key goes through the alias table: stasis_chestplate gives
        // codex.fantasyweapons.stasis_set.lore, while its effect key keeps the raw path.
        String lore = "codex.fantasyweapons." + LORE_ALIASES.getOrDefault(path, path) + ".lore";
        String effect = "tooltip.fantasyweapons." + path + ".effect";
        boolean mythic = new ItemStack(item).m_204117_(MYTHIC);
        @SuppressWarnings("deprecation")
        RegistryObject<Item> handle = RegistryObject.create(id, ForgeRegistries.ITEMS);
        // Keys missing from the current language become null. Mythic items get 0xFF7A5C and the
        // mythic kind key, all others 0xE9C77A and the legendary kind key.
        return new Choice(path, handle, mythic ? 0xFF7A5C : 0xE9C77A, mythic,
                language.m_6722_(lore) ? lore : null,
                language.m_6722_(effect) ? effect : null,
                mythic ? "legacy.fantasyweapons.kind.mythic" : "legacy.fantasyweapons.kind.legendary");
    }

    public static boolean mythic(Item item) {
        // The same tag test describe uses, run on a fresh one-item stack.
        return new ItemStack(item).m_204117_(MYTHIC);
    }

    /**
     * Item tag fantasyweapons:mythic_items, read by describe and mythic.
     */
    private static final TagKey<Item> MYTHIC =
            ItemTags.create(new ResourceLocation("fantasyweapons", "mythic_items"));

    /** Item paths whose lore is stored under another key. */
    private static final Map<String, String> LORE_ALIASES = Map.ofEntries(
            Map.entry("avalon_purification_matrix", "avalon"),
            // The stasis pieces share one set lore.
            Map.entry("stasis_crown", "stasis_set"),
            Map.entry("stasis_chestplate", "stasis_set"),
            Map.entry("stasis_leggings", "stasis_set"),
            Map.entry("stasis_boots", "stasis_set")
    );
}
