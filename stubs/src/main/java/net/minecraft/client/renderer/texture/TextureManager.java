// Stand-in for Minecraft's TextureManager: textures registered by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Unregistered ids give null here, unlike Minecraft, which loads them.
 */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /** register */ public void m_118495_(ResourceLocation id, AbstractTexture texture) { textures.put(id, texture); }
    /** getTexture */ public AbstractTexture m_118506_(ResourceLocation id) { return textures.get(id); }
}
