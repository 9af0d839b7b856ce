// Stand-in for Minecraft's text Component (not served here): a literal text and its style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public final class Component {
    private final String text;
    private final Style style;

    private Component(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public static Component literal(String text) {
        return new Component(text, Style.EMPTY);
    }

    /**
     * Returns a new copy here. Minecraft's MutableComponent changes its own style and returns
     * itself.
     */
    public Component withStyle(UnaryOperator<Style> change) {
        return new Component(text, change.apply(style));
    }

    public Component withStyle(ChatFormatting color) {
        return withStyle(style -> style.withColor(color));
    }

    public String getString() {
        return text;
    }
}
