package com.example.mymod.RebirthSword.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ink silhouettes drawn over entities: short flashes on a live entity ({@link #flash}) and ghosts
 * left behind where a body was ({@link #ghost}).
 */
public final class RebirthSilhouette {

	/**
	 * at and life are in the same units as the now passed to draw.
	 */
	private record Flash(int entity, boolean dark, double at, float life) {}

	private static final List<Flash> FLASHES = new ArrayList<>();
	/**
	 * Compared by identity only. When the client level changes, flash clears both lists, because
	 * the stored entity ids belong to the old level.
	 */
	private static Object level;

	private RebirthSilhouette() {}

	/**
	 * Marks an entity for a flash. Ignored if the entity got one less than 10 seconds before,
	 * otherwise it replaces the entity's older flash.
	 */
	public static void flash(int entityId, boolean dark, double at, float life) {
		ClientLevel current = Minecraft.m_91087_().f_91073_;
		if (current != level) {
			level = current;
			FLASHES.clear();
			GHOSTS.clear();
		}
		// A new flash that starts before an existing one also counts as within 10 and is ignored.
		for (Flash f : FLASHES)
			if (f.entity == entityId && at - f.at < 10) return;
		FLASHES.removeIf(f -> f.entity == entityId);
		FLASHES.add(new Flash(entityId, dark, at, life));
	}

	/** One echo left behind: where a body was, which way it faced, and when it let go. */
	private record Ghost(int entity, Vec3 at, float yaw, double start, float life, float strength) {}
	private static final List<Ghost> GHOSTS = new ArrayList<>();

	public static void ghost(int entityId, Vec3 at, float yaw, double start, float life, float strength) {
		GHOSTS.add(new Ghost(entityId, at, yaw, start, life, strength));
		// Capped at 24 ghosts, dropping the oldest first.
		if (GHOSTS.size() > 24) GHOSTS.remove(0);
	}
	static void draw(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera,
			double now, float partial) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || (FLASHES.isEmpty() && GHOSTS.isEmpty())) return;
		EntityRenderDispatcher dispatcher = mc.m_91290_();
		// Shadows off across the whole pass: only the body itself is drawn in ink.
		dispatcher.m_114468_(false);
		try {
			Iterator<Flash> it = FLASHES.iterator();
			while (it.hasNext()) {
				Flash f = it.next();
				double age = now - f.at;
				// Expired flashes are removed even when their entity is gone. Flashes that have
				// not started yet are kept but not drawn.
				if (age > f.life) { it.remove(); continue; }
				if (age < 0) continue;
				Entity e = mc.f_91073_.m_6815_(f.entity);
			if (e == null || e.m_20145_()) continue;
			if (e == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;

			float k = (float) (age / f.life);
			// The dark flash holds full strength for a fifth of its life, then fades linearly.
			float a = f.dark ? (k < 0.20f ? 0.60f : 0.60f * (1 - (k - 0.20f) / 0.80f))
					: (float) Math.pow(1 - k, 2) * 0.38f;
			float c = f.dark ? 0.02f : 1f;
			double wx = Mth.m_14139_(partial, e.f_19790_, e.m_20185_()) - camera.f_82479_;
			double wy = Mth.m_14139_(partial, e.f_19791_, e.m_20186_()) - camera.f_82480_;
			double wz = Mth.m_14139_(partial, e.f_19792_, e.m_20189_()) - camera.f_82481_;
			float yaw = Mth.m_14179_(partial, e.f_19859_, e.m_146908_());
			// Every model-shaped render type goes to one ink-coloured sink, so the entity's own
			// textures and translucency play no part in the silhouette.
			float opacity = a;
			// A new sink is made for each entity, because each one carries its own colour and
			// opacity.
			MultiBufferSource ink = new Painted(buffers.m_6299_(RebirthFx.Types.SILHOUETTE), c, c, c, opacity);
			try {
				dispatcher.m_114384_(e, wx, wy, wz, yaw, partial, pose, ink, 0xF000F0);
			} catch (RuntimeException ignored) {
				// A renderer that fails here has nothing to add to a silhouette.
			}
			}
			drawGhosts(mc, dispatcher, pose, buffers, camera, now, partial);
		} finally {
			// Shadows are restored even if a renderer throws partway through.
			dispatcher.m_114468_(true);
		}
		buffers.m_109912_(RebirthFx.Types.SILHOUETTE);
	}

	/**
	 * Draws each ghost as the entity's own model, posed at the ghost's spot and facing and flattened
	 * to ink: a slightly larger red rim under a near-black body, fading out over the ghost's life.
	 */
	private static void drawGhosts(Minecraft mc, EntityRenderDispatcher dispatcher, PoseStack pose,
			MultiBufferSource.BufferSource buffers, Vec3 camera, double now, float partial) {
		Iterator<Ghost> it = GHOSTS.iterator();
		while (it.hasNext()) {
			Ghost g = it.next();
			double age = now - g.start;
			if (age > g.life) { it.remove(); continue; }
			if (age < 0 || mc.f_91073_ == null) continue;
			Entity e = mc.f_91073_.m_6815_(g.entity);
			// Only a living body can be posed for its ghost.
			if (!(e instanceof LivingEntity living)) continue;
			float k = (float) (age / g.life);
			// A ghost stays at full strength for 35% of its life and then fades linearly, scaled
			// by its strength.
			float a = (k < 0.35f ? 1f : 1 - (k - 0.35f) / 0.65f) * g.strength;
			// Drift slowly backwards along the facing as the ghost ages.
			float facing = g.yaw;
			// 0.035 per time unit, so after 20 units the ghost has slid 0.7 blocks back. The
			// multiplier turns degrees into radians.
			double drift = age * 0.035;
			double wx = g.at.f_82479_ + Mth.m_14031_(facing * 0.017453292F) * drift - camera.f_82479_;
			double wy = g.at.f_82480_ - camera.f_82480_;
			double wz = g.at.f_82481_ - Mth.m_14089_(facing * 0.017453292F) * drift - camera.f_82481_;
			// The live entity is briefly posed at the ghost's facing. Every field changed below
			// must be saved here and restored in finally, or the real entity would be drawn
			// turned.
			float[] saved = { living.f_20883_, living.f_20884_, living.f_20885_, living.f_20886_,
					living.m_146908_(), living.f_19859_, living.m_146909_(), living.f_19860_ };
			living.f_20885_ = living.f_20886_ = facing;
			living.f_20883_ = living.f_20884_ = facing;
			living.m_146922_(facing); living.f_19859_ = facing;
			living.m_146926_(0); living.f_19860_ = 0;
			try {
				// Red first, scaled slightly about the body's middle so it shows as a rim, then the
				// dark silhouette over it. Two passes because the sink carries one colour per pass;
				// the red rim only shows for full-strength ghosts.
				double mid = living.m_20206_() * 0.5;
				pose.m_85836_();
				try {
				// Translate to the body's middle, scale, then translate back, so the rim grows
				// evenly around the body and not around the camera.
				pose.m_85837_(wx, wy + mid, wz);
				pose.m_85841_(1.07f, 1.04f, 1.07f);
				pose.m_85837_(-wx, -(wy + mid), -wz);
				dispatcher.m_114384_(e, wx, wy, wz, facing, partial, pose,
						new Painted(buffers.m_6299_(RebirthFx.Types.SILHOUETTE),
								0.84f, 0.05f, 0.12f, 0.90f * a * (g.strength >= 0.9f ? 1 : 0)), 0xF000F0);
				} finally {
					pose.m_85849_();
				}
				// The red pass is drawn out before the dark pass is queued into the same buffer,
				// so the rim ends up underneath.
				buffers.m_109912_(RebirthFx.Types.SILHOUETTE);
				dispatcher.m_114384_(e, wx, wy, wz, facing, partial, pose,
						new Painted(buffers.m_6299_(RebirthFx.Types.SILHOUETTE), 0.02f, 0.02f, 0.025f, 0.94f * a),
						0xF000F0);
				buffers.m_109912_(RebirthFx.Types.SILHOUETTE);
			} catch (RuntimeException ignored) {
			} finally {
				living.f_20883_ = saved[0]; living.f_20884_ = saved[1];
				living.f_20885_ = saved[2]; living.f_20886_ = saved[3];
				living.m_146922_(saved[4]); living.f_19859_ = saved[5];
				living.m_146926_(saved[6]); living.f_19860_ = saved[7];
			}
		}
	}

	/**
	 * Turns whatever an entity asks a source for into the one thing this pass allows: model vertices
	 * drawn in ink, and everything else thrown away.
	 */
	private record Painted(VertexConsumer target, float r, float g, float b, float a)
			implements MultiBufferSource {
		@Override
		public VertexConsumer m_6299_(RenderType type) {
			String name = type.toString();
			// Matching is done on the render type's text name. Anything that is not a model type,
			// and any shadow or glint type, goes to Void.
			boolean model = (name.startsWith("RenderType[entity_")
					|| name.startsWith("RenderType[armor_cutout")
					|| name.startsWith("RenderType[item_entity"))
					&& !name.contains("shadow") && !name.contains("glint");
			return model ? new Flat(target, r, g, b, a) : Void.INSTANCE;
		}
	}

	private static final class Flat implements VertexConsumer {
		private final VertexConsumer target;
		private final float r, g, b, a;
		private double x, y, z;

		Flat(VertexConsumer target, float r, float g, float b, float a) {
			this.target = target;
			this.r = r;
			this.g = g;
			this.b = b;
			this.a = a;
		}

		@Override
		public VertexConsumer m_5483_(double x, double y, double z) {
			// The position is only stored here. It is written out together with the ink colour
			// when the vertex ends, and every other attribute is dropped.
			this.x = x;
			this.y = y;
			this.z = z;
			return this;
		}

		@Override
		public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
			return this;
		}

		@Override
		public VertexConsumer m_7421_(float u, float v) {
			return this;
		}

		@Override
		public VertexConsumer m_7122_(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer m_7120_(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer m_5601_(float x, float y, float z) {
			return this;
		}

		@Override
		public void m_5752_() {
			// The target only ever receives position and colour. The entity's own colour, texture,
			// light and normal never reach it.
			target.m_5483_(x, y, z).m_85950_(r, g, b, a).m_5752_();
		}

		/** The one-call vertex path: only the position is kept, in the pass's ink colour. */
		public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u,
				float v, int overlay, int light, float nx, float ny, float nz) {
			target.m_5483_(x, y, z).m_85950_(r, g, b, a).m_5752_();
		}

		@Override
		public void m_7404_(int red, int green, int blue, int alpha) {
		}

		@Override
		public void m_141991_() {
		}
	}

	/** Swallows every vertex: the entity's textured passes must draw nothing at all. */
	private static final class Void implements VertexConsumer {
		static final Void INSTANCE = new Void();

		@Override
		public VertexConsumer m_5483_(double x, double y, double z) {
			return this;
		}

		@Override
		public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
			return this;
		}

		@Override
		public VertexConsumer m_7421_(float u, float v) {
			return this;
		}

		@Override
		public VertexConsumer m_7122_(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer m_7120_(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer m_5601_(float x, float y, float z) {
			return this;
		}

		@Override
		public void m_5752_() {
		}

		@Override
		public void m_7404_(int red, int green, int blue, int alpha) {
		}

		@Override
		public void m_141991_() {
		}
	}
}
