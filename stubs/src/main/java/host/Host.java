// The host: a stand-in for Forge's loader, the integrated server and one client, in one process.
package host;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import org.joml.Matrix4f;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Host {
    private static final String MOD_PACKAGE = "com.example.mymod";
    private static Host booted;

    private final Consumer<String> out;
    private boolean hardcore;
    /** The world is created with commands allowed (its owner an operator), unless `--no-commands`. */
    private boolean commands;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private ClientLevel clientLevel;
    private LocalPlayer localPlayer;
    private final Minecraft mc = Minecraft.m_91087_();
    private final ForgeGui gui = new ForgeGui(Minecraft.m_91087_());
    private Screen shownScreen;
    /** The mod handed the client work on the title screen: a scripted preview or check runs. */
    private boolean scripted;
    /** The player's permission level: the world's owner is an operator (level 4) where commands are allowed. */
    private int permission;
    private static final CommandDispatcher<CommandSourceStack> SERVER_COMMANDS = new CommandDispatcher<>();
    private static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();

    private Host(Consumer<String> out, boolean hardcore, boolean commands) {
        this.out = out;
        this.hardcore = hardcore;
        // A hardcore world is created with commands off, as the game's world creation forces them.
        this.commands = commands && !hardcore;
    }

    /** `mvn -B -q compile exec:java` starts here; `-Dexec.args=--hardcore` opens a hardcore world, `--no-commands` one with commands off. */
    public static void main(String[] args) throws IOException {
        boolean hardcore = List.of(args).contains("--hardcore");
        Host host = boot(System.out::println, hardcore, !List.of(args).contains("--no-commands"));
        Minecraft mc = Minecraft.m_91087_();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = "";
        while (mc.isRunning() && (line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            if (line.trim().equals("quit")) break;
            host.act(line.trim());
        }
        // A scripted run the mod started on the title screen goes on after stdin ends, until it stops the game.
        if (line == null) while (host.scripted && mc.isRunning()) host.tickOnce();
        host.print(mc.isRunning() ? "[host] bye" : "[host] the game stopped");
    }

    /** Loads the mod once per process; a later call opens a new world with a new player. */
    public static Host boot(Consumer<String> out, boolean hardcore) { return boot(out, hardcore, true); }

    public static synchronized Host boot(Consumer<String> out, boolean hardcore, boolean commands) {
        Host host = new Host(out, hardcore, commands);
        if (booted == null) host.loadMod(); else host.print("[host] mod already loaded");
        // The world before is left first: its server stops.
        if (booted != null) booted.leaveWorld();
        booted = host;
        host.openWorld();
        return host;
    }

    private void print(String line) { out.accept(line); }

    /** An effect the player of this client gains shows on his screen. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onEffectAdded(net.minecraftforge.event.entity.living.MobEffectEvent.Added event) {
        if (booted != null && event.getEntity() instanceof ServerPlayer p && SimpleChannel.link.hasClient(p) && event.getOldEffectInstance() == null) {
            booted.print("[effect] " + p.m_36316_().getName() + " gains " + ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_()));
        }
    }

    private void leaveWorld() {
        if (server == null) return;
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
        // The client lets go of its level, and every sound stops, as the game's does.
        for (var sound : mc.m_91106_().playing()) mc.m_91106_().m_120399_(sound);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(server));
        // The stopping server disconnects its player, as the game's player list does.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent(server));
        // The connection is closed: what either side had not yet handled of it is dropped, not handed to the next world.
        NetworkRegistry.queue(true).clear();
        NetworkRegistry.queue(false).clear();
    }

    // ---- 1. the loader ----
    private void loadMod() {
        List<Class<?>> classes = modClasses();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !List.of(sub.value()).contains(Dist.CLIENT)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null) continue;
            print("[loader] constructing mod " + mod.value() + " (" + c.getName() + ")");
            try {
                c.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("mod construction failed", e);
            }
        }
        MinecraftForge.EVENT_BUS.register(Host.class);
        registerVanillaEntityTypes();
        // The game's own effects go in under minecraft: ids, by their field names as its sounds print.
        for (java.lang.reflect.Field f : net.minecraft.world.effect.MobEffects.class.getFields()) {
            try {
                net.minecraft.world.effect.MobEffect effect = (net.minecraft.world.effect.MobEffect) f.get(null);
                if (f.getName().startsWith("f_") && ForgeRegistries.MOB_EFFECTS.getKey(effect) == null) {
                    ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", f.getName()), effect);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (IForgeRegistry<?> registry : List.of(ForgeRegistries.SOUND_EVENTS, ForgeRegistries.MOB_EFFECTS, ForgeRegistries.ITEMS, ForgeRegistries.ENTITY_TYPES)) {
            modBus.post(new RegisterEvent(registry));
            for (ResourceLocation id : registry.getKeys()) {
                if (id.m_135827_().equals("fantasyweapons")) print("[registry] " + registry.getRegistryName().m_135815_() + " " + id);
            }
        }
        // The game's own /xp add <player> <amount> levels, for operators, before the mods add theirs.
        SERVER_COMMANDS.register(net.minecraft.commands.Commands.m_82127_("xp").requires(s -> s.m_6761_(2)).then(net.minecraft.commands.Commands.m_82127_("add")
                .then(net.minecraft.commands.Commands.m_82129_("targets", com.mojang.brigadier.arguments.StringArgumentType.word())
                .then(net.minecraft.commands.Commands.m_82129_("amount", com.mojang.brigadier.arguments.IntegerArgumentType.integer(Integer.MIN_VALUE, Integer.MAX_VALUE))
                .then(net.minecraft.commands.Commands.m_82127_("levels").executes(Host::addLevels))))));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(SERVER_COMMANDS));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(CLIENT_COMMANDS));
        modBus.post(new net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent());
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        // The renderers are made from what the setup registered, then the mods add their layers.
        net.minecraft.client.renderer.entity.EntityRendererProvider.Context context = new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(mc.m_91290_());
        mc.m_91290_().reload(context);
        modBus.post(new net.minecraftforge.client.event.EntityRenderersEvent.AddLayers(mc.m_91290_().playerRenderers(), mc.m_91290_().renderers()));
        modBus.post(new RegisterGuiOverlaysEvent("fantasyweapons", ForgeGui.ORDER));
        print("[loader] setup done");
    }

    /**
     * The game's own entity types go in under minecraft: ids, as the game registers them before any mod; each has its
     * attributes and its renderer, as in the game (plain ones: vanilla mobs and drawing aren't rebuilt).
     */
    private static void registerVanillaEntityTypes() {
        // A player hits with 1 as the game gives him, and his attack damage takes modifiers.
        // He has Forge's entity reach too, which the held item's modifiers raise.
        Player.TYPE.setDefaultAttributes(new AttributeSupplier.Builder().m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, 1.0)
                .m_22266_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get()).m_22265_());
        EntityRenderers.m_174036_(ItemEntity.TYPE, NoopRenderer::new);
        for (java.lang.reflect.Field f : EntityType.class.getFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType() != EntityType.class) continue;
            try {
                EntityType<?> type = (EntityType<?>) f.get(null);
                type.setDefaultAttributes(new AttributeSupplier.Builder().m_22265_());
                EntityRenderers.m_174036_(type, NoopRenderer::new);
                ResourceLocation id = ResourceLocation.m_135820_("minecraft:" + type.m_20675_());
                if (id != null && !ForgeRegistries.ENTITY_TYPES.containsKey(id) && ForgeRegistries.ENTITY_TYPES.getKey(type) == null) {
                    ForgeRegistries.ENTITY_TYPES.register(id, type);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** /xp add: the named player gains the levels (fewer, for a negative amount), and the one who ran it is told. */
    private static int addLevels(com.mojang.brigadier.context.CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "targets");
        int amount = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "amount");
        ServerPlayer target = booted.server.m_6846_().m_11314_().stream().filter(p -> p.m_36316_().getName().equals(name)).findFirst()
                .orElseThrow(() -> new CommandSyntaxException("No player was found"));
        target.m_6749_(amount);
        context.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237110_("commands.experience.add.levels.success.single", amount, target.m_5446_()), true);
        return 1;
    }

    /** The dimensions the mod ships as data, data/<namespace>/dimension/<name>.json; the world has each. */
    private static List<ResourceLocation> modDimensions() {
        List<ResourceLocation> out = new ArrayList<>();
        try {
            Enumeration<URL> roots = Host.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (!url.getProtocol().equals("file")) continue;
                Path data = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(data, 3)) {
                    files.filter(f -> f.getParent().getFileName().toString().equals("dimension") && f.toString().endsWith(".json"))
                            .forEach(f -> out.add(new ResourceLocation(f.getParent().getParent().getFileName().toString(),
                                    f.getFileName().toString().replace(".json", ""))));
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("reading the mod's dimensions failed", e);
        }
        return out;
    }

    /** The mod's compiled classes, found the way FML scans a mod file. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> out = new ArrayList<>();
        try {
            Enumeration<URL> roots = Host.class.getClassLoader().getResources(MOD_PACKAGE.replace('.', '/'));
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (!url.getProtocol().equals("file")) continue;
                Path root = Paths.get(url.toURI());
                Path base = root;
                for (int i = 0; i < MOD_PACKAGE.split("\\.").length; i++) base = base.getParent();
                Path top = base;
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        String name = top.relativize(p).toString().replace(File.separatorChar, '.');
                        name = name.substring(0, name.length() - ".class".length());
                        out.add(Class.forName(name, false, Host.class.getClassLoader()));
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException("scanning the mod failed", e);
        }
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    // ---- 2. the world ----
    private void openWorld() {
        // The client is signed in as the player, as the launcher signs it in.
        mc.user = new net.minecraft.client.User("Dev");
        TitleScreen title = new TitleScreen();
        mc.m_91152_(title);
        print("[screen] title screen");
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(title));
        scripted |= mc.hasTasks();
        server = new net.minecraft.client.server.IntegratedServer(hardcore);
        mc.setSingleplayerServer((net.minecraft.client.server.IntegratedServer) server);
        // A world the client asks to create (the scripted checks do) is opened in place of this one, with its settings.
        net.minecraft.client.gui.screens.worldselection.WorldOpenFlows.opener = request -> {
            leaveWorld();
            hardcore = request.settings().hardcore();
            commands = request.settings().allowCommands() && !hardcore;
            openWorld();
            player.m_143403_(request.settings().gameType());
            server.m_129827_(request.settings().difficulty(), false);
        };
        level = new ServerLevel(server, Level.f_46428_, new LevelData(hardcore), new RegistryAccess());
        server.addLevel(level);
        for (ResourceLocation dim : modDimensions()) {
            server.addLevel(new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, dim), new LevelData(hardcore), level.m_9598_()));
        }
        ServerLifecycleHooks.setCurrentServer(server);
        Level.watcher = new Level.Watcher() {
            @Override public void added(Level l, Entity e) { if (!(e instanceof ServerPlayer)) print("[entity] appears: " + e.describe() + " at " + e.m_20182_()); }
            @Override public void hurt(Level l, LivingEntity e, DamageSource source, float amount) {
                print("[hurt] " + e.describe() + " takes " + amount + " (" + source.m_19385_() + "), health " + e.m_21223_());
            }
            @Override public void died(Level l, LivingEntity e, DamageSource source) { print("[death] " + e.describe() + " (" + source.m_19385_() + ")"); }
            @Override public void sound(Level l, net.minecraft.sounds.SoundEvent sound, double x, double y, double z) { print("[sound] " + sound); }
            @Override public void soundStopped(net.minecraft.sounds.SoundEvent sound) { print("[sound] " + sound + " stops"); }
        };
        ServerPlayer.listener = (p, message, actionBar) -> print((p instanceof ServerPlayer sp && !SimpleChannel.link.hasClient(sp) ? "[" + p.m_36316_().getName() + "] " : "")
                + (actionBar ? "[action bar] " : "[chat] ") + message);
        net.minecraft.client.multiplayer.ClientPacketListener.commands = this::command;
        // What the mod sends a player with no client here (a screen to open, data to hold) prints under his name.
        SimpleChannel.elsewhere = (p, message) -> print("[" + p.m_36316_().getName() + "] [packet] " + message.getClass().getSimpleName());
        // A title and subtitle sent to a player show in the middle of his screen.
        net.minecraft.server.network.ServerGamePacketListenerImpl.listener = (p, packet) -> {
            String who = SimpleChannel.link.hasClient(p) ? "" : "[" + p.m_36316_().getName() + "] ";
            if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket sent) print(who + "[title] " + sent.text());
            if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket sent) print(who + "[subtitle] " + sent.text());
        };
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        player.m_6034_(0.5, 64, 0.5);
        // The owner of a world with commands allowed is on the ops list at level 4, as the game has it.
        permission(commands ? 4 : 0);
        ServerPlayer me = player;
        SimpleChannel.link = new SimpleChannel.ClientLink() {
            @Override public boolean hasClient(ServerPlayer p) { return p == me; }
            @Override public ServerPlayer clientPlayer() { return me; }
        };
        print("[world] " + (hardcore ? "hardcore" : "survival") + " world created" + (commands ? "" : ", commands off"));
        clientLevel = new ClientLevel(Level.f_46428_, new LevelData(hardcore), level.m_9598_());
        clientLevel.mirror(level);
        localPlayer = new LocalPlayer(clientLevel, player.m_36316_());
        localPlayer.m_20234_(player.m_19879_());
        clientLevel.m_104627_(player.m_19879_(), localPlayer);
        mc.f_91073_ = clientLevel;
        mc.level = clientLevel;
        mc.f_91074_ = localPlayer;
        mc.f_91072_ = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
        mc.player = localPlayer;
        mc.m_91152_(null);
        mirrorPlayer();
        level.m_7967_(player);
        server.m_6846_().add(player);
        print("[login] Dev joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    // ---- 3. the tick loop ----
    public void tick(int n) {
        for (int i = 0; i < n && mc.isRunning(); i++) tickOnce();
    }

    private void tickOnce() {
        net.minecraft.Util.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
        NetworkRegistry.runQueued(true);
        ((net.minecraft.client.server.IntegratedServer) server).runTasks();
        for (ServerLevel l : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, TickEvent.Phase.START, l, () -> true));
            l.tickEntities();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, TickEvent.Phase.END, l, () -> true));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
        server.countTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mirrorPlayer();
        NetworkRegistry.runQueued(false);
        mc.runTasks();
        clientLevel.tickEntities();
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        mc.m_91106_().tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        renderFrame();
    }

    /** The client's player follows the server's, as the integrated server tells it. */
    private void mirrorPlayer() {
        if (player.m_9236_() != clientLevel.mirrored()) {
            // The player went to another dimension: the client opens that level.
            clientLevel = new ClientLevel(player.m_9236_().m_46472_(), new LevelData(hardcore), level.m_9598_());
            clientLevel.mirror(player.m_9236_());
            clientLevel.m_104627_(player.m_19879_(), localPlayer);
            mc.f_91073_ = clientLevel;
            mc.level = clientLevel;
        }
        // The level's clock, as the server sends the time to the client.
        clientLevel.m_104637_(player.m_9236_().m_46467_());
        clientLevel.m_104746_(player.m_9236_().m_46468_());
        if (mc.f_91072_ != null) mc.f_91072_.m_105279_(player.f_8941_.m_9290_());
        localPlayer.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        localPlayer.m_20256_(player.m_20184_());
        localPlayer.m_21153_(player.m_21223_());
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) send(localPlayer.m_150109_(), i, player.m_150109_().m_8020_(i));
        localPlayer.m_150109_().f_35977_ = player.m_150109_().f_35977_;
    }

    /** The server sends a slot whose stack the client's copy no longer matches: the client keeps a copy of its own. */
    private static void send(net.minecraft.world.entity.player.Inventory to, int slot, ItemStack stack) {
        if (!ItemStack.m_41728_(to.m_8020_(slot), stack)) to.m_6836_(slot, stack.m_41777_());
    }

    /** One frame: the level stages, the hand, the field of view and the HUD overlays; nothing is drawn. */
    private void renderFrame() {
        float partial = 0F;
        mc.setFrameTime(partial);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partial));
        Camera camera = mc.f_91063_.m_109153_();
        camera.m_90575_(localPlayer, false, partial);
        PoseStack pose = new PoseStack();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16F / 9F, 0.05F, 1024F);
        for (RenderLevelStageEvent.Stage stage : STAGES) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) drawEntities(camera, pose, partial);
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, server.m_129921_(), partial, camera));
        }
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, partial, 70.0, true));
        MultiBufferSource buffers = mc.m_91269_().m_110104_();
        MinecraftForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, pose, buffers, 0xF000F0, partial, 0F, localPlayer.m_21205_()));
        GuiGraphics graphics = new GuiGraphics(mc);
        gui.render(graphics, partial, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(graphics, (int) pointer()[0], (int) pointer()[1], partial);
        if (mc.f_91080_ != shownScreen) {
            shownScreen = mc.f_91080_;
            print(shownScreen == null ? "[screen] closed" : "[screen] " + shownScreen.getClass().getSimpleName() + ": " + shownScreen.m_96636_().getString());
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partial));
    }

    /** The entities within 64 blocks of the camera, each through its renderer (the client's own player is not drawn, nor the server's players). */
    private void drawEntities(Camera camera, PoseStack pose, float partial) {
        net.minecraft.world.phys.Vec3 eye = camera.m_90583_();
        MultiBufferSource buffers = mc.m_91269_().m_110104_();
        for (Entity e : clientLevel.allEntities()) {
            if (e == localPlayer || e instanceof ServerPlayer || e.m_213877_() || e.m_20182_().m_82557_(eye) > 64 * 64) continue;
            mc.m_91290_().m_114384_(e, e.m_20185_() - eye.f_82479_, e.m_20186_() - eye.f_82480_, e.m_20189_() - eye.f_82481_,
                    e.m_146908_(), partial, pose, buffers, 0xF000F0);
        }
    }

    private static final List<RenderLevelStageEvent.Stage> STAGES = List.of(
            RenderLevelStageEvent.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_ENTITIES, RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
            RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_WEATHER,
            RenderLevelStageEvent.Stage.AFTER_LEVEL);

    // ---- 4. actions ----
    /** One action a player or an operator takes, as typed on stdin. */
    public void act(String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "give" -> give(new ResourceLocation(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                case "summon" -> summon(new ResourceLocation(w[1]), w.length > 4
                        ? new double[]{Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])} : null);
                case "use" -> use();
                case "release" -> { if (client()) localPlayer.m_21253_(); player.m_21253_(); print("[release] " + player.m_21205_()); }
                case "key" -> key(w[1], w.length > 2 ? w[2] : "");
                case "type" -> type(line.substring(line.indexOf(' ') + 1));
                case "attack" -> {
                    // The attack button: pressed and let go, or only pressed ("down") or let go ("up").
                    boolean down = line.endsWith(" down"), up = line.endsWith(" up");
                    if (client()) mc.f_91066_.f_92096_.m_7249_(!up);
                    if (up) print("[attack] up");
                    else attack(w.length > 1 && !down ? player.m_9236_().m_6815_(Integer.parseInt(w[1])) : null);
                    if (client() && !down) mc.f_91066_.f_92096_.m_7249_(false);
                }
                case "click" -> click(Double.parseDouble(w[1]), Double.parseDouble(w[2]), line.contains("right") ? 1 : 0,
                        line.endsWith(" down") ? "down" : line.endsWith(" up") ? "up" : "");
                case "move" -> move(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                case "scroll" -> scroll(Double.parseDouble(w[1]));
                case "interact" -> interact(w.length > 1 ? player.m_9236_().m_6815_(Integer.parseInt(w[1])) : null);
                case "sneak" -> {
                    player.m_20260_(w[1].equals("on"));
                    if (client()) localPlayer.m_20260_(w[1].equals("on"));
                    print("[sneak] " + w[1]);
                }
                case "look" -> look(new net.minecraft.world.phys.Vec3(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
                case "tp" -> {
                    player.m_8999_(player.m_284548_(), Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), player.m_146908_(), player.m_146909_());
                    // The server sends the new position to the player's client at once.
                    if (client()) mirrorPlayer();
                    print("[tp] " + player.m_36316_().getName() + " to " + player.m_20182_());
                }
                case "relog" -> relog();
                case "say" -> say(line.substring(line.indexOf(' ') + 1));
                case "tab" -> { for (ServerPlayer p : server.m_6846_().m_11314_()) print("[tab] " + (p.m_8957_() != null ? p.m_8957_() : p.m_7755_())); }
                case "craft" -> craft(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                case "join" -> join(w[1]);
                case "as" -> as(w[1], line.split("\\s+", 3)[2]);
                case "useon" -> useOn(new net.minecraft.core.BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
                default -> {
                    if (line.startsWith("/")) command(line.substring(1));
                    else print("[host] unknown action: " + line);
                }
            }
        } catch (RuntimeException e) {
            print("[host] " + line + " failed: " + e);
        }
    }

    /** Runs a command as the player: a client command if the client knows it, else a server one. */
    public int command(String line) {
        boolean client = CLIENT_COMMANDS.knows(line);
        try {
            return (client ? CLIENT_COMMANDS : SERVER_COMMANDS).execute(line, new CommandSourceStack(player, server, client() ? permission : server.m_129944_(player.m_36316_())));
        } catch (CommandSyntaxException e) {
            print("[chat] " + e.getMessage());
            return 0;
        }
    }

    /** Sets the player's permission level: 4 an operator, 0 a plain player. */
    public void permission(int level) { permission = level; server.op(player.m_36316_(), level); }

    /** Right-click: the item in the main hand, then, unless that one took the click, the one in the off hand, as the game tries them. */
    public void use() {
        // With a screen open the right button goes to the screen at the pointer, as the game's mouse does.
        if (client() && mc.f_91080_ != null) { click(pointer()[0], pointer()[1], 1, ""); return; }
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered click = new InputEvent.InteractionKeyMappingTriggered(1, mc.f_91066_.f_92095_, hand);
            if (client() && MinecraftForge.EVENT_BUS.post(click)) { print("[use] handled by the client"); return; }
            ItemStack held = player.m_21120_(hand);
            if (held.m_41619_() && hand == InteractionHand.OFF_HAND) return;
            // An item cooling down can't be used, as the game checks before it hands the use on.
            if (player.m_36335_().m_41519_(held.m_41720_())) { print("[use] " + held + ": cooling down"); continue; }
            if (client()) held.m_41720_().m_7203_(clientLevel, localPlayer, hand);
            InteractionResultHolder<ItemStack> result = held.m_41720_().m_7203_(player.m_9236_(), player, hand);
            if (result.m_19095_() != held) player.m_21008_(hand, result.m_19095_());
            print("[use] " + held + ": " + result.m_19089_());
            if (result.m_19089_().m_19077_()) return;
        }
    }

    /** Presses and lets go of a key (a GLFW key name such as ENTER, A, LEFT or F7) on the open screen, or in the game. */
    public void key(String name) { key(name, ""); }

    /** A key pressed and let go, or only pressed ("down") or let go ("up"); a held shift key is the screens' shift state. */
    public void key(String name, String how) {
        int code = keyCode(name);
        if (code < 0) { print("[host] no such key: " + name); return; }
        boolean press = !how.equals("up"), release = !how.equals("down");
        if (code == 340 || code == 344) Screen.setShiftDown(press && !release);
        int modifiers = Screen.m_96638_() ? 1 : 0;
        Screen screen = mc.f_91080_;
        if (screen == null) {
            // With no screen open the key goes to the game: a press (action 1), then a release (action 0).
            if (press) MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1, modifiers));
            // The number keys pick the hotbar slot, as the game's hotbar key mappings do.
            if (press && code >= '1' && code <= '9') player.m_150109_().f_35977_ = code - '1';
            // F swaps the main and off hand, as the game's swap key asks the server, and the use ends.
            if (press && code == 'F' && !player.m_5833_()) {
                ItemStack off = player.m_21206_();
                player.m_21008_(InteractionHand.OFF_HAND, player.m_21205_());
                player.m_21008_(InteractionHand.MAIN_HAND, off);
                player.m_5810_();
            }
            // The client's player holds what the server's now does: the slot picked, the hands swapped.
            if (press && (code == 'F' || code >= '1' && code <= '9')) mirrorPlayer();
            if (release) MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 0, modifiers));
        } else {
            if (press) screen.m_7933_(code, 0, modifiers);
            // The release goes to the screen open then, if the press left one.
            if (release && mc.f_91080_ != null) mc.f_91080_.m_7920_(code, 0, modifiers);
        }
        print("[key] " + name + (how.isEmpty() ? "" : " " + how));
    }

    /** Where the pointer is on the open screen, in GUI coordinates (the middle until the mouse moves), and the button held, -1 for none. */
    private double[] pointer;
    private int heldButton = -1;

    private double[] pointer() { return pointer != null ? pointer : new double[]{mc.m_91268_().m_85445_() / 2, mc.m_91268_().m_85446_() / 2}; }

    /** Moves the pointer; with a button held, the open screen sees a drag. */
    public void move(double x, double y) {
        double[] from = pointer();
        pointer = new double[]{x, y};
        if (heldButton >= 0 && mc.f_91080_ != null) mc.f_91080_.m_7979_(x, y, heldButton, x - from[0], y - from[1]);
    }

    /** A mouse button (0 left, 1 right) on the open screen at (x, y): pressed and let go, or only pressed ("down") or let go ("up"). */
    public void click(double x, double y, int button, String how) {
        if (mc.f_91080_ == null) { print("[click] no screen open"); return; }
        // The mouse stays in the window: a click outside it reaches no screen.
        if (x < 0 || y < 0 || x >= mc.m_91268_().m_85445_() || y >= mc.m_91268_().m_85446_()) { print("[click] " + x + " " + y + ": outside the window"); return; }
        move(x, y);
        if (!how.equals("up")) { mc.f_91080_.m_6375_(x, y, button); heldButton = button; }
        if (!how.equals("down")) { if (mc.f_91080_ != null) mc.f_91080_.m_6348_(x, y, button); heldButton = -1; }
        print("[click] " + x + " " + y + (button == 1 ? " right" : "") + (how.isEmpty() ? "" : " " + how));
    }

    /** Turns the mouse wheel: on the open screen at the pointer, or in the game. */
    public void scroll(double amount) {
        double[] at = pointer();
        if (mc.f_91080_ != null) mc.f_91080_.m_6050_(at[0], at[1], amount);
        else MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(amount, heldButton == 0, false, heldButton == 1, at[0], at[1]));
        print("[scroll] " + amount);
    }

    /** Types text into the open screen, one character at a time. */
    public void type(String text) {
        Screen screen = mc.f_91080_;
        if (screen == null) { print("[type] no screen open"); return; }
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        print("[type] " + "*".repeat(text.length()));
    }

    private static int keyCode(String name) {
        String n = name.toUpperCase(java.util.Locale.ROOT);
        if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) return n.charAt(0);
        if (n.matches("F\\d{1,2}")) return 289 + Integer.parseInt(n.substring(1));
        return switch (n) {
            case "SPACE" -> 32; case "ESCAPE" -> 256; case "ENTER" -> 257; case "TAB" -> 258; case "BACKSPACE" -> 259;
            case "RIGHT" -> 262; case "LEFT" -> 263; case "DOWN" -> 264; case "UP" -> 265; case "KP_ENTER" -> 335;
            case "LEFT_SHIFT" -> 340; case "RIGHT_SHIFT" -> 344;
            default -> -1;
        };
    }

    /** The player's entity reach, as Forge measures it: the ENTITY_REACH attribute (the held item's modifiers on it), 2 more in creative. */
    private double reach() { return player.m_21133_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get()) + (player.m_7500_() ? 2 : 0); }

    /** The nearest living entity within reach of the player, in the player's level. */
    private LivingEntity inReach() {
        return player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(reach()), e -> e != player && e.m_6084_() && reaches(e))
                .stream().min((a, b) -> Double.compare(a.m_20280_(player), b.m_20280_(player))).orElse(null);
    }

    /** Whether the entity is within the player's reach: from his eyes to the nearest point of its box. */
    private boolean reaches(Entity e) {
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.AABB box = e.m_20191_();
        double x = net.minecraft.util.Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_) - eye.f_82479_;
        double y = net.minecraft.util.Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_) - eye.f_82480_;
        double z = net.minecraft.util.Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_) - eye.f_82481_;
        return e.m_9236_() == player.m_9236_() && x * x + y * y + z * z < reach() * reach();
    }

    /** Left-click: the given entity if it is within reach (else the click meets air), or the nearest living one within reach. */
    public void attack(Entity target) {
        if (target == null) target = inReach();
        else if (!reaches(target)) target = null;
        InputEvent.InteractionKeyMappingTriggered click = new InputEvent.InteractionKeyMappingTriggered(0, mc.f_91066_.f_92096_, InteractionHand.MAIN_HAND);
        if (client() && MinecraftForge.EVENT_BUS.post(click)) { print("[attack] handled by the held item"); return; }
        if (target == null) { print("[attack] nothing in reach"); return; }
        print("[attack] " + target.describe());
        player.m_5706_(target);
    }

    /** Right-click an entity (the given one, or the nearest in reach): Forge's EntityInteract, then the entity's own interaction. */
    public void interact(Entity target) {
        if (target == null) target = inReach();
        if (target == null) { print("[interact] nothing in reach"); return; }
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target))) {
            print("[interact] " + target.describe() + ": refused");
            return;
        }
        print("[interact] " + target.describe() + ": " + target.m_6096_(player, InteractionHand.MAIN_HAND));
    }

    /** Turns the player to face a point, from his eyes; his client turns with him. */
    public void look(net.minecraft.world.phys.Vec3 at) {
        player.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, at);
        if (client()) mirrorPlayer();
        print("[look] " + player.m_36316_().getName() + " faces " + at);
    }

    /** The player chats: every player on the server sees the line under the player's display name. */
    public void say(String text) {
        net.minecraft.network.chat.Component chat = net.minecraft.network.chat.Component.m_237110_("chat.type.text", player.m_5446_(), net.minecraft.network.chat.Component.m_237113_(text));
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_213846_(chat);
    }

    /** Moves the stack in an inventory slot (0 to 35) into the 2x2 crafting grid (1 to 4), as a drag in the inventory does: the two swap. */
    public void craft(int from, int grid) {
        net.minecraft.world.inventory.Slot slot = player.f_36095_.m_38853_(grid);
        ItemStack there = slot.m_7993_();
        slot.m_5852_(player.m_150109_().m_8020_(from));
        player.m_150109_().m_6836_(from, there);
        print("[craft] " + slot.m_7993_() + " in grid slot " + grid);
    }

    /** The player logs out and back in: the server lets the player go and takes it back, and the client leaves and joins. */
    public void relog() {
        String name = player.m_36316_().getName();
        if (client()) {
            mc.m_91152_(null);
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_284548_().m_143261_(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        server.m_6846_().remove(player);
        print("[logout] " + name + " left the game");
        player.m_284548_().m_7967_(player);
        server.m_6846_().add(player);
        print("[login] " + name + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Another player logs in on the same server: a plain player with no client here, what it is told printed under its name. */
    public ServerPlayer join(String name) {
        ServerPlayer other = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        other.m_6034_(1.5, 64, 0.5);
        level.m_7967_(other);
        server.m_6846_().add(other);
        // The client sees the player as a remote one, moved to where the server has it each tick.
        net.minecraft.client.player.RemotePlayer seen = new net.minecraft.client.player.RemotePlayer(clientLevel, other.m_36316_()) {
            @Override public void m_8119_() {
                m_7678_(other.m_20185_(), other.m_20186_(), other.m_20189_(), other.m_146908_(), other.m_146909_());
                // His held items and armour, as the game sends what another player carries.
                send(m_150109_(), 0, other.m_21205_());
                for (int i = 36; i < 41; i++) send(m_150109_(), i, other.m_150109_().m_8020_(i));
                super.m_8119_();
            }
        };
        seen.m_20234_(other.m_19879_());
        clientLevel.m_104627_(other.m_19879_(), seen);
        print("[login] " + name + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(other));
        return other;
    }

    /** Runs an action as another player on the server; one with no client here can't use the client's inputs. */
    public void as(String name, String action) {
        ServerPlayer me = player;
        player = server.m_6846_().m_11314_().stream().filter(p -> p.m_36316_().getName().equals(name)).findFirst().orElse(null);
        try {
            if (player == null) print("[host] no such player: " + name);
            // The world's clock runs for every player alike.
            else if (action.matches("tick( \\d+)?")) { player = me; act(action); }
            else if (!client() && List.of("tick", "key", "type", "click", "move", "scroll").contains(action.split("\\s+")[0])) print("[host] " + name + " has no client here");
            else act(action);
        } finally {
            player = me;
        }
    }

    /** Whether the acting player is the one whose client this is. */
    private boolean client() { return SimpleChannel.link.hasClient(player); }

    public ItemStack give(ResourceLocation id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) { print("[host] no such item: " + id); return ItemStack.f_41583_; }
        ItemStack stack = new ItemStack(item, count);
        player.m_150109_().m_36054_(stack.m_41777_());
        // The game's /give sends the changed slots to the player's client at once.
        if (client()) mirrorPlayer();
        print("[give] " + count + " " + id + " to " + player.m_36316_().getName());
        return stack;
    }

    public Entity summon(ResourceLocation id, double[] at) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) { print("[host] no such entity: " + id); return null; }
        Level level = player.m_9236_();
        Entity e = type.m_20615_(level);
        // With no position it stands three blocks ahead of the player, where he faces.
        net.minecraft.world.phys.Vec3 ahead = net.minecraft.world.phys.Vec3.m_82498_(0F, player.m_146908_()).m_82490_(3);
        if (at == null) at = new double[]{player.m_20185_() + ahead.f_82479_, player.m_20186_(), player.m_20189_() + ahead.f_82481_};
        e.m_7678_(at[0], at[1], at[2], 0F, 0F);
        level.m_7967_(e);
        return e;
    }

    public MinecraftServer server() { return server; }
    public LocalPlayer localPlayer() { return localPlayer; }
    public ClientLevel clientLevel() { return clientLevel; }
    public ServerLevel level() { return level; }
    public ServerPlayer player() { return player; }

    /** Right-click on a block: Forge hears it on the player's client, if here, then, unless cancelled there, on the server. */
    public void useOn(net.minecraft.core.BlockPos pos) {
        if (player.m_9236_().m_8055_(pos).m_60795_()) { print("[useon] nothing at " + pos); return; }
        boolean handled = client() && MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(localPlayer, InteractionHand.MAIN_HAND, pos))
                || MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos));
        print("[useon] " + pos + (handled ? ": handled" : ": nothing happens"));
    }
}
