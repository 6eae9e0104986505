// Stand-in for Minecraft's GsonHelper: only what this mod calls (typed reads from a JSON object).
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    private static JsonElement required(JsonObject json, String name) {
        if (!json.has(name)) throw new JsonSyntaxException("Missing " + name);
        return json.get(name);
    }

    /** getAsInt(json, name) */ public static int m_13927_(JsonObject json, String name) {
        JsonElement e = required(json, name);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + name + " to be an int");
        return e.getAsInt();
    }
    /** getAsInt(json, name, fallback) */ public static int m_13824_(JsonObject json, String name, int fallback) { return json.has(name) ? m_13927_(json, name) : fallback; }
    /** getAsString(json, name, fallback) */ public static String m_13851_(JsonObject json, String name, String fallback) {
        if (!json.has(name)) return fallback;
        JsonElement e = json.get(name);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be a string");
        return e.getAsString();
    }
    /** getAsJsonArray(json, name) */ public static JsonArray m_13933_(JsonObject json, String name) {
        JsonElement e = required(json, name);
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + name + " to be a JsonArray");
        return e.getAsJsonArray();
    }
}
