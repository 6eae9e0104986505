/*
 * Keeps a fixed table of player title definitions, keyed by id and filled once in the static
 * initializer. Each entry is built by title or hiddenTitle, which derive its translation keys from
 * the id and attach a priority and an unlock condition. The conditions read advancements, worn
 * armour, concept levels or stored player data. Callers read the table through all, which sorts by
 * descending priority, get and visibleTo; PlayerTitleService relies on that order to pick the
 * first qualifying title in auto mode.
 */
package com.example.mymod.title;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

public final class PlayerTitleRegistry {
    public static final String THRONE_ABOVE_THRONE_ID = "throne_above_throne";

    /** Id of the hidden title bound to the author's UUID. */
    public static final String AUTHOR_ID = "author";
    /**
     * Compared by isAuthor and by both predicates of the author title; nothing else here reads it.
     */
    private static final UUID AUTHOR_UUID = UUID.fromString("00000000-0000-4000-8000-000000000001");

    /** Whether this UUID is the author's. */
    public static boolean isAuthor(UUID playerId) {
        return AUTHOR_UUID.equals(playerId);
    }
    /**
     * Insertion-ordered map from id to definition, written only by register during class
     * initialisation, so later reads see a fixed set.
     */
    private static final Map<String, PlayerTitleDefinition> TITLES = new LinkedHashMap<>();

    static {
        // Priorities need not follow registration order: high_god at 900 is registered before
        // shatter_gods_crown at 910, so all() has to sort. Each of the four path titles needs
        // godform plus its own path advancement.
        register(title("higher_dimensional_overseer", ChatFormatting.GOLD, true, 1000, player -> isGodifiedWithPath(player, "apotheosis_path_watcher")));
        register(title("heavenly_father", ChatFormatting.GOLD, true, 990, player -> isGodifiedWithPath(player, "apotheosis_path_azure")));
        register(title("perfect_one", ChatFormatting.GOLD, true, 980, player -> isGodifiedWithPath(player, "apotheosis_path_rejects")));
        register(title("mother", ChatFormatting.GOLD, true, 970, player -> isGodifiedWithPath(player, "apotheosis_path_divine")));
        register(title("high_god", ChatFormatting.GOLD, true, 900, GodformHandler::isGodified));
        register(title("shatter_gods_crown", ChatFormatting.GOLD, true, 910, player -> AdvancementHelper.hasAdvancement(player, "shatter_gods_crown")));
        // Both checks run on every evaluation, so this condition turns false again when the
        // required item leaves the inventory, even after the title is unlocked.
        register(title("fortunate_immortal", ChatFormatting.AQUA, true, 800, player -> AdvancementHelper.hasAdvancement(player, "ascension_to_immortality")
                && YingJieHelper.hasYingJieInInventory(player)));
        register(title("daluo_golden_immortal", ChatFormatting.GOLD, true, 790, player -> YingJieAscension.isAscended(player) && conceptLevel(player, "fantasyweapons:ying_jie") >= 6));
        // This condition holds only once the id is already in the player's unlocked set, so
        // matching it never adds the unlock by itself; the unlock has to come directly, for
        // example through PlayerTitleService.unlockPermanent.
        register(title(THRONE_ABOVE_THRONE_ID, ChatFormatting.DARK_RED, true, 780, player -> hasUnlockedTitle(player, THRONE_ABOVE_THRONE_ID)));
        // Reads a stored flag; when player data is absent, resolve gives an empty Optional and the
        // condition is false.
        register(title("king_slayer", ChatFormatting.RED, true, 720, player -> PlayerDataAccess.get(player).resolve().map(data -> data.isKingSlayerTitleUnlocked()).orElse(false)));
        register(title("black_emperor", ChatFormatting.DARK_RED, true, 700, player -> isWearingKingSet(player) && AdvancementHelper.hasAdvancement(player, "unworthy_throne")));
        register(title("ember_monarch", ChatFormatting.RED, true, 650, PlayerTitleRegistry::isWearingKingSet));
        // gentleman and lady share one advancement, so a single clear satisfies both; gentleman's
        // 640 beats lady's 639 when auto mode picks between them.
        register(title("gentleman", ChatFormatting.GOLD, false, 640, player -> AdvancementHelper.hasAdvancementPath(player, "boss_battles/gentleman_first_clear")));
        register(title("lady", ChatFormatting.GOLD, false, 639, player -> AdvancementHelper.hasAdvancementPath(player, "boss_battles/gentleman_first_clear")));
        register(title("dulcinea_chosen", ChatFormatting.LIGHT_PURPLE, true, 645, player -> AdvancementHelper.hasAdvancementPath(player, "legendary/we_can_change_everything")));
        register(title("galaxy_shepherd", ChatFormatting.BLUE, false, 500, PlayerTitleRegistry::isWearingStarlightSet));
        register(title("beast_god", ChatFormatting.GOLD, true, 490, player -> conceptLevel(player, "fantasyweapons:ochokochi") >= 6));
        register(title("godseat_marksman", ChatFormatting.DARK_PURPLE, true, 480, player -> conceptLevel(player, "fantasyweapons:celestial_downfall_bow") >= 6));
        register(title("dawn_butcher", ChatFormatting.WHITE, false, 470, player -> conceptLevel(player, "fantasyweapons:rebirth_sword") >= 6));
        register(title("pay_to_win", ChatFormatting.GOLD, true, 120, player -> AdvancementHelper.hasAdvancementPath(player, "legendary/pay_to_win")));
        // Only visible to, and only unlockable by, the author.
        register(hiddenTitle(AUTHOR_ID, ChatFormatting.BLUE, true, 2000,
                player -> AUTHOR_UUID.equals(player.m_20148_()),
                player -> AUTHOR_UUID.equals(player.m_20148_())));
    }

