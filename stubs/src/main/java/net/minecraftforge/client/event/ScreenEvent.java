// Stand-in for Forge's ScreenEvent: only what this mod calls.
package net.minecraftforge.client.event;

public abstract class ScreenEvent extends net.minecraftforge.eventbus.api.Event {
}
