// Stand-in for Minecraft's SoundEvents: the vanilla sounds this mod plays, by id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * Fields built from their own field name play the sound minecraft:f_11668_ and the like, not
     * the game's sound id for that field.
     */
    public static final SoundEvent f_11668_ = register("f_11668_");
    public static final SoundEvent f_11676_ = register("f_11676_");
    public static final SoundEvent f_11679_ = register("f_11679_");
    public static final SoundEvent f_11699_ = register("f_11699_");
    public static final SoundEvent f_11700_ = register("f_11700_");
    /** AMBIENT_CAVE: a registered reference */
    public static final net.minecraft.core.Holder.Reference<SoundEvent> f_11689_ = new net.minecraft.core.Holder.Reference<>(register("ambient.cave"));
    public static final SoundEvent f_11701_ = register("block.beacon.activate");
    public static final SoundEvent f_11705_ = register("block.beacon.power_select");
    public static final SoundEvent f_11736_ = register("block.bell.use");
    public static final SoundEvent f_11737_ = register("block.bell.resonate");
    public static final SoundEvent f_11738_ = register("block.blastfurnace.fire_crackle");
    public static final SoundEvent f_11739_ = register("block.blaze.shoot");
    public static final SoundEvent f_11859_ = register("f_11859_");
    public static final SoundEvent f_11852_ = register("entity.enderman.teleport");
    public static final SoundEvent f_11860_ = register("block.conduit.activate");
    public static final SoundEvent f_11874_ = register("block.end_portal.spawn");
    public static final SoundEvent f_11880_ = register("block.end_gateway.spawn");
    public static final SoundEvent f_11886_ = register("entity.ender_dragon.growl");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_11915_ = register("entity.generic.small_fall");
    public static final SoundEvent f_11936_ = register("entity.illusioner.cast_spell");
    public static final SoundEvent f_11983_ = register("block.respawn_anchor.deplete");
    public static final SoundEvent f_12052_ = register("f_12052_");
    public static final SoundEvent f_12089_ = register("entity.lightning_bolt.impact");
    public static final SoundEvent f_12090_ = register("entity.lightning_bolt.thunder");
    public static final SoundEvent f_12313_ = register("entity.player.attack.crit");
    public static final SoundEvent f_12314_ = register("entity.player.attack.knockback");
    public static final SoundEvent f_12316_ = register("entity.player.attack.strong");
    public static final SoundEvent f_12317_ = register("entity.player.attack.sweep");
    public static final SoundEvent f_12376_ = register("f_12376_");
    public static final SoundEvent f_12514_ = register("item.trident.hit");
    public static final SoundEvent f_12516_ = register("f_12516_");
    public static final SoundEvent f_12517_ = register("item.trident.riptide_1");
    public static final SoundEvent f_12518_ = register("item.trident.riptide_2");
    public static final SoundEvent f_12519_ = register("item.trident.riptide_3");
    public static final SoundEvent f_12520_ = register("item.trident.throw");
    public static final SoundEvent f_12521_ = register("item.trident.thunder");
    public static final SoundEvent f_12541_ = register("weather.rain");
    public static final SoundEvent f_12554_ = register("f_12554_");
    public static final SoundEvent f_12563_ = register("entity.wither.spawn");
    public static final SoundEvent f_12649_ = register("f_12649_");
    public static final SoundEvent f_12650_ = register("f_12650_");
    public static final SoundEvent f_144050_ = register("block.amethyst_block.chime");
    public static final SoundEvent f_144052_ = register("f_144052_");
    public static final SoundEvent f_144053_ = register("f_144053_");
    public static final SoundEvent f_144243_ = register("block.amethyst_cluster.break");
    public static final SoundEvent f_144245_ = register("f_144245_");
    public static final SoundEvent f_215750_ = register("f_215750_");
    public static final SoundEvent f_215762_ = register("entity.warden.sonic_boom");
    public static final SoundEvent f_215771_ = register("entity.warden.sonic_charge");
    public static final SoundEvent f_215772_ = register("entity.warden.roar");
    public static final SoundEvent f_271307_ = register("f_271307_");
    public static final SoundEvent f_276532_ = register("f_276532_");

    public static final SoundEvent f_11678_ = register("f_11678_");
    public static final SoundEvent f_11871_ = register("f_11871_");
    public static final SoundEvent f_12344_ = register("f_12344_");
    public static final SoundEvent f_12493_ = register("f_12493_");
    public static final SoundEvent f_12496_ = register("f_12496_");
    /**
     * These holders carry field-name ids too, such as minecraft:f_12170_.
     */
    public static final net.minecraft.core.Holder<SoundEvent> f_12170_ = holder("f_12170_");
    public static final net.minecraft.core.Holder<SoundEvent> f_12209_ = holder("f_12209_");
    public static final net.minecraft.core.Holder<SoundEvent> f_12210_ = holder("f_12210_");
    public static final net.minecraft.core.Holder<SoundEvent> f_12211_ = holder("f_12211_");
    public static final net.minecraft.core.Holder<SoundEvent> f_12215_ = holder("f_12215_");
    public static final net.minecraft.core.Holder<SoundEvent> f_12217_ = holder("f_12217_");
    /** UI_BUTTON_CLICK */ public static final net.minecraft.core.Holder<SoundEvent> f_12490_ = holder("ui.button.click");

    private SoundEvents() {}

    /**
     * Pairs the event with a resource key in a plain holder, where the game's holder fields are
     * references from the built-in sound event registry.
     */
    private static net.minecraft.core.Holder<SoundEvent> holder(String id) {
        return net.minecraft.core.Holder.of(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.resources.ResourceKey.<SoundEvent>m_135788_(new ResourceLocation("sound_event")),
                new ResourceLocation("minecraft", id)), register(id));
    }

    /**
     * Only builds the event: unlike the game's SoundEvents, nothing is added to the sound event
     * registry, so a lookup there finds none of these.
     */
    private static SoundEvent register(String id) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", id));
    }

    public static final SoundEvent f_11745_ = register("f_11745_");
    public static final SoundEvent f_11794_ = register("f_11794_");
    public static final SoundEvent f_11824_ = register("f_11824_");
    public static final SoundEvent f_11937_ = register("f_11937_");
    public static final SoundEvent f_144206_ = register("f_144206_");
    public static final SoundEvent f_215778_ = register("f_215778_");

    private static net.minecraft.core.Holder<SoundEvent> held(String id) {
        SoundEvent event = register(id);
        return new net.minecraft.core.Holder<>() {
            @Override public SoundEvent m_203334_() { return event; }
            @Override public boolean m_203565_(net.minecraft.resources.ResourceKey<SoundEvent> key) { return key.m_135782_().equals(event.m_11660_()); }
        };
    }
    public static final SoundEvent f_11677_ = register("f_11677_");
    public static final SoundEvent f_11894_ = register("f_11894_");
    public static final SoundEvent f_11977_ = register("f_11977_");
    public static final SoundEvent f_11980_ = register("f_11980_");
    public static final net.minecraft.core.Holder<SoundEvent> f_12355_ = holder("f_12355_");
    public static final net.minecraft.core.Holder<SoundEvent> f_12377_ = holder("f_12377_");
    public static final SoundEvent f_12556_ = register("f_12556_");
    /** The goat horn sounds, one a variant. */
    public static final java.util.List<net.minecraft.core.Holder<SoundEvent>> f_215702_ = java.util.stream.IntStream.range(0, 8)
            .mapToObj(i -> holder("item.goat_horn.sound." + i)).toList();
    public static final SoundEvent f_11669_ = register("f_11669_");
    public static final SoundEvent f_11672_ = register("f_11672_");
    public static final SoundEvent f_11674_ = register("f_11674_");
    public static final SoundEvent f_11685_ = register("entity.arrow.hit");
    public static final SoundEvent f_11687_ = register("entity.arrow.shoot");
    public static final SoundEvent f_11724_ = register("block.barrel.open");
    public static final SoundEvent f_11743_ = register("f_11743_");
    public static final SoundEvent f_11744_ = register("f_11744_");
    public static final SoundEvent f_11747_ = register("block.chest.open");
    public static final SoundEvent f_11749_ = register("f_11749_");
    public static final SoundEvent f_11841_ = register("f_11841_");
    public static final SoundEvent f_11843_ = register("f_11843_");
    public static final SoundEvent f_11847_ = register("f_11847_");
    public static final SoundEvent f_11869_ = register("f_11869_");
    public static final SoundEvent f_11872_ = register("block.fence_gate.open");
    public static final SoundEvent f_11893_ = register("f_11893_");
    public static final SoundEvent f_11895_ = register("f_11895_");
    public static final SoundEvent f_11907_ = register("f_11907_");
    public static final SoundEvent f_11928_ = register("f_11928_");
    public static final SoundEvent f_11931_ = register("f_11931_");
    public static final SoundEvent f_11932_ = register("f_11932_");
    public static final SoundEvent f_11944_ = register("f_11944_");
    public static final SoundEvent f_11949_ = register("f_11949_");
    public static final SoundEvent f_11953_ = register("f_11953_");
    public static final SoundEvent f_11972_ = register("f_11972_");
    public static final SoundEvent f_11998_ = register("f_11998_");
    public static final SoundEvent f_12032_ = register("f_12032_");
    public static final SoundEvent f_12034_ = register("f_12034_");
    public static final SoundEvent f_12053_ = register("f_12053_");
    public static final SoundEvent f_12057_ = register("f_12057_");
    public static final net.minecraft.core.Holder<SoundEvent> f_12216_ = holder("f_12216_");
    public static final SoundEvent f_12230_ = register("f_12230_");
    public static final SoundEvent f_12275_ = register("f_12275_");
    public static final SoundEvent f_12278_ = register("f_12278_");
    public static final SoundEvent f_12288_ = register("f_12288_");
    public static final SoundEvent f_12315_ = register("entity.player.attack.nodamage");
    public static final SoundEvent f_12318_ = register("entity.player.attack.weak");
    public static final SoundEvent f_12346_ = register("f_12346_");
    public static final SoundEvent f_12347_ = register("f_12347_");
    public static final SoundEvent f_12357_ = register("f_12357_");
    public static final SoundEvent f_12361_ = register("f_12361_");
    public static final SoundEvent f_12363_ = register("f_12363_");
    public static final SoundEvent f_12447_ = register("f_12447_");
    public static final SoundEvent f_12513_ = register("f_12513_");
    public static final SoundEvent f_12515_ = register("item.trident.hit_ground");
    public static final SoundEvent f_12565_ = register("f_12565_");
    public static final SoundEvent f_12601_ = register("f_12601_");
    public static final SoundEvent f_12626_ = register("block.wooden_door.open");
    public static final SoundEvent f_12628_ = register("block.wooden_trapdoor.open");
    public static final SoundEvent f_144103_ = register("f_144103_");
    public static final SoundEvent f_144108_ = register("f_144108_");
    public static final SoundEvent f_144242_ = register("f_144242_");
}
