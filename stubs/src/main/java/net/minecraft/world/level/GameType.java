// Stand-in for Minecraft's GameType: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** getId */ public int m_46392_() { return ordinal(); }
    /** byId */ public static GameType m_46393_(int id) { return id >= 0 && id < values().length ? values()[id] : SURVIVAL; }

    /** updatePlayerAbilities */
    public void m_46398_(Abilities abilities) {
        // Unlike Minecraft, this stub leaves the may-build ability unchanged for every mode.
        abilities.f_35936_ = this == CREATIVE || this == SPECTATOR;
        abilities.f_35937_ = this == CREATIVE;
        abilities.f_35934_ = this == CREATIVE || this == SPECTATOR;
        if (!abilities.f_35936_) abilities.f_35935_ = false;
        if (this == SPECTATOR) abilities.f_35935_ = true;
    }
}
