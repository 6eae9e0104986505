/*
 * Turns a well-timed block with the mirror shield into a perfect parry on the server. onBlock
 * checks the held item, the damage type, RebirthRules' timing window and a per-player cooldown
 * kept in LAST. On success the shield takes no damage, the parry is recorded, and the attacker is
 * answered by kind: projectiles go to reflect, and melee attackers get an effect and knockback.
 * Visuals and sound are then sent to nearby players. reflect defers its redirect by one tick
 * through DelayedTaskScheduler, and onLogout clears the cooldown entry.
 */
package com.example.mymod.MirrorShield;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthCombat;
import com.example.mymod.RebirthSword.RebirthPackets;
import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.RebirthSword.RebirthSounds;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class MirrorParry {
    /**
     * Game tick of each player's last accepted perfect parry, keyed by UUID; entries live until
     * the player logs out.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private MirrorParry() {}

    @SubscribeEvent
    public static void onBlock(ShieldBlockEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only blocks made with the mirror shield count; any other shield is left to vanilla
        // handling.
        if (!player.m_21211_().m_150930_(MyMod.MIRROR_SHIELD.get())) {
            return;
        }
        // Damage that DamageTraits marks as unmitigable can never be parried.
        if (DamageTraits.unmitigable(event.getDamageSource())) {
            return;
        }
        int elapsed = player.m_21252_();
        long tick = player.m_284548_().m_46467_();
        Long last = LAST.get(player.m_20148_());
        // perfect parries are limited to one per 30 ticks
        if (!RebirthRules.perfectParry(elapsed) || (last != null && tick - last < 30)) {
            return;
        }
        // The timestamp is written only after both checks pass.
        LAST.put(player.m_20148_(), tick);
        event.setShieldTakesDamage(false);
        ParryLedger.record(player);

        Entity source = event.getDamageSource().m_7640_();
        Entity attribution = event.getDamageSource().m_7639_();
        LivingEntity anchor = null;
        Vec3 at;
        if (source instanceof Projectile projectile) {
            at = projectile.m_20182_();
            // Boss-faction shooters are never used as the anchor, so a reflected projectile
            // carries no attacker link to them.
            anchor = attribution instanceof LivingEntity living && !(living instanceof BossFactionEntity)
                    ? living
                    : null;
            reflect(player, projectile);
        } else if (source instanceof LivingEntity living) {
            anchor = living;
            // The effect lasts 30 ticks at amplifier 1 and is credited to the player.
            living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 1), player);
            // Horizontal offset from player to attacker, with y zeroed; the knockback gets its
            // negated x and z and so pushes the attacker away from the player. The length check
            // skips knockback when both stand on the same spot, where the direction is undefined.
            Vec3 push = living.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1);
            if (push.m_82556_() > 1.0E-4) {
                living.m_147240_(0.5D, -push.f_82479_, -push.f_82481_);
            }
            at = living.m_20182_().m_82520_(0, living.m_20206_() * 0.5D, 0);
        } else {
            // With no direct source entity the visual is centred on the player; otherwise it is
            // placed at half the source's height.
            at = source == null ? player.m_146892_() : source.m_20182_().m_82520_(0, source.m_20206_() * 0.5D, 0);
        }
        RebirthCombat.parried(player, anchor);
        // Visual packet of kind 7 is sent to clients within 48 blocks in the player's dimension;
        // an anchor id of -1 means no attacker was linked.
        ModMessages.sendToAllAround(new RebirthPackets.Visual(
                        7,
                        player.m_19879_(), 0, tick,
                        at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0,
                        anchor == null ? -1 : anchor.m_19879_(),
                        new int[0], 0L),
                player.m_284548_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 48.0D);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                RebirthSounds.PARRY.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Only vanilla arrows and damaging projectiles are reflected; tridents and anything fired by a
     * boss-faction entity keep their path.
     */
    private static void reflect(ServerPlayer player, Projectile projectile) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        if (id == null || !"minecraft".equals(id.m_135827_())) {
            return;
        }
        if (projectile instanceof ThrownTrident) {
            return;
        }
        if (!(projectile instanceof AbstractArrow) && !(projectile instanceof AbstractHurtingProjectile)) {
            return;
        }
        if (projectile.m_19749_() instanceof BossFactionEntity) {
            return;
        }
        Entity shooter = projectile.m_19749_();
        Vec3 came = projectile.m_20184_();
        // Reflected speed never drops below 1.6: an arrow arriving at 1.0 leaves at 1.6, while one
        // at 3.0 keeps 3.0.
        double speed = Math.max(1.6D, came.m_82553_());
        // redirect on the next tick, after the vanilla block handling has run
        DelayedTaskScheduler.scheduleTask(1, () -> {
            // The projectile may have been removed during the tick's wait, so nothing is
            // redirected then.
            if (projectile.m_213877_()) {
                return;
            }
            Vec3 from = projectile.m_20182_();
            Vec3 dir;
            // Aims back at the shooter only if it is alive, in the same level and closer than 48
            // blocks (squared distance under 2304), targeting a point 0.3 below its eye position.
            if (shooter instanceof LivingEntity living && living.m_6084_()
                    && living.m_9236_() == projectile.m_9236_()
                    && living.m_20280_(projectile) < 48.0D * 48.0D) {
                dir = living.m_146892_().m_82492_(0, 0.3D, 0).m_82546_(from);
            } else {
                // Otherwise the incoming velocity is reversed; if that velocity is near zero, a
                // direction taken from the player is used.
                dir = came.m_82556_() > 1.0E-6 ? came.m_82490_(-1) : player.m_20154_();
            }
            dir = dir.m_82541_();
            // Reassigns the projectile to the player, so hits from the reflected shot are credited
            // to them.
            projectile.m_5602_(player);
            if (projectile instanceof AbstractHurtingProjectile fireball) {
                fireball.m_20256_(dir.m_82490_(Math.max(0.8D, came.m_82553_())));
                // Fireballs keep at least 0.8 speed, and their three power fields are set to a
                // tenth of each direction component so they keep accelerating along the new path.
                fireball.f_36813_ = dir.f_82479_ * 0.1D;
                fireball.f_36814_ = dir.f_82480_ * 0.1D;
                fireball.f_36815_ = dir.f_82481_ * 0.1D;
            } else {
                projectile.m_20256_(dir.m_82490_(speed));
                if (projectile instanceof AbstractArrow arrow) {
                    // A reflected arrow cannot be picked up.
                    arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
                }
            }
            // Yaw comes from atan2(x, z) and pitch from y against the horizontal length: direction
            // (1, 0, 0) gives yaw 90 and pitch 0.
            projectile.m_146922_((float) Math.toDegrees(Math.atan2(dir.f_82479_, dir.f_82481_)));
            projectile.m_146926_((float) Math.toDegrees(Math.atan2(dir.f_82480_,
                    Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_))));
            projectile.f_19864_ = true;
        });
    }

    @SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the cooldown entry so LAST does not keep entries for departed players.
        LAST.remove(event.getEntity().m_20148_());
    }
}
