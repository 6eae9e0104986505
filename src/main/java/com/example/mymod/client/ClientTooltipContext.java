package com.example.mymod.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

/**
 * What item tooltips may read from the client while they are built: the shift
 * key and the local player. Tooltips are only built on the client.
 */
public final class ClientTooltipContext {
    private ClientTooltipContext() {
    }

    public static boolean hasShiftDown() {
        return Screen.m_96638_();
    }

    /** The local player, or null outside a world. */
    @Nullable
    public static Player getPlayer() {
        return Minecraft.m_91087_().f_91074_;
    }
}
