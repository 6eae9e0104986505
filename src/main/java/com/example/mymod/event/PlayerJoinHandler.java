/*
 * On server-side login, a player in a hardcore world for whom LegacyOffers.hasChosen is false is
 * sent an OpenLegacyChoiceGuiPacket carrying the offers built by LegacyOffers.offer.
 */
package com.example.mymod.event;

import com.example.mymod.LegacyChoice.LegacyOffers;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenLegacyChoiceGuiPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PlayerJoinHandler {

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // 只有極限模式的世界才提供傳奇選擇
        if (!player.m_9236_().m_6106_().m_5466_()) return;

        // Because this is checked at every login, the packet is sent again on each login until
        // hasChosen returns true.
        if (!LegacyOffers.hasChosen(player)) {
            // 使用數據包系統向玩家發送打開選擇頁面的信號
            ModMessages.sendToPlayer(new OpenLegacyChoiceGuiPacket(LegacyOffers.offer(player)), player);
        }
    }
}
