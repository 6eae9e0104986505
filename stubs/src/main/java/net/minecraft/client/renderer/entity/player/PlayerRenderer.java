// Stand-in for Minecraft's PlayerRenderer: a player model and the layers added to it.
package net.minecraft.client.renderer.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.EntityRenderer<AbstractClientPlayer> implements RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final PlayerModel<AbstractClientPlayer> model = new PlayerModel<>();
    private final List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers = new ArrayList<>();

    @Override public PlayerModel<AbstractClientPlayer> m_7200_() { return model; }
    /** addLayer */ public boolean m_115326_(RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer) { return layers.add(layer); }
    public List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers() { return layers; }
}
