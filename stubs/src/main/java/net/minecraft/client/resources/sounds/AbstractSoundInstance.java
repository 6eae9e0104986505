// Stand-in for Minecraft's AbstractSoundInstance: a sound with its volume, pitch, looping and place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation f_119571_;
    protected final SoundSource f_119572_;
    /** volume, pitch */ protected float f_119573_ = 1.0F, f_119574_ = 1.0F;
    /** x, y, z */ protected double f_119575_, f_119576_, f_119577_;
    /** looping */ protected boolean f_119578_;
    /** delay */ protected int f_119579_;
    /** attenuation */ protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative */ protected boolean f_119582_;

    /**
     * Drops the random source, which Minecraft keeps for choosing among the event's sound files.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.f_119571_ = sound.m_11660_();
        this.f_119572_ = source;
    }

    @Override public ResourceLocation m_7904_() { return f_119571_; }
    @Override public float m_7769_() { return f_119573_; }
    @Override public float m_7783_() { return f_119574_; }
    /** getSource */ public SoundSource m_8070_() { return f_119572_; }
}
