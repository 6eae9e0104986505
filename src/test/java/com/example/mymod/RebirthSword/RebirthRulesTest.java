/*
 * Unit checks of the pure rules in RebirthRules with no host boot. They cover the chain step, the
 * click buffer before readiness, how grief fills with overflow, and the perfect-parry window.
 */
package com.example.mymod.RebirthSword;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RebirthRulesTest {
    @Test
    void theChainGoesOnWithinItsGraceWrapsAndRestarts() {
        // Step -1 starts at 0. From step 2, a click at 119 after a hit at 100 goes on to 3, while
        // 120 restarts, so the grace is under 20 ticks. Step 3 wraps back to 0.
        assertEquals(0, RebirthRules.nextStep(-1, 0, 0));
        assertEquals(3, RebirthRules.nextStep(2, 100, 119));
        assertEquals(0, RebirthRules.nextStep(2, 100, 120));
        assertEquals(0, RebirthRules.nextStep(3, 100, 101));
    }

    @Test
    void onlyAClickJustBeforeReadinessIsBuffered() {
        long ready = RebirthRules.readyAt(0, 45);
        assertEquals(50, ready);
        assertTrue(RebirthRules.buffers(44, ready));
        assertFalse(RebirthRules.buffers(43, ready));
        assertFalse(RebirthRules.buffers(ready, ready));
    }

    @Test
    void griefPastTheGaugeSpillsIntoOverflowUpToItsCap() {
        // 8 plus 5 fills the gauge to 9 and would spill 4, but the expected 3 is the overflow cap.
        // A negative amount gives 0 and 0.
        assertArrayEquals(new int[]{9, 3}, RebirthRules.fill(8, 0, 5));
        assertArrayEquals(new int[]{9, 1}, RebirthRules.fill(9, 0, 1));
        assertArrayEquals(new int[]{0, 0}, RebirthRules.fill(1, 0, -3));
    }

    @Test
    void aPerfectParryIsTicksFiveToTenOfTheRaise() {
        assertFalse(RebirthRules.perfectParry(4));
        assertTrue(RebirthRules.perfectParry(5));
        assertTrue(RebirthRules.perfectParry(10));
        assertFalse(RebirthRules.perfectParry(11));
    }
}
