/*
 * Each player tick, at the END phase and on the server only, checks whether the open menu is a
 * crafting table or the player's own inventory and scans its crafting grid for a stack that
 * LegacyChoices.isLegacy flags. The first flagged stack is copied back into the inventory, or
 * dropped at the player if the inventory refuses it. The slot is then emptied and a red chat
 * message is sent. Because at most one stack is handled per call, a second flagged stack in the
 * grid is removed on a later tick.
 */
package com.example.mymod.event;

import com.example.mymod.LegacyChoice.LegacyChoices;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PlayerCraftingMenu {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // 只在伺服器端執行，並且在遊戲邏輯更新的「結束」階段
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        Player player = event.player;
        AbstractContainerMenu currentMenu = player.f_36096_;

        // 判斷當前打開的是哪個合成介面，並檢查對應的格子
        if (currentMenu instanceof CraftingMenu) {
            // 檢查工作台格子 (編號 1 到 9)
            checkAndEjectLegacyItem(player, (CraftingMenu) currentMenu, 1, 9);
        } else if (currentMenu instanceof InventoryMenu) {
            // 檢查玩家2x2合成格子 (編號 1 到 4)
            checkAndEjectLegacyItem(player, (InventoryMenu) currentMenu, 1, 4);
        }
    }

    /**
     * startIndex and endIndex are inclusive menu slot indices; both callers start at 1, skipping
     * index 0, which is the result slot in both vanilla menus.
     */
    private static void checkAndEjectLegacyItem(Player player, AbstractContainerMenu menu, int startIndex, int endIndex) {
        for (int i = startIndex; i <= endIndex; ++i) {
            // 跳過超出介面格子數量的編號
            if (i >= menu.f_38839_.size()) continue;

            Slot slot = menu.m_38853_(i);
            ItemStack stackInSlot = slot.m_7993_();

            // 使用我們的工具來判斷是否為傳奇物品
            if (LegacyChoices.isLegacy(stackInSlot)) {

                // 1. 把物品退還到玩家背包，背包已滿則丟在玩家身邊
                ItemStack returned = stackInSlot.m_41777_();
                // The copy goes in first; only when m_150079_ reports failure is that same copy
                // dropped, with the throw flag false.
                if (!player.m_150109_().m_150079_(returned)) {
                    player.m_36176_(returned, false);
                }

                // 2. 清空合成格子，防止物品被潛在 dupe
                slot.m_5852_(ItemStack.f_41583_);

                // 3. 給予玩家提示
                player.m_213846_(Component.m_237115_("chat.fantasyweapons.legacy_cannot_craft")
                        .m_130940_(ChatFormatting.RED)); // 設為紅色

                // 找到一個就處理完並中斷
                return;
            }
        }
    }
}
