package com.example.mymod.sword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CelestialRiftIaiTimelineTest {
    @Test
    void aReleaseHeldThirteenToTwentyOneTicksIsPerfect() {
        assertFalse(CelestialRiftIaiTimeline.perfect(12));
        assertTrue(CelestialRiftIaiTimeline.perfect(13));
        assertTrue(CelestialRiftIaiTimeline.perfect(21));
        assertFalse(CelestialRiftIaiTimeline.perfect(22));
    }

    @Test
    void cutsFollowTheDrawAndTheCastResolvesAfterTheSheathe() {
        // At three energy or more the cuts fall every tick, below it every other tick.
        assertEquals(1, CelestialRiftIaiTimeline.interval(3));
        assertEquals(2, CelestialRiftIaiTimeline.interval(2));
        assertEquals(7, CelestialRiftIaiTimeline.cutAt(2, 2));
        assertEquals(23, CelestialRiftIaiTimeline.resolveAt(3, 2));
        // Twelve cuts at three energy: the last lands on tick 14 and the cast resolves on 30.
        assertEquals(30, CelestialRiftIaiTimeline.resolveAt(12, 1));
    }
}
