/*
 * Provides the damage math for Royal weapons and the King. It clamps raw numbers to finite
 * non-negative floats, picks a damage source by encounter state, and splits or scales damage for
 * the arena King. In the LONE_KING phase, fixed() scales damage by how much the Conquest and
 * Malice modifiers raise attack. It caches that ratio per boss per tick. The armor helpers add a
 * temporary armor modifier around one damage callback and remove it afterwards.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/** Damage rules for the Royal weapons and the King. */
public final class RoyalDamage {
	/**
	 * The scaling ratio computed for a boss, with the game tick it was computed on.
	 */
	private record Growth(long tick, double factor) {
	}

	private static final UUID CONQUEST = UUID.fromString("7737e9b0-2d59-463d-a527-0828345514db");
	private static final UUID MALICE = UUID.fromString("d5ee3aa7-1f6f-786b-5c0c-2a0344b828c5");
	/**
	 * Weak keys let a removed boss drop out of the cache. Each boss keeps only its latest tick's
	 * ratio.
	 */
	private static final Map<NewKingBossEntity, Growth> GROWTH = new WeakHashMap<>();

	private RoyalDamage() {
	}

	public static float panel(LivingEntity actor) {
		return safe(actor.m_21133_(Attributes.f_22281_));
	}

	public static DamageSource magicSource(LivingEntity actor) {
		// arena is true only for a boss-faction actor whose encounter exists and is a sandbox.
		boolean arena = actor instanceof BossFactionEntity faction && faction.getEncounterId() != null
				&& NewKingEncounterManager.encounter(faction.getEncounterId())
				.map(NewKingEncounter::isSandbox).orElse(false);
		// The m_269104_(actor, actor) source is used in a sandbox encounter or for a King in
		// LONE_KING. Every other case uses m_269425_().
		return !arena && (!(actor instanceof NewKingBossEntity king)
				|| king.getEncounterPhase() != NewKingEncounterPhase.LONE_KING)
				? actor.m_269291_().m_269425_()
				: actor.m_269291_().m_269104_(actor, actor);
	}

	static float safe(double value) {
		// NaN, infinities, zero and negatives become 0. Larger values are capped, so 1e40 gives
		// Float.MAX_VALUE.
		return Double.isFinite(value) && value > 0.0 ? (float) Math.min(value, Float.MAX_VALUE) : 0.0f;
	}

	static float victoryIncoming(float amount, boolean active, boolean trueDamage) {
		// Cuts non-true damage to a tenth while active, so 20 becomes 2.
		return active && !trueDamage ? amount * 0.10f : amount;
	}

	public static boolean arenaKing(LivingEntity actor) {
		return actor instanceof NewKingBossEntity king
				&& king.getEncounterId() != null
				&& EmberArena.isArenaEncounter(king.getEncounterId());
	}

	public static float keptMagic(LivingEntity actor, float magic) {
		// keptMagic and madePhysical split an arena King's magic in half, so 8 magic becomes 4
		// magic plus 4 physical. Elsewhere the result is 8 and 0.
		return arenaKing(actor) ? magic * 0.50f : magic;
	}

	public static float madePhysical(LivingEntity actor, float magic) {
		return arenaKing(actor) ? magic * 0.50f : 0.0f;
	}

