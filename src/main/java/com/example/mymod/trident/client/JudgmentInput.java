package com.example.mymod.trident.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.trident.JudgmentPackets;
import com.example.mymod.trident.JudgmentRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The attack button while holding the trident: a press predicts a strike, holding it starts a
 * charge, and releasing it plants or drops the charge. Vanilla's attack mapping is cancelled and
 * each step sends its own input packet.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentInput {
    private JudgmentInput() {}

    /**
     * Set on the first accepted press and cleared in tick when the hold ends; while set, further
     * attack triggers are cancelled but start nothing.
     */
    private static boolean attackDown;
    /**
     * True from beginCharge until release or a reset, even when beginCharge was refused, so a
     * refused hold still never predicts a strike.
     */
    private static boolean chargeSent;
    private static long pressedAt;
    private static long chargedAt; // game time at which the charge began
    private static int lastStep = -1; // predicted combo step
    private static long lastAt;
    /**
     * Long.MIN_VALUE means no buffered press; any other value is the game time at which tick fires
     * the strike.
     */
    private static long pendingAt = Long.MIN_VALUE;
    /**
     * Only compared by reference against the client level, to spot a level change.
     */
    private static Object level;

    private static boolean holding() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && p.m_21205_().m_150930_(MyMod.THUNDER_TRIDENT.get());
    }

    private static long gameTime() {
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        return l == null ? 0L : l.m_46467_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!e.isAttack() || mc.f_91074_ == null || mc.f_91080_ != null || !holding()) {
            return;
        }
        // Cancelled before the hold check, so repeated triggers during a hold also never reach the
        // vanilla attack or swing.
        e.setCanceled(true);
        e.setSwingHand(false);
        if (attackDown || mc.f_91074_.m_6117_()) {
            return; // one press per hold: keeping the button down never repeats the strike
        }
        attackDown = true;
        chargeSent = false;
        // tick starts the charge 7 ticks after this, e.g. pressed at 100, charging from 107 if
        // still held.
        pressedAt = gameTime();
        press(mc);
    }

    /** Entry points that drive press, charge and release directly, without the key-hold gate. */
    public static void previewPress() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            press(mc);
        }
    }

    public static void previewCharge() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            beginCharge(mc, gameTime());
        }
    }

    public static void previewRelease() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a sent charge there is nothing to release.
        if (mc.f_91074_ != null && chargeSent) {
            release(mc, gameTime());
        }
    }

    private static void press(Minecraft mc) {
        if (chargeSent) {
            return; // the charge already took this press
        }
        long t = gameTime();
        long ready = JudgmentRules.readyAt(lastStep, lastAt);
        if (t >= ready) {
            predict(mc, t);
        } else if (JudgmentRules.buffers(t, ready) && pendingAt == Long.MIN_VALUE) {
            pendingAt = ready; // only the first press rides the buffer: a mash that never stops
            // can't queue up and fire one strike out of every previous window
        }
        // Sent whether the strike was predicted, buffered or neither.
        ModMessages.sendToServer(new JudgmentPackets.Input(0));
    }

    /** Predicts the next combo step locally and plays its strike effects. */
    private static void predict(Minecraft mc, long t) {
        int step = JudgmentRules.nextStep(lastStep, lastAt, t);
        lastStep = step;
        // The next readyAt is measured from this strike's time.
        lastAt = t;
        double now = JudgmentClient.now(mc.m_91296_());
        JudgmentPresentation.strike(mc.f_91074_.m_19879_(), step, true);
        JudgmentClient.strikeFx(mc.f_91074_, step, now);
        JudgmentFeel.strike(step);
        JudgmentHud.strike(step, now);
    }

    private static void beginCharge(Minecraft mc, long t) {
        chargeSent = true;
        chargedAt = t;
        // The combo after a charge no longer builds on the step before it.
        lastStep = -1;
        pendingAt = Long.MIN_VALUE; // charging supersedes a buffered press
        double now = JudgmentClient.now(mc.m_91296_());
        if (now < JudgmentClient.readyAt) {
            // chargeSent stays true: release later finds no charge age and returns without sending
            // anything.
            JudgmentClient.refusedAt = now; // not ready yet: record the refusal, start no charge
            return;
        }
        JudgmentPresentation.charge(mc.f_91074_.m_19879_(), JudgmentPresentation.godform(mc.f_91074_));
        ModMessages.sendToServer(new JudgmentPackets.Input(1));
    }

    private static void release(Minecraft mc, long t) {
        chargeSent = false;
        if (Double.isNaN(JudgmentPresentation.chargeAge(mc.f_91074_.m_19879_(), JudgmentClient.now(0f)))) {
            return; // a gated charge never started here, so there is no bar to tear down
        }
        // Ticks held since the charge began, e.g. charged at 107 and released at 127 gives 20.
        float power = JudgmentRules.power((int) (t - chargedAt), JudgmentPresentation.godform(mc.f_91074_));
        if (power < 0f) {
            // released before the charge counts: drop the charge and send the empty release
            JudgmentPresentation.uncharge(mc.f_91074_.m_19879_());
            ModMessages.sendToServer(new JudgmentPackets.Input(3));
            return;
        }
        JudgmentPresentation.plant(mc.f_91074_.m_19879_());
        ModMessages.sendToServer(new JudgmentPackets.Input(2));
    }

    /** Server refused the charge: take back the optimistic charge animation. */
    static void refused() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            JudgmentPresentation.uncharge(mc.f_91074_.m_19879_());
        }
    }

    /** The charge bar's fill for the local player, -1 when not charging. */
    static float chargeProgress(float partial) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return -1;
        }
        return JudgmentPresentation.chargeProgress(p.m_19879_(), JudgmentClient.now(partial));
    }

    /** Runs buffered strikes and tracks hold and release of the attack key. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Times from the old level mean nothing here, so a buffered press is dropped, not fired.
        if (mc.f_91073_ != level) { // new level: reset the input state
            level = mc.f_91073_;
            chargeSent = false;
            attackDown = false;
            lastStep = -1;
            pendingAt = Long.MIN_VALUE;
        }
        if (mc.f_91074_ == null) {
            return;
        }
        long t = gameTime();
        if (pendingAt != Long.MIN_VALUE && t >= pendingAt) {
            // Cleared before the gates, so a buffered strike that fails them is dropped rather
            // than retried.
            pendingAt = Long.MIN_VALUE;
            // the buffered strike only fires while the spear is held, not in use and not charging
            if (holding() && !mc.f_91074_.m_6117_() && !chargeSent) {
                predict(mc, t);
            }
        }
        if (!attackDown) {
            return;
        }
        // Checked before the key, so losing the spear mid-charge sends the empty release (3),
        // never a plant (2).
        if (!holding() || mc.f_91074_.m_6117_() || !mc.f_91074_.m_6084_()) {
            attackDown = false;
            if (chargeSent) {
                // the spear left the hand or the player died: the server must not keep
                // filling a charge that can no longer be released
                chargeSent = false;
                JudgmentPresentation.uncharge(mc.f_91074_.m_19879_());
                ModMessages.sendToServer(new JudgmentPackets.Input(3));
            }
            return;
        }
        if (!mc.f_91066_.f_92096_.m_90857_()) {
            attackDown = false;
            if (chargeSent) {
                release(mc, t);
            }
            return;
        }
        if (!chargeSent && t - pressedAt >= 7) {
            beginCharge(mc, t);
        }
    }
}
