/*
 * Loads the concept deconstruction definitions from one JSON resource. Each top-level key is an
 * entry id, and its value is an array of ingredient item id strings. The result follows the JSON
 * object's key order and is empty when the resource is absent. An I/O failure becomes an
 * IllegalStateException.
 */
package com.example.mymod.codex.client;

import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads the codex's concept definitions from {@code codex/concepts.json}: each
 * deconstructible entry id with the item ids a fuse may consume.
 */
public final class CodexDefinitionLoader {
    private static final ResourceLocation CONCEPTS = new ResourceLocation("fantasyweapons", "codex/concepts.json");

    private CodexDefinitionLoader() {
    }

    /** The definitions in file order; none when the file is missing. */
    public static List<ConceptDeconstructionDefinition> load(ResourceManager resources) {
        List<ConceptDeconstructionDefinition> definitions = new ArrayList<>();
        Optional<Resource> resource = resources.m_213713_(CONCEPTS);
        // A missing file is not an error: callers get an empty, modifiable list.
        if (resource.isEmpty()) return definitions;
        try (Reader reader = resource.get().m_215508_()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                List<String> ingredients = new ArrayList<>();
                // Each value must be an array of strings; "fantasyweapons:x": ["fantasyweapons:a",
                // "fantasyweapons:b"] yields entry x with two ingredient ids.
                entry.getValue().getAsJsonArray().forEach(id -> ingredients.add(id.getAsString()));
                definitions.add(new ConceptDeconstructionDefinition(entry.getKey(), ingredients));
            }
        } catch (IOException e) {
            // Only IOException is wrapped here; malformed JSON propagates as Gson's own runtime
            // exception.
            throw new IllegalStateException("Unreadable " + CONCEPTS, e);
        }
        return definitions;
    }
}
