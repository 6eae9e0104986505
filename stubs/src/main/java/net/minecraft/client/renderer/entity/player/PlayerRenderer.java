// Stand-in for Minecraft's PlayerRenderer: a player model and its layers.
package net.minecraft.client.renderer.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public PlayerRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(slim), 0.5F);
    }

    /**
     * Always gives the default wide Steve skin, unlike Minecraft, which gives the player's own
     * skin texture.
     */
    @Override public net.minecraft.resources.ResourceLocation m_5478_(AbstractClientPlayer player) { return new net.minecraft.resources.ResourceLocation("minecraft", "textures/entity/player/wide/steve.png"); }



    /** The layers added, in order. */
    public List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers() { return f_115291_; }
}