    private PlayerTitleRegistry() {
    }

    /**
     * Builds a new list on each call, sorted by descending priority: author at 2000 comes first,
     * then higher_dimensional_overseer at 1000, down to pay_to_win at 120. Equal priorities would
     * keep registration order because the sort on this ordered stream is stable.
     */
    public static List<PlayerTitleDefinition> all() {
        return TITLES.values().stream()
                .sorted(Comparator.comparingInt(PlayerTitleDefinition::priority).reversed())
                .toList();
    }

    public static Optional<PlayerTitleDefinition> get(String id) {
        return Optional.ofNullable(TITLES.get(id));
    }

    /**
     * Keeps the priority order of all() and drops definitions whose visibleTo rejects this player.
     */
    public static List<PlayerTitleDefinition> visibleTo(ServerPlayer player) {
        return all().stream()
                .filter(definition -> definition.visibleTo(player))
                .toList();
    }

    /**
     * putIfAbsent keeps the first definition, and the exception is raised inside the static
     * initializer, so a repeated id stops the class from initialising at all.
     */
    private static void register(PlayerTitleDefinition definition) {
        PlayerTitleDefinition previous = TITLES.putIfAbsent(definition.id(), definition);
        if (previous != null) {
            throw new IllegalStateException("Duplicate player title id: " + definition.id());
        }
    }

    /**
     * Passes an always-true visibility predicate and true for the flag before the condition. Keys
     * derive from the id: king_slayer gives title.fantasyweapons.king_slayer.name, .description
     * and .unlock.
     */
    private static PlayerTitleDefinition title(String id, ChatFormatting color, boolean glowing, int priority, Predicate<ServerPlayer> condition) {
        String key = "title.fantasyweapons." + id;
        return new PlayerTitleDefinition(
                id,
                key + ".name",
                key + ".description",
                key + ".unlock",
                color,
                glowing,
                priority,
                true,
                condition,
                player -> true);
    }

    /**
     * Uses the same key scheme as title, but passes false for that flag and the caller's
     * visibility predicate in place of an always-true one.
     */
    private static PlayerTitleDefinition hiddenTitle(String id, ChatFormatting color, boolean glowing, int priority,
                                                     Predicate<ServerPlayer> condition,
                                                     Predicate<ServerPlayer> visibility) {
        String key = "title.fantasyweapons." + id;
        return new PlayerTitleDefinition(
                id,
                key + ".name",
                key + ".description",
                key + ".unlock",
                color,
                glowing,
                priority,
                false,
                condition,
                visibility);
    }

    private static int conceptLevel(ServerPlayer player, String entryId) {
        return ConceptDeconstructionService.level(player, entryId);
    }

    /**
     * Reads the stored unlock set, not any live state; false when player data is absent.
     */
    private static boolean hasUnlockedTitle(ServerPlayer player, String titleId) {
        return PlayerDataAccess.get(player).resolve().map(data -> data.hasUnlockedTitle(titleId)).orElse(false);
    }

    /**
     * Godform alone satisfies high_god; the path titles need godform together with the given
     * advancement.
     */
    private static boolean isGodifiedWithPath(ServerPlayer player, String advancement) {
        return GodformHandler.isGodified(player) && AdvancementHelper.hasAdvancement(player, advancement);
    }

    private static boolean isWearingKingSet(ServerPlayer player) {
        return isWearingFullSet(
                player,
                MyMod.KINGS_CROWN.get(),
                MyMod.KINGS_CHESTPLATE.get(),
                MyMod.KINGS_LEGGINGS.get(),
                MyMod.KINGS_BOOTS.get());
    }

    public static boolean isWearingStarlightSet(ServerPlayer player) {
        return isWearingFullSet(
                player,
                MyMod.STARLIGHT_CROWN.get(),
                MyMod.STARLIGHT_CHESTPLATE.get(),
                MyMod.STARLIGHT_LEGGINGS.get(),
                MyMod.STARLIGHT_BOOTS.get());
    }

    /**
     * Each slot must hold exactly the given item as tested by m_150930_. The chain stops at the
     * first slot that fails, so one missing piece fails the whole set.
     */
    private static boolean isWearingFullSet(
            ServerPlayer player,
            Item head,
            Item chest,
            Item legs,
            Item feet
    ) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(head)
                && player.m_6844_(EquipmentSlot.CHEST).m_150930_(chest)
                && player.m_6844_(EquipmentSlot.LEGS).m_150930_(legs)
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(feet);
    }
}
