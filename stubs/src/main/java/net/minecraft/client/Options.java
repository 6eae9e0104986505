// Stand-in for Minecraft's Options: the camera, the hidden HUD and the keys this mod reads.
package net.minecraft.client;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** hideGui */ public boolean f_92062_;
    /** keyAttack */ public final KeyMapping f_92096_ = new KeyMapping("key.attack", 0, "key.categories.gameplay");
    /** keyUse */ public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");

    /** getCameraType */ public CameraType m_92176_() { return cameraType; }
    /** setCameraType */ public void m_92157_(CameraType type) { cameraType = type; }
}
