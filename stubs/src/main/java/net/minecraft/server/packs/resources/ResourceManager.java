// Stand-in for Minecraft's ResourceManager: resources are the classpath's assets and data.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    /** getResource: assets/<namespace>/<path> or data/<namespace>/<path> on the classpath */
    public Optional<Resource> m_213713_(ResourceLocation id) {
        for (String root : new String[] {"assets", "data"}) {
            String path = "/" + root + "/" + id.m_135827_() + "/" + id.m_135815_();
            if (ResourceManager.class.getResource(path) != null) {
                return Optional.of(new Resource(() -> {
                    InputStream in = ResourceManager.class.getResourceAsStream(path);
                    if (in == null) throw new java.io.FileNotFoundException(path);
                    return in;
                }));
            }
        }
        return Optional.empty();
    }
}
