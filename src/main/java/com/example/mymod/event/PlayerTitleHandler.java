/*
 * Keeps each server player's title current by calling PlayerTitleService.refresh on login,
 * respawn, equipment change, earned advancement and every 100 ticks; respawn is the only one that
 * passes false. When decoratedTitle returns a title, it is prefixed, with a space, to both the
 * chat display name and the tab-list name. Login also broadcasts the player's name, refreshes
 * their tab-list entry and calls sendNamesTo for them, while logout clears the runtime state kept
 * under their UUID. Any equipment change while the full Starlight set is worn awards
 * starlight_full.
 */
package com.example.mymod.event;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.title.PlayerTitleRegistry;
import com.example.mymod.title.PlayerTitleService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PlayerTitleHandler {
    private PlayerTitleHandler() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PlayerTitleService.refresh(player, true);
        PlayerTitleService.broadcastName(player);
        // Runs after refresh so that the TabListNameFormat handler below builds the entry from the
        // title refresh just set.
        player.refreshTabListName();
        PlayerTitleService.sendNamesTo(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerTitleService.refresh(player, false);
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The full Starlight set earns its advancement, as the full Stasis set earns its own.
            if (PlayerTitleRegistry.isWearingStarlightSet(player)) {
                // This runs on each equipment change while the set is worn, so the award call
                // repeats each time.
                AdvancementHelper.awardAdvancement(player, "starlight_full");
            }
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // f_19797_ is the player's tick count, so this refresh fires once every 100 ticks, which
        // is every 5 seconds at 20 ticks per second.
        if (player.f_19797_ % 100 == 0) {
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The title is copied with m_6881_ before appending, so the title component itself is left
        // unchanged; a title T and name N give "T N", and with no title the name is left as it is.
        PlayerTitleService.decoratedTitle(player).ifPresent(title ->
                event.setDisplayname(title.m_6881_().m_130946_(" ").m_7220_(event.getDisplayname())));
    }

    @SubscribeEvent
    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The event's display name may be null, so the player's plain name from m_7755_ serves as
        // the base instead.
        Component name = event.getDisplayName() != null ? event.getDisplayName() : player.m_7755_();
        PlayerTitleService.decoratedTitle(player).ifPresent(title ->
                event.setDisplayName(title.m_6881_().m_130946_(" ").m_7220_(name)));
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Unlike the other handlers, this one has no ServerPlayer check; clearing is keyed only by
        // the entity's UUID.
        PlayerTitleService.clearRuntimeState(event.getEntity().m_20148_());
    }
}
