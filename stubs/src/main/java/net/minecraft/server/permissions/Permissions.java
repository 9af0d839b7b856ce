// Stand-in for Minecraft's permissions (not served here): a source's permission level, which a
// check compares with the level it needs.
package net.minecraft.server.permissions;

public record Permissions(int level) {
    public static final int COMMANDS_MODERATOR = 1;
    public static final Permissions ALL = new Permissions(4);
    public static final Permissions NONE = new Permissions(0);

    public boolean hasPermission(int permission) {
        return level >= permission;
    }
}
