package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Humanoids astride a cavalry horse are posed in mount posture; bodies
 * on foot may instead take a staged, art or moon-rite pose. The king is
 * exempt from all of these.
 */
public final class CavalryRiders {

    private CavalryRiders() {}

    /**
     * Weak keys let an entry go once its entity is no longer referenced. An entity has a solve
     * only while pose() last posed it, because the entry is removed as soon as no pose applies.
     */
    private static final Map<LivingEntity, KingChoreo.Solve> SOLVES =
            new WeakHashMap<>();

    /**
     * Last sampled ride pose, fed back so the ride carries on from where it stopped. Nothing here
     * removes entries on dismount.
     */
    private static final Map<LivingEntity, KingChoreo.Pose> LAST =
            new WeakHashMap<>();

    /**
     * Render time of each entity's last solve, read by fresh(). It is not cleared when the pose
     * ends.
     */
    private static final Map<LivingEntity, Double> STAMPS =
            new WeakHashMap<>();

    /** Models that have been posed, so one leaving its pose is put back
     *  to rest. */
    private static final Set<HumanoidModel<?>> POSED =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static boolean rides(LivingEntity entity) {
        if (entity instanceof NewKingBossEntity) return false;
        return entity.m_20202_() instanceof AbstractHorse horse
                && KingCavalryFx.cavalryMount(horse);
    }

