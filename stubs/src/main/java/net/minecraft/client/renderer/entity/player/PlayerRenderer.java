// Stand-in for Minecraft's PlayerRenderer: a player model and its layers.
package net.minecraft.client.renderer.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.EntityRenderer<AbstractClientPlayer> implements RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final PlayerModel<AbstractClientPlayer> model;
    private final List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers = new ArrayList<>();

    public PlayerRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context, boolean slim) {
        super(context);
        this.model = new PlayerModel<>(slim);
    }

    @Override public net.minecraft.resources.ResourceLocation m_5478_(AbstractClientPlayer player) { return new net.minecraft.resources.ResourceLocation("minecraft", "textures/entity/player/wide/steve.png"); }

    @Override public PlayerModel<AbstractClientPlayer> m_7200_() { return model; }

    /** addLayer */
    public boolean m_115326_(RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer) { return layers.add(layer); }

    /** The layers added, in order. */
    public List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers() { return layers; }
}
