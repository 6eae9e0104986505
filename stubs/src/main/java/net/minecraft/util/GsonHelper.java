// Stand-in for Minecraft's GsonHelper: only what this mod calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    /** getAsInt(object, key, fallback) */
    public static int m_13824_(JsonObject json, String key, int fallback) {
        // Here a quoted "5" reads as 5 and other non-numbers throw Gson's errors; the game throws
        // JsonSyntaxException for both.
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    /** getAsString(object, key, fallback) */
    public static String m_13851_(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    /** getAsInt(object, key) */
    public static int m_13927_(JsonObject json, String key) {
        if (!json.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a Int");
        return json.get(key).getAsInt();
    }

    /** getAsJsonArray(object, key) */
    public static JsonArray m_13933_(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonArray()) throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonArray");
        return json.getAsJsonArray(key);
    }
}
