// Stand-in for Minecraft's DustParticleOptions: a coloured dust mote of a size.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public DustParticleOptions(Vector3f color, float scale) { }

}
