// Stand-in for Minecraft's GameRules: the boolean rules this mod sets.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public record Key<T>(String id) {}

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        /** get */ public boolean m_46223_() { return value; }
        /** set */ public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
    }

    /** DO_DAYLIGHT_CYCLE */ public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle");
    /** DO_WEATHER_CYCLE */ public static final Key<BooleanValue> f_46134_ = new Key<>("doWeatherCycle");

    private final Map<Key<BooleanValue>, BooleanValue> rules = new HashMap<>();

    /** getRule */ public BooleanValue m_46170_(Key<BooleanValue> key) { return rules.computeIfAbsent(key, k -> new BooleanValue(true)); }
    /** getBoolean */ public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }
}
