package com.example.mymod.codex.concept;

import com.example.mymod.RebirthSword.RebirthHandler;
import com.example.mymod.codex.CodexDiscoveries;
import com.example.mymod.codex.client.CodexDefinitionLoader;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.example.mymod.victory.VictoryItem;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads a player's concept attunements: each deconstructed entry has a level
 * (0 to 6), and each attunement up to that level can be switched on or off.
 * Works on both sides, as player data is synced to its client; the codex's
 * requests to change them are handled on the server.
 */
public final class ConceptDeconstructionService {

    /** What the codex asks of an entry's concept. */
    public enum Action {
        /** Consumes one ingredient and raises the level by one. */
        FUSE,
        /** Switches one attunement on or off. */
        TOGGLE
    }

    private ConceptDeconstructionService() {
    }

    /** The entry's attunement level, 0 when never fused or without player data. */
    public static int level(Player player, String entryId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getConceptAttunementLevel(entryId))
                .orElse(0);
    }

    /** Whether attunement {@code attunement} of the entry is reached and switched on. */
    public static boolean active(Player player, String entryId, int attunement) {
        return attunement >= 1 && PlayerDataAccess.get(player).resolve()
                .map(data -> attunement <= data.getConceptAttunementLevel(entryId)
                        && data.isConceptAttunementEnabled(entryId, attunement))
                .orElse(false);
    }

    /** How many of attunements 1 to {@code upTo} are active. */
    public static int activeCount(Player player, String entryId, int upTo) {
        int count = 0;
        for (int attunement = 1; attunement <= upTo; attunement++) {
            if (active(player, entryId, attunement)) count++;
        }
        return count;
    }

    /** A concept opens once the codex holds the entry of one of its ingredients (a set piece finds its set). */
    public static boolean opened(ConceptDeconstructionDefinition definition, Predicate<String> found) {
        return definition.ingredientItemIds().stream().anyMatch(itemId -> found.test(CodexDiscoveries.entryId(itemId)));
    }

    /**
     * A request from the codex. Refused for an entry with no definition or not yet found; a fuse
     * takes one ingredient carried and raises the level by one, up to the top, switching the new
     * attunement on; a toggle switches an attunement already reached. The player's data is then
     * synced, and the stasis armour, the Rebirth sword and the Victory greatsword re-read their
     * attunements.
     */
    public static void handle(ServerPlayer player, String entryId, Action action, int attunement) {
        Optional<ConceptDeconstructionDefinition> definition = CodexDefinitionLoader.load(player.m_20194_().m_177941_())
                .stream().filter(candidate -> candidate.entryId().equals(entryId)).findFirst();
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (definition.isEmpty() || data == null || !opened(definition.get(), data::hasCodexDiscovery)) return;
        int level = data.getConceptAttunementLevel(entryId);
        if (action == Action.FUSE) {
            if (level >= ConceptDeconstructionDefinition.MAX_LEVEL || !takeIngredient(player, definition.get())) return;
            PlayerDataAccess.update(player, changed -> {
                changed.setConceptAttunementLevel(entryId, level + 1);
                changed.setConceptAttunementEnabled(entryId, level + 1, true);
            }, true);
        } else {
            if (attunement < 1 || attunement > level) return;
            PlayerDataAccess.update(player, changed -> changed.setConceptAttunementEnabled(entryId, attunement,
                    !changed.isConceptAttunementEnabled(entryId, attunement)), true);
        }
        StasisArmorHandler.refreshAttunement(player);
        RebirthHandler.refreshAttunement(player);
        VictoryItem.refreshAttunement(player);
    }

    private static boolean takeIngredient(ServerPlayer player, ConceptDeconstructionDefinition definition) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (!stack.m_41619_() && id != null && definition.ingredientItemIds().contains(id.toString())) {
                stack.m_41774_(1);
                return true;
            }
        }
        return false;
    }
}
