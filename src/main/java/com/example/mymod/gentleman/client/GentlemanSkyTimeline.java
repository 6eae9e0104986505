package com.example.mymod.gentleman.client;

/** Easing along the arena's sky timeline. */
public final class GentlemanSkyTimeline {

    private GentlemanSkyTimeline() {}

    /** Smoothstep of x clamped to 0..1: 0 below 0, 1 above 1. */
    public static float smooth(float x) {
        float k = Math.max(0F, Math.min(1F, x));
        return k * k * (3F - 2F * k);
    }
}
