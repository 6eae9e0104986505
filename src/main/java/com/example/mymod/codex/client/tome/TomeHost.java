package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.title.TitleScreenAction;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * What the tome asks of the screen that holds it: the player's state it shows
 * and the actions its pages take. The codex screen answers from the live
 * player and the server; the preview answers from fixed values.
 */
public interface TomeHost {
    int conceptLevel(String entryId);

    boolean conceptEnabled(String entryId, int attunement);

    /** How many ingredients of the definition the player carries. */
    int conceptIngredients(ConceptDeconstructionDefinition definition);

    boolean conceptPrerequisiteMissing(String entryId);

    void conceptAction(String entryId, ConceptDeconstructionService.Action action, int attunement);

    boolean guardianEffectSetting();

    boolean suppressionSetting();

    boolean guanlanCircular();

    /** Marks an entry's hidden page as revealed. */
    void revealEntry(String entryId);

    /** Marks a found entry's page as read; the preview's finds are fixed, so it keeps them as they are. */
    default void markRead(String entryId) {
    }

    boolean doriaSanctuary();

    MallView mall();

    /** Files a refund case, or nudges the open one. */
    void mallRefund();

    /** Opens the monthly card's checkout. */
    void openMonthlyCard();

    boolean loneKingAuraUnlocked();

    boolean loneKingAuraShown();

    void toggleLoneKingAura();

    void openDoriaResonance();

    void titleAction(TitleScreenAction action, String titleId);

    void appearanceAction(String entryId, WeaponAppearanceService.Action action, @Nullable UUID instanceId, int slot);

    List<ItemStack> inventory();

    /** Whether the player has met this legend, by its advancement id. */
    boolean legendMet(String advancementId);

    /** Closes the tome. */
    void close();

    @Nullable
    UUID playerId();
}
