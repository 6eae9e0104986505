// Stand-in for Mojang's Axis: rotations about the unit axes.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    /** XP */ Axis f_252529_ = r -> new Quaternionf().rotationX(r);
    /** YP */ Axis f_252436_ = r -> new Quaternionf().rotationY(r);
    /** ZP */ Axis f_252403_ = r -> new Quaternionf().rotationZ(r);
    Axis ZP = f_252403_;

    /** of */ static Axis m_253057_(Vector3f axis) { return r -> new Quaternionf().rotationAxis(r, axis); }

    /** rotation, radians */ Quaternionf m_252961_(float radians);
    /** rotationDegrees */ default Quaternionf m_252977_(float degrees) { return m_252961_((float) Math.toRadians(degrees)); }
    default Quaternionf rotationDegrees(float degrees) { return m_252977_(degrees); }
}
