/*
 * Holds one player's mod state in plain collections and flags. Its getters default unknown keys to
 * zero, false or empty, and its setters clamp pact kills and attunement levels at zero.
 * serializeNBT writes everything into one compound, and deserializeNBT clears each collection
 * before reading it back, so a load replaces state instead of merging with it. The sync pair
 * reuses that same form, so anything added to the save also reaches the clients. The ledger and
 * the discovery map are owned by this object and changed in place.
 */
package com.example.mymod.playerdata;

import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.mall.ConscienceLedger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * What the mod keeps for one player across sessions and deaths: titles, Rebirth pacts, concept
 * attunements, the Lone King aura, the apotheosis path, the mall ledger and the codex's finds. It
 * is saved with the player and mirrored to the clients through its sync form.
 */
public final class PlayerData {
    /** A Rebirth pact is complete once its kill count is stored at this value. */
    public static final int REBIRTH_PACT_COMPLETE = 108;

    /**
     * Insertion order is kept, so titles are saved and reloaded in the order they were unlocked.
     */
    private final Set<String> unlockedTitles = new LinkedHashSet<>();
    /**
     * This is never null, because the setter turns null into an empty string.
     */
    private String selectedTitle = "";
    /** Auto mode wears the best matching title; it is on until the player picks one. */
    private boolean titleAutoMode = true;
    private boolean kingSlayerTitleUnlocked;
    /** Kills per undead entity type id. */
    private final Map<String, Integer> rebirthPactKills = new HashMap<>();
    /**
     * Attunement level per concept id; a concept that was never set reads as 0.
     */
    private final Map<String, Integer> conceptAttunementLevels = new HashMap<>();
    /** Enabled attunements per concept id, by attunement number. */
    private final Map<String, Set<Integer>> conceptAttunementsEnabled = new HashMap<>();
    private boolean loneKingAuraUnlocked;
    /**
     * This defaults to shown, and a save without the key loads as shown too.
     */
    private boolean loneKingAuraShown = true;
    /** 0 before godform; 1 to 4 afterwards. */
    private int apotheosisPath;
    /**
     * This is final and loaded in place, so references handed out by conscienceLedger() stay valid
     * across a load.
     */
    private final ConscienceLedger conscienceLedger = new ConscienceLedger();
    /** The codex entries found, by entry id, in the order found. */
    private final Map<String, CodexDiscovery> codexDiscoveries = new LinkedHashMap<>();

    public boolean hasUnlockedTitle(String titleId) {
        return unlockedTitles.contains(titleId);
    }

    /** Returns true only for a new unlock. */
    public boolean unlockTitle(String titleId) {
        // Set.add returns false for a title already held, so a repeated unlock reports false.
        return unlockedTitles.add(titleId);
    }

    public String getSelectedTitle() {
        return selectedTitle;
    }

    public void setSelectedTitle(String titleId) {
        selectedTitle = titleId == null ? "" : titleId;
    }

    public boolean isTitleAutoMode() {
        return titleAutoMode;
    }

    public void setTitleAutoMode(boolean autoMode) {
        titleAutoMode = autoMode;
    }

    public boolean isKingSlayerTitleUnlocked() {
        return kingSlayerTitleUnlocked;
    }

    public void setKingSlayerTitleUnlocked(boolean unlocked) {
        kingSlayerTitleUnlocked = unlocked;
    }

    public int getRebirthPactKills(String kind) {
        return rebirthPactKills.getOrDefault(kind, 0);
    }

    public void setRebirthPactKills(String kind, int kills) {
        // A negative count is stored as 0; for example, setting -5 kills stores 0.
        rebirthPactKills.put(kind, Math.max(0, kills));
    }

    public boolean hasRebirthPact(String kind) {
        // For example, 107 kills gives false, and 108 or more gives true.
        return getRebirthPactKills(kind) >= REBIRTH_PACT_COMPLETE;
    }

    public int getCompletedRebirthPactCount() {
        // Only kinds with a stored count of 108 or more are counted; kinds never set add nothing.
        return (int) rebirthPactKills.values().stream().filter(kills -> kills >= REBIRTH_PACT_COMPLETE).count();
    }

