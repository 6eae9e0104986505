package com.example.mymod.tianshu.client;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuInputPacket;
import com.example.mymod.networking.TianshuVisualPacket;
import com.example.mymod.tianshu.TianshuCombatManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the Tianshu moves. With the sword in the main hand, the attack key sends LEFT and
 * the use key RIGHT (vanilla's swing and use are cancelled); the local player's move starts at once
 * from the same rule the server uses, and the server's visuals start or confirm everyone's moves.
 * The first-person sword replaces the main hand.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TianshuVisualRenderer {

    private static TianshuVisualPacket.Visual lastLocal;
    private static long lastLocalAt = Long.MIN_VALUE;
    /** Until this game time the server refuses a press, so none is predicted. */
    private static long busyUntil;

    private TianshuVisualRenderer() {}

    /** A move reported by the server. */
    public static void accept(TianshuVisualPacket packet) {
        TianshuPresentation.fromVisual(packet.entityId(), packet.visual(), packet.at());
    }

    /** Starts the local player's move for an input, as a real press does, for previews. */
    public static void previewLocalInput(TianshuInputPacket.Input input) {
        predict(input);
    }

    private static long gameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0L : level.m_46467_();
    }

    private static void predict(TianshuInputPacket.Input input) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        long now = gameTime();
        // A world whose time is behind the last press is a new one, and not busy.
        if (now < busyUntil && now >= lastLocalAt) return;
        TianshuVisualPacket.Visual visual;
        if (input == TianshuInputPacket.Input.RIGHT) {
            visual = TianshuVisualPacket.Visual.R1;
            busyUntil = now + TianshuCombatManager.R_BUSY;
        } else {
            visual = lastLocal == TianshuVisualPacket.Visual.L1 && now >= lastLocalAt && now - lastLocalAt <= TianshuCombatManager.L2_WINDOW
                    ? TianshuVisualPacket.Visual.L2 : TianshuVisualPacket.Visual.L1;
            busyUntil = now + (visual == TianshuVisualPacket.Visual.L2
                    ? TianshuCombatManager.L2_BUSY : TianshuCombatManager.L1_BUSY);
        }
        lastLocal = visual;
        lastLocalAt = now;
        TianshuPresentation.fromVisual(player.m_19879_(), visual, now);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || !TianshuLayer.holds(mc.f_91074_)) return;
        if (!e.isAttack() && !e.isUseItem()) return;
        e.setCanceled(true);
        e.setSwingHand(false);
        TianshuInputPacket.Input input = e.isAttack() ? TianshuInputPacket.Input.LEFT : TianshuInputPacket.Input.RIGHT;
        predict(input);
        ModMessages.sendToServer(new TianshuInputPacket(input, gameTime()));
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !TianshuLayer.holds(mc.f_91074_) || mc.m_91288_() != mc.f_91074_) return;
        TianshuHands.render(e, mc.f_91074_);
    }
}
