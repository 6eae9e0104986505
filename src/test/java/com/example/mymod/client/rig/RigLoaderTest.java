/*
 * Loads shipped entity rig JSON files through RigLoader and walks the loaded root with m_171324_
 * through the part names the renderers use. A second load with a name filter is checked with
 * m_233562_ to keep parts starting with inner and drop outer ones, and a path with no file must
 * raise IllegalStateException.
 */
package com.example.mymod.client.rig;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.model.geom.ModelPart;
import org.junit.jupiter.api.Test;

class RigLoaderTest {
    @Test
    void shippedRigsHoldThePartsTheRenderersAskFor() {
        ModelPart dummy = RigLoader.load("/assets/fantasyweapons/models/entity/training_dummy.json").layer().m_171564_();
        ModelPart torso = dummy.m_171324_("base").m_171324_("body").m_171324_("torso");
        // The results are unused; these calls are there only for the lookups along the chain.
        torso.m_171324_("crossbar").m_171324_("bag");
        torso.m_171324_("tabard");

        ModelPart inner = RigLoader.load("/assets/fantasyweapons/models/entity/gentleman_knight_armor.json",
                name -> name.startsWith("inner")).layer().m_171564_();
        assertTrue(inner.m_233562_("inner"));
        assertFalse(inner.m_233562_("outer"));

        assertThrows(IllegalStateException.class, () -> RigLoader.load("/assets/fantasyweapons/models/entity/none.json"));
    }
}
