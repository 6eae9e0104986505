// Stand-in for Forge's ViewportEvent: only what this mod calls.
package net.minecraftforge.client.event;

public abstract class ViewportEvent extends net.minecraftforge.eventbus.api.Event {
}
