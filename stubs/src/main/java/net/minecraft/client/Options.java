// Stand-in for Minecraft's Options: only what this mod calls.
package net.minecraft.client;

public class Options {
    /** hideGui */ public boolean f_92062_;
    /** pauseOnLostFocus */ public boolean f_92126_ = true;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    /** getCameraType */ public CameraType m_92176_() { return cameraType; }
    /** setCameraType */ public void m_92157_(CameraType type) { cameraType = type; }
    /** renderDistance */ public OptionInstance<Integer> m_231984_() { return renderDistance; }
    /** fov */ public OptionInstance<Integer> m_231837_() { return fov; }
    /** guiScale */ public OptionInstance<Integer> m_231928_() { return guiScale; }
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    /** getEffectiveRenderDistance */ public int m_193772_() { return renderDistance.m_231551_(); }
}
