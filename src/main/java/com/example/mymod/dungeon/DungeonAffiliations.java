package com.example.mymod.dungeon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/** Which side of a dungeon fight an entity is on. */
public final class DungeonAffiliations {
    private static final String NAMESPACE = "fantasyweapons";

    private DungeonAffiliations() {
    }

    public static DungeonFaction.Relation relation(Entity first, Entity second) {
        if (first == second) {
            return DungeonFaction.Relation.ALLIED;
        }
        return factionOf(first).relationTo(factionOf(second));
    }

    /** Players and owned creatures side with the players; the mod's other creatures keep the dungeon. */
    public static DungeonFaction factionOf(Entity entity) {
        if (entity instanceof Player
                || entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            return DungeonFaction.PLAYERS;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && NAMESPACE.equals(key.m_135827_())
                ? DungeonFaction.DUNGEON : DungeonFaction.NONE;
    }
}
