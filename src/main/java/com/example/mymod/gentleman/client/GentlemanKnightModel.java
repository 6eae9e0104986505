package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;

/**
 * The Gentleman knight built from its rig: idle and walk clips by look, and the current move's
 * clip (named after the move) at the move's time. The plate overlays copy its pose by bone name,
 * and lanceTip moves a pose stack to the lance's tip bone.
 */
public final class GentlemanKnightModel extends HierarchicalModel<GentlemanKnightEntity> {

    /** The chain from the root to the lance, as the codex's legend walks it. */
    private static final List<String> LANCE_CHAIN = List.of("waist", "torso", "right_arm", "lance");
    private static final String LANCE_TIP = "lance_tip";
    private static final Vector3f CACHE = new Vector3f();

    private final ModelPart root;
    private final Map<String, AnimationDefinition> animations;
    /** Bone names whose pose the overlays copy. */
    private final Set<String> bones = new LinkedHashSet<>();

    public GentlemanKnightModel(RigLoader.Rig rig) {
        super(RenderType::m_110452_);
        this.root = rig.layer().m_171564_();
        this.animations = rig.animations();
        bones.addAll(LANCE_CHAIN);
        bones.addAll(List.of("head", "left_arm", "right_leg", "left_leg", LANCE_TIP));
        bones.addAll(rig.looks().keySet());
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    private static Optional<ModelPart> child(ModelPart root, String name) {
        return root.m_171331_().filter(part -> part.m_233562_(name)).findFirst().map(part -> part.m_171324_(name));
    }

    @Override
    public void m_6973_(GentlemanKnightEntity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        root.m_171331_().forEach(ModelPart::m_233569_);
        String look = entity.look().name().toLowerCase(Locale.ROOT);
        KnightMove move = entity.move();
        float partial = ageInTicks - entity.f_19797_;
        if (move != KnightMove.NONE && animations.containsKey(move.name().toLowerCase(Locale.ROOT))) {
            play(move.name().toLowerCase(Locale.ROOT), (long) (entity.moveSeconds(partial) * 1000F));
        } else {
            play("idle_" + look, (long) (ageInTicks * 50F));
            AnimationDefinition walk = animations.get("walk");
            if (walk != null) this.m_267799_(walk, limbSwing, limbSwingAmount, 1.6F, 1.7F);
        }
    }

    private void play(String name, long millis) {
        AnimationDefinition definition = animations.get(name);
        if (definition != null) KeyframeAnimations.m_232319_(this, definition, millis, 1F, CACHE);
    }

    /** Copies every named bone's pose onto the same-named bone of another model. */
    public void copyPoseTo(HierarchicalModel<GentlemanKnightEntity> other) {
        other.m_142109_().m_104315_(root);
        for (String name : bones) {
            Optional<ModelPart> from = child(root, name);
            Optional<ModelPart> to = child(other.m_142109_(), name);
            if (from.isPresent() && to.isPresent()) to.get().m_104315_(from.get());
        }
    }

    /** Moves the pose from the model's origin to the lance tip (or the lance's end when the rig has no tip bone). */
    public void lanceTip(PoseStack pose) {
        ModelPart at = root;
        at.m_104299_(pose);
        for (String name : LANCE_CHAIN) {
            Optional<ModelPart> next = child(at, name);
            if (next.isEmpty()) return;
            at = next.get();
            at.m_104299_(pose);
        }
        child(at, LANCE_TIP).ifPresent(tip -> tip.m_104299_(pose));
    }
}
