/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.EditBox: not Mojang code, written from the mod's calls. A one-line text field; typing appends at the end, Backspace removes the last character. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        String next = text == null ? "" : text;
        value = next.length() > maxLength ? next.substring(0, maxLength) : next;
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Appends text without the characters chat does not allow, up to the maximum length. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(EditBox::isAllowed).forEach(allowed::appendCodePoint);
        int room = maxLength - value.length();
        if (room <= 0 || allowed.isEmpty()) {
            return;
        }
        String add = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        value = value + add;
        onValueChange();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        if (isAllowed(event.codepoint())) {
            insertText(event.codepointAsString());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        // The game's field also edits at a movable cursor, deletes forward, and handles
        // select-all, copy, cut and paste; this stub reacts to Backspace alone.
        if (event.key() == InputConstants.KEY_BACKSPACE) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
                onValueChange();
            }
            return true;
        }
        return false;
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private static boolean isAllowed(int codepoint) {
        return codepoint != '\u00a7' && codepoint >= ' ' && codepoint != 127;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The game draws a dark bordered field with a blinking cursor and scrolls long text; this
        // stub fills the box light grey or white instead.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.text(font, Component.literal(value), getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
