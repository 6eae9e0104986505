// Stand-in for Minecraft's VillagerType: the biome skins this stand-in knows.
package net.minecraft.world.entity.npc;

public final class VillagerType {
    private final String name;

    private VillagerType(String name) { this.name = name; }

    /** PLAINS */ public static final VillagerType f_35821_ = new VillagerType("plains");
    /** DESERT */ public static final VillagerType f_35819_ = new VillagerType("desert");
    /** SAVANNA */ public static final VillagerType f_35822_ = new VillagerType("savanna");
    /** SNOW */ public static final VillagerType f_35823_ = new VillagerType("snow");
    /** TAIGA */ public static final VillagerType f_35825_ = new VillagerType("taiga");

    @Override public String toString() { return name; }
}
