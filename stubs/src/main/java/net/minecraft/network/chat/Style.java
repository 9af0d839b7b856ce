// Stand-in for Minecraft's text Style (not served here): bold and colour. The stand-in server's
// console prints plain text, so nothing reads them back.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(false, null);

    private final boolean bold;
    private final ChatFormatting color;

    private Style(boolean bold, ChatFormatting color) {
        this.bold = bold;
        this.color = color;
    }

    public Style withBold(boolean bold) {
        return new Style(bold, color);
    }

    public Style withColor(ChatFormatting color) {
        return new Style(bold, color);
    }
}
