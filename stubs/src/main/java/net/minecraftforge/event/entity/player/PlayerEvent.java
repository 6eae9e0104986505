// Stand-in for Forge's PlayerEvent and the login/logout/respawn/dimension kinds.
package net.minecraftforge.event.entity.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    private final Player player;

    public PlayerEvent(Player player) { super(player); this.player = player; }

    @Override public Player getEntity() { return player; }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player, boolean endConquered) { super(player); }
    }

    /** Fired on the new player when one is copied from another on respawn or return from the End. */
    public static class Clone extends PlayerEvent {
        private final Player original;
        public Clone(Player player, Player original, boolean wasDeath) { super(player); this.original = original; }
        public Player getOriginal() { return original; }
    }

    /** Fired when a player has picked up an item entity's stack. */
    public static class ItemPickupEvent extends PlayerEvent {
        private final net.minecraft.world.item.ItemStack stack;
        public ItemPickupEvent(Player player, net.minecraft.world.item.ItemStack stack) { super(player); this.stack = stack; }
        public net.minecraft.world.item.ItemStack getStack() { return stack; }
    }

    /** Fired when a player takes a crafting result. */
    public static class ItemCraftedEvent extends PlayerEvent {
        private final net.minecraft.world.item.ItemStack crafted;
        public ItemCraftedEvent(Player player, net.minecraft.world.item.ItemStack crafted) { super(player); this.crafted = crafted; }
        public net.minecraft.world.item.ItemStack getCrafting() { return crafted; }
    }

    /** Fired when a player starts seeing an entity. */
    public static class StartTracking extends PlayerEvent {
        private final net.minecraft.world.entity.Entity target;
        public StartTracking(Player player, net.minecraft.world.entity.Entity target) { super(player); this.target = target; }
        public net.minecraft.world.entity.Entity getTarget() { return target; }
    }

    /** Fired when a player's display name is worked out; handlers may change it. */
    public static class NameFormat extends PlayerEvent {
        private net.minecraft.network.chat.Component displayname;
        public NameFormat(Player player, net.minecraft.network.chat.Component username) { super(player); this.displayname = username; }
        public net.minecraft.network.chat.Component getDisplayname() { return displayname; }
        public void setDisplayname(net.minecraft.network.chat.Component name) { displayname = name; }
    }

    /** Fired when a player's tab-list name is worked out; null keeps the display name. */
    public static class TabListNameFormat extends PlayerEvent {
        private net.minecraft.network.chat.Component displayName;
        public TabListNameFormat(Player player) { super(player); }
        public net.minecraft.network.chat.Component getDisplayName() { return displayName; }
        public void setDisplayName(net.minecraft.network.chat.Component name) { displayName = name; }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final ResourceKey<Level> from, to;
        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) { super(player); this.from = from; this.to = to; }
        public ResourceKey<Level> getFrom() { return from; }
        public ResourceKey<Level> getTo() { return to; }
    }
}
