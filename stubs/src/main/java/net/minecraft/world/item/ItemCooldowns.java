// Stand-in for Minecraft's ItemCooldowns: per-item cooldowns counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> until = new HashMap<>();
    private int tick;

    /** isOnCooldown */ public boolean m_41519_(Item item) { return until.getOrDefault(item, 0) > tick; }
    /** addCooldown */ public void m_41524_(Item item, int ticks) { until.put(item, tick + ticks); }
    /** tick */ public void m_41518_() { tick++; }
}
