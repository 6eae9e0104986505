/*
 * Turns a damage event on a training dummy into a Resolved pair of a stable id and a display name.
 * resolve tries sources in a fixed order and stops at the first match. The order is: the id
 * TrainingDamageContext holds for the owner's m_20148_ value, then a mark on the source's
 * entities, then a marked lightning bolt near the target, then the damage type, then a
 * fantasyweapons projectile, then the owner's m_21205_ stack, and finally "generic". Ids that come
 * from the context or from marks go through known, which looks them up in KNOWN to find a message
 * key. KNOWN is immutable and shared by every call.
 */
package com.example.mymod.kingarmor.boss.training;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class TrainingDamageNames {
    /**
     * Every value is its key with "training.damage." in front, e.g. "lance.court" maps to
     * "training.damage.lance.court". Ids not listed here still resolve, just without a key.
     * Map.ofEntries throws when the class loads if a key appears twice, so a new entry must use an
     * id not already present.
     */
    private static final Map<String, String> KNOWN = Map.ofEntries(
            Map.entry("skill.baoshi.requital", "training.damage.baoshi.requital"),
            Map.entry("guanlan.slash.1", "training.damage.guanlan.slash.1"),
            Map.entry("guanlan.slash.2", "training.damage.guanlan.slash.2"),
            Map.entry("guanlan.slash.3", "training.damage.guanlan.slash.3"),
            Map.entry("guanlan.counter", "training.damage.guanlan.counter"),
            Map.entry("guanlan.heaven", "training.damage.guanlan.heaven"),
            Map.entry("skill.kersain.causality", "training.damage.kersain.causality"),
            Map.entry("victory.sweep", "training.damage.victory.sweep"),
            Map.entry("victory.holy_wave", "training.damage.victory.holy_wave"),
            Map.entry("victory.ultimate", "training.damage.victory.ultimate"),
            Map.entry("victory.ultimate.physical", "training.damage.victory.ultimate.physical"),
            Map.entry("victory.ultimate.magic", "training.damage.victory.ultimate.magic"),
            Map.entry("victory.scar", "training.damage.victory.scar"),
            Map.entry("celestial_rift.combo.1", "training.damage.celestial_rift.combo.1"),
            Map.entry("celestial_rift.combo.2", "training.damage.celestial_rift.combo.2"),
            Map.entry("celestial_rift.combo.3", "training.damage.celestial_rift.combo.3"),
            Map.entry("celestial_rift.combo.4", "training.damage.celestial_rift.combo.4"),
            Map.entry("celestial_rift.dimensional", "training.damage.celestial_rift.dimensional"),
            Map.entry("celestial_rift.dimensional.physical", "training.damage.celestial_rift.dimensional.physical"),
            Map.entry("celestial_rift.dimensional.magic", "training.damage.celestial_rift.dimensional.magic"),
            Map.entry("celestial_rift.dimensional.burst", "training.damage.celestial_rift.dimensional.burst"),
            Map.entry("celestial_rift.shadow", "training.damage.celestial_rift.shadow"),
            Map.entry("rebirth.strike.1", "training.damage.rebirth.strike.1"),
            Map.entry("rebirth.strike.2", "training.damage.rebirth.strike.2"),
            Map.entry("rebirth.strike.3", "training.damage.rebirth.strike.3"),
            Map.entry("rebirth.strike.4", "training.damage.rebirth.strike.4"),
            Map.entry("rebirth.cast", "training.damage.rebirth.cast"),
            Map.entry("rebirth.rain", "training.damage.rebirth.rain"),
            Map.entry("rebirth.rain.arc", "training.damage.rebirth.rain.arc"),
            Map.entry("rebirth.return", "training.damage.rebirth.return"),
            Map.entry("judgment.strike.1", "training.damage.judgment.strike.1"),
            Map.entry("judgment.strike.2", "training.damage.judgment.strike.2"),
            Map.entry("judgment.strike.3", "training.damage.judgment.strike.3"),
            Map.entry("judgment.strike.4", "training.damage.judgment.strike.4"),
            Map.entry("judgment.verdict.bolt", "training.damage.judgment.verdict.bolt"),
            Map.entry("judgment.storm", "training.damage.judgment.storm"),
            Map.entry("judgment.storm.plant", "training.damage.judgment.storm.plant"),
            Map.entry("judgment.storm.wind", "training.damage.judgment.storm.wind"),
            Map.entry("judgment.storm.bolt", "training.damage.judgment.storm.bolt"),
            Map.entry("judgment.storm.close", "training.damage.judgment.storm.close"),
            Map.entry("judgment.charge.spin", "training.damage.judgment.charge.spin"),
            Map.entry("execution", "training.damage.execution"),
            Map.entry("ying_jie.combo.1", "training.damage.ying_jie.combo.1"),
            Map.entry("ying_jie.combo.2", "training.damage.ying_jie.combo.2"),
            Map.entry("ying_jie.combo.3", "training.damage.ying_jie.combo.3"),
            Map.entry("ying_jie.combo.4", "training.damage.ying_jie.combo.4"),
            Map.entry("ying_jie.falling_star", "training.damage.ying_jie.falling_star"),
            Map.entry("ying_jie.bing_jie", "training.damage.ying_jie.bing_jie"),
            Map.entry("ying_jie.xuandu", "training.damage.ying_jie.xuandu"),
            Map.entry("ying_jie.xuandu.impact", "training.damage.ying_jie.xuandu.impact"),
            Map.entry("ying_jie.daluo", "training.damage.ying_jie.daluo"),
            Map.entry("ying_jie.daluo.traverse", "training.damage.ying_jie.daluo.traverse"),
            Map.entry("ying_jie.daluo.arrival", "training.damage.ying_jie.daluo.arrival"),
            Map.entry("ying_jie.daluo.direct", "training.damage.ying_jie.daluo.direct"),
            Map.entry("ying_jie.daluo.rain", "training.damage.ying_jie.daluo.rain"),
            Map.entry("ying_jie.daluo.tribulation", "training.damage.ying_jie.daluo.tribulation"),
            Map.entry("ying_jie.daluo.return", "training.damage.ying_jie.daluo.return"),
            Map.entry("golden_rush.hymn", "training.damage.golden_rush.hymn"),
            Map.entry("golden_rush.dash", "training.damage.golden_rush.dash"),
            Map.entry("golden_rush.dash.physical", "training.damage.golden_rush.dash.physical"),
            Map.entry("golden_rush.dash.brand", "training.damage.golden_rush.dash.brand"),
            Map.entry("golden_rush.pursuit", "training.damage.golden_rush.pursuit"),
            Map.entry("celestial_downfall.obliteration", "training.damage.celestial_downfall.obliteration"),
            Map.entry("celestial_downfall.obliteration.physical", "training.damage.celestial_downfall.obliteration.physical"),
            Map.entry("celestial_downfall.obliteration.true", "training.damage.celestial_downfall.obliteration.true"),
            Map.entry("ochokochi.war_stomp", "training.damage.ochokochi.war_stomp"),
            Map.entry("ochokochi.shockwave", "training.damage.ochokochi.shockwave"),
            Map.entry("superlight.light_arrow", "training.damage.superlight.light_arrow"),
            Map.entry("superlight.chain", "training.damage.superlight.chain"),
            Map.entry("superlight.teleport_impact", "training.damage.superlight.teleport_impact"),
            Map.entry("thunder_trident.impact", "training.damage.thunder_trident.impact"),
            Map.entry("thunder_trident.impact.wave", "training.damage.thunder_trident.impact.wave"),
            Map.entry("thunder_trident.impact.direct", "training.damage.thunder_trident.impact.direct"),
            Map.entry("thunder_trident.explosion", "training.damage.thunder_trident.explosion"),
            Map.entry("thunder_trident.lightning", "training.damage.thunder_trident.lightning"),
            Map.entry("tianshu.l1", "training.damage.tianshu.l1"),
            Map.entry("tianshu.l2", "training.damage.tianshu.l2"),
            Map.entry("tianshu.r", "training.damage.tianshu.r"),
            Map.entry("tianshu.r1", "training.damage.tianshu.r1"),
            Map.entry("tianshu.r2", "training.damage.tianshu.r2"),
            Map.entry("tianshu.r3", "training.damage.tianshu.r3"),
            Map.entry("tianshu.r4", "training.damage.tianshu.r4"),
            Map.entry("tianshu.guardian", "training.damage.tianshu.guardian"),
            Map.entry("tianshu.guardian.physical", "training.damage.tianshu.guardian.physical"),
            Map.entry("tianshu.guardian.magic", "training.damage.tianshu.guardian.magic"),
            Map.entry("tianshu.formation", "training.damage.tianshu.formation"),
            Map.entry("tianshu.formation.physical", "training.damage.tianshu.formation.physical"),
            Map.entry("tianshu.formation.magic", "training.damage.tianshu.formation.magic"),
            Map.entry("tianshu.formation.resonance", "training.damage.tianshu.formation.resonance"),
            Map.entry("tianshu.execution", "training.damage.tianshu.execution"),
            Map.entry("tianshu.exorcising_formation", "training.damage.tianshu.exorcising_formation"),
            Map.entry("lance.swing", "training.damage.lance.swing"),
            Map.entry("lance.swing.flick", "training.damage.lance.swing.flick"),
            Map.entry("lance.swing.return", "training.damage.lance.swing.return"),
            Map.entry("lance.swing.twirl", "training.damage.lance.swing.twirl"),
            Map.entry("lance.swing.thrust", "training.damage.lance.swing.thrust"),
            Map.entry("lance.swing.grand_spin", "training.damage.lance.swing.grand_spin"),
            Map.entry("lance.swing.plant", "training.damage.lance.swing.plant"),
            Map.entry("lance.ride", "training.damage.lance.ride"),
            Map.entry("lance.ride.sweep", "training.damage.lance.ride.sweep"),
            Map.entry("lance.ride.slam", "training.damage.lance.ride.slam"),
            Map.entry("lance.ride.kick", "training.damage.lance.ride.kick"),
            Map.entry("lance.garden", "training.damage.lance.garden"),
            Map.entry("lance.court", "training.damage.lance.court"),
            Map.entry("lance.court.wave", "training.damage.lance.court.wave"),
            Map.entry("lance.court.finale", "training.damage.lance.court.finale"),
            Map.entry("lance.court.plant", "training.damage.lance.court.plant"));

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private TrainingDamageNames() {}

    /**
     * Each step returns as soon as it finds a name, so an earlier match hides later ones: a hit
     * with an id set in the context is named by that id even if it came from a marked projectile.
     * owner is dereferenced on the first line, so it cannot be null; target may be null, which
     * only skips the lightning search.
     */
    public static Resolved resolve(DamageSource source, ServerPlayer owner, LivingEntity target) {
        String explicit = TrainingDamageContext.current(owner.m_20148_());
        // A non-blank context id set for this owner wins over everything the DamageSource carries.
        if (!explicit.isBlank()) return known(explicit);

        // The mark on the direct entity is checked before the one on m_7639_, so a marked
        // projectile names the hit even when m_7639_ is marked too. isBlank is called on each
        // result, so markedEntitySource is relied on to return an empty string, not null, when
        // there is no mark.
        Entity direct = source.m_7640_();
        String entitySource = TrainingDamageContext.markedEntitySource(direct);
        if (entitySource.isBlank()) {
            entitySource = TrainingDamageContext.markedEntitySource(source.m_7639_());
        }
        if (!entitySource.isBlank()) return known(entitySource);
        // damageType is null when the source's holder has no key, and that skips both type-based
        // steps below.
        ResourceLocation damageType = source.m_269150_().m_203543_()
                .map(key -> key.m_135782_())
                .orElse(null);
        // Only for the type named by DamageTypes.f_268450_ is the area around the target searched.
        // If no nearby bolt is marked, resolution continues with the steps below.
        if (damageType != null && damageType.equals(DamageTypes.f_268450_.m_135782_())) {
            String nearbyLightning = markedNearbyLightning(target);
            if (!nearbyLightning.isBlank()) return known(nearbyLightning);
        }
        // && binds tighter than ||, so this branch takes every type whose m_135827_ is
        // "fantasyweapons", and any other type only when the source has neither an m_7639_ nor an
        // m_7640_ entity.
        if (damageType != null
                && (damageType.m_135827_().equals("fantasyweapons")
                || source.m_7639_() == null && source.m_7640_() == null)) {
            String id = "damage_type." + damageType.m_135827_() + "." + damageType.m_135815_();
            // Example: m_135827_ "fantasyweapons" with m_135815_ "x" gives id
            // "damage_type.fantasyweapons.x" and key "training.damage_type.x". "foo" with "bar"
            // and no entities gives id "damage_type.foo.bar" and key
            // "training.damage_type.foo.bar".
            String key = damageType.m_135827_().equals("fantasyweapons")
                    ? "training.damage_type." + damageType.m_135815_()
                    : "training.damage_type." + damageType.m_135827_() + "." + damageType.m_135815_();
            return new Resolved(id, Component.m_237115_(key));
        }
        // Projectiles whose registry id lies outside fantasyweapons fall through to the held-item
        // check.
        if (direct instanceof Projectile) {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
            if (entityId != null && entityId.m_135827_().equals("fantasyweapons")) {
                String id = "projectile." + entityId.m_135815_();
                return new Resolved(id, Component.m_237115_("training.projectile." + entityId.m_135815_()));
            }
        }
        // The name comes from the stack itself through m_41786_, so no translation key is built
        // here. A stack whose item is not registered under fantasyweapons fails the test and falls
        // to generic.
        ItemStack weapon = owner.m_21205_();
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(weapon.m_41720_());
        if (itemId != null && itemId.m_135827_().equals("fantasyweapons")) {
            return new Resolved("item." + itemId.m_135815_(), weapon.m_41786_());
        }
        // Fallback when nothing above matched.
        return new Resolved("generic", Component.m_237115_("training.damage.generic"));
    }

    /**
     * Returns the first marked source id among the LightningBolt entities that m_45976_ lists in
     * the target's m_20191_ box grown by 4.0, in list order. Returns "" for a null target or when
     * no bolt is marked.
     */
    private static String markedNearbyLightning(LivingEntity target) {
        if (target == null) return "";
        for (var lightning : target.m_9236_()
                .m_45976_(LightningBolt.class, target.m_20191_().m_82400_(4.0))) {
            String id = TrainingDamageContext.markedEntitySource(lightning);
            if (!id.isBlank()) return id;
        }
        return "";
    }

    /**
     * Also public, so callers holding an explicit id get the same naming as resolve. Example:
     * "execution" gives m_237115_("training.damage.execution"), while an unlisted "foo" gives
     * m_237113_("foo"). The id is returned unchanged in both cases.
     */
    public static Resolved known(String id) {
        String key = KNOWN.get(id);
        return new Resolved(id, key == null ? Component.m_237113_(id) : Component.m_237115_(key));
    }

    /**
     * id is the stable string form of the damage source; name is what is shown for it.
     */
    public record Resolved(String id, Component name) {}
}
