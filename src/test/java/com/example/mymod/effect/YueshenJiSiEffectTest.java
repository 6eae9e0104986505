package com.example.mymod.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.MyMod;
import host.Host;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class YueshenJiSiEffectTest {
    @Test
    void hurtHolderHealsOnePointASecondWhateverTheLevel() {
        Host host = Host.boot(line -> {}, false);
        // On a player the effect lasts only while a Yueshen leader is near (LegionAbilityHandler);
        // any other holder keeps it for its duration.
        LivingEntity holder = (LivingEntity) host.summon(new ResourceLocation("minecraft", "zombie"), null);
        holder.m_21153_(10.0F);
        holder.m_7292_(new MobEffectInstance(MyMod.YUESHEN_JI_SI_EFFECT.get(), 200, 2));
        host.tick(60);
        assertEquals(13.0F, holder.m_21223_());
    }
}
