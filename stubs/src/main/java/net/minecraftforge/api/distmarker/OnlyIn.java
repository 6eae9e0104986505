// Stand-in for Forge's OnlyIn marker.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn { Dist value(); }
