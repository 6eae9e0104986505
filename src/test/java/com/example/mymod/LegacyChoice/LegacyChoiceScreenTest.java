package com.example.mymod.LegacyChoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LegacyChoiceScreenTest {
    private double clock;

    private void frames(LegacyChoiceScreen screen, GuiGraphics graphics, double seconds) {
        for (double end = clock + seconds; clock < end; clock += 0.05) {
            screen.previewClock(clock);
            screen.m_88315_(graphics, -1000, -1000, 0);
        }
    }

    @Test
    void holdingEnterLongEnoughSealsTheSelectedPiece() {
        Host host = Host.boot(line -> {}, true);
        List<ResourceLocation> offer = LegacyOffers.offer(host.player());
        Minecraft mc = Minecraft.m_91087_();
        LegacyChoiceScreen screen = LegacyChoiceScreen.forOffer(offer);
        mc.m_91152_(screen);
        GuiGraphics graphics = new GuiGraphics(mc);
        frames(screen, graphics, 0.1);
        screen.m_7933_(GLFW.GLFW_KEY_RIGHT, 0, 0);
        screen.m_7933_(GLFW.GLFW_KEY_RIGHT, 0, 0);

        // A short press drains away without sealing.
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        frames(screen, graphics, 0.5);
        screen.m_7920_(GLFW.GLFW_KEY_ENTER, 0, 0);
        frames(screen, graphics, 3.0);
        host.tick(1);
        assertFalse(LegacyOffers.hasChosen(host.player()));

        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        frames(screen, graphics, 4.5);
        host.tick(1);
        assertTrue(LegacyOffers.hasChosen(host.player()));
        var stack = host.player().m_150109_().m_8020_(0);
        assertTrue(LegacyChoices.isLegacy(stack));
        assertEquals(offer.get(1), ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        assertNull(mc.f_91080_);
    }
}
