// Stand-in for Minecraft's Screenshot: a blank image of the frame's size.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    /** takeScreenshot */ public static NativeImage m_92279_(RenderTarget target) { return new NativeImage(target.f_83915_, target.f_83916_, false); }
    public static NativeImage takeScreenshot(RenderTarget target) { return m_92279_(target); }
}
