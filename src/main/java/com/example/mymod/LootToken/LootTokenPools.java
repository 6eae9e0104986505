package com.example.mymod.LootToken;

import com.example.mymod.MyMod;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

/**
 * The loot-token reward pools. The legendary pool is what a legendary token can
 * turn into; the premium Legacy catalog lists it after the Legacy pool.
 */
public final class LootTokenPools {

    /** One reward: the item it gives and its draw weight. */
    public record Reward(RegistryObject<Item> item, int weight) {
    }

    /**
     * Order matters: the premium catalog keeps it after the Legacy pool, and a
     * reward that is also a pool piece stays at its pool position.
     */
    private static final List<Reward> LEGENDARY = List.of(
            new Reward(MyMod.THUNDER_TRIDENT, 10),
            new Reward(MyMod.VICTORY, 10),
            new Reward(MyMod.REBIRTH_SWORD, 10),
            new Reward(MyMod.MIRROR_SHIELD, 10),
            new Reward(MyMod.TIANSHU_EDICT_SWORD, 10),
            new Reward(MyMod.WATCHER_HELMET, 10),
            new Reward(MyMod.WHITE_ASH, 10),
            new Reward(MyMod.GOLDEN_RUSH, 10),
            new Reward(MyMod.CUSTOM_SWORD, 10),
            new Reward(MyMod.YING_JIE, 5)
    );

    private LootTokenPools() {
    }

    public static List<Reward> allLegendaryRewards() {
        return LEGENDARY;
    }
}
