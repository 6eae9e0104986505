// Stand-in for Minecraft's EntityType: its factory, size and id, and the default attributes Forge gave it.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    /** A vanilla type this mod only compares against; its id is its field name. */
    public static final EntityType<Entity> f_20565_ = new EntityType<>((t, l) -> null, MobCategory.MISC, 1.0F, 1.0F, "ender_dragon");
    /** A vanilla type this mod only compares against; its id is its field name. */
    public static final EntityType<Entity> f_20558_ = new EntityType<>((t, l) -> null, MobCategory.MISC, 1.0F, 1.0F, "f_20558_");
    /** ZOMBIE */ public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20458_ = new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, "zombie");
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = f_20458_;
    /** LIGHTNING_BOLT */ public static final EntityType<LightningBolt> f_20465_ = new EntityType<>(LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F, "lightning_bolt");
    /** ARMOR_STAND */ public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> f_20529_ = new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F, "armor_stand");
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = f_20529_;
    /** COW */ public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = new EntityType<>(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE, 0.9F, 1.4F, "cow");
    /** Other vanilla mobs below the marked ones are known to the stand-in only as pathfinding mobs. */
    /** HORSE */ public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> f_20457_ = Builder.<net.minecraft.world.entity.animal.horse.Horse>m_20704_(net.minecraft.world.entity.animal.horse.Horse::new, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F).m_20712_("horse");
    /** SKELETON */ public static final EntityType<net.minecraft.world.entity.monster.Skeleton> f_20524_ = Builder.<net.minecraft.world.entity.monster.Skeleton>m_20704_(net.minecraft.world.entity.monster.Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F).m_20712_("skeleton");
    /** HUSK */ public static final EntityType<net.minecraft.world.entity.monster.Husk> f_20497_ = Builder.<net.minecraft.world.entity.monster.Husk>m_20704_(net.minecraft.world.entity.monster.Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("husk");
    /** DROWNED */ public static final EntityType<net.minecraft.world.entity.monster.Drowned> f_20481_ = Builder.<net.minecraft.world.entity.monster.Drowned>m_20704_(net.minecraft.world.entity.monster.Drowned::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("drowned");
    /** FOX */ public static final EntityType<net.minecraft.world.entity.animal.Fox> f_20452_ = Builder.<net.minecraft.world.entity.animal.Fox>m_20704_(net.minecraft.world.entity.animal.Fox::new, MobCategory.CREATURE).m_20712_("fox");
    /** HOGLIN */ public static final EntityType<net.minecraft.world.entity.monster.hoglin.Hoglin> f_20456_ = Builder.<net.minecraft.world.entity.monster.hoglin.Hoglin>m_20704_(net.minecraft.world.entity.monster.hoglin.Hoglin::new, MobCategory.CREATURE).m_20712_("hoglin");
    /** VILLAGER */ public static final EntityType<net.minecraft.world.entity.npc.Villager> f_20492_ = Builder.<net.minecraft.world.entity.npc.Villager>m_20704_(net.minecraft.world.entity.npc.Villager::new, MobCategory.CREATURE).m_20712_("villager");
    /** VINDICATOR */ public static final EntityType<net.minecraft.world.entity.monster.Vindicator> f_20493_ = Builder.<net.minecraft.world.entity.monster.Vindicator>m_20704_(net.minecraft.world.entity.monster.Vindicator::new, MobCategory.CREATURE).m_20712_("vindicator");
    /** ZOMBIE */ public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = Builder.<net.minecraft.world.entity.monster.Zombie>m_20704_(net.minecraft.world.entity.monster.Zombie::new, MobCategory.CREATURE).m_20712_("zombie");
    /** PIGLIN */ public static final EntityType<net.minecraft.world.entity.monster.piglin.Piglin> f_20511_ = Builder.<net.minecraft.world.entity.monster.piglin.Piglin>m_20704_(net.minecraft.world.entity.monster.piglin.Piglin::new, MobCategory.CREATURE).m_20712_("piglin");
    /** PILLAGER */ public static final EntityType<net.minecraft.world.entity.monster.Pillager> f_20513_ = Builder.<net.minecraft.world.entity.monster.Pillager>m_20704_(net.minecraft.world.entity.monster.Pillager::new, MobCategory.CREATURE).m_20712_("pillager");
    /** SHEEP */ public static final EntityType<net.minecraft.world.entity.animal.Sheep> f_20520_ = Builder.<net.minecraft.world.entity.animal.Sheep>m_20704_(net.minecraft.world.entity.animal.Sheep::new, MobCategory.CREATURE).m_20712_("sheep");
    /** WARDEN */ public static final EntityType<net.minecraft.world.entity.monster.warden.Warden> f_217015_ = Builder.<net.minecraft.world.entity.monster.warden.Warden>m_20704_(net.minecraft.world.entity.monster.warden.Warden::new, MobCategory.CREATURE).m_20712_("warden");
    /** ENDERMAN */ public static final EntityType<net.minecraft.world.entity.monster.EnderMan> f_20566_ = Builder.<net.minecraft.world.entity.monster.EnderMan>m_20704_(net.minecraft.world.entity.monster.EnderMan::new, MobCategory.CREATURE).m_20712_("enderman");
    /** EVOKER */ public static final EntityType<net.minecraft.world.entity.monster.Evoker> f_20568_ = Builder.<net.minecraft.world.entity.monster.Evoker>m_20704_(net.minecraft.world.entity.monster.Evoker::new, MobCategory.CREATURE).m_20712_("evoker");
    /** ILLUSIONER */ public static final EntityType<net.minecraft.world.entity.monster.Illusioner> f_20459_ = Builder.<net.minecraft.world.entity.monster.Illusioner>m_20704_(net.minecraft.world.entity.monster.Illusioner::new, MobCategory.CREATURE).m_20712_("illusioner");
    /** ARROW */ public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = Builder.<net.minecraft.world.entity.projectile.Arrow>m_20704_(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("arrow");
    /**
     * Each type from here down builds a bare anonymous PathfinderMob with category CREATURE and
     * the builder's default 0.6 by 1.8 size. Minecraft's types with these ids create their own mob
     * classes at their own sizes, and several, such as ravager, witch, wither and shulker, are
     * MONSTER.
     */
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_147034_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_147034_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_147035_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_147035_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_147039_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_147039_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20455_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20455_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20460_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20460_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20466_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20466_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20468_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20468_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20482_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20482_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20488_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("trader_llama");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20489_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20489_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20490_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20490_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20494_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("wandering_trader");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20495_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("witch");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20496_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("wither");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20499_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20499_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20504_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20504_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20505_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20505_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20507_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20507_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20509_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20509_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20510_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20510_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20514_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20514_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20516_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20516_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20517_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20517_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20518_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("ravager");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20521_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("shulker");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20531_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("zombified_piglin");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20551_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20551_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20553_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20553_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20555_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20555_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20557_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20557_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20559_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20559_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20562_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20562_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20563_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("elder_guardian");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_20567_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_20567_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_217012_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_217012_");
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_217014_ = Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((t, l) -> new net.minecraft.world.entity.PathfinderMob(t, l) {}, MobCategory.CREATURE).m_20712_("f_217014_");

    private final EntityFactory<T> factory;
    private final float width, height;
    private final String name;
    private AttributeSupplier attributes;

    /**
     * The category is taken but never stored, so no type here can report one; Minecraft's
     * EntityType keeps it and returns it from getCategory.
     */
    EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String name) {
        this.factory = factory; this.width = width; this.height = height; this.name = name;
    }

    /** create */ public T m_20615_(Level level) { return factory.m_20721_(this, level); }
    /**
     * f_20565_, built with the id ender_dragon, has a factory that gives null, so create returns
     * null for it. Minecraft's ender dragon type creates an EnderDragon, and its size is 16 by 8
     * with category MONSTER rather than 1 by 1 and MISC.
     */
    public T create(Level level) { return m_20615_(level); }
    /** getWidth */ public float m_20678_() { return width; }
    /** getDimensions */ public EntityDimensions m_20680_() { return new EntityDimensions(width, height); }
    /** getHeight */ public float m_20679_() { return height; }
    /** toShortString: the id's path */
    public String m_147048_() { var id = ForgeRegistries.ENTITY_TYPES.getKey(this); return id == null ? name : id.m_135815_(); }
    /** is(tag) */ public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) { return tag.contains(ForgeRegistries.ENTITY_TYPES.getKey(this)); }
    /** getDescriptionId */
    public String m_20675_() {
        // A type with no registry key falls back to the bare name passed in, not a translation
        // key; Minecraft's version forms "entity.namespace.path" from the registry key.
        var id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id == null ? name : "entity." + id.m_135827_() + "." + id.m_135815_();
    }
    /**
     * The default attributes are held on the type itself here and stay null until set, which makes
     * LivingEntity's constructor throw. Minecraft's EntityType has no such field: default
     * attributes sit in a separate map keyed by type, which Forge's EntityAttributeCreationEvent
     * fills for modded types.
     */
    public AttributeSupplier defaultAttributes() { return attributes; }
    public void setDefaultAttributes(AttributeSupplier supplier) { attributes = supplier; }

    /**
     * Only the factory, category and size are kept. The tracking range, update interval, fire
     * immunity and no-save calls just return the builder, unlike Minecraft's builder, which
     * carries them into the built type.
     */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        /** of */ public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        /** sized */ public Builder<T> m_20699_(float w, float h) { width = w; height = h; return this; }
        /** clientTrackingRange */ public Builder<T> m_20702_(int range) { return this; }
        /** updateInterval */ public Builder<T> m_20717_(int interval) { return this; }
        /** fireImmune */ public Builder<T> m_20719_() { return this; }
        /** noSave */ public Builder<T> m_20716_() { return this; }
        /** build */ public EntityType<T> m_20712_(String name) { return new EntityType<>(factory, category, width, height, name); }
    }
}
