// Stand-in for Minecraft's Player: inventory, menus, messages, drops.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    /** The type every player has. */
    public static final EntityType<Player> TYPE = EntityType.Builder.<Player>m_20704_((t, l) -> null, net.minecraft.world.entity.MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("player");

    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    /** experienceLevel */ public int f_36078_;
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    /** inventoryMenu */ public final InventoryMenu f_36095_;
    /** containerMenu */ public AbstractContainerMenu f_36096_;

    protected Player(Level level, GameProfile profile) {
        super(TYPE, level);
        this.profile = profile;
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
        m_20084_(profile.getId());
    }

    private final Abilities abilities = new Abilities();
    /** getAbilities */ public Abilities m_150110_() { return abilities; }
    /** onUpdateAbilities: the server sends them to the client */ public void m_6885_() {}
    /** disableShield: the raised shield is lowered */ public void m_36384_(boolean sprinting) { if (m_21254_()) m_5584_(); }
    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }
    /** isCreative */ public boolean m_7500_() { return false; }
    /** canHarmPlayer: the stand-in has no teams */ public boolean m_7099_(Player other) { return true; }

    /** isSpectator */ public boolean m_5833_() { return false; }
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    /** getFoodData */ public net.minecraft.world.food.FoodData m_36324_() { return foodData; }
    /** getGameProfile */ public GameProfile m_36316_() { return profile; }
    /** getCooldowns */ public net.minecraft.world.item.ItemCooldowns m_36335_() { return cooldowns; }
    /** getSoundSource */ public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.PLAYERS; }
    /** resetAttackStrengthTicker */ public void m_36334_() { }
    /** getInventory */ public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return m_150109_(); }
    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); }
    private Component displayName;
    /** getDisplayName: the name as NameFormat handlers last made it */
    @Override public Component m_5446_() {
        if (displayName == null) refreshDisplayName();
        return displayName;
    }
    /** Works the display name out again through NameFormat. */
    public void refreshDisplayName() {
        net.minecraftforge.event.entity.player.PlayerEvent.NameFormat event = new net.minecraftforge.event.entity.player.PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        displayName = event.getDisplayname();
    }
    /** displayClientMessage: chat, or the action bar when the flag is set */
    public void m_5661_(Component message, boolean actionBar) {}
    @Override public void m_213846_(Component message) { m_5661_(message, false); }

    /** giveExperienceLevels: never below zero */ public void m_6749_(int levels) { f_36078_ = Math.max(0, f_36078_ + levels); }

    /** drop: the stack falls into the world as an item */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        if (!m_9236_().m_5776_()) m_9236_().m_7967_(item);
        return item;
    }

    /** isSecondaryUseActive: sneaking */ public boolean m_6144_() { return m_6047_(); }

    /** attack: a plain hit with the attack damage attribute (the held weapon's modifiers in it); a spectator strikes nothing */
    public void m_5706_(net.minecraft.world.entity.Entity target) {
        if (!m_5833_()) target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_));
    }

    /** hurt: a player whose abilities make him invulnerable (creative, spectator) takes only what bypasses invulnerability */
    @Override public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return (!abilities.f_35934_ || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) && super.m_6469_(source, amount);
    }

    /** tick, between the player tick events; each inventory stack ticks too */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        cooldowns.m_41518_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, m_9236_(), this, i, i == inventory.f_35977_);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override public ItemStack m_6844_(EquipmentSlot slot) { return inventory.bySlot(slot); }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack before = inventory.bySlot(slot);
        inventory.setBySlot(slot, stack);
        if (!ItemStack.m_150942_(before, stack)) {
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, before, stack));
        }
    }
}
