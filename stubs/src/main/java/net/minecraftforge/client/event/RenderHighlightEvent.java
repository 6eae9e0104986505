// Stand-in for Forge's RenderHighlightEvent: only what this mod calls.
package net.minecraftforge.client.event;

public abstract class RenderHighlightEvent extends net.minecraftforge.eventbus.api.Event {
}
