// Stand-in for Minecraft's ChatFormatting (not served here): the colours the mod names.
package net.minecraft;

public enum ChatFormatting {
    DARK_RED,
    GRAY
}
