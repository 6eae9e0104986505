package com.example.mymod.codex.client.tome;

import com.example.mymod.mall.ConscienceLedger;
import com.example.mymod.mall.ConscienceMall;

/**
 * A client-side snapshot of the mall ledger.
 *
 * <p>{@link #EMPTY} is the all-zero snapshot.
 */
public record MallView(
        int spent,
        int cardDays,
        int cardClaimed,
        int cardPurchases,
        boolean premiumLegacy,
        boolean insured,
        int refundCase,
        long refundWaitDays,
        int refundNudges,
        boolean claimedToday) {

    public static final MallView EMPTY = new MallView(0, 0, 0, 0, false, false, 0, 0L, 0, false);

    public static MallView of(ConscienceLedger ledger, long gameDay) {
        // A negative filed day means nothing is filed, so the wait is 0; otherwise it is clamped
        // at 0. Filed on day 10 and viewed on day 17 gives 7.
        long wait = ledger.refundFiledDay() < 0 ? 0 : Math.max(0, gameDay - ledger.refundFiledDay());
        return new MallView(
                ledger.spent(),
                ledger.cardDays(),
                ledger.cardClaimed(),
                ledger.cardPurchases(),
                ledger.premiumLegacy(),
                ledger.insured(),
                ledger.refundCase(),
                wait,
                ledger.refundNudges(),
                ledger.cardDay() == gameDay);
    }

    /** VIP level for the amount spent. */
    public int vip() {
        // Derived from spent on each call, never stored in the snapshot.
        return ConscienceMall.vipLevel(spent);
    }

    /** Spend still needed to reach the next VIP level. */
    public int toNextVip() {
        return ConscienceMall.toNextVip(spent);
    }
}
