package com.example.mymod.YingJie;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads and grants the mod's advancements. A bare id names fantasyweapons:legendary/<id>; a path
 * names fantasyweapons:<path>. Each advancement is granted through its "impossible" criterion, and
 * an id that is not loaded is neither held nor granted.
 */
public final class AdvancementHelper {

    private AdvancementHelper() {}

    public static boolean hasAdvancement(ServerPlayer player, String id) {
        return hasAdvancementPath(player, "legendary/" + id);
    }

    public static boolean hasAdvancementPath(ServerPlayer player, String path) {
        Advancement advancement = find(player, path);
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    public static void awardAdvancement(ServerPlayer player, String id) {
        awardAdvancementPath(player, "legendary/" + id);
    }

    public static void awardAdvancementPath(ServerPlayer player, String path) {
        Advancement advancement = find(player, path);
        if (advancement != null) player.m_8960_().m_135988_(advancement, "impossible");
    }

    private static Advancement find(ServerPlayer player, String path) {
        if (player == null || player.m_20194_() == null) return null;
        return player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", path));
    }
}
