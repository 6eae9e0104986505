package com.example.mymod.codex.concept;

import java.util.List;

/**
 * A codex entry that can be deconstructed into its concept: the items it takes
 * (each fuse consumes one) and the six attunements it unlocks, one per level.
 */
public record ConceptDeconstructionDefinition(String entryId, List<String> ingredientItemIds) {
    public static final int MAX_LEVEL = 6;

    public ConceptDeconstructionDefinition {
        ingredientItemIds = List.copyOf(ingredientItemIds);
    }
}
