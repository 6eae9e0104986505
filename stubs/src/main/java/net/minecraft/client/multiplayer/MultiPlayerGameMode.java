// Stand-in for Minecraft's MultiPlayerGameMode: the client's item use.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    /** useItem */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        if (player.m_36335_().m_41519_(player.m_21120_(hand).m_41720_())) return InteractionResult.PASS;
        ItemStack stack = player.m_21120_(hand);
        // Uses the item locally and sends nothing, whereas the game also sends the server a
        // packet.
        return stack.m_41720_().m_7203_(player.m_9236_(), player, hand).m_19089_();
    }
    /** releaseUsingItem */ public void m_105277_(Player player) { player.m_5810_(); }

    private net.minecraft.world.level.GameType mode = net.minecraft.world.level.GameType.SURVIVAL;
    /** getPlayerMode */ public net.minecraft.world.level.GameType m_105295_() { return mode; }
    /** setLocalMode */ public void m_105279_(net.minecraft.world.level.GameType mode) { this.mode = mode; }
}
