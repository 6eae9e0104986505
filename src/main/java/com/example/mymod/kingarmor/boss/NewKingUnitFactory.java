/*
 * Builds encounter units on a server level: a boss, old-kingdom legion members (champions or
 * soldiers) and expedition members. Each is tagged with an encounter id, equipped, given
 * unbreakable gear and a health value derived from fixed numbers or a scale factor. Legion gear
 * comes from equip, which builds per-kind trimmed armor through trimmed and champion headgear
 * through createBanner. The puppet builders reuse equip but set no encounter id, attributes,
 * health or unbreakable tags. Every creator returns null when the entity type yields no instance,
 * so callers must check the result.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.level.Level;

public final class NewKingUnitFactory {
	private NewKingUnitFactory() {
	}

	/**
	 * attributeScale multiplies a fixed 500; at a scale of 1.5 the current health becomes 750,
	 * while the attribute base is whatever baseHealthForTarget(750) returns. configureEquipment
	 * runs before the unbreakable pass so that pass can tag the boss's gear.
	 */
	static NewKingBossEntity createBoss(ServerLevel level, UUID encounterId, double attributeScale) {
		NewKingBossEntity boss = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
		if (boss == null) {
			return null;
		}
		boss.setEncounterId(encounterId);
		boss.configureEquipment();
		makeEquipmentUnbreakable(boss);
		boss.m_6593_(null);
		boss.m_20340_(false);
		boss.m_21557_(true);
		boss.m_20331_(true);
		double health = 500.0D * attributeScale;
		boss.m_21051_(Attributes.f_22276_)
			.m_22100_(NewKingBossEntity.baseHealthForTarget(health));
		boss.m_21153_((float) health);
		return boss;
	}

	/**
	 * Soldiers get 25 health and a base of 0 for the last two attributes set below. Champions take
	 * championBaseHealth times the scale, so a JINJUN champion at scale 2 gets 940. equip must run
	 * before makeEquipmentUnbreakable, or the new gear would stay breakable.
	 */
	static OldKingdomLegionEntity createLegionMember(
		ServerLevel level,
		UUID encounterId,
		OldKingdomLegionKind kind,
		boolean champion,
		double attributeScale
	) {
		OldKingdomLegionEntity unit = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
		if (unit == null) {
			return null;
		}
		unit.setEncounterId(encounterId);
		unit.setLegionKind(kind);
		unit.setChampion(champion);
		unit.m_6593_(null);
		unit.m_20340_(false);
		unit.m_21530_();
		unit.m_21553_(false);
		unit.suppressEquipmentDrops();
		equip(level, unit, kind, champion);
		makeEquipmentUnbreakable(unit);
		// Only champions scale with the encounter multiplier; regular soldiers keep fixed health.
		double health = (champion ? championBaseHealth(kind) : 25.0D) * (champion ? attributeScale : 1.0D);
		unit.m_21051_(Attributes.f_22276_).m_22100_(health);
		unit.m_21051_(Attributes.f_22281_)
			.m_22100_(champion ? 1.0D : 1.0D);
		unit.m_21051_(Attributes.f_22284_).m_22100_(champion ? championBaseArmor(kind) : 0.0D);
		unit.m_21051_(Attributes.f_22285_).m_22100_(champion ? 2.0D : 0.0D);
		// Current health is set after the attribute base so both hold the same value.
		unit.m_21153_((float) health);
		return unit;
	}

	/**
	 * The switch has no default and covers every kind, so adding a kind breaks compilation here
	 * and in the other kind switches until each one is extended.
	 */
	static double championBaseHealth(OldKingdomLegionKind kind) {
		return switch (kind) {
			case JINJUN -> 470.0D;
			case YUESHEN, HUGUAN -> 340.0D;
		};
	}

	/**
	 * Unlike the switches, this check lets any new kind fall through to 4.0 without a compile
	 * error.
	 */
	static double championBaseArmor(OldKingdomLegionKind kind) {
		return kind == OldKingdomLegionKind.YUESHEN ? 1.0D : 4.0D;
	}

	/**
	 * The officer gets the expedition banner on the head and an extra offhand item. archer is
	 * tested before officer for the main hand, so an officer archer gets the archer weapon but
	 * still officer health. Health is 70 for an officer, otherwise 25 for an archer, otherwise 30.
	 */
	static ExpeditionLegionEntity createExpeditionMember(
		ServerLevel level,
		UUID encounterId,
		boolean officer,
		boolean archer
	) {
		ExpeditionLegionEntity unit = ModEntityTypes.EXPEDITION_LEGION.get().m_20615_(level);
		if (unit == null) {
			return null;
		}
		unit.setEncounterId(encounterId);
		unit.setCaptain(officer);
		unit.setArcher(archer);
		unit.m_6593_(null);
		unit.m_20340_(false);
		unit.m_21530_();
		unit.m_21553_(false);
		unit.suppressEquipmentDrops();
		unit.m_8061_(
			EquipmentSlot.HEAD,
			officer ? LegionBannerFactory.createExpeditionBanner() : new ItemStack(MyMod.KINGDOM_IRON_GUARD_HELMET.get())
		);
		unit.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGDOM_IRON_GUARD_CHESTPLATE.get()));
		unit.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGDOM_IRON_GUARD_LEGGINGS.get()));
		unit.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGDOM_IRON_GUARD_BOOTS.get()));
		unit.m_8061_(
			EquipmentSlot.MAINHAND,
			new ItemStack(archer ? Items.f_42411_ : officer ? Items.f_42386_ : Items.f_42383_)
		);
		if (officer) {
			unit.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
		}
		makeEquipmentUnbreakable(unit);
		double health = officer ? 70.0D : archer ? 25.0D : 30.0D;
		unit.m_21051_(Attributes.f_22276_).m_22100_(health);
		unit.m_21051_(Attributes.f_22281_).m_22100_(1.0D);
		unit.m_21153_((float) health);
		return unit;
	}

	/**
	 * Only kind, champion flag and gear are set here; the unit has no encounter id, changed
	 * attributes, set health or unbreakable tags.
	 */
	public static OldKingdomLegionEntity championPuppet(Level level, OldKingdomLegionKind kind) {
		OldKingdomLegionEntity unit = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
		if (unit == null) {
			return null;
		}
		unit.setLegionKind(kind);
		unit.setChampion(true);
		equip(level, unit, kind, true);
		return unit;
	}

	public static OldKingdomLegionEntity soldierPuppet(Level level, OldKingdomLegionKind kind, boolean banner) {
		OldKingdomLegionEntity unit = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
		if (unit == null) {
			return null;
		}
		unit.setLegionKind(kind);
		unit.setChampion(false);
		equip(level, unit, kind, false);
		// The legion look is only switched on for banner true; false leaves the entity's own
		// default.
		if (banner) {
			unit.setLegionLook(true);
		}
		return unit;
	}

	/**
	 * Champions get the kind's banner on the head, trimmed armor from one item set, an offhand
	 * item and a kind-specific weapon, then return early. Soldiers get a full trimmed set from
	 * another item set and one shared main-hand item.
	 */
	private static void equip(Level level, OldKingdomLegionEntity unit, OldKingdomLegionKind kind, boolean champion) {
		if (champion) {
			unit.m_8061_(EquipmentSlot.HEAD, createBanner(kind));
			unit.m_8061_(EquipmentSlot.CHEST, trimmed(level, Items.f_42481_, kind));
			unit.m_8061_(EquipmentSlot.LEGS, trimmed(level, Items.f_42482_, kind));
			unit.m_8061_(EquipmentSlot.FEET, trimmed(level, Items.f_42483_, kind));
			unit.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
			unit.m_21008_(
				InteractionHand.MAIN_HAND,
				new ItemStack(switch (kind) {
					case JINJUN -> MyMod.BLAZING_SUN.get();
					case YUESHEN -> MyMod.MOON_RITE.get();
					case HUGUAN -> MyMod.SPIRIT_FOX.get();
				})
			);
			return;
		}
		unit.m_8061_(EquipmentSlot.HEAD, trimmed(level, Items.f_42468_, kind));
		unit.m_8061_(EquipmentSlot.CHEST, trimmed(level, Items.f_42469_, kind));
		unit.m_8061_(EquipmentSlot.LEGS, trimmed(level, Items.f_42470_, kind));
		unit.m_8061_(EquipmentSlot.FEET, trimmed(level, Items.f_42471_, kind));
		unit.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
	}

	/**
	 * The trim material and pattern are both picked by kind and resolved through the level's
	 * registry access, so every piece a unit wears shares one trim.
	 */
	private static ItemStack trimmed(Level level, Item item, OldKingdomLegionKind kind) {
		RegistryAccess registries = level.m_9598_();
		Registry<TrimMaterial> materials = registries.m_175515_(Registries.f_266076_);
		Registry<TrimPattern> patterns = registries.m_175515_(Registries.f_266063_);
		ResourceKey<TrimMaterial> material = switch (kind) {
			case JINJUN -> TrimMaterials.f_265937_;
			case YUESHEN -> TrimMaterials.f_265872_;
			case HUGUAN -> TrimMaterials.f_265870_;
		};
		ResourceKey<TrimPattern> pattern = switch (kind) {
			case JINJUN -> TrimPatterns.f_276573_;
			case YUESHEN -> TrimPatterns.f_265866_;
			case HUGUAN -> TrimPatterns.f_266091_;
		};
		Holder<TrimMaterial> materialHolder = materials.m_246971_(material);
		Holder<TrimPattern> patternHolder = patterns.m_246971_(pattern);
		// item must be an ArmorItem, or this cast throws ClassCastException.
		ItemStack stack = new ItemStack((ArmorItem) item);
		ArmorTrim.m_266570_(
			registries,
			stack,
			new ArmorTrim(materialHolder, patternHolder)
		);
		return stack;
	}

	/**
	 * The base item and three pattern layers all depend on kind. Layers are appended in order, so
	 * the first one is drawn beneath the later ones.
	 */
	static ItemStack createBanner(OldKingdomLegionKind kind) {
		ItemStack banner = new ItemStack(switch (kind) {
			case JINJUN -> Items.f_42664_;
			case YUESHEN -> Items.f_42671_;
			case HUGUAN -> Items.f_42660_;
		});
		ListTag patterns = new ListTag();
		addPattern(patterns, "gra", switch (kind) {
			case JINJUN -> DyeColor.ORANGE;
			case YUESHEN -> DyeColor.LIGHT_BLUE;
			case HUGUAN -> DyeColor.BROWN;
		});
		addPattern(patterns, "mc", switch (kind) {
			case JINJUN -> DyeColor.RED;
			case YUESHEN -> DyeColor.WHITE;
			case HUGUAN -> DyeColor.BLACK;
		});
		addPattern(patterns, switch (kind) {
			case JINJUN -> "flo";
			case YUESHEN -> "moj";
			case HUGUAN -> "cre";
		}, switch (kind) {
			case JINJUN -> DyeColor.ORANGE;
			case YUESHEN -> DyeColor.LIGHT_GRAY;
			case HUGUAN -> DyeColor.BROWN;
		});
		// The list is stored under BlockEntityTag.Patterns in the stack's tag, which is where
		// banner items keep their layers.
		banner.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
		return banner;
	}

	/**
	 * Each layer is a compound holding a string Pattern id and an int Color taken from the dye.
	 */
	private static void addPattern(ListTag patterns, String id, DyeColor color) {
		CompoundTag pattern = new CompoundTag();
		pattern.m_128359_("Pattern", id);
		pattern.m_128405_("Color", color.m_41060_());
		patterns.add(pattern);
	}

	/**
	 * Walks every equipment slot and sets Unbreakable on stacks that pass both checks, skipping
	 * empty slots. It only reaches gear present at call time, so it must run after equipping.
	 */
	private static void makeEquipmentUnbreakable(LivingEntity entity) {
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack stack = entity.m_6844_(slot);
			if (!stack.m_41619_() && stack.m_41763_()) {
				stack.m_41784_().m_128379_("Unbreakable", true);
			}
		}
	}
}
