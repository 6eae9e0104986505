// Stand-in for Minecraft's OwnableEntity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    /** getOwnerUUID */ UUID m_21805_();
}
