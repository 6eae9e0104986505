package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthPackets;
import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.RebirthSword.RebirthSword;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Intercepts the attack input while the sword is in hand, at highest priority, cancelling
 *  vanilla's swing. Holding the attack key long enough with enough grief sends the cast. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthInput {
    private RebirthInput() {}

    /**
     * Set by an accepted press and cleared only in tick, when the key is released or the sword
     * leaves the hand, so one hold counts as one press.
     */
    private static boolean attackDown;
    /**
     * Allows at most one cast per hold; each new press resets it.
     */
    private static boolean castSent;
    private static long pressedAt;

    // Local simulation of the strike cooldown, advanced on every press rather than on the
    // server's answer.
    private static int lastStep = -1;
    private static long lastAt;
    /** A strike refused by the cooldown, held until it opens. */
    private static long pendingAt = Long.MIN_VALUE;

    private static boolean holding() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && p.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get());
    }

    /** Client game time in ticks; 0 without a level. */
    private static long gameTime() {
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        return l == null ? 0L : l.m_46467_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        // Any failed check returns before cancelling, so vanilla handles the attack as usual.
        if (!e.isAttack() || mc.f_91074_ == null || mc.f_91080_ != null || !holding()) return;

        e.setCanceled(true);
        e.setSwingHand(false);

        if (attackDown) return; // key repeat while held is ignored

        attackDown = true;
        castSent = false;
        pressedAt = gameTime();
        press(mc);
    }

    /** Runs the same path as a real press, for previews. */
    public static void previewPress() {
        // Leaves attackDown and pressedAt alone, so a preview press never starts a charge.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        press(mc);
    }

    /** Sends the cast input directly, for previews. */
    public static void previewCast() {
        // Skips the grief and hold checks and leaves the strike sequence as it is.
        ModMessages.sendToServer(new RebirthPackets.Input(1));
    }

    private static void press(Minecraft mc) {
        double now = RebirthClient.now(0);
        // A press during this player's active cast does nothing.
        if (RebirthClient.cast(mc.f_91074_.m_19879_(), now) != null) return;

        // Strike now if the local cooldown allows it, otherwise keep the press when it is close
        // enough; the server is told either way.
        long t = gameTime();
        long ready = RebirthRules.readyAt(lastStep, lastAt);
        // A refused press is kept only if none is pending yet, so repeated early presses do not
        // move the pending time.
        if (t >= ready) predict(mc, t);
        else if (RebirthRules.buffers(t, ready) && pendingAt == Long.MIN_VALUE) pendingAt = ready;

        // Sent even when the local cooldown refused the strike; the server decides on its own.
        ModMessages.sendToServer(new RebirthPackets.Input(0));
    }

    private static void predict(Minecraft mc, long t) {
        int step = RebirthRules.nextStep(lastStep, lastAt, t);
        lastStep = step;
        lastAt = t;

        RebirthPresentation.strike(mc.f_91074_.m_19879_(), step, true);
        RebirthFeel.strike(step);
    }

    /** Charge of the held attack key, 0..1, or -1 when no cast is being charged. */
    public static float holdProgress(float partialTick) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (!attackDown || castSent || p == null || !holding()) return -1f;
        if (RebirthSword.getGrief(p.m_21205_()) < 9) return -1f;
        // Reaches 1 after 8 ticks, the same hold tick needs to send the cast; 4 ticks plus
        // partialTick 0.5 gives 4.5 / 8 ≈ 0.56.
        return Math.min(1f, (gameTime() + partialTick - pressedAt) / 8.0f);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // A new level restarts the game clock, so the local timing state is reset.
        if (mc.f_91073_ != level) {
            level = mc.f_91073_;
            castSent = false;
            attackDown = false;
            lastStep = -1;
            pendingAt = Long.MIN_VALUE;
        }
        if (mc.f_91074_ == null) return;

        long t = gameTime();
        if (pendingAt != Long.MIN_VALUE && t >= pendingAt) {
            // Cleared before the checks, so a pending strike that cannot fire is dropped, not
            // retried.
            pendingAt = Long.MIN_VALUE;
            if (holding() && !mc.f_91074_.m_6117_()) predict(mc, t);
        }

        if (!attackDown) return;

        boolean down = mc.f_91066_.f_92096_.m_90857_();
        if (!down || !holding()) {
            attackDown = false;
            return;
        }

        if (!castSent && t - pressedAt >= 8L
                && RebirthSword.getGrief(mc.f_91074_.m_21205_()) >= 9
                && !mc.f_91074_.m_6117_()) {
            // Set before sending, so the packet goes out once per hold.
            castSent = true;
            // The cast resets the strike sequence.
            lastStep = -1;
            pendingAt = Long.MIN_VALUE;
            ModMessages.sendToServer(new RebirthPackets.Input(1));
        }
    }

    private static Object level;
}
