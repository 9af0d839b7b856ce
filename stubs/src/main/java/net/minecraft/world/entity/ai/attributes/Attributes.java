// Stand-in for Minecraft's Attributes (not served here): the one attribute the mod names.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final String MAX_HEALTH = "minecraft:max_health";

    private Attributes() {
    }
}
