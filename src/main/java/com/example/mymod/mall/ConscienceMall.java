package com.example.mymod.mall;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Conscience Mall: the premium Legacy pack, the monthly card, VIP levels and
 * the refund desk. Prices are in-game figures only; no money changes hands.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ConscienceMall {
    public static final int PACK_PRICE = 3290;
    public static final int CARD_PRICE = 150;
    public static final int INSURANCE_PRICE = 99;
    /** One card adds thirty days; no purchase may take the card past 180. */
    public static final int CARD_DAYS = 30;
    public static final int CARD_CAP = 180;

    /** Spend needed for VIP 1, 2, ...; the first purchase of any kind reaches VIP 1. */
    private static final int[] VIP_THRESHOLDS = {1, 500, 1500, 3000, 6000, 10000, 20000};

    private ConscienceMall() {
    }

    public static int vipLevel(int spent) {
        int level = 0;
        while (level < VIP_THRESHOLDS.length && spent >= VIP_THRESHOLDS[level]) level++;
        return level;
    }

    /** Spend still needed for the next VIP level; 0 at the top level. */
    public static int toNextVip(int spent) {
        int level = vipLevel(spent);
        return level < VIP_THRESHOLDS.length ? VIP_THRESHOLDS[level] - spent : 0;
    }

    /** Books the premium Legacy pack after its piece has been handed over; it earns "pay to win". */
    public static void premiumLegacy(ServerPlayer player, boolean insured) {
        PlayerDataAccess.update(player, data -> {
            ConscienceLedger ledger = data.conscienceLedger();
            ledger.pay(PACK_PRICE + (insured ? INSURANCE_PRICE : 0), insured);
            ledger.markPremiumLegacy();
        }, true);
        AdvancementHelper.awardAdvancement(player, "pay_to_win");
    }

    /** Adds thirty card days, refused when they would pass the 180-day cap. */
    public static void buyMonthlyCard(ServerPlayer player, boolean insured) {
        PlayerDataAccess.update(player, data -> {
            ConscienceLedger ledger = data.conscienceLedger();
            if (ledger.cardDays() + CARD_DAYS > CARD_CAP) return;
            ledger.pay(CARD_PRICE + (insured ? INSURANCE_PRICE : 0), insured);
            ledger.addCard(CARD_DAYS);
        }, true);
    }

    /**
     * Files a refund case, or nudges the open one. Nothing spent means nothing to
     * claw back; a filed case is never resolved.
     */
    public static void refund(ServerPlayer player) {
        long day = gameDay(player);
        int caseNumber = 10000 + player.m_217043_().m_188503_(90000);
        PlayerDataAccess.update(player, data -> {
            ConscienceLedger ledger = data.conscienceLedger();
            if (ledger.spent() <= 0) return;
            if (ledger.refundCase() <= 0) ledger.fileRefund(caseNumber, day);
            else ledger.nudgeRefund();
        }, true);
    }

    /** The day number the ledger keeps: a full day is 24000 ticks of day time. */
    public static long gameDay(ServerPlayer player) {
        return player.m_9236_().m_46468_() / 24000L;
    }

    /** An active card is claimed once on each new game day, which uses up one of its days. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) {
            return;
        }
        long day = gameDay(player);
        boolean due = PlayerDataAccess.get(player).resolve()
                .map(data -> data.conscienceLedger().cardDays() > 0 && data.conscienceLedger().cardDay() != day)
                .orElse(false);
        if (due) PlayerDataAccess.update(player, data -> data.conscienceLedger().claimCard(day), true);
    }
}
