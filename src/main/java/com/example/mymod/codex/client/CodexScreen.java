/*
 * Client screen that hands all drawing and input to a Tome and acts as its host. It answers the
 * tome's questions from the local player's inventory, data and advancements, and forwards its
 * actions to the server as packets. The tome is built once, on the first init call, from the
 * expected entries, this screen's discoveries and the concept definitions. The snapshot methods
 * call init first, so they work before the screen is shown. Static fields hold the last sent total
 * and discoveries so reopen can rebuild the screen, and host answers fall back to zero, false or
 * empty views when no player exists.
 */
package com.example.mymod.codex.client;

import com.example.mymod.LegacyChoice.LegacyPremiumScreen;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.client.tome.MallView;
import com.example.mymod.codex.client.tome.Tome;
import com.example.mymod.codex.client.tome.TomeHost;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.mall.ConscienceMallPacket;
import com.example.mymod.networking.CodexActionPacket;
import com.example.mymod.networking.ConceptActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.TitleScreenActionPacket;
import com.example.mymod.networking.WeaponAppearanceActionPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.TitleScreenAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The codex screen: holds the {@link Tome} and answers it from the local
 * player, sending its actions to the server. The entries come from the item
 * tags (codex_entries, sorted onto shelves by codex_weapons and
 * codex_equipment); armour sets stand as one entry.
 */
public class CodexScreen extends Screen implements TomeHost {
    private static final TagKey<Item> WEAPONS = tag("codex_weapons");
    private static final TagKey<Item> EQUIPMENT = tag("codex_equipment");
    private static final TagKey<Item> MYTHIC = tag("mythic_items");

    /** What the server last sent, so a snapshot can reopen the codex. */
    private static int lastTotal;
    /**
     * Shared by all instances; each constructor call overwrites both fields, so reopen reflects
     * the most recently built screen.
     */
    private static List<CodexDiscovery> lastDiscoveries = List.of();

    private final int totalEntries;
    private final List<CodexDiscovery> discoveries;
    /** The concept definitions, read as the tome opens. */
    private List<ConceptDeconstructionDefinition> definitions;
    private Tome tome;

    public CodexScreen(int totalEntries, List<CodexDiscovery> discoveries) {
        super(Component.m_237115_("item.fantasyweapons.codex"));
        this.totalEntries = totalEntries;
        // List.copyOf keeps this screen and reopen from seeing later changes to the caller's list.
        this.discoveries = List.copyOf(discoveries);
        lastTotal = totalEntries;
        lastDiscoveries = this.discoveries;
    }

    /** The codex as the server last sent it. */
    public static CodexScreen reopen() {
        return new CodexScreen(lastTotal, lastDiscoveries);
    }

    private static TagKey<Item> tag(String path) {
        return ItemTags.create(new ResourceLocation("fantasyweapons", path));
    }

