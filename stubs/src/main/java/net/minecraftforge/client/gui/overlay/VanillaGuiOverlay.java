// Stand-in for Forge's VanillaGuiOverlay: the vanilla HUD layers, each a named overlay that draws nothing here.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    VIGNETTE("vignette"), SPYGLASS("spyglass"), HELMET("helmet"), FROSTBITE("frostbite"), PORTAL("portal"),
    HOTBAR("hotbar"), CROSSHAIR("crosshair"), BOSS_EVENT_PROGRESS("boss_event_progress"),
    PLAYER_HEALTH("player_health"), ARMOR_LEVEL("armor_level"), FOOD_LEVEL("food_level"), AIR_LEVEL("air_level"),
    MOUNT_HEALTH("mount_health"), JUMP_BAR("jump_bar"), EXPERIENCE_BAR("experience_bar"), ITEM_NAME("item_name"),
    RECORD_OVERLAY("record_overlay"), TITLE_TEXT("title_text"), SUBTITLES("subtitles"), SCOREBOARD("scoreboard"),
    CHAT_PANEL("chat_panel"), PLAYER_LIST("player_list"), DEBUG_TEXT("debug_text");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) { type = new NamedGuiOverlay(new ResourceLocation("minecraft", id), (gui, g, pt, w, h) -> {}); }

    public NamedGuiOverlay type() { return type; }
    public ResourceLocation id() { return type.id(); }
}