	public static float fixed(LivingEntity actor, float original) {
		if (!(actor instanceof NewKingBossEntity boss)
				|| boss.getEncounterPhase() != NewKingEncounterPhase.LONE_KING) {
			return original;
		}
		long tick = boss.m_9236_().m_46467_();
		Growth cached = GROWTH.get(boss);
		// A second call in the same tick reuses the cached ratio instead of rebuilding the
		// modifier map.
		if (cached != null && cached.tick() == tick) {
			return safe(original * cached.factor());
		}
		AttributeInstance attack = boss.m_21051_(Attributes.f_22281_);
		if (attack == null) {
			return original;
		}
		// Rebuild the attack value as if holding exactly one Blazing Sun, then compare it with the
		// same value without the Conquest and Malice modifiers.
		Set<UUID> held = new HashSet<>();
		boss.m_21205_().m_41638_(EquipmentSlot.MAINHAND)
				.get(Attributes.f_22281_).forEach(m -> held.add(m.m_22209_()));
		// The map is keyed by UUID, so the Blazing Sun modifiers replace any same-UUID entry and
		// count only once.
		Map<UUID, AttributeModifier> canonical = new HashMap<>();
		attack.m_22122_().forEach(m -> {
			if (!held.contains(m.m_22209_())) {
				canonical.put(m.m_22209_(), m);
			}
		});
		new ItemStack(MyMod.BLAZING_SUN.get()).m_41638_(EquipmentSlot.MAINHAND)
				.get(Attributes.f_22281_).forEach(m -> canonical.put(m.m_22209_(), m));
		double current = evaluate(attack.m_22115_(), canonical.values(), false);
		double baseline = evaluate(attack.m_22115_(), canonical.values(), true);
		// For example, base 10 with Conquest at +0.5 total gives current 15 and baseline 10. The
		// factor is 1.5, so an original 6 becomes 9. A baseline of 0 or below leaves the factor at
		// 1.
		double factor = baseline > 0.0 ? current / baseline : 1.0;
		GROWTH.put(boss, new Growth(tick, factor));
		return safe(original * factor);
	}

	static double evaluate(double base, Collection<AttributeModifier> mods,
						   boolean baseline) {
		double additions = 0.0;
		double multiplyBase = 0.0;
		double total = 1.0;
		for (AttributeModifier m : mods) {
			// In baseline mode, the Conquest and Malice modifiers are skipped.
			if (baseline && (m.m_22209_().equals(CONQUEST) || m.m_22209_().equals(MALICE))) {
				continue;
			}
			switch (m.m_22217_()) {
				case ADDITION -> additions += m.m_22218_();
				case MULTIPLY_BASE -> multiplyBase += m.m_22218_();
				case MULTIPLY_TOTAL -> total *= 1.0 + m.m_22218_();
			}
		}
		// For example, base 10, +2 addition, 0.5 multiply-base and 0.2 multiply-total give 12 ×
		// 1.5 × 1.2 = 21.6.
		return (base + additions) * (1.0 + multiplyBase) * total;
	}

	/**
	 * Royal Victory's own contact uses the target's ordinary armor rules, but sees only half of its
	 * armor value. This is deliberately temporary and does not alter any other replicated attribute.
	 */
	public static boolean withHalfArmor(LivingEntity target, BooleanSupplier damage) {
		AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
		return withHalfArmor(armor, damage);
	}

	static boolean withHalfArmor(AttributeInstance armor, BooleanSupplier damage) {
		// A target without an armor attribute takes the damage unchanged.
		if (armor == null) {
			return damage.getAsBoolean();
		}
		// A re-entrant or overlapping use must not stack the penetration twice.
		if (armor.m_22111_(PENETRATION) != null) {
			return damage.getAsBoolean();
		}
		// The -0.50 multiply-total modifier halves the armor value.
		armor.m_22118_(new AttributeModifier(PENETRATION,
				"Royal Victory penetration", -0.50,
				AttributeModifier.Operation.MULTIPLY_TOTAL));
		try {
			return damage.getAsBoolean();
		} finally {
			armor.m_22120_(PENETRATION);
		}
	}

	/**
	 * This UUID is distinct from PIERCING, so the two helpers never collide on one modifier.
	 */
	private static final UUID PENETRATION = UUID.fromString("dd816f35-d041-47a5-a65e-a17a58a281e4");

	/** A temporary fractional armor pierce around a single damage call. */
	public static boolean withArmorPierced(LivingEntity target, double fraction,
										   BooleanSupplier damage) {
		AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
		// A fraction of 0.3 leaves 70% of the armor. A second overlapping pierce is not stacked.
		if (armor == null || armor.m_22111_(PIERCING) != null) {
			return damage.getAsBoolean();
		}
		armor.m_22118_(new AttributeModifier(PIERCING, "Fox snipe piercing",
				-fraction, AttributeModifier.Operation.MULTIPLY_TOTAL));
		try {
			return damage.getAsBoolean();
		} finally {
			armor.m_22120_(PIERCING);
		}
	}

	private static final UUID PIERCING = UUID.fromString("3f0c4b8a-91d2-4c57-b6e3-2a8d7e5f1c90");
}
