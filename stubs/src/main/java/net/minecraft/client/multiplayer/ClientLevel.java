// Stand-in for Minecraft's ClientLevel: the client's side of a dimension.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    /** The integrated server's level this client sees: its entities show here too. */
    private Level mirror;

    /** Shows the server level's entities in this one, as the integrated server sends them. */
    public void mirror(Level serverLevel) { this.mirror = serverLevel; }
    /** The server level this one shows. */
    public Level mirrored() { return mirror; }
    /** clip: against the blocks shown */
    @Override public net.minecraft.world.phys.BlockHitResult m_45547_(net.minecraft.world.level.ClipContext context) { return mirror != null ? mirror.m_45547_(context) : super.m_45547_(context); }

    /** Blocks the client set itself (air too); everywhere else it sees the server's, as the integrated server sends them. */
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> own = new java.util.HashMap<>();

    @Override
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState mine = own.get(pos.m_7949_());
        return mine != null ? mine : mirror != null ? mirror.m_8055_(pos) : super.m_8055_(pos);
    }

    @Override
    public boolean m_7731_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        own.put(pos.m_7949_(), state);
        return super.m_7731_(pos, state, flags);
    }

    @Override
    public Entity m_6815_(int id) {
        Entity own = super.m_6815_(id);
        return own != null || mirror == null ? own : mirror.m_6815_(id);
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        List<T> out = super.m_6443_(type, box, filter);
        if (mirror != null) {
            for (T t : mirror.m_6443_(type, box, filter)) {
                if (super.m_6815_(t.m_19879_()) == null) out.add(t);
            }
        }
        return out;
    }

    @Override
    public Iterable<Entity> allEntities() {
        List<Entity> out = new ArrayList<>();
        super.allEntities().forEach(out::add);
        if (mirror != null) for (Entity e : mirror.allEntities()) if (super.m_6815_(e.m_19879_()) == null) out.add(e);
        return out;
    }

    public ClientLevel(ResourceKey<Level> dimension, LevelData data, RegistryAccess registries) {
        super(dimension, data, true, registries);
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof AbstractClientPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }

    /** addPlayer: the player joins under the given id */
    public void m_104630_(int id, net.minecraft.client.player.AbstractClientPlayer player) { m_104627_(id, player); }

    /** putNonPlayerEntity: the entity joins under the given id */
    public void m_104627_(int id, Entity entity) {
        Entity old = entities.remove(id);
        if (old != null && old != entity) old.m_142687_(Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        entity.setLevel(this);
        entities.put(id, entity);
    }
    public void putNonPlayerEntity(int id, Entity entity) { m_104627_(id, entity); }

    /** playLocalSound: heard by this client only */
    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        m_6263_(null, x, y, z, sound, source, volume, pitch);
    }

    /** blockEvent: a block's own animation (a chest lid, a bell); nothing is drawn */
    public void m_7696_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int type, int data) {}

    /** disconnect */ public void m_7462_() { }
    public void disconnect() { m_7462_(); }

    /** entitiesForRendering: its own and the server level's it shows */ public Iterable<Entity> m_104735_() { return allEntities(); }
    /** setGameTime */ public void m_104637_(long time) { gameTime = time; }
    private long dayTime;
    /** setDayTime */ public void m_104746_(long time) { dayTime = time; }
    @Override public long m_46468_() { return dayTime; }
}
