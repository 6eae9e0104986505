// Stand-in for Minecraft's SoundType: the sounds of a block.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /** STONE */ public static final SoundType f_56742_ = new SoundType(SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("block.stone.step")));

    private final SoundEvent stepSound;

    public SoundType(SoundEvent stepSound) { this.stepSound = stepSound; }

    /** getStepSound */ public SoundEvent m_56776_() { return stepSound; }
}
