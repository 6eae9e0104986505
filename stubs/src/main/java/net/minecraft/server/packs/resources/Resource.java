// Stand-in for Minecraft's Resource: a resource's bytes, read from where it was found.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    public interface IoSupplier { InputStream get() throws IOException; }

    private final IoSupplier stream;

    public Resource(IoSupplier stream) { this.stream = stream; }

    /** openAsReader */ public BufferedReader m_215508_() throws IOException { return new BufferedReader(new InputStreamReader(stream.get(), StandardCharsets.UTF_8)); }
}
