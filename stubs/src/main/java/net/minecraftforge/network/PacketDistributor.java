// Stand-in for Forge's PacketDistributor: resolves a target to the players it reaches.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    /** How far a player sees another entity, in blocks. */
    public static final double TRACKING_RANGE = 128;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> players());
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(v -> List.of());
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(dim ->
            players().stream().filter(p -> p.m_9236_().m_46472_().equals(dim)).toList());
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(t ->
            players().stream().filter(p -> p != t.excluded && p.m_9236_().m_46472_().equals(t.dim)
                    && p.m_20275_(t.x, t.y, t.z) < t.r2).toList());
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> tracking(e, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> tracking(e, true));

    private final Function<T, List<ServerPlayer>> resolver;

    private PacketDistributor(Function<T, List<ServerPlayer>> resolver) { this.resolver = resolver; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> resolver.apply(input.get()), this == SERVER); }
    public PacketTarget noArg() { return new PacketTarget(() -> resolver.apply(null), this == SERVER); }

    private static List<ServerPlayer> players() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    /**
     * Forge asks the entity tracker which players track the entity. This stub instead takes every
     * other player in the same level closer than TRACKING_RANGE blocks, and it adds the entity
     * itself only for the AND_SELF kind.
     */
    private static List<ServerPlayer> tracking(Entity e, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (p == e) { if (self) out.add(p); continue; }
            if (p.m_9236_() == e.m_9236_() && p.m_20280_(e) < TRACKING_RANGE * TRACKING_RANGE) out.add(p);
        }
        return out;
    }

    public record PacketTarget(Supplier<List<ServerPlayer>> players, boolean toServer) {}

    public static final class TargetPoint {
        final ServerPlayer excluded;
        final double x, y, z, r2;
        final ResourceKey<Level> dim;

        /** As in the game, the point takes the square of the radius. */
        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded; this.x = x; this.y = y; this.z = z; this.r2 = r2; this.dim = dim;
        }
        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) { this(null, x, y, z, r2, dim); }
    }
}