    /** Sets are equipment; otherwise the shelf tags decide, and anything else is an item. */
    static CodexCategory category(String entryId) {
        // Tested first, so a set entry is shelved as equipment whatever item tags might say.
        if (CodexEntries.groupForEntry(entryId).isPresent()) return CodexCategory.EQUIPMENT;
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(entryId)));
        // An item in both shelf tags is shelved as a weapon, because that tag is tested first.
        if (stack.m_204117_(WEAPONS)) return CodexCategory.WEAPON;
        if (stack.m_204117_(EQUIPMENT)) return CodexCategory.EQUIPMENT;
        return CodexCategory.ITEM;
    }

    @Override
    protected void m_7856_() {
        // Guarded so later calls, including those from the apply methods, keep the same tome and
        // its state.
        if (tome == null) {
            // Definitions are read only here, so conceptPrerequisiteMissing depends on this method
            // having run.
            definitions = CodexDefinitionLoader.load(f_96541_.m_91098_());
            // The tome receives the shelf rule and a mythic test; both parse an entry id to look
            // up its item.
            tome = Tome.open(this, f_96541_, CodexEntries.expected(), discoveries, definitions,
                    CodexScreen::category,
                    id -> new ItemStack(ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id))).m_204117_(MYTHIC));
        }
    }

    public void applyTitles(TitleCatalogPacket snapshot) {
        // Builds the tome first when a snapshot arrives before the screen has been set up;
        // otherwise the call only applies the snapshot.
        m_7856_();
        tome.applyTitles(snapshot);
    }

    public void applyAppearance(WeaponAppearanceSnapshotPacket snapshot) {
        m_7856_();
        tome.applyAppearance(snapshot);
    }

    @Override
    public void m_86600_() {
        // tick, render and input all assume the tome exists, which holds only once the init method
        // has run.
        tome.tick();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        tome.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        return tome.mouseClicked(x, y, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        return tome.mouseScrolled(x, y, delta);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Keys the tome does not consume fall through to the base screen's handling.
        return tome.keyPressed(key) || super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Nullable
    private LocalPlayer player() {
        // Null when either the client field or its player is unset; every host query below handles
        // that case.
        return f_96541_ == null ? null : f_96541_.f_91074_;
    }

    // -- TomeHost -------------------------------------------------------------------

    @Override
    public int conceptLevel(String entryId) {
        LocalPlayer player = player();
        // Without a player every concept level reads as 0.
        return player == null ? 0 : ConceptDeconstructionService.level(player, entryId);
    }

    @Override
    public boolean conceptEnabled(String entryId, int attunement) {
        LocalPlayer player = player();
        return player != null && ConceptDeconstructionService.active(player, entryId, attunement);
    }

    @Override
    public int conceptIngredients(ConceptDeconstructionDefinition definition) {
        // Sums stack sizes rather than slots: two stacks of 16 ingredient items give 32.
        int count = 0;
        for (ItemStack stack : inventory()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Items with no registry id are skipped.
            if (id != null && definition.ingredientItemIds().contains(id.toString())) count += stack.m_41613_();
        }
        return count;
    }

    /** An entry can only be deconstructed once it has been found (through one of its ingredients). */
    @Override
    public boolean conceptPrerequisiteMissing(String entryId) {
        // True unless some definition for this entry is opened by the entries found so far. An
        // entry with no definition at all also counts as missing, since noneMatch over no matches
        // is true.
        return definitions.stream().noneMatch(definition -> definition.entryId().equals(entryId)
                && ConceptDeconstructionService.opened(definition,
                        id -> discoveries.stream().anyMatch(discovery -> discovery.entryId().equals(id))));
    }

    @Override
    public void conceptAction(String entryId, ConceptDeconstructionService.Action action, int attunement) {
        ModMessages.sendToServer(new ConceptActionPacket(entryId, action, attunement));
    }

    @Override
    public boolean guardianEffectSetting() {
        return false;
    }

    @Override
    public boolean suppressionSetting() {
        return false;
    }

    @Override
    public boolean guanlanCircular() {
        return false;
    }

    @Override
    public void revealEntry(String entryId) {
    }

    @Override
    public void markRead(String entryId) {
        // The entry id travels with a READ action; the server records the flag.
        ModMessages.sendToServer(new CodexActionPacket(CodexActionPacket.Action.READ, entryId));
    }

    @Override
    public boolean doriaSanctuary() {
        return false;
    }

    @Override
    public MallView mall() {
        LocalPlayer player = player();
        if (player == null) return MallView.EMPTY;
        // Day time divided by 24000 ticks per day, so a value of 30000 gives day 1 and the first
        // day is day 0.
        long gameDay = player.m_9236_().m_46468_() / 24000L;
        return PlayerDataAccess.get(player).resolve()
                .map(data -> MallView.of(data.conscienceLedger(), gameDay))
                .orElse(MallView.EMPTY);
    }

    @Override
    public void mallRefund() {
        ModMessages.sendToServer(new ConscienceMallPacket(ConscienceMallPacket.Action.REFUND, false));
    }

    @Override
    public void openMonthlyCard() {
        f_96541_.m_91152_(LegacyPremiumScreen.monthlyCard(this));
    }

    @Override
    public boolean loneKingAuraUnlocked() {
        LocalPlayer player = player();
        // False when there is no player or no player data.
        return player != null && PlayerDataAccess.get(player).resolve().map(data -> data.isLoneKingAuraUnlocked()).orElse(false);
    }

    @Override
    public boolean loneKingAuraShown() {
        LocalPlayer player = player();
        return player != null && PlayerDataAccess.get(player).resolve().map(data -> data.isLoneKingAuraShown()).orElse(false);
    }

    @Override
    public void toggleLoneKingAura() {
        // This action concerns no entry, so an empty id is sent.
        ModMessages.sendToServer(new CodexActionPacket(CodexActionPacket.Action.TOGGLE_LONE_KING_AURA, ""));
    }

    @Override
    public void openDoriaResonance() {
    }

    @Override
    public void titleAction(TitleScreenAction action, String titleId) {
        ModMessages.sendToServer(new TitleScreenActionPacket(action, titleId));
    }

    @Override
    public void appearanceAction(String entryId, WeaponAppearanceService.Action action, @Nullable UUID instanceId, int slot) {
        ModMessages.sendToServer(new WeaponAppearanceActionPacket(entryId, action, instanceId, slot));
    }

    @Override
    public List<ItemStack> inventory() {
        LocalPlayer player = player();
        List<ItemStack> stacks = new ArrayList<>();
        if (player == null) return stacks;
        // Only indices below the size of the f_35974_ list are read, and empty stacks are left out
        // of the result.
        for (int slot = 0; slot < player.m_150109_().f_35974_.size(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) stacks.add(stack);
        }
        return stacks;
    }

    /**
     * A legend is met once its advancement is done, as the client's copy of the player's progress
     * holds it. That copy is read through a listener, which hears all of it when set.
     */
    @Override
    public boolean legendMet(String advancementId) {
        LocalPlayer player = player();
        if (player == null) return false;
        ResourceLocation id = ResourceLocation.m_135820_(advancementId);
        // A one-element array, because the anonymous listener can only write through an
        // effectively final local.
        boolean[] met = {false};
        ClientAdvancements advancements = player.f_108617_.getAdvancements();
        advancements.setListener(new ClientAdvancements.Listener() {
            @Override public void onUpdateAdvancementProgress(net.minecraft.advancements.Advancement advancement, net.minecraft.advancements.AdvancementProgress progress) {
                // The OR keeps a match once found, so later advancements heard in the same pass
                // cannot clear it.
                met[0] |= advancement.m_138327_().equals(id) && progress.m_8193_();
            }
            @Override public void onAddAdvancementRoot(net.minecraft.advancements.Advancement advancement) {}
            @Override public void onRemoveAdvancementRoot(net.minecraft.advancements.Advancement advancement) {}
            @Override public void onAddAdvancementTask(net.minecraft.advancements.Advancement advancement) {}
            @Override public void onRemoveAdvancementTask(net.minecraft.advancements.Advancement advancement) {}
            @Override public void onAdvancementsCleared() {}
            @Override public void onSelectedTabChanged(net.minecraft.advancements.Advancement advancement) {}
        });
        // Cleared straight after being set, so the listener runs only during that one pass.
        advancements.setListener(null);
        return met[0];
    }

    @Override
    public void close() {
        m_7379_();
    }

    @Nullable
    @Override
    public UUID playerId() {
        LocalPlayer player = player();
        // Null when no player exists.
        return player == null ? null : player.m_20148_();
    }
}
