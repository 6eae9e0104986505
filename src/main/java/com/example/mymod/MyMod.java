/*
 * Builds three deferred registers, for items, mob effects and sounds, and declares every entry as
 * a static RegistryObject whose supplier makes the object later, when Forge fires the registry
 * events. The constructor then binds those registers, the entity types and each feature's sound
 * register to the mod event bus, sets up networking and registers the client config. Other classes
 * hold these fields rather than the objects themselves; LootTokenPools, for one, builds its
 * legendary rewards from them.
 */
package com.example.mymod;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.RebirthSword.RebirthSounds;
import com.example.mymod.RebirthSword.RebirthSword;
import com.example.mymod.YingJie.YingJieItem;
import com.example.mymod.client.ClientPrefs;
import com.example.mymod.codex.CodexDiscoveries;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.effect.YueshenJiSiEffect;
import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberThroneSounds;
import com.example.mymod.kingarmor.standard.ArmyStandardItem;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenCodexPacket;
import com.example.mymod.sword.CelestialRiftSounds;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.example.mymod.trident.ThunderTrident;
import com.example.mymod.victory.VictoryItem;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

/**
 * The mod's entry point. Items, mob effects and sounds are registered here; entity types live in
 * ModEntityTypes and each feature's own sounds in its *Sounds class, all attached to the mod bus
 * below. An item whose class is not in the build yet stands as the plainest item its callers
 * imply: armour pieces as armour of their slot, everything else as a single item.
 */
