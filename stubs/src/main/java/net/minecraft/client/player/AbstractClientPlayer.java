// Stand-in for Minecraft's AbstractClientPlayer: a player seen by the client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** getSkinTextureLocation: the default skin for the player's id */
    public net.minecraft.resources.ResourceLocation m_108560_() { return net.minecraft.client.resources.DefaultPlayerSkin.getDefaultSkin(m_36316_().getId()); }
}
