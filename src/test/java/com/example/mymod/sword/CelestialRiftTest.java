/*
 * Plays the Celestial Rift sword through a booted host: the attack combo, the finisher's energy
 * and mark, the held and released stance, appearance slots and the energy cap. Each test calls
 * setUp itself, and setUp boots a fresh host, gives the sword, keeps the stack in the sword field
 * and ticks once. Energy is read and written on the stack through CustomSword. The attunement
 * tests change the player's data before striking a sturdy zombie placed ahead of the player.
 */
package com.example.mymod.sword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.celestial.client.CelestialMarkRenderer;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class CelestialRiftTest {
    private Host host;
    private ItemStack sword;

    /**
     * This is not a JUnit hook, so a test that skips this call finds host and sword null.
     */
    private void setUp() {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", "custom_sword"), 1);
        sword = host.player().m_21205_();
        host.tick(1);
    }


    @Test
    void anAttackClickRunsTheFourStrikesAndTheFinisherGivesEnergy() {
        setUp();
        Zombie target = Gear.sturdyZombieAhead(host, 2.5);
        host.attack(null);
        // Twenty ticks give the four strikes and the finisher room to play out from one attack
        // click, and the finisher then leaves one energy on the blade.
        host.tick(20);
        assertTrue(target.m_21223_() < 200F);
        assertEquals(1, CustomSword.getRiftEnergy(sword));
    }

    @Test
    void withShadowDepartureAndCorrosionTheFinisherGivesTwoEnergy() {
        setUp();
        // Raises the concept attunement to level 2 and enables options 1 and 2. With both on, the
        // same combo ends at two energy instead of the one seen without them.
        PlayerDataAccess.update(host.player(), data -> {
            data.setConceptAttunementLevel(CustomSword.CONCEPT_ENTRY_ID, 2);
            data.setConceptAttunementEnabled(CustomSword.CONCEPT_ENTRY_ID, 1, true);
            data.setConceptAttunementEnabled(CustomSword.CONCEPT_ENTRY_ID, 2, true);
        }, false);
        Gear.sturdyZombieAhead(host, 2.5);
        host.attack(null);
        host.tick(20);
        assertEquals(2, CustomSword.getRiftEnergy(sword));
    }

    /** Vertices the mark renderer puts into the fx buffers in one frame (a held batch keeps them from being ended). */
    private static int markVertices() {
        RenderType held = RenderType.m_234338_(new ResourceLocation("fantasyweapons", "test_hold"));
        BufferBuilder shared = (BufferBuilder) FxBuffers.get().m_6299_(held);
        // Calls the renderer's handler directly with an AFTER_PARTICLES event, so each call of
        // this helper draws one frame of marks.
        CelestialMarkRenderer.onRenderLevel(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                new PoseStack(), new Matrix4f(), 0, 0F, new Camera()));
        int drawn = shared.vertices();
        FxBuffers.get().m_109912_(held);
        return drawn;
    }

    @Test
    void aCorrosionFinisherMarksItsTargetAndTheClientDrawsTheSeals() {
        setUp();
        PlayerDataAccess.update(host.player(), data -> {
            data.setConceptAttunementLevel(CustomSword.CONCEPT_ENTRY_ID, 1);
            data.setConceptAttunementEnabled(CustomSword.CONCEPT_ENTRY_ID, 1, true);
        }, false);
        Zombie target = Gear.sturdyZombieAhead(host, 2.5);
        // A mark under the target's id but another UUID is an id reused by someone else: not drawn.
        CelestialMarkRenderer.update(target.m_19879_(), UUID.randomUUID(), 200);
        assertEquals(0, markVertices());
        // The Corrosion finisher marks the real target. After the combo's twenty ticks the
        // renderer draws its seals under the matching UUID.
        host.attack(null);
        host.tick(20);
        assertEquals(8, markVertices(), "the ground seal and the crest, four vertices each");
    }

    @Test
    void aReleasedStanceCutsWithinRangeAndSpendsTheEnergy() {
        setUp();
        Zombie target = Gear.sturdyZombieAhead(host, 4);
        CustomSword.setRiftEnergy(sword, 3);
        // Sixteen ticks of holding fall inside the thirteen-to-twenty-one tick window that
        // CelestialRiftIaiTimeline.perfect accepts.
        host.use();
        host.tick(16);
        host.act("release");
        // Health is sampled at release, so any later drop comes from the cuts.
        float afterRelease = target.m_21223_();
        // Forty ticks outlast the latest resolve the timeline test shows: twelve cuts at three
        // energy resolve on tick 30.
        host.tick(40);
        assertEquals(0, CustomSword.getRiftEnergy(sword));
        assertTrue(target.m_21223_() < afterRelease);
    }

    @Test
    void eachDimensionalCutStrikesWithTheBladesDamage() {
        setUp();
        Zombie target = Gear.sturdyZombieAhead(host, 4);
        CustomSword.setRiftEnergy(sword, 1);
        host.use();
        host.tick(16);
        host.act("release");
        host.tick(40);
        // One energy gives four cuts, and each cut is a physical and a magic hit.
        float blade = (float) host.player().m_21133_(Attributes.f_22281_);
        // One energy gives four cuts of two hits each, so the floor is 8 times the attack
        // attribute. With >= the loss may go past that sum.
        assertTrue(200F - target.m_21223_() >= 8 * blade, "lost " + (200F - target.m_21223_()));
    }

    @Test
    void anUnlockedFamilySlotSetsItsLookAndALockedOneStaysClearBoundary() {
        setUp();
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(CustomSword.CONCEPT_ENTRY_ID).orElseThrow();
        RandomSource random = RandomSource.m_216335_(1L);
        WeaponAppearanceData data = WeaponAppearanceData.create(definition, random);
        while (data.unlockedCount() < 2) data.unlockNext(definition, random);
        assertEquals(2, data.unlockedCount());
        data.setOption(1, definition.slot(1).options().stream()
                .filter(option -> option.id().endsWith("prismatic_fault")).findFirst().orElseThrow());
        data.save(sword);
        // The one profile int is read twice. riftStyle yields slot 1's PRISMATIC_FAULT, while
        // hudStyle stays CLEAR_BOUNDARY because slot 2 is still locked.
        int profile = CelestialRiftAppearanceResolver.visualProfile(sword);
        assertEquals(CelestialRiftAppearanceResolver.PRISMATIC_FAULT, CelestialRiftAppearanceResolver.riftStyle(profile));
        assertEquals(CelestialRiftAppearanceResolver.CLEAR_BOUNDARY, CelestialRiftAppearanceResolver.hudStyle(profile));
    }

    @Test
    void theBladeKeepsItsEnergyWithinTheWieldersCapacity() {
        setUp();
        // Five is written, and one tick must bring it to BASE_MAX_RIFT_ENERGY. After that tick the
        // stack's tag must also hold the Unique string c_sword.
        CustomSword.setRiftEnergy(sword, 5);
        host.tick(1);
        assertEquals(CustomSword.BASE_MAX_RIFT_ENERGY, CustomSword.getRiftEnergy(sword));
        assertEquals("c_sword", sword.m_41783_().m_128461_("Unique"));
    }
}
