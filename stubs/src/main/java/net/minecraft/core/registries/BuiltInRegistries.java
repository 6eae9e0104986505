// Stand-in for Minecraft's BuiltInRegistries: only what this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;

/**
 * Each registry holds only five entries, keyed by name, where Minecraft's hold every built-in
 * profession and type.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** VILLAGER_PROFESSION */ public static final Registry<VillagerProfession> f_256735_ = new Registry<>();
    /** VILLAGER_TYPE */ public static final Registry<VillagerType> f_256934_ = new Registry<>();

    static {
        for (VillagerProfession p : new VillagerProfession[] {VillagerProfession.f_35585_, VillagerProfession.f_35586_,
                VillagerProfession.f_35590_, VillagerProfession.f_35594_, VillagerProfession.f_35598_}) {
            f_256735_.put(new ResourceLocation(p.name()), p);
        }
        for (VillagerType t : new VillagerType[] {VillagerType.f_35821_, VillagerType.f_35819_, VillagerType.f_35822_,
                VillagerType.f_35823_, VillagerType.f_35825_}) {
            f_256934_.put(new ResourceLocation(t.toString()), t);
        }
    }
}
