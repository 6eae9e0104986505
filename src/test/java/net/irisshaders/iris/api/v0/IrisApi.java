// Test double of the Iris API that ShaderCompat looks up by reflection: a pack is in use while the flag is set.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    public static volatile boolean packInUse;

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return packInUse; }

    public boolean isRenderingShadowPass() { return false; }
}
