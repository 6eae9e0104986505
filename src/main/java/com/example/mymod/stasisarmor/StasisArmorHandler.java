/*
 * Runs a regenerating damage shield for players wearing stasis armor, keeping its state in five
 * keys of each player's persistent NBT. The end-of-tick handler counts down the break timer,
 * regenerates the shield after a delay since the last hit, and applies buffs tied to the fill
 * level. The hurt handler and absorbAfterCourt send incoming damage through absorb, which drains
 * the shield and, once it empties, starts a 240-tick broken state. Equipment and attunement
 * changes recompute the maximum. syncStasis and broadcastField send state to the wearer and to
 * nearby trackers only when a change key differs or a discrete event fires.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.gentleman.lance.LanceCombat;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.StasisFieldPacket;
import com.example.mymod.networking.SyncStasisDataPacket;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class StasisArmorHandler {

    /**
     * Max shield is pieces times 25 plus active attunements times 20; for example, four pieces and
     * two attunements give 100 + 40 = 140.
     */
    private static final float SHIELD_PER_PIECE = 25.0f;
    private static final float SHIELD_PER_ATTUNEMENT = 20.0f;
    /**
     * Ticks without being hurt before regeneration starts; attunement 1 swaps in the 80-tick value
     * below.
     */
    private static final int BASE_RESHAPE_SAFETY_TICKS = 100;
    private static final int CRYSTAL_RESHAPE_SAFETY_TICKS = 80;
    /**
     * Flat regeneration per tick; attunements 3 and 5 each add the bonus below, so holding both
     * gives 1.0 per tick.
     */
    private static final float BASE_RESHAPE_PER_TICK = 0.5f;
    private static final float ATTUNEMENT_RESHAPE_BONUS_PER_TICK = 0.25f;
    /**
     * Fraction of max added per tick by attunement 6, on top of normal regeneration; with a max of
     * 140 this is 0.21 per tick.
     */
    private static final float MIRROR_WORLD_REGEN_PER_TICK = 0.0015f;

    /**
     * These keys live in the player's persistent data and are public, so other classes can read
     * the same state.
     */
    public static final String NBT_STASIS_CURRENT = "mymod:stasis_current";
    public static final String NBT_STASIS_MAX = "mymod:stasis_max";
    public static final String NBT_STASIS_BROKEN_TIMER = "mymod:stasis_broken_timer";
    public static final String NBT_STASIS_OOC_TIMER = "mymod:stasis_ooc_timer";
    public static final String NBT_STASIS_FIRST_HIT_PROT = "mymod:stasis_first_hit_prot";

    private static final String SYNC_CHANNEL = "stasis";
    private static final String FIELD_CHANNEL = "stasis_field";
    private static final int PASSIVE_SYNC_INTERVAL = 5;

    /**
     * Compared as a whole by PlayerSyncTracker, so any changed component triggers a new wearer
     * packet.
     */
    private record StasisSnapshot(float current, float max, int brokenTimer, int pieces, float rejectionThreshold,
                                  int reshape, boolean cocoonArmed) {}

    /**
     * Change key for the field broadcast; fill is stored in 4-point buckets, so small regeneration
     * steps don't resend.
     */
    private record FieldKey(int entity, ResourceKey<Level> dimension,
                            int fill, int threshold, int flags) {}

    /**
     * Shared snapshot for players wearing no pieces, so repeated syncs while unequipped compare
     * equal and send nothing.
     */
    private static final StasisSnapshot HIDDEN_SNAPSHOT =
            new StasisSnapshot(0.0f, 0.0f, 0, 0, 0.7f, 0, false);

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase continues; the level check guards the ServerPlayer cast that follows.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        ServerPlayer player = (ServerPlayer) event.player;
        CompoundTag data = player.getPersistentData();
        int pieces = getStasisArmorCount(player);

        // With no pieces worn, the break countdown still runs, so armor put back on after the
        // timer ends starts full.
        if (pieces == 0) {
            if (data.m_128441_(NBT_STASIS_MAX)) {
                int remaining = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
                if (remaining > 0) {
                    data.m_128405_(NBT_STASIS_BROKEN_TIMER, remaining - 1);
                    // The stored value is the one before decrementing, so 1 means the timer hits 0
                    // on this tick.
                    if (remaining == 1) data.m_128350_(NBT_STASIS_CURRENT, data.m_128457_(NBT_STASIS_MAX));
                }
                syncStasis(player);
            }
            return;
        }

        float maxShield = getMaxShield(player, pieces);
        // The max is recomputed every tick, so attunement changes take effect even without an
        // equipment event.
        if (data.m_128457_(NBT_STASIS_MAX) != maxShield) {
            data.m_128350_(NBT_STASIS_MAX, maxShield);
        }
        float currentShield;
        if (data.m_128441_(NBT_STASIS_CURRENT)) {
            currentShield = data.m_128457_(NBT_STASIS_CURRENT);
        } else {
            currentShield = maxShield;
            data.m_128350_(NBT_STASIS_CURRENT, currentShield);
        }
        // Clamps the shield after the max has dropped, for example when a piece was removed.
        if (currentShield > maxShield) {
            currentShield = maxShield;
            data.m_128350_(NBT_STASIS_CURRENT, currentShield);
        }

        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        int oocTimer = data.m_128451_(NBT_STASIS_OOC_TIMER);

        if (brokenTimer > 0) {
            brokenTimer--;
            data.m_128405_(NBT_STASIS_BROKEN_TIMER, brokenTimer);
            // The broken state ends with an instant refill to max and field event 4, not gradual
            // regeneration.
            if (brokenTimer <= 0) {
                currentShield = maxShield;
                data.m_128350_(NBT_STASIS_CURRENT, maxShield);
                player.m_9236_().m_5594_(null, player.m_20183_(),
                        SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 2.0f);
                broadcastField(player, 4, -1, 0);
            }
        } else {
            if (currentShield < maxShield) {
                // The hurt handler sets this timer to 100 or 80; each tick here counts it down,
                // and regeneration begins on the tick it reaches 0. The stored value is zeroed
                // only when it isn't already 0.
                if (--oocTimer <= 0) {
                    if (data.m_128451_(NBT_STASIS_OOC_TIMER) != 0) data.m_128405_(NBT_STASIS_OOC_TIMER, 0);
                    float recovery = BASE_RESHAPE_PER_TICK;
                    if (hasAttunement(player, 3)) recovery += ATTUNEMENT_RESHAPE_BONUS_PER_TICK;
                    if (hasAttunement(player, 5)) recovery += ATTUNEMENT_RESHAPE_BONUS_PER_TICK;
                    currentShield = Math.min(currentShield + recovery, maxShield);
                    data.m_128350_(NBT_STASIS_CURRENT, currentShield);
                } else {
                    data.m_128405_(NBT_STASIS_OOC_TIMER, oocTimer);
                }
            } else {
                if (oocTimer != 0) data.m_128405_(NBT_STASIS_OOC_TIMER, 0);
            }

            // The percentage regeneration applies only when the shield is partly filled, never
            // from empty.
            if (hasAttunement(player, 6) && currentShield > 0.0f && currentShield < maxShield) {
                currentShield = Math.min(currentShield + maxShield * MIRROR_WORLD_REGEN_PER_TICK, maxShield);
                data.m_128350_(NBT_STASIS_CURRENT, currentShield);
            }
        }

        float shieldRatio = maxShield > 0 ? currentShield / maxShield : 0.0f;

        if (pieces >= 2 && shieldRatio > 0.7f && brokenTimer <= 0) {
            // Reapplying the 40-tick effect every 20 ticks keeps it from expiring between
            // refreshes, and it is reapplied at once if it is missing.
            if (player.f_19797_ % 20 == 0 || !player.m_21023_(MobEffects.f_19607_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 40, 0, false, false));
            }
        }

        // This low-shield effect needs three or more pieces and a fill strictly between 0 and 30%,
        // outside the broken state.
        if (pieces >= 3 && shieldRatio > 0.0f && shieldRatio < 0.3f && brokenTimer <= 0) {
            if (player.f_19797_ % 20 == 0 || !player.m_21023_(MobEffects.f_19596_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, false, false));
            }
            if (player.f_19797_ % 5 == 0) {
                player.m_284548_().m_8767_(ParticleTypes.f_175821_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 3, 0.3, 0.5, 0.3, 0.01);
            }
        }

        // brokenTimer is 0 whenever the shield isn't broken, so syncStasis runs every tick then
        // and its change trackers decide what is sent; during the countdown it runs only every
        // fifth tick.
        if (player.f_19797_ % PASSIVE_SYNC_INTERVAL == 0 || brokenTimer == 0) syncStasis(player);
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only armor slot changes can change the piece count or max.
        if (event.getSlot().m_20743_() != EquipmentSlot.Type.ARMOR) return;
        updateEquipmentState(player);
    }

    /**
     * HIGH priority lets the reduced amount reach later listeners. True damage skips both
     * absorption and the timer reset.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (TrueDamageService.isTrueDamage(event.getSource())) return;

        int pieces = getStasisArmorCount(player);
        if (pieces == 0) return;

        // The regeneration delay restarts before the court check, so even a hit that skips
        // absorption here still postpones regeneration.
        player.getPersistentData().m_128405_(NBT_STASIS_OOC_TIMER, getReshapeSafetyTicks(player));
        if (LanceCombat.courtShielding(player)) return;
        event.setAmount(absorb(player, pieces, event.getSource(), event.getAmount()));
    }

    /**
     * Applies the same absorption without resetting the regeneration timer. Zero or negative
     * amounts and true damage are returned unchanged.
     */
    public static float absorbAfterCourt(ServerPlayer player, DamageSource source, float amount) {
        if (amount <= 0.0f || TrueDamageService.isTrueDamage(source)) return amount;
        int pieces = getStasisArmorCount(player);
        return pieces == 0 ? amount : absorb(player, pieces, source, amount);
    }

    /**
     * Counts as reducible only when the source's m_7639_ value is non-null and DamageTraits does
     * not mark it unmitigable; this gates first-hit protection.
     */
    private static boolean reducible(DamageSource source) {
        return source.m_7639_() != null && !DamageTraits.unmitigable(source);
    }

    private static float absorb(ServerPlayer player, int pieces, DamageSource source, float incomingDamage) {
        CompoundTag data = player.getPersistentData();
        boolean physical = reducible(source);

        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        // While broken, damage passes through in full. The exception is a four-piece wearer with
        // protection armed, whose next reducible hit is cut to 20% once.
        if (brokenTimer > 0) {
            if (pieces == 4 && data.m_128471_(NBT_STASIS_FIRST_HIT_PROT) && physical) {
                data.m_128379_(NBT_STASIS_FIRST_HIT_PROT, false);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 0.5f);
                broadcastField(player, 3, blowFrom(player, source), 100);
                return incomingDamage * 0.2f;
            }
            return incomingDamage;
        }

        float maxShield = getMaxShield(player, pieces);
        float currentShield = data.m_128441_(NBT_STASIS_CURRENT)
                ? data.m_128457_(NBT_STASIS_CURRENT) : maxShield;
        // An empty shield passes all damage through. maxShield is at least 25 here because pieces
        // is at least 1, so the division below is safe.
        if (currentShield <= 0.0f) return incomingDamage;

        float shieldRatio = currentShield / maxShield;
        float absorbRate = 0.0f;

        float absoluteRejectionThreshold = hasAttunement(player, 2) ? 0.5f : 0.7f;

        // Tiers for the absorbed share: 0.9 at or above the threshold (0.7, or 0.5 with attunement
        // 2), then 0.75, 0.6 and 0.5. For example, shield 100 of 140 gives a ratio of 0.714, so
        // the rate is 0.9 and a 20-damage hit sends 18 to the shield and 2 to the player.
        if (shieldRatio >= absoluteRejectionThreshold) absorbRate = 0.9f;
        else if (shieldRatio >= 0.4f) absorbRate = 0.75f;
        else if (shieldRatio >= 0.2f) absorbRate = 0.6f;
        else absorbRate = 0.5f;

        if (hasAttunement(player, 4)) {
            absorbRate = Math.min(0.95f, absorbRate + 0.05f);
        }

        float damageToShield = incomingDamage * absorbRate;
        float damageToPlayer = incomingDamage - damageToShield;

        // Share of the max actually removed, as a percentage for the field packet; in the example
        // above, 18/140 rounds to 13.
        int taken = Math.round(Math.min(1.0f, Math.min(currentShield, damageToShield) / maxShield) * 100.0f);
        // An exact match also breaks the shield. For example, shield 10 of 140 gives a rate of
        // 0.5, and 20 damage sends 10 to the shield, so it breaks with 0 spillover.
        boolean broke = currentShield <= damageToShield;
        if (broke) {
            float spilloverDamage = damageToShield - currentShield;
            damageToPlayer += spilloverDamage;
            currentShield = 0.0f;
            triggerStasisBreak(player, pieces);
        } else {
            currentShield -= damageToShield;
            // Pitch rises with the fill level before the hit, from 0.5 up to 1.5.
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144245_,
                    SoundSource.PLAYERS, 1.0f, 0.5f + shieldRatio);
        }

        data.m_128350_(NBT_STASIS_CURRENT, currentShield);
        broadcastField(player, broke ? 2 : 1, blowFrom(player, source), taken);
        syncStasis(player);
        return damageToPlayer;
    }

    private static void triggerStasisBreak(ServerPlayer player, int pieces) {
        CompoundTag data = player.getPersistentData();
        // 240 ticks broken, and protection is cleared first so that only the four-piece branch can
        // arm it again.
        data.m_128405_(NBT_STASIS_BROKEN_TIMER, 240);
        data.m_128379_(NBT_STASIS_FIRST_HIT_PROT, false);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11983_,
                SoundSource.PLAYERS, 1.0f, 0.8f);

        // A full set calls m_21219_, adds a 200-tick level-1 effect, arms first-hit protection and
        // grants the advancement once.
        if (pieces == 4) {
            player.m_21219_();
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 1, false, false));
            data.m_128379_(NBT_STASIS_FIRST_HIT_PROT, true);
            if (!AdvancementHelper.hasAdvancement(player, "knock_of_reality")) {
                AdvancementHelper.awardAdvancement(player, "knock_of_reality");
            }
        }
    }

    private static float getMaxShield(Player player, int pieces) {
        int activeAttunements = ConceptDeconstructionService.activeCount(player, CodexEntries.STASIS_SET.entryId(), 6);
        return pieces * SHIELD_PER_PIECE + activeAttunements * SHIELD_PER_ATTUNEMENT;
    }

    private static int getReshapeSafetyTicks(Player player) {
        return hasAttunement(player, 1) ? CRYSTAL_RESHAPE_SAFETY_TICKS : BASE_RESHAPE_SAFETY_TICKS;
    }

    private static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, CodexEntries.STASIS_SET.entryId(), attunement);
    }

    /**
     * Counts 0 to 4, one for each slot holding its matching stasis item.
     */
    public static int getStasisArmorCount(Player player) {
        int count = 0;
        if (player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.STASIS_CROWN.get()) count++;
        if (player.m_6844_(EquipmentSlot.CHEST).m_41720_() == MyMod.STASIS_CHESTPLATE.get()) count++;
        if (player.m_6844_(EquipmentSlot.LEGS).m_41720_() == MyMod.STASIS_LEGGINGS.get()) count++;
        if (player.m_6844_(EquipmentSlot.FEET).m_41720_() == MyMod.STASIS_BOOTS.get()) count++;
        return count;
    }

    private static void updateEquipmentState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int pieces = getStasisArmorCount(player);
        if (pieces == 0) {
            if (!data.m_128441_(NBT_STASIS_MAX)) return;
            syncStasis(player);
            return;
        }

        float maxShield = getMaxShield(player, pieces);
        float previousMax = data.m_128457_(NBT_STASIS_MAX);
        float currentShield = data.m_128441_(NBT_STASIS_CURRENT)
                ? Math.min(data.m_128457_(NBT_STASIS_CURRENT), maxShield) : maxShield;
        // A missing or zero stored max (first equip) starts the shield full instead of at 0.
        if (previousMax <= 0.0f) currentShield = maxShield;

        data.m_128350_(NBT_STASIS_MAX, maxShield);
        data.m_128350_(NBT_STASIS_CURRENT, currentShield);
        if (pieces == 4 && !AdvancementHelper.hasAdvancement(player, "drawing_a_prison")) {
            AdvancementHelper.awardAdvancement(player, "drawing_a_prison");
        }
        syncStasis(player);
    }

    /* Recomputes max and current shield against the player's current attunements. */
    public static void refreshAttunement(ServerPlayer player) {
        updateEquipmentState(player);
    }

    private static void syncStasis(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        float current = data.m_128457_(NBT_STASIS_CURRENT);
        float max = data.m_128457_(NBT_STASIS_MAX);
        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        int pieces = getStasisArmorCount(player);
        if (pieces == 0) {
            current = 0.0f;
            max = 0.0f;
            brokenTimer = 0;
        }
        // reshape is 0 when broken, unequipped or full, 1 while the post-hit delay is still
        // running, and 2 while regenerating.
        int reshape = brokenTimer <= 0 && max > 0.0f && current < max
                ? data.m_128451_(NBT_STASIS_OOC_TIMER) > 0 ? 1 : 2 : 0;
        StasisSnapshot snapshot = pieces == 0 ? HIDDEN_SNAPSHOT : new StasisSnapshot(current, max, brokenTimer,
                pieces, hasAttunement(player, 2) ? 0.5f : 0.7f, reshape, brokenTimer > 0 && pieces == 4
                && data.m_128471_(NBT_STASIS_FIRST_HIT_PROT));
        if (PlayerSyncTracker.changed(player.m_20148_(), SYNC_CHANNEL, snapshot)) {
            ModMessages.sendToPlayer(new SyncStasisDataPacket(snapshot.current(), snapshot.max(),
                    snapshot.brokenTimer(), snapshot.pieces(), snapshot.rejectionThreshold(),
                    snapshot.reshape(), snapshot.cocoonArmed()), player);
        }
        /* Passive field update; only sent to tracking players when its key changes. */
        broadcastField(player, 0, -1, 0);
    }

    private static void broadcastField(ServerPlayer player, int event, int dir, int strength) {
        StasisFieldPacket p = fieldPacket(player, event, dir, strength);
        /* Fill is bucketed in 4% steps to limit resends; discrete events (event != 0) are always sent. */
        FieldKey key = new FieldKey(player.m_19879_(), player.m_9236_().m_46472_(), p.fill() / 4, p.threshold(), p.flags());
        // Discrete events go out even when the key is unchanged, so repeated hits from the same
        // state still reach observers.
        if (PlayerSyncTracker.changed(player.m_20148_(), FIELD_CHANNEL, key) || event != 0) {
            ModMessages.sendToTrackingAndSelf(p, player);
        }
    }

    private static StasisFieldPacket fieldPacket(ServerPlayer player, int event, int dir, int strength) {
        CompoundTag data = player.getPersistentData();
        float max = data.m_128457_(NBT_STASIS_MAX);
        int brokenTimer = Math.max(0, data.m_128451_(NBT_STASIS_BROKEN_TIMER));
        int pieces = getStasisArmorCount(player);
        // fill is the current shield as a percentage of max, clamped to 0–100; it is 0 with no
        // pieces or no max.
        int fill = max <= 0.0f || pieces == 0 ? 0 : Math.round(
                Math.max(0.0f, Math.min(1.0f, data.m_128457_(NBT_STASIS_CURRENT) / max)) * 100.0f);
        // Flag bits: 1 for broken, 2 for regenerating (not broken, below full, delay elapsed), 4
        // for first-hit protection armed.
        int flags = 0;
        if (brokenTimer > 0) flags |= 1;
        else if (fill < 100 && data.m_128451_(NBT_STASIS_OOC_TIMER) <= 0) flags |= 2;
        if (brokenTimer > 0 && pieces == 4 && data.m_128471_(NBT_STASIS_FIRST_HIT_PROT)) flags |= 4;
        int threshold = Math.round((hasAttunement(player, 2) ? 0.5f : 0.7f) * 100.0f);
        // The broken timer is capped at 1200 and strength clamped to 0–100 before packing.
        return new StasisFieldPacket(player.m_19879_(), fill, threshold, flags, Math.min(1200, brokenTimer),
                event, dir, Math.max(0, Math.min(100, strength)));
    }

    /**
     * Returns the horizontal direction to the source position as a byte angle from 0 to 255, or -1
     * when the source has no position or sits within 0.01 blocks. Along +x gives 0, along +z gives
     * 64, along -x gives 128, and along -z gives -64, which floorMod turns into 192.
     */
    private static int blowFrom(ServerPlayer player, DamageSource source) {
        Vec3 from = source.m_7270_();
        if (from == null) return -1;
        double dx = from.f_82479_ - player.m_20185_();
        double dz = from.f_82481_ - player.m_20189_();
        if (dx * dx + dz * dz < 1.0e-4) return -1;
        double radians = Math.atan2(dz, dx);
        return (int) Math.floorMod(Math.round(radians / (Math.PI * 2.0) * 256.0), 256L);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer target)) return;
        // A newly tracking observer gets the current field directly, because broadcastField's
        // change key would otherwise hold back a resend for it.
        if (target.getPersistentData().m_128441_(NBT_STASIS_MAX)) {
            ModMessages.sendToPlayer(fieldPacket(target, 0, -1, 0), observer);
        }
    }
}
