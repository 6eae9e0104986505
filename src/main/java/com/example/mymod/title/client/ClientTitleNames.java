/*
 * Keeps a client-side map from player UUID to a title component, which accept fills or clears
 * before asking the matching player to rebuild its name. The NameFormat handler then builds each
 * player's display name from the stored title, a space and the name it was given. Logging out
 * empties the whole map.
 */
package com.example.mymod.title.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Puts a player's title in front of their display name on the client. Entries clear on logging out.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientTitleNames {

    /**
     * Shared by accept and onNameFormat; an entry lasts until accept receives null for that player
     * or the client logs out.
     */
    private static final Map<UUID, Component> TITLES = new HashMap<>();

    private ClientTitleNames() {
    }

    public static void accept(UUID playerId, Component bond) {
        // A null title removes the entry, so the next name rebuild shows the plain name again.
        if (bond == null) {
            TITLES.remove(playerId);
        } else {
            TITLES.put(playerId, bond);
        }
        // Force entity name re-evaluation so the tag picks up the new title immediately.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Player player = mc.f_91073_.m_46003_(playerId);
        // Players not found in the current level get no refresh now; their stored title shows once
        // their name is formatted later.
        if (player != null) {
            player.refreshDisplayName();
        }
    }

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        Player player = event.getEntity();
        if (!player.m_9236_().f_46443_) {
            return;
        }
        Component bond = TITLES.get(player.m_20148_());
        // The result is the title, a space, then the existing name: a title "Knight" and a name
        // "Alex" give "Knight Alex".
        if (bond != null && event.getDisplayname() != null) {
            event.setDisplayname(bond.m_6881_().m_130946_(" ").m_7220_(event.getDisplayname()));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        TITLES.clear();
    }
}
