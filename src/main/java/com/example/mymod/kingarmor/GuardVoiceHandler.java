package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * The battle cries of the kingdom's soldiers and officers. The sound event holds the variants;
 * each cry picks one, at a slightly varied pitch. A soldier cries out at most once in a while.
 */
public final class GuardVoiceHandler {
    static final String NEXT_VOICE = "fantasyweapons:next_attack_voice";
    static final long VOICE_GAP = 60L;

    private GuardVoiceHandler() {}

    /** Cries out now. */
    public static void playRandomAttackVoice(LivingEntity speaker) {
        float pitch = 0.9F + speaker.m_217043_().m_188501_() * 0.2F;
        speaker.m_9236_().m_5594_(null, speaker.m_20183_(), MyMod.GUARD_ATTACK_VOICE.get(),
                SoundSource.HOSTILE, 1.0F, pitch);
        speaker.getPersistentData().m_128356_(NEXT_VOICE, speaker.m_9236_().m_46467_() + VOICE_GAP);
    }

    /** Cries out unless the speaker did so lately; returns whether it did. */
    public static boolean tryPlayRandomAttackVoice(LivingEntity speaker) {
        if (speaker.m_9236_().m_46467_() < speaker.getPersistentData().m_128454_(NEXT_VOICE)) return false;
        playRandomAttackVoice(speaker);
        return true;
    }
}