    public static void pose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Partial tick, clamped to 0..1. Example: ageInTicks 120.4 against a counter of 120 gives
        // 0.4.
        float pt = Mth.m_14036_(ageInTicks - entity.f_19797_, 0f, 1f);
        // ageInTicks == 0 marks preview renders — no choreography
        // during them.
        boolean ride = ageInTicks != 0f && rides(entity);
        // Arena bodies may get a staged pose.
        KingChoreo.Pose stage = (ageInTicks != 0f && !(entity instanceof NewKingBossEntity))
                ? ArenaPoses.staged(entity) : null;
        // A staged pose overrides riding.
        if (stage != null) ride = false;
        // Precedence is staged, then art, then moon rite. The king and preview renders get none of
        // them.
        KingChoreo.Pose art = stage != null ? stage
                : (ageInTicks != 0f && !ride && !(entity instanceof NewKingBossEntity))
                ? LegionArtPoses.sample(entity, pt) : null;
        KingChoreo.Pose pose = art != null ? art
                : (ageInTicks != 0f && !ride && !(entity instanceof NewKingBossEntity))
                ? MoonRitePoses.sample(entity, pt) : null;
        // With no pose, dropping the solve stops the weapon layer and drawsWeapon(). Only models
        // this class posed are reset, so other models keep their own pose.
        if (!ride && pose == null) {
            SOLVES.remove(entity);
            if (POSED.remove(model)) {
                model.f_102810_.f_104202_ = 0f;
                model.f_102808_.f_104202_ = 0f;
                model.f_102809_.m_104315_(model.f_102808_); // hat follows the head
            }
            return;
        }
        POSED.add(model);
        KingChoreo.Weapon weapon = KingChoreo.Weapon.of(entity.m_21205_());
        KingChoreo.Solve solve;
        if (ride) {
            // The keyframed ride, continued from the last sampled pose.
            KingChoreo.Pose rp = KingRide.sample(entity, pt, LAST.get(entity));
            LAST.put(entity, rp);
            // Halberds and empty hands take the rider's halberd grip;
            // any other weapon keeps its own.
            KingChoreo.Weapon rw = weapon != null && weapon != KingChoreo.Weapon.HALBERD
                    ? weapon : KingChoreo.Weapon.RIDER_HALBERD;
            solve = KingChoreo.solve(rp, rw);
            KingChoreo.applyTo(model, solve, true, true);
        } else {
            // Only art poses keep the held weapon.
            KingChoreo.Weapon held = art != null ? weapon : null;
            // Outside an art, held is always null, so the body takes a sabre.
            KingChoreo.Weapon w = held != null ? held
                    : KingChoreo.Weapon.SABRE; // nothing held
            if (held == KingChoreo.Weapon.HALBERD) w = KingChoreo.Weapon.RIDER_HALBERD;
            solve = KingChoreo.solve(pose, w);
            KingChoreo.applyTo(model, solve, art != null, false);
        }
        SOLVES.put(entity, solve);
        // Stamp the frame with its render time: game time plus partial tick.
        STAMPS.put(entity, (double) entity.m_9236_().m_46467_() + pt);
    }

    public static boolean drawsWeapon(LivingEntity entity) {
        // Only a held item on a posed body is drawn by the layer.
        return !entity.m_21205_().m_41619_() && SOLVES.containsKey(entity);
    }

    public static boolean keepsOffhand(LivingEntity entity) {
        // A posed body on foot that is performing an art keeps its offhand.
        return SOLVES.containsKey(entity) && !rides(entity)
                && LegionArts.performing(entity) != null;
    }

    /** The current solves, keyed by entity. */
    static Map<LivingEntity, KingChoreo.Solve> solves() {
        return SOLVES;
    }

    /** Whether the entity's solve was stamped within 0.75 ticks of now. */
    static boolean fresh(LivingEntity entity, double now) {
        Double at = STAMPS.get(entity);
        // Example: a stamp of 1000.4 is fresh at 1001.0 (0.6 apart) but stale at 1001.2 (0.8
        // apart).
        return at != null && Math.abs(now - at) < 0.75;
    }

    static float scale(LivingEntity entity) {
        // 15/16 = 0.9375.
        if (entity instanceof Player) return 15f / 16f;
        // Champions stand larger.
        if (entity instanceof OldKingdomLegionEntity legion && legion.isChampion())
            return 1.1f;
        return 1f;
    }

    /** Draws the held item at the solved hand, oriented along the
     *  weapon basis. */
    static final class Layer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {

        Layer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                           T entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            KingChoreo.Solve s = SOLVES.get(entity);
            // Returning before the push keeps the push/pop pair balanced.
            if (s == null || entity.m_21205_().m_41619_() || entity.m_20145_())
                return;
            KingChoreo.Weapon w = s.weapon();
            pose.m_85836_();
            // Move to the hand, orient along the weapon basis, then put
            // the item's grip point on the hand.
            pose.m_252880_(-s.hand().x / 16f, -s.hand().y / 16f, -s.hand().z / 16f);
            Matrix3f basis = KingChoreo.weaponBasis(s);
            // The basis goes into both the pose and the normal matrix, so lighting turns with the
            // item.
            pose.m_85850_().m_252922_().mul(new Matrix4f(basis));
            pose.m_85850_().m_252943_().mul(basis);
            // Scaling comes before the grip offset, so the grip is measured in scaled item units.
            pose.m_85841_(w.scale, w.scale, w.scale);
            Vector3f grip = w.itemPoint(s.slide());
            pose.m_252880_(-grip.x, -grip.y, -grip.z);
            Minecraft.m_91087_().m_91291_().m_269491_(
                    entity, entity.m_21205_(), ItemDisplayContext.NONE,
                    false, pose, buffers, entity.m_9236_(), light,
                    OverlayTexture.f_118083_, entity.m_19879_());
            pose.m_85849_();
        }
    }

    /**
     * The mod-bus subscription is needed because AddLayers is posted on the mod bus. The modid
     * must match the mod's id for registration to happen.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            KingBardingLayer.addTo(event);
            // Every player skin gets the weapon layer.
            for (String skin : event.getSkins()) {
                LivingEntityRenderer renderer = event.getSkin(skin);
                if (renderer == null) continue;
                renderer.m_115326_(new Layer<>(renderer));
            }
            // Humanoid mob renderers get it too.
            var riders = new EntityType<?>[] {
                    EntityType.f_20524_,
                    EntityType.f_20497_,
                    EntityType.f_20481_,
                    ModEntityTypes.OLD_KINGDOM_LEGION.get()
            };
            for (var type : riders) {
                LivingEntityRenderer renderer = event.getRenderer(type);
                if (renderer == null) continue;
                // The layer is added only where the model is a HumanoidModel, the type pose()
                // works on.
                if (renderer.m_7200_() instanceof HumanoidModel<?>)
                    renderer.m_115326_(new Layer<>(renderer));
            }
        }
    }
}
