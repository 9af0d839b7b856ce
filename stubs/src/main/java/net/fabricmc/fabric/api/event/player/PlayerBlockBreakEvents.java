// Stand-in for Fabric API's PlayerBlockBreakEvents (not served here). The level, position, block
// state and block entity are never read by the mod.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.entity.player.Player;

public final class PlayerBlockBreakEvents {
    public static final Event<After> AFTER = new Event<>();

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Object level, Player player, Object pos, Object state, Object blockEntity);
    }
}
