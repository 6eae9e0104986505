// Stand-in for Mojang's Lighting: only what this mod calls.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}
}
