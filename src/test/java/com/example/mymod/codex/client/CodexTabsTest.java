package com.example.mymod.codex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.mall.ConscienceLedger;
import com.example.mymod.mall.ConscienceMallPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CodexTabsTest {
    /** Clicks a point of the 640 by 360 book, placed as the tome places it. */
    private static void click(Host host, CodexScreen screen, float x, float y) {
        Minecraft mc = Minecraft.m_91087_();
        WarpCanvas canvas = new WarpCanvas();
        canvas.layout(mc.m_91268_(), mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        float ox = (canvas.width - WarpCanvas.CORE_W) * 0.5f, oy = (canvas.height - WarpCanvas.CORE_H) * 0.5f;
        screen.m_6375_((x + ox) * canvas.scale, (y + oy) * canvas.scale, 0);
        host.tick(2);
    }

    /** The player's own way in: the codex item, used. */
    private static CodexScreen open(Host host) {
        host.act("give fantasyweapons:codex");
        host.act("use");
        host.tick(2);
        return assertInstanceOf(CodexScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void aLegendIsMetOnceItsAdvancementIsHeldAndTheOthersStaySealed() {
        Host host = Host.boot(line -> {}, false);
        AdvancementHelper.awardAdvancementPath(host.player(), "boss_battles/ember_throne_first_clear");
        CodexScreen codex = open(host);
        assertTrue(codex.legendMet("fantasyweapons:boss_battles/ember_throne_first_clear"));
        assertFalse(codex.legendMet("fantasyweapons:boss_battles/gentleman_first_clear"));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void mallTabFilesARefundCaseAndThenNudgesIt() {
        Host host = Host.boot(line -> {}, false);
        ModMessages.sendToServer(new ConscienceMallPacket(ConscienceMallPacket.Action.BUY_MONTHLY_CARD, false));
        host.tick(2);
        CodexScreen codex = open(host);
        // The mall is the last tab down the book's edge; the refund button runs along the right page's foot.
        click(host, codex, 618, 40 + 8 * 30 + 13);
        click(host, codex, 458, 297);
        ConscienceLedger ledger = PlayerDataAccess.get(host.player()).resolve().orElseThrow().conscienceLedger();
        assertTrue(ledger.refundCase() > 0);
        click(host, codex, 458, 297);
        assertEquals(1, ledger.refundNudges());
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void titlesTabWearsTheFocusedTitle() {
        Host host = Host.boot(line -> {}, false);
        var player = host.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        CodexScreen codex = open(host);
        // Opening the titles tab asks for the catalogue; the worn title is focused and the left
        // page's button wears it by hand.
        click(host, codex, 618, 40 + 7 * 30 + 13);
        click(host, codex, 182, 299);
        PlayerData data = PlayerDataAccess.get(player).resolve().orElseThrow();
        assertEquals("ember_monarch", data.getSelectedTitle());
        assertFalse(data.isTitleAutoMode());
        Minecraft.m_91087_().m_91152_(null);
    }
}