@Mod(MyMod.MOD_ID)
public class MyMod {
    /**
     * The same literal is written into MamasDryFoodBagHUD's subscriber annotation and
     * GodformWordParticle's texture locations, so renaming the id means changing those as well.
     */
    public static final String MOD_ID = "fantasyweapons";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * These three must stay above every entry below: static initialisers run in textual order, so
     * an entry declared earlier would call register on a register that is still null.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MOD_ID);
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, MOD_ID);

    // =====================================
    // Weapons
    // =====================================
    public static final RegistryObject<Item> CUSTOM_SWORD = ITEMS.register("custom_sword",
            () -> new CustomSword(Tiers.NETHERITE, 3, -2.4F, new Item.Properties()));
    /**
     * The numbers after the tier are the attack damage bonus and the attack speed modifier that
     * Minecraft's sword constructors take; the same pattern follows for VICTORY and
     * TIANSHU_EDICT_SWORD.
     */
    public static final RegistryObject<Item> REBIRTH_SWORD = ITEMS.register("rebirth_sword",
            () -> new RebirthSword(Tiers.NETHERITE, 3, -2.4F, new Item.Properties()));
    /** Raised like a shield: MirrorParry hears its blocks, and the rebirth layer gives it the "blocking" property. */
    public static final RegistryObject<Item> MIRROR_SHIELD = ITEMS.register("mirror_shield", () -> new ShieldItem(new Item.Properties().m_41487_(1)) {
        // Anonymous subclass made only to add the client hook below; the shield's blocking itself
        // is plain ShieldItem behaviour.
        @Override
        public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
            // Forge asks for client extensions through this hook, and the shield answers with
            // MirrorShieldRenderer's shared EXTENSIONS instance.
            consumer.accept(com.example.mymod.MirrorShield.client.MirrorShieldRenderer.EXTENSIONS);
        }
    });
    public static final RegistryObject<Item> THUNDER_TRIDENT = ITEMS.register("thunder_trident",
            () -> new ThunderTrident(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> VICTORY = ITEMS.register("victory",
            () -> new VictoryItem(Tiers.NETHERITE, 9, -3.0F, new Item.Properties()));
    public static final RegistryObject<Item> TIANSHU_EDICT_SWORD = ITEMS.register("tianshu_edict_sword",
            () -> new TianshuEdictSwordItem(Tiers.NETHERITE, 5, -2.4F, new Item.Properties()));
    public static final RegistryObject<Item> YING_JIE = ITEMS.register("ying_jie",
            () -> new YingJieItem(new Item.Properties().m_41487_(1)));
    /**
     * Each entry made by single() is a bare Item with no behaviour of its own. Resources key on
     * the registry name, not the field, so Ochokochi registers as lowercase "ochokochi".
     */
    public static final RegistryObject<Item> Ochokochi = single("ochokochi");
    public static final RegistryObject<Item> SUPER_LIGHT = single("super_light_bow");
    public static final RegistryObject<Item> CELESTIA_DOWNFALL = single("celestia_downfall");
    /**
     * Though a bare Item here, this is one of LootTokenPools' legendary rewards, and Golden Rush
     * stacks carry the radiance tags that RadianceHelper writes.
     */
    public static final RegistryObject<Item> GOLDEN_RUSH = single("golden_rush");
    public static final RegistryObject<Item> GUANLAN = single("guanlan");
    public static final RegistryObject<Item> PALADIN = single("paladin");
    public static final RegistryObject<Item> THE_SILENCE = single("the_silence");
    public static final RegistryObject<Item> AVALON_PURIFICATION_MATRIX = single("avalon_purification_matrix");
    public static final RegistryObject<Item> LILITH_TELESCOPE = single("lilith_telescope");
    public static final RegistryObject<Item> BLAZING_SUN = single("blazing_sun");
    public static final RegistryObject<Item> MOON_RITE = single("moon_rite");
    public static final RegistryObject<Item> SPIRIT_FOX = single("spirit_fox");
    public static final RegistryObject<Item> CHANGE_EVERYTHING = ITEMS.register("change_everything",
            () -> new ChangeEverythingItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ARMY_STANDARD = ITEMS.register("army_standard",
            () -> new ArmyStandardItem(new Item.Properties().m_41487_(1)));

    // =====================================
    // Armour
    // =====================================
    public static final RegistryObject<Item> WATCHER_HELMET = ITEMS.register("watcher_helmet",
            () -> new WatcherHelmet(new Item.Properties()));
    /**
     * GodformHandler tests each worn slot with instanceof against these four classes, so these
     * entries must keep those subclasses; a piece made by armor() never counts toward godform.
     */
    public static final RegistryObject<Item> AZURE_COMMAND_CHESTPLATE = ITEMS.register("azure_command_chestplate",
            () -> new AzureCommandChestplate(new Item.Properties()));
    public static final RegistryObject<Item> WHITE_ASH = ITEMS.register("white_ash",
            () -> new WhiteAsh(new Item.Properties()));
    public static final RegistryObject<Item> DIVINE_BOOTS = ITEMS.register("divine_boots",
            () -> new DivineBoots(new Item.Properties()));
    /**
     * Every armor() piece is a plain netherite ArmorItem of the given slot, differing only in
     * registry name.
     */
    public static final RegistryObject<Item> BAOSHI_BODY = armor("baoshi_body", ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> KINGS_CROWN = armor("kings_crown", ArmorItem.Type.HELMET);
    public static final RegistryObject<Item> KINGS_CHESTPLATE = armor("kings_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> KINGS_LEGGINGS = armor("kings_leggings", ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<Item> KINGS_BOOTS = armor("kings_boots", ArmorItem.Type.BOOTS);
    public static final RegistryObject<Item> STARLIGHT_CROWN = armor("starlight_crown", ArmorItem.Type.HELMET);
    public static final RegistryObject<Item> STARLIGHT_CHESTPLATE = armor("starlight_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> STARLIGHT_LEGGINGS = armor("starlight_leggings", ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<Item> STARLIGHT_BOOTS = armor("starlight_boots", ArmorItem.Type.BOOTS);
    public static final RegistryObject<Item> STASIS_CROWN = armor("stasis_crown", ArmorItem.Type.HELMET);
    public static final RegistryObject<Item> STASIS_CHESTPLATE = armor("stasis_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> STASIS_LEGGINGS = armor("stasis_leggings", ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<Item> STASIS_BOOTS = armor("stasis_boots", ArmorItem.Type.BOOTS);
    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_HELMET = armor("kingdom_iron_guard_helmet", ArmorItem.Type.HELMET);
    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_CHESTPLATE = armor("kingdom_iron_guard_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_LEGGINGS = armor("kingdom_iron_guard_leggings", ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_BOOTS = armor("kingdom_iron_guard_boots", ArmorItem.Type.BOOTS);

    /** The codex tome: its use opens the codex, with the entries and what the player has found. */
    public static final RegistryObject<Item> CODEX = ITEMS.register("codex", () -> new Item(new Item.Properties().m_41487_(1)) {
        // Runs on both sides, but only the server branch does any work.
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // What the player carries is taken stock of first, so nothing held goes unrecorded.
            if (player instanceof ServerPlayer serverPlayer) {
                // Recording what the player carries comes first, so the discovery set read on the
                // next line already includes those items.
                CodexDiscoveries.recordCarried(serverPlayer);
                // The packet carries the total number of expected entries and this player's
                // discoveries, and goes to this player alone.
                ModMessages.sendToPlayer(new OpenCodexPacket(CodexEntries.expected().size(), CodexDiscoveries.of(serverPlayer)), serverPlayer);
            }
            // The held stack is handed back unchanged, so using the tome never consumes it; on the
            // client, whose player is not a ServerPlayer, this is the only step taken.
            return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
        }
    });

    // =====================================
    // Effects
    // =====================================
    public static final RegistryObject<MobEffect> YUESHEN_JI_SI_EFFECT = MOB_EFFECTS.register("yueshen_ji_si", YueshenJiSiEffect::new);
    /**
     * MobEffect's constructor is protected, so effects with no behaviour of their own are made as
     * empty anonymous subclasses; the int is the effect's 0xRRGGBB colour.
     */
    public static final RegistryObject<MobEffect> JINJUN_SHU_WEI_EFFECT = MOB_EFFECTS.register("jinjun_shu_wei",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xE8B04A) {});
    public static final RegistryObject<MobEffect> HUGUAN_GUI_CE_EFFECT = MOB_EFFECTS.register("huguan_gui_ce",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x7FB069) {});
    /**
     * Registered with the HARMFUL category, like LIGHT_BLESSING_CURSE below, so the game treats
     * both as negative effects.
     */
    public static final RegistryObject<MobEffect> ROYAL_SPEAR_PIN = MOB_EFFECTS.register("royal_spear_pin",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x8A2A1E) {});
    public static final RegistryObject<MobEffect> LIGHT_BLESSING_CURSE = MOB_EFFECTS.register("light_blessing_curse",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0xF3EBD0) {});

    // =====================================
    // Sounds
    // =====================================
    public static final RegistryObject<SoundEvent> ASCENDWITH_SOUND = SOUND_EVENTS.register("ascendwith",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "ascendwith")));
    /**
     * The id given to the event repeats the registry name; the key in the mod's sounds.json has to
     * match it for the sound to play.
     */
    public static final RegistryObject<SoundEvent> GUARD_ATTACK_VOICE = SOUND_EVENTS.register("guard_attack_voice",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "guard_attack_voice")));

    /**
     * Runs once when Forge constructs the mod, after the static fields above have queued every
     * entry.
     */
    public MyMod() {
        // Registry events fire on the mod bus, not on the main Forge bus, so every register is
        // bound here.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Binding only schedules creation: the suppliers queued above run when the registry events
        // fire, and a RegistryObject holds nothing before then.
        ITEMS.register(modEventBus);
        MOB_EFFECTS.register(modEventBus);
        // Entity types are queued in ModEntityTypes but bound here, alongside the other registers.
        ModEntityTypes.ENTITY_TYPES.register(modEventBus);
        SOUND_EVENTS.register(modEventBus);
        // Each feature's sound class owns its own register and binds it itself through this call.
        CelestialRiftSounds.register(modEventBus);
        RebirthSounds.register(modEventBus);
        ArenaSounds.register(modEventBus);
        EmberThroneSounds.register(modEventBus);
        GentlemanSounds.register(modEventBus);
        // Called once here, during construction, so message registration finishes before a codex
        // use sends OpenCodexPacket.
        ModMessages.register();
        // Registered as CLIENT, so these preferences belong to each client and are never synced
        // from a server.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ClientPrefs.SPEC);
        LOGGER.info("fantasyweapons loading");
    }

    /**
     * Registry names must be lowercase, and a duplicate name makes registration fail, so each name
     * passed here must be unique across ITEMS.
     */
    private static RegistryObject<Item> single(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties().m_41487_(1)));
    }

    /**
     * Each call builds a new Item.Properties, so no two pieces share a properties object.
     */
    private static RegistryObject<Item> armor(String name, ArmorItem.Type type) {
        return ITEMS.register(name, () -> new ArmorItem(ArmorMaterials.NETHERITE, type, new Item.Properties()));
    }
}