    /** A copy, so callers may update pacts while walking it. */
    public Map<String, Integer> getRebirthPactProgress() {
        return new HashMap<>(rebirthPactKills);
    }

    public int getConceptAttunementLevel(String conceptId) {
        return conceptAttunementLevels.getOrDefault(conceptId, 0);
    }

    public void setConceptAttunementLevel(String conceptId, int level) {
        conceptAttunementLevels.put(conceptId, Math.max(0, level));
    }

    public boolean isConceptAttunementEnabled(String conceptId, int attunement) {
        // An unknown concept is checked against an empty set, so the result is false and no entry
        // is created.
        return conceptAttunementsEnabled.getOrDefault(conceptId, Set.of()).contains(attunement);
    }

    public void setConceptAttunementEnabled(String conceptId, int attunement, boolean enabled) {
        // The set is created even when disabling, so disabling an attunement on an unknown concept
        // leaves an empty set. serializeNBT then writes that concept with Level 0 and no flags.
        Set<Integer> set = conceptAttunementsEnabled.computeIfAbsent(conceptId, id -> new TreeSet<>());
        if (enabled) {
            set.add(attunement);
        } else {
            set.remove(attunement);
        }
    }

    public boolean isLoneKingAuraUnlocked() {
        return loneKingAuraUnlocked;
    }

    public void setLoneKingAuraUnlocked(boolean unlocked) {
        loneKingAuraUnlocked = unlocked;
    }

    public boolean isLoneKingAuraShown() {
        return loneKingAuraShown;
    }

    public void setLoneKingAuraShown(boolean shown) {
        loneKingAuraShown = shown;
    }

    public int getApotheosisPath() {
        return apotheosisPath;
    }

    public void setApotheosisPath(int path) {
        // The path is stored as given, with no clamping to the documented range.
        apotheosisPath = path;
    }

    /** The live ledger; the mall changes it in place. */
    public ConscienceLedger conscienceLedger() {
        return conscienceLedger;
    }

    public List<CodexDiscovery> getCodexDiscoveries() {
        // Returns an unmodifiable snapshot in the order the entries were found.
        return List.copyOf(codexDiscoveries.values());
    }

    public boolean hasCodexDiscovery(String entryId) {
        return codexDiscoveries.containsKey(entryId);
    }

    /** Keeps a find; an entry found before keeps its first find. */
    public void addCodexDiscovery(CodexDiscovery discovery) {
        codexDiscoveries.putIfAbsent(discovery.entryId(), discovery);
    }

