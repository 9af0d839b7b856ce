// Stand-in for Fabric API's ServerLivingEntityEvents (not served here). The damage source is never
// read by the mod.
package net.fabricmc.fabric.api.entity.event.v1;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    public static final Event<BiConsumer<LivingEntity, Object>> AFTER_DEATH = new Event<>();

    private ServerLivingEntityEvents() {
    }
}
