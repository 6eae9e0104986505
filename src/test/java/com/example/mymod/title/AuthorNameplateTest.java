/*
 * Checks that the nameplate handling strips an author credit from a name tag and leaves plain tags
 * as they are. tag() builds a client level holding a LocalPlayer named Dev and posts a
 * RenderNameTagEvent with the given content on the Forge event bus. It then returns the content's
 * string as the listeners left it.
 */
package com.example.mymod.title;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import host.Host;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class AuthorNameplateTest {
    private static String tag(Component content) {
        ClientLevel level = new ClientLevel(Level.f_46428_, new LevelData(false), new RegistryAccess());
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"));
        level.m_7967_(player);
        RenderNameTagEvent event = new RenderNameTagEvent(player, content, new PoseStack(),
                MultiBufferSource.m_109898_(new BufferBuilder(256)), 0xF000F0, 0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getContent().getString();
    }

    @Test
    void authorCreditLeavesTheTagAndPlainTagsStay() {
        Host.boot(line -> {}, false);
        // The credit is AuthorTitleStyle's decorated Author text, then a space, then the name.
        // Only Dev is expected to survive.
        Component credited = AuthorTitleStyle.decorate(Component.m_237113_("Author")).m_130946_(" ")
                .m_7220_(Component.m_237113_("Dev"));
        assertEquals("Dev", tag(credited));
        assertEquals("[Beast God] Dev", tag(Component.m_237113_("[Beast God] Dev")));
    }
}
