// Stand-in for Minecraft's ServerPlayer: a player on the server; what it is told is printed by the host.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** The host hears what a player is told, on the server or by its own client. */
    public interface Listener { void message(Player player, Component message, boolean actionBar); }
    public static Listener listener = (p, m, a) -> {};

    /** server */ public final MinecraftServer f_8924_;
    /** The same server under its Mojang name. */
    public final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.server = server;
    }

    /** gameMode */ public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();

    /** setGameMode */
    public boolean m_143403_(net.minecraft.world.level.GameType type) {
        if (f_8941_.m_9290_() == type) return false;
        f_8941_.set(type);
        type.m_46398_(m_150110_());
        m_6885_();
        return true;
    }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == net.minecraft.world.level.GameType.CREATIVE; }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == net.minecraft.world.level.GameType.SPECTATOR; }
    @Override public boolean m_7099_(net.minecraft.world.entity.player.Player other) { return f_8924_.m_129799_() && super.m_7099_(other); }
    @Override public boolean m_20310_(int level) { return f_8924_.m_129944_(m_36316_()) >= level; }
    /** onUpdateAbilities: the server sends them to this player's client, whose player takes them */
    @Override public void m_6885_() {
        if (net.minecraftforge.network.simple.SimpleChannel.link == null || !net.minecraftforge.network.simple.SimpleChannel.link.hasClient(this)) return;
        net.minecraft.world.entity.player.Abilities mine = m_150110_(), client = net.minecraft.client.Minecraft.m_91087_().f_91074_.m_150110_();
        client.f_35934_ = mine.f_35934_; client.f_35935_ = mine.f_35935_; client.f_35936_ = mine.f_35936_; client.f_35937_ = mine.f_35937_;
    }

    private Component tabListName;
    /** Works the tab-list name out again through TabListNameFormat. */
    public void refreshTabListName() {
        net.minecraftforge.event.entity.player.PlayerEvent.TabListNameFormat event = new net.minecraftforge.event.entity.player.PlayerEvent.TabListNameFormat(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        tabListName = event.getDisplayName();
    }
    /** getTabListDisplayName: null shows the plain name */ public Component m_8957_() { return tabListName; }

    /** serverLevel */ public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }
    /** teleportTo(level, x, y, z, yaw, pitch) */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from = m_9236_().m_46472_();
        if (level != m_9236_()) {
            m_284548_().m_143261_(this, RemovalReason.CHANGED_DIMENSION);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yaw, pitch);
        // Another dimension: Forge tells the mod the player changed dimension.
        if (!from.equals(level.m_46472_())) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, level.m_46472_()));
    }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) { m_8999_(level, x, y, z, yaw, pitch); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }
    /** getAdvancements */ public PlayerAdvancements m_8960_() { return advancements; }
    @Override public void m_5661_(Component message, boolean actionBar) { listener.message(this, message, actionBar); }
    /** connection */ public final net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_ = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);
    /** playNotifySound: heard by this player alone */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        net.minecraft.world.level.Level.watcher.sound(m_9236_(), sound, m_20185_(), m_20186_(), m_20189_());
    }
}
