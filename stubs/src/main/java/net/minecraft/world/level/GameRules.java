// Stand-in for Minecraft's GameRules: the boolean rules this mod sets.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    /** RULE_DOMOBSPAWNING */ public static final Key<BooleanValue> f_46134_ = new Key<>("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = f_46134_;
    /** RULE_DAYLIGHT */ public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = f_46140_;
    /** RULE_WEATHER_CYCLE */ public static final Key<BooleanValue> f_46150_ = new Key<>("doWeatherCycle", true);

    private final Map<Key<?>, BooleanValue> values = new HashMap<>();

    /** getRule */
    @SuppressWarnings("unchecked")
    public <T> T m_46170_(Key<T> key) {
        // Rules are made lazily with the key's default, not all up front as in Minecraft.
        return (T) values.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }
    public <T> T getRule(Key<T> key) { return m_46170_(key); }

    public static final class Key<T> {
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        /** get */ public boolean m_46223_() { return value; }

        /** set */ public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
        /**
         * The server is ignored, while Minecraft's set also runs the rule's change callback.
         */
        public void set(boolean value, MinecraftServer server) { m_46246_(value, server); }
    }
}