    public void markCodexEntryRead(String entryId) {
        // Only entries already found are changed; an unknown id does nothing. The stored discovery
        // is replaced by its read form.
        codexDiscoveries.computeIfPresent(entryId, (id, discovery) -> discovery.asRead());
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag titles = new ListTag();
        unlockedTitles.forEach(id -> titles.add(StringTag.m_129297_(id)));
        tag.m_128365_("UnlockedTitles", titles);
        tag.m_128359_("SelectedTitle", selectedTitle);
        tag.m_128379_("TitleAutoMode", titleAutoMode);
        tag.m_128379_("KingSlayer", kingSlayerTitleUnlocked);
        CompoundTag pacts = new CompoundTag();
        rebirthPactKills.forEach(pacts::m_128405_);
        tag.m_128365_("RebirthPacts", pacts);
        CompoundTag concepts = new CompoundTag();
        // Sorted union of the ids from both maps, so a concept that has only a level, or only
        // enabled flags, is still written. For example, levels {fire=2} and enabled {ice=[1,3]}
        // give fire with Level 2 and an empty Enabled, and ice with Level 0 and Enabled
        // {"1":true,"3":true}.
        Set<String> conceptIds = new TreeSet<>(conceptAttunementLevels.keySet());
        conceptIds.addAll(conceptAttunementsEnabled.keySet());
        for (String id : conceptIds) {
            CompoundTag concept = new CompoundTag();
            concept.m_128405_("Level", getConceptAttunementLevel(id));
            CompoundTag enabled = new CompoundTag();
            conceptAttunementsEnabled.getOrDefault(id, Set.of())
                    .forEach(attunement -> enabled.m_128379_(String.valueOf(attunement), true));
            concept.m_128365_("Enabled", enabled);
            concepts.m_128365_(id, concept);
        }
        tag.m_128365_("Concepts", concepts);
        tag.m_128379_("LoneKingAuraUnlocked", loneKingAuraUnlocked);
        tag.m_128379_("LoneKingAuraShown", loneKingAuraShown);
        tag.m_128405_("ApotheosisPath", apotheosisPath);
        tag.m_128365_("ConscienceLedger", conscienceLedger.save());
        ListTag discoveries = new ListTag();
        // Discoveries are written in the order they were found, which the load keeps.
        codexDiscoveries.values().forEach(discovery -> discoveries.add(discovery.save()));
        tag.m_128365_("CodexDiscoveries", discoveries);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        unlockedTitles.clear();
        // Only string entries of the list are read, because the list is requested with the string
        // tag type.
        ListTag titles = tag.m_128437_("UnlockedTitles", Tag.TAG_STRING);
        for (int i = 0; i < titles.size(); i++) {
            unlockedTitles.add(titles.m_128778_(i));
        }
        selectedTitle = tag.m_128461_("SelectedTitle");
        // A missing key gives true, matching the field's default; a present key gives its stored
        // value.
        titleAutoMode = !tag.m_128441_("TitleAutoMode") || tag.m_128471_("TitleAutoMode");
        kingSlayerTitleUnlocked = tag.m_128471_("KingSlayer");
        rebirthPactKills.clear();
        CompoundTag pacts = tag.m_128469_("RebirthPacts");
        for (String kind : pacts.m_128431_()) {
            // Counts are taken as stored, without the setter's clamp at zero.
            rebirthPactKills.put(kind, pacts.m_128451_(kind));
        }
        conceptAttunementLevels.clear();
        conceptAttunementsEnabled.clear();
        CompoundTag concepts = tag.m_128469_("Concepts");
        for (String id : concepts.m_128431_()) {
            CompoundTag concept = concepts.m_128469_(id);
            // Every stored concept gets a level entry and an enabled set, even an empty one.
            conceptAttunementLevels.put(id, concept.m_128451_("Level"));
            Set<Integer> enabled = new TreeSet<>();
            CompoundTag flags = concept.m_128469_("Enabled");
            for (String attunement : flags.m_128431_()) {
                if (flags.m_128471_(attunement)) {
                    // Only flags stored as true are kept, and Integer.parseInt throws on a key
                    // that is not a number.
                    enabled.add(Integer.parseInt(attunement));
                }
            }
            conceptAttunementsEnabled.put(id, enabled);
        }
        loneKingAuraUnlocked = tag.m_128471_("LoneKingAuraUnlocked");
        loneKingAuraShown = !tag.m_128441_("LoneKingAuraShown") || tag.m_128471_("LoneKingAuraShown");
        apotheosisPath = tag.m_128451_("ApotheosisPath");
        // The ledger reads its own compound into the same instance.
        conscienceLedger.load(tag.m_128469_("ConscienceLedger"));
        codexDiscoveries.clear();
        ListTag discoveries = tag.m_128437_("CodexDiscoveries", Tag.TAG_COMPOUND);
        for (int i = 0; i < discoveries.size(); i++) {
            // Loading goes through addCodexDiscovery, so if an entry id appears twice in the list,
            // the first one wins.
            addCodexDiscovery(CodexDiscovery.load(discoveries.m_128728_(i)));
        }
    }

    /** What the clients get: all of it, since each part is shown somewhere (tome, HUD, crowns). */
    public CompoundTag serializeSyncNBT() {
        return serializeNBT();
    }

    /**
     * The full load runs here, so a sync replaces the whole client copy instead of patching it.
     */
    public void deserializeSyncNBT(CompoundTag tag) {
        deserializeNBT(tag);
    }
}
