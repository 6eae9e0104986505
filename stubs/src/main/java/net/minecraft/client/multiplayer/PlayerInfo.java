// Stand-in for Minecraft's PlayerInfo: a tab-list entry with its profile and skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    /** No skins are downloaded, so every player wears the default skin for their UUID. */
    public ResourceLocation getSkinLocation() { return DefaultPlayerSkin.getDefaultSkin(profile.getId()); }
}
