package com.example.mymod.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.MyMod;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class YueshenJiSiEffectTest {
    @Test
    void theRiteHealsOneEachSecond() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        Zombie zombie = EntityType.f_20458_.m_20615_(host.level());
        host.level().m_7967_(zombie);
        zombie.m_21153_(10F);
        zombie.m_7292_(new MobEffectInstance(MyMod.YUESHEN_JI_SI_EFFECT.get(), 100, 0));
        host.tick(40);
        assertEquals(12F, zombie.m_21223_(), 1.0E-4);
    }
}
