// Stand-in for Forge's TickEvent and its server, level, player, client and render kinds.
package net.minecraftforge.event;

import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

public class TickEvent extends Event {
    public enum Type { LEVEL, PLAYER, CLIENT, SERVER, RENDER }
    public enum Phase { START, END }

    public final Phase phase;

    /**
     * Type and side are dropped here, while Forge's TickEvent keeps both as public fields.
     */
    public TickEvent(Type type, LogicalSide side, Phase phase) { this.phase = phase; }

    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;
        public ServerTickEvent(Phase phase, BooleanSupplier haveTime, MinecraftServer server) { super(Type.SERVER, LogicalSide.SERVER, phase); this.server = server; }
        public MinecraftServer getServer() { return server; }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(Type.CLIENT, LogicalSide.CLIENT, phase); }
    }

    public static class LevelTickEvent extends TickEvent {
        /**
         * The level and haveTime are dropped, unlike Forge, whose LevelTickEvent exposes the level
         * as a field.
         */
        public LevelTickEvent(LogicalSide side, Phase phase, Level level, BooleanSupplier haveTime) { super(Type.LEVEL, side, phase); }
    }

    public static class PlayerTickEvent extends TickEvent {
        public final Player player;
        public PlayerTickEvent(Phase phase, Player player) {
            super(Type.PLAYER, player.m_9236_().m_5776_() ? LogicalSide.CLIENT : LogicalSide.SERVER, phase);
            this.player = player;
        }
    }

    public static class RenderTickEvent extends TickEvent {
        public final float renderTickTime;
        public RenderTickEvent(Phase phase, float renderTickTime) { super(Type.RENDER, LogicalSide.CLIENT, phase); this.renderTickTime = renderTickTime; }
    }
}
