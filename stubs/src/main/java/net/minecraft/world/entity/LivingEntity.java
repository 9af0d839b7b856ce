// Stand-in for Minecraft's LivingEntity (not served here): health and the max health attribute.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class LivingEntity {
    private final AttributeInstance maxHealth = new AttributeInstance(20.0D);
    private float health = 20.0F;

    public AttributeInstance getAttribute(String attribute) {
        return Attributes.MAX_HEALTH.equals(attribute) ? maxHealth : null;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }
}
