/*
 * Checks JudgmentRules' combo chain, its click buffer, and how charge turns into power and
 * duration.
 */
package com.example.mymod.trident;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JudgmentRulesTest {
    @Test
    void theChainAdvancesWrapsAndResetsAfterItsGrace() {
        assertEquals(0, JudgmentRules.nextStep(-1, 0, 5));
        long lastAt = 100;
        // The last tick that still continues from step 1 is lastAt + RECOVERY[1] + CHAIN_GRACE.
        // One tick later the chain resets to 0, and the last step wraps to 0.
        long lastChance = lastAt + JudgmentRules.RECOVERY[1] + JudgmentRules.CHAIN_GRACE;
        assertEquals(2, JudgmentRules.nextStep(1, lastAt, lastChance));
        assertEquals(0, JudgmentRules.nextStep(1, lastAt, lastChance + 1));
        assertEquals(0, JudgmentRules.nextStep(JudgmentRules.STEPS - 1, lastAt, lastAt + 1));
    }

    @Test
    void onlyClicksJustBeforeRecoveryEndsAreBuffered() {
        long ready = JudgmentRules.readyAt(0, 100);
        assertEquals(100 + JudgmentRules.RECOVERY[0], ready);
        // The buffer runs from ready - BUFFER up to, but not including, ready. A click at 0 is not
        // buffered against readyAt(-1, 0).
        assertTrue(JudgmentRules.buffers(ready - JudgmentRules.BUFFER, ready));
        assertFalse(JudgmentRules.buffers(ready - JudgmentRules.BUFFER - 1, ready));
        assertFalse(JudgmentRules.buffers(ready, ready));
        assertFalse(JudgmentRules.buffers(0, JudgmentRules.readyAt(-1, 0)));
    }

    @Test
    void chargeBelowTheMinimumIsNoJudgmentAndGodformFillsTwiceAsFast() {
        assertEquals(-1F, JudgmentRules.power(JudgmentRules.MIN_CHARGE - 1, false));
        // Twenty ticks of charge give 0.5 normally and 1.0 in godform. A power of -1 gets the same
        // duration as 0, and full power lasts 140.
        assertEquals(0.5F, JudgmentRules.power(20, false));
        assertEquals(1F, JudgmentRules.power(20, true));
        assertEquals(JudgmentRules.duration(0F), JudgmentRules.duration(-1F));
        assertEquals(140, JudgmentRules.duration(1F));
    }
}
