package com.example.mymod.mall;

import net.minecraft.nbt.CompoundTag;

/**
 * One player's Conscience Mall account: what was spent, the monthly card and
 * the refund case. Kept in the player data; nothing here is real money.
 */
public final class ConscienceLedger {
    private int spent;
    private int cardDays;
    private int cardClaimed;
    private int cardPurchases;
    /** The game day of the last card claim, -1 before the first. */
    private long cardDay = -1;
    private boolean premiumLegacy;
    private boolean insured;
    /** The case number, 0 while no case is filed. */
    private int refundCase;
    /** The game day the case was filed, -1 while none is. */
    private long refundFiledDay = -1;
    private int refundNudges;

    public int spent() { return spent; }
    public int cardDays() { return cardDays; }
    public int cardClaimed() { return cardClaimed; }
    public int cardPurchases() { return cardPurchases; }
    public long cardDay() { return cardDay; }
    public boolean premiumLegacy() { return premiumLegacy; }
    public boolean insured() { return insured; }
    public int refundCase() { return refundCase; }
    public long refundFiledDay() { return refundFiledDay; }
    public int refundNudges() { return refundNudges; }

    /** VIP level for the amount spent, derived on each call. */
    public int vip() {
        return ConscienceMall.vipLevel(spent);
    }

    void pay(int amount, boolean withInsurance) {
        spent += amount;
        if (withInsurance) insured = true;
    }

    void addCard(int days) {
        cardDays += days;
        cardPurchases++;
    }

    void claimCard(long gameDay) {
        cardDay = gameDay;
        cardDays--;
        cardClaimed++;
    }

    void markPremiumLegacy() {
        premiumLegacy = true;
    }

    void fileRefund(int caseNumber, long gameDay) {
        refundCase = caseNumber;
        refundFiledDay = gameDay;
    }

    void nudgeRefund() {
        refundNudges++;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Spent", spent);
        tag.m_128405_("CardDays", cardDays);
        tag.m_128405_("CardClaimed", cardClaimed);
        tag.m_128405_("CardPurchases", cardPurchases);
        tag.m_128356_("CardDay", cardDay);
        tag.m_128379_("PremiumLegacy", premiumLegacy);
        tag.m_128379_("Insured", insured);
        tag.m_128405_("RefundCase", refundCase);
        tag.m_128356_("RefundFiledDay", refundFiledDay);
        tag.m_128405_("RefundNudges", refundNudges);
        return tag;
    }

    public void load(CompoundTag tag) {
        spent = tag.m_128451_("Spent");
        cardDays = tag.m_128451_("CardDays");
        cardClaimed = tag.m_128451_("CardClaimed");
        cardPurchases = tag.m_128451_("CardPurchases");
        // A tag without the day keys is a fresh account.
        cardDay = tag.m_128441_("CardDay") ? tag.m_128454_("CardDay") : -1;
        premiumLegacy = tag.m_128471_("PremiumLegacy");
        insured = tag.m_128471_("Insured");
        refundCase = tag.m_128451_("RefundCase");
        refundFiledDay = tag.m_128441_("RefundFiledDay") ? tag.m_128454_("RefundFiledDay") : -1;
        refundNudges = tag.m_128451_("RefundNudges");
    }
}
