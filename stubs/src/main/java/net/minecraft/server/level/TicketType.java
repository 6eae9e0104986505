// Stand-in for Minecraft's TicketType: a named kind of chunk ticket.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
    }

    /** create(name, comparator, lifespan) */ public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name, comparator, lifespan); }

    @Override public String toString() { return name; }
}
