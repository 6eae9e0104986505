/*
 * Checks the thunder trident's client presentation by posting Forge events and calling renderers
 * directly. Two HUD overlays are registered, the spear cancels the normal hand render, a held
 * attack narrows the view, and the player renderer gains a JudgmentLayer. The charge plays sounds
 * at each quarter and at full charge. Several render calls assert nothing and pass as long as they
 * do not throw.
 */
package com.example.mymod.trident.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.trident.ThunderTridentEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.Test;

class JudgmentPresentationTest {
    private static boolean overlay(String path) {
        // True when an overlay registered in ForgeGui.ORDER has the given id path.
        return ForgeGui.ORDER.stream().anyMatch(e -> e.id().m_135815_().equals(path));
    }

    @Test
    void theSpearTakesTheHandTheHudShowsAndTheChargeNarrowsTheView() {
        List<String> seen = new ArrayList<>();
        Host host = Host.boot(seen::add, false);
        assertTrue(overlay("judgment_seal") && overlay("judgmentfall_grade"));
        host.player().m_150109_().m_36054_(new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        host.tick(1);
        Minecraft mc = Minecraft.m_91087_();
        // Forge's post returns true when a listener cancels the event, which is how the spear
        // replacing the hand shows.
        assertTrue(MinecraftForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(),
                mc.m_91269_().m_110104_(), 0xF000F0, 0F, 0F, host.localPlayer().m_21205_())), "the spear is drawn instead of the hand");

        host.act("attack down");
        host.tick(40);
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(mc.f_91063_.m_109153_(), 0F, 70.0, true);
        MinecraftForge.EVENT_BUS.post(fov);
        assertTrue(fov.getFOV() < 70.0, "a charging judgment narrows the view");
        PlayerRenderer skin = new PlayerRenderer(new EntityRendererProvider.Context(mc.m_91290_()), false);
        // AddLayers goes to the mod event bus, not MinecraftForge.EVENT_BUS, with the renderer
        // under the default skin key.
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.AddLayers(Map.of("default", skin)));
        assertTrue(skin.layers().stream().anyMatch(JudgmentLayer.class::isInstance), "third person shows the spear");
        skin.m_7392_(host.localPlayer(), 0F, 0F, new PoseStack(), mc.m_91269_().m_110104_(), 0xF000F0);
        host.act("attack up");

        // Clears the log so the sound counts below see only this charge.
        seen.clear();
        host.use();
        host.tick(100);
        // Three sounds at 25, 50 and 75 percent of the charge; the full-charge sound is checked
        // apart.
        assertEquals(3, seen.stream().filter("[sound] minecraft:block.amethyst_cluster.break"::equals).count(), "a sound at each charge quarter");
        assertTrue(seen.contains("[sound] minecraft:block.end_gateway.spawn"), "and one at full charge");
        host.act("release");
        // Cast because providerFor is not typed by entity; the loop then renders every thrown
        // trident once.
        @SuppressWarnings("unchecked")
        EntityRenderer<ThunderTridentEntity> renderer = (EntityRenderer<ThunderTridentEntity>) EntityRenderers
                .providerFor(ModEntityTypes.THUNDER_TRIDENT_ENTITY.get()).m_174009_(new EntityRendererProvider.Context(mc.m_91290_()));
        for (ThunderTridentEntity thrown : host.level().m_6443_(ThunderTridentEntity.class, host.player().m_20191_().m_82400_(64), e -> true)) {
            renderer.m_7392_(thrown, 0F, 0.5F, new PoseStack(), mc.m_91269_().m_110104_(), 0xF000F0);
        }
    }
}
