// Stand-in for Minecraft's Options: the client settings and key mappings this mod reads.
package net.minecraft.client;

public class Options {
    /** languageCode */ public String f_92075_ = "en_us";
    /** getBackgroundOpacity: the stand-in keeps the fallback */ public float m_92141_(float fallback) { return fallback; }
    /** hideGui */ public boolean f_92062_;
    /** pauseOnLostFocus */ public boolean f_92126_ = true;
    /** hideGui and pauseOnLostFocus under their Mojang names, as the previews set them; nothing is drawn or paused by them. */
    public boolean hideGui, pauseOnLostFocus = true;
    /** keyUse */ public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");
    /** keyAttack */ public final KeyMapping f_92096_ = new KeyMapping("key.attack", 0, "key.categories.gameplay");
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private int renderDistance = 12;

    /** getCameraType */ public CameraType m_92176_() { return cameraType; }
    /** setCameraType */ public void m_92157_(CameraType type) { cameraType = type; }
    public void setCameraType(CameraType type) { m_92157_(type); }
    /** getEffectiveRenderDistance, in chunks */ public int m_193772_() { return renderDistance; }

    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    /** guiScale */ public OptionInstance<Integer> m_231928_() { return guiScale; }
}
