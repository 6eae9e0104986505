// Stand-in for Minecraft's CubeListBuilder: collects a part's cubes.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    /** One cube: corner, size, texture offset, growth and mirroring. */
    public record Cube(float x, float y, float z, float w, float h, float d, int u, int v, CubeDeformation grow, boolean mirror) {}

    private final List<Cube> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    /** create */ public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }
    /** texOffs */ public CubeListBuilder m_171514_(int u, int v) { this.u = u; this.v = v; return this; }
    /** mirror */ public CubeListBuilder m_171555_(boolean mirror) { this.mirror = mirror; return this; }
    /** addBox */ public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new Cube(x, y, z, w, h, d, u, v, grow, mirror));
        return this;
    }

    public List<Cube> cubes() { return List.copyOf(cubes); }
}
