package com.example.mymod.tianshu.client;

import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Draws the Tianshu sword on the player model in third person. */
public final class TianshuLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public TianshuLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** Whether this is a player holding the Tianshu sword in the main hand. */
    static boolean holds(LivingEntity entity) {
        return entity instanceof Player && entity.m_21205_().m_41720_() instanceof TianshuEdictSwordItem;
    }

    /** True only for the stack in the main hand of a player holding the Tianshu sword. */
    public static boolean drawsSword(LivingEntity entity, ItemStack stack) {
        // The == test compares identity, so only the exact main-hand stack instance qualifies, not
        // an equal copy.
        return holds(entity) && stack == entity.m_21205_();
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (!holds(player) || player.m_20145_()) {
            return;
        }

        // This uses the same world-time clock as first person, so both views show one move at one
        // age.
        double now = TianshuPresentation.now(partialTick);
        TianshuPresentation.TpFrame frame = TianshuPresentation.tpFrame(player, now);
        Vector3f hand = model(frame.solve().hand());
        Vector3f blade = model(frame.solve().blade());
        Vector3f flat = model(frame.flat());
        ps.m_85836_();
        // Placing and drawing run between the paired pose-stack calls, so the layer leaves the
        // stack as it found it.
        TianshuSwordRig.place(ps, hand, blade, flat, 0.85f);
        TianshuSwordRig.draw(ps, buffers, light, player.m_19879_());
        ps.m_85849_();
    }

    /** Table coordinates to model coordinates: all three axes are flipped. */
    private static Vector3f model(Vector3f v) {
        // Unlike first person, which negates only z, all three axes flip here.
        return new Vector3f(-v.x, -v.y, -v.z);
    }

    /** Clears the vanilla attack swing of a holder before the player is rendered. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {
        private Frame() {
        }

        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            if (!TianshuLayer.holds(event.getEntity())) {
                return;
            }
            // These fields are reset before every render of a holder.
            event.getEntity().f_20921_ = 0.0f;
            event.getEntity().f_20920_ = 0.0f;
        }
    }

    /**
     * AddLayers is posted on the mod bus, unlike Frame's per-frame event.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                // Only PlayerRenderer skins take this layer.
                if (!(event.getSkin(skin) instanceof PlayerRenderer renderer)) {
                    continue;
                }
                // Every player skin renderer gets the sword layer.
                renderer.m_115326_(new TianshuLayer(renderer));
            }
        }
    }
}
