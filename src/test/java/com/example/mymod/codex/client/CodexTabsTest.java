package com.example.mymod.codex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.kingarmor.LoneKingCrownRenderer;
import com.example.mymod.kingarmor.boss.EmberThroneVictoryTest;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.mall.ConscienceLedger;
import com.example.mymod.mall.ConscienceMallPacket;
import com.example.mymod.networking.ConceptActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.example.mymod.sword.CustomSword;
import host.Host;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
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


    private static void wearKingsSet(ServerPlayer player) {
        Gear.wear(player, MyMod.KINGS_CROWN.get(), MyMod.KINGS_CHESTPLATE.get(), MyMod.KINGS_LEGGINGS.get(), MyMod.KINGS_BOOTS.get());
    }

    /** The page-turn ticks heard so far. */
    private static long turns(List<String> seen) {
        return seen.stream().filter(line -> line.contains("ui.button.click")).count();
    }

    @Test
    void aLegendIsMetOnceItsAdvancementIsHeldAndTheOthersStaySealed() {
        List<String> seen = new java.util.ArrayList<>();
        Host host = Host.boot(seen::add, false);
        AdvancementHelper.awardAdvancementPath(host.player(), "boss_battles/ember_throne_first_clear");
        CodexScreen codex = open(host);
        // The legends tab: the King's card, met, opens his pages; the Gentleman's, sealed, is a lock that opens nothing.
        click(host, codex, 618, 40 + 4 * 30 + 13);
        long turns = turns(seen);
        click(host, codex, 182, 100);
        assertEquals(turns + 1, turns(seen), "the met legend's page turns");
        host.act("key BACKSPACE");
        host.tick(2);
        turns = turns(seen);
        click(host, codex, 458, 100);
        assertEquals(turns, turns(seen), "the sealed legend stays shut");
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
        wearKingsSet(player);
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

    /** Clicks the row of an entry on its shelf, its tab open (shelves list their entries in id order). */
    private static void clickEntry(Host host, CodexScreen screen, String entryId) {
        List<String> shelf = com.example.mymod.codex.CodexEntries.expected().stream()
                .filter(id -> CodexScreen.category(id) == CodexScreen.category(entryId)).sorted().toList();
        click(host, screen, 182, 64 + 15 * shelf.indexOf(entryId));
    }

    @Test
    void anEntryFirstHeldIsFoundAndKeptAcrossARelogAndItsPageOpensAndIsRead() {
        Host host = Host.boot(line -> {}, false);
        host.act("give fantasyweapons:codex");
        host.act("give fantasyweapons:custom_sword");
        CodexScreen codex = open(host);
        PlayerData data = PlayerDataAccess.get(host.player()).resolve().orElseThrow();
        assertEquals(List.of(new CodexDiscovery("fantasyweapons:custom_sword", 1, "minecraft:overworld",
                "minecraft:plains", CodexDiscoverySource.LOOT, false)), data.getCodexDiscoveries());
        host.act("relog");
        codex = open(host);
        // The weapon shelf: the sword's page opens and is read; an entry never held stays sealed.
        click(host, codex, 618, 40 + 30 + 13);
        clickEntry(host, codex, "fantasyweapons:celestia_downfall");
        clickEntry(host, codex, "fantasyweapons:custom_sword");
        assertEquals(List.of(new CodexDiscovery("fantasyweapons:custom_sword", 1, "minecraft:overworld",
                "minecraft:plains", CodexDiscoverySource.LOOT, true)), data.getCodexDiscoveries());
        // Saved with the player, as a restart reads it back.
        PlayerData saved = new PlayerData();
        saved.deserializeNBT(data.serializeNBT());
        assertEquals(data.getCodexDiscoveries(), saved.getCodexDiscoveries());
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void fusingAFoundConceptTakesAnIngredientAndTheRiftAndTheStasisArmourFollowItsAttunements() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        host.act("give fantasyweapons:codex");
        host.act("give fantasyweapons:custom_sword 4");
        host.act("give fantasyweapons:stasis_boots");
        Gear.wear(player, MyMod.STASIS_CROWN.get(), MyMod.STASIS_CHESTPLATE.get(), MyMod.STASIS_LEGGINGS.get(), MyMod.STASIS_BOOTS.get());
        CodexScreen codex = open(host);
        // The concept tab's shelf holds the concepts found, the sword's first, then the stasis set's.
        click(host, codex, 618, 40 + 5 * 30 + 13);
        click(host, codex, 182, 64);
        String sword = "fantasyweapons:custom_sword";
        for (int fuse = 0; fuse < 4; fuse++) click(host, codex, 182, 297);
        PlayerData data = PlayerDataAccess.get(player).resolve().orElseThrow();
        assertEquals(4, data.getConceptAttunementLevel(sword));
        assertEquals(0, player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(MyMod.CUSTOM_SWORD.get())).count());
        assertEquals(CustomSword.ATTUNED_MAX_RIFT_ENERGY, CustomSword.getMaxRiftEnergy(player));
        // With none carried the fuse is refused, asked for by hand too.
        click(host, codex, 182, 297);
        ModMessages.sendToServer(new ConceptActionPacket(sword, ConceptDeconstructionService.Action.FUSE, 5));
        host.tick(2);
        assertEquals(4, data.getConceptAttunementLevel(sword));
        // The fourth attunement switched off takes the capacity back, and on again returns it.
        click(host, codex, 549, 58 + 3 * 34 + 15);
        assertEquals(CustomSword.BASE_MAX_RIFT_ENERGY, CustomSword.getMaxRiftEnergy(player));
        click(host, codex, 549, 58 + 3 * 34 + 15);
        assertEquals(CustomSword.ATTUNED_MAX_RIFT_ENERGY, CustomSword.getMaxRiftEnergy(player));
        // The stasis set's first attunement adds to the shield of the worn set, and its carried piece goes.
        codex.m_7933_(259, 0, 0);
        host.tick(2);
        click(host, codex, 182, 79);
        assertEquals(100f, player.getPersistentData().m_128457_(StasisArmorHandler.NBT_STASIS_MAX));
        click(host, codex, 182, 297);
        assertEquals(120f, player.getPersistentData().m_128457_(StasisArmorHandler.NBT_STASIS_MAX));
        assertTrue(player.m_150109_().f_35974_.stream().noneMatch(stack -> stack.m_150930_(MyMod.STASIS_BOOTS.get())));
        // The worn set is no ingredient: the page counts none carried, and a fuse asked for by hand takes no piece.
        String stasis = "fantasyweapons:stasis_set";
        assertEquals(0, codex.conceptIngredients(CodexDefinitionLoader.load(Minecraft.m_91087_().m_91098_()).stream()
                .filter(definition -> definition.entryId().equals(stasis)).findFirst().orElseThrow()));
        ModMessages.sendToServer(new ConceptActionPacket(stasis, ConceptDeconstructionService.Action.FUSE, 0));
        host.tick(2);
        assertEquals(1, data.getConceptAttunementLevel(stasis));
        assertTrue(player.m_150109_().f_35975_.stream().noneMatch(ItemStack::m_41619_));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void theThroneSlayerSwitchesTheLoneKingsCrownOnTheKingsSetPage() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        host.act("give fantasyweapons:codex");
        ServerLevel arena = EmberThroneVictoryTest.startRun(host);
        arena.m_45976_(NewKingBossEntity.class, new AABB(NewKingArena.centerForSlot(0)).m_82400_(16)).get(0)
                .m_6667_(arena.m_269111_().m_269075_(player));
        for (int i = 0; i < 200 && !PlayerDataAccess.get(player).resolve().orElseThrow().isLoneKingAuraUnlocked(); i++) host.tick(1);
        wearKingsSet(player);
        CodexScreen codex = open(host);
        assertTrue(LoneKingCrownRenderer.crowned(host.localPlayer()));
        // The raid's regalia found the King's set: its page, on the equipment shelf, holds the switch.
        click(host, codex, 618, 40 + 2 * 30 + 13);
        clickEntry(host, codex, "fantasyweapons:kings_set");
        click(host, codex, 458, 297);
        assertFalse(LoneKingCrownRenderer.crowned(host.localPlayer()));
        click(host, codex, 458, 297);
        assertTrue(LoneKingCrownRenderer.crowned(host.localPlayer()));
        Minecraft.m_91087_().m_91152_(null);
    }
}
