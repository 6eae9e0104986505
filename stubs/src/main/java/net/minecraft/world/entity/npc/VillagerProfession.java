// Stand-in for Minecraft's VillagerProfession: the professions this stand-in knows.
package net.minecraft.world.entity.npc;

public record VillagerProfession(String name) {
    /** NONE */ public static final VillagerProfession f_35585_ = new VillagerProfession("none");
    /** ARMORER */ public static final VillagerProfession f_35586_ = new VillagerProfession("armorer");
    /** FARMER */ public static final VillagerProfession f_35590_ = new VillagerProfession("farmer");
    /** LIBRARIAN */ public static final VillagerProfession f_35594_ = new VillagerProfession("librarian");
    /** WEAPONSMITH */ public static final VillagerProfession f_35598_ = new VillagerProfession("weaponsmith");
}
