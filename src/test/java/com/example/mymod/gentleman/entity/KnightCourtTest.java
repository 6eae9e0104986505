package com.example.mymod.gentleman.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class KnightCourtTest {
    private static final ResourceLocation ID = new ResourceLocation("fantasyweapons", "gentleman_knight");

    /** The knight's type as ModEntityTypes registers it (used as is once that file is in the build). */
    @SuppressWarnings("unchecked")
    private static EntityType<GentlemanKnightEntity> knightType() {
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(ID)) {
            ForgeRegistries.ENTITY_TYPES.register(ID, EntityType.Builder.<GentlemanKnightEntity>m_20704_(GentlemanKnightEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 2.3F).m_20712_("gentleman_knight"));
        }
        return (EntityType<GentlemanKnightEntity>) ForgeRegistries.ENTITY_TYPES.getValue(ID);
    }

    private static float healthAfterFirstSweep(double standY) {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        ServerPlayer player = host.player();
        player.m_6034_(4.5, standY, 0.5);
        GentlemanKnightEntity knight = knightType().m_20615_(host.level());
        knight.m_6034_(12.5, 64, 0.5);
        host.level().m_7967_(knight);
        knight.court(host.level(), new Vec3(0.5, 64, 0.5), false, 0.0);
        // The first sweep starts 40 ticks in and turns a full circle in 8; the second starts at 70.
        host.tick(55);
        assertEquals(new Vec3(0.5, 64, 0.5), knight.m_20182_(), "the knight holds the dais");
        return player.m_21223_();
    }

    @Test
    void theFirstSweepStrikesAnOpponentOnTheFloorOnce() {
        // 0.8 of the player's 20 maximum health, once for the whole sweep.
        assertEquals(4F, healthAfterFirstSweep(64), 1.0E-4);
    }

    @Test
    void anOpponentHighAboveTheFloorIsSpared() {
        assertEquals(20F, healthAfterFirstSweep(65.5), 1.0E-4);
    }
}
