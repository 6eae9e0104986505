// Stand-in for Minecraft's LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    /** connection */ public final net.minecraft.client.multiplayer.ClientPacketListener f_108617_ = new net.minecraft.client.multiplayer.ClientPacketListener();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** displayClientMessage: shown in chat or on the action bar, which the host prints */
    @Override public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        net.minecraft.server.level.ServerPlayer.listener.message(this, message, actionBar);
    }
}
