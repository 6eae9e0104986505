// Stand-in for Mojang's Axis: rotations about an axis.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** ZP */ Axis f_252403_ = angle -> new Quaternionf().rotationZ(angle);

    /** rotation (radians) */ Quaternionf m_252961_(float angle);
    /** rotationDegrees */ default Quaternionf m_252977_(float degrees) { return m_252961_((float) Math.toRadians(degrees)); }
}
