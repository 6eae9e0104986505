package com.example.mymod.Divine;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * A divine word rising from an ascendant's shoulders: it climbs by speed each tick, fades in over
 * FADE ticks and out over the last FADE ticks of its LIFE.
 */
public final class GodformWordParticle {

    static final int LIFE = 40;
    static final int FADE = 8;
    static final int WORDS = 4;

    public Vec3 position;
    public final double speed;
    public float alpha;
    public final ResourceLocation texture;
    private int age;

    public GodformWordParticle(Vec3 at) {
        this.position = at;
        int word = Math.floorMod((int) (Double.doubleToLongBits(at.f_82479_ * 31 + at.f_82481_) ^ System.nanoTime()), WORDS);
        this.speed = 0.03 + 0.01 * word;
        this.texture = new ResourceLocation("fantasyweapons", "textures/particle/godform_word_" + word + ".png");
        this.alpha = 0f;
    }

    public void tick() {
        age++;
        position = position.m_82520_(0, speed, 0);
        float in = Math.min(1f, age / (float) FADE);
        float out = Math.min(1f, (LIFE - age) / (float) FADE);
        alpha = Math.max(0f, Math.min(in, out));
    }

    public boolean isDead() {
        return age >= LIFE;
    }
}
