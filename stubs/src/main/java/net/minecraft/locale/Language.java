// Stand-in for Minecraft's Language: no language file is shipped, so every key answers itself.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new HashMap<>();

    /** getInstance */ public static Language m_128107_() { return INSTANCE; }
    /** getOrDefault */ public String m_6834_(String key) { return entries.getOrDefault(key, key); }
    /** has */ public boolean m_6722_(String key) { return entries.containsKey(key); }
}
