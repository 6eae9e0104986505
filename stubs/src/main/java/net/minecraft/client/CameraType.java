// Stand-in for Minecraft's CameraType: only what this mod calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;

    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
    }

    /** isFirstPerson */ public boolean m_90612_() { return firstPerson; }
}
