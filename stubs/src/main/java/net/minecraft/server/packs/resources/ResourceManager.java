// Stand-in for Minecraft's ResourceManager: resources are one folder of the classpath, data for the server, assets for the client.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final String root;

    /** A manager over one folder: "data" (the server's data packs) or "assets" (the client's resource packs). */
    public ResourceManager(String root) { this.root = root; }

    /** getResource: <root>/<namespace>/<path> on the classpath */
    public Optional<Resource> m_213713_(ResourceLocation id) {
        String path = "/" + root + "/" + id.m_135827_() + "/" + id.m_135815_();
        if (ResourceManager.class.getResource(path) != null) {
            return Optional.of(new Resource(() -> {
                InputStream in = ResourceManager.class.getResourceAsStream(path);
                if (in == null) throw new java.io.FileNotFoundException(path);
                return in;
            }));
        }
        return Optional.empty();
    }
}
