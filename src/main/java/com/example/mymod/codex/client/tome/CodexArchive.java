package com.example.mymod.codex.client.tome;

import com.example.mymod.codex.CodexEntries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The stacks the archive shows for its entries.
 */
final class CodexArchive {
    private CodexArchive() {
    }

    /** An entry's item; a set shows its first piece; an unknown id shows nothing. */
    static ItemStack stack(String entryId) {
        String itemId = CodexEntries.groupForEntry(entryId).map(group -> group.itemIds().get(0)).orElse(entryId);
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
}
