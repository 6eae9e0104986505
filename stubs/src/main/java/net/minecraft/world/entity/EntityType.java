// Stand-in for Minecraft's EntityType: its factory, size and id, and the default attributes Forge gave it.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    /** ZOMBIE */ public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20458_ = new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, "zombie");
    /** LIGHTNING_BOLT */ public static final EntityType<LightningBolt> f_20465_ = new EntityType<>(LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F, "lightning_bolt");
    /** ARMOR_STAND */ public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> f_20529_ = new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F, "armor_stand");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final String name;
    private AttributeSupplier attributes;

    EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String name) {
        this.factory = factory; this.category = category; this.width = width; this.height = height; this.name = name;
    }

    /** create */ public T m_20615_(Level level) { return factory.m_20721_(this, level); }
    /** getWidth */ public float m_20678_() { return width; }
    /** getHeight */ public float m_20679_() { return height; }
    /** is(tag) */ public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) { return tag.contains(ForgeRegistries.ENTITY_TYPES.getKey(this)); }
    /** getCategory */ public MobCategory m_20674_() { return category; }
    /** getDescriptionId */
    public String m_20675_() {
        var id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id == null ? name : "entity." + id.m_135827_() + "." + id.m_135815_();
    }
    public AttributeSupplier defaultAttributes() { return attributes; }
    public void setDefaultAttributes(AttributeSupplier supplier) { attributes = supplier; }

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
