/*
 * Implements a screen for painting a 32x64 editor grid, where each editor pixel is stored as a 2x2
 * block of the CapeData portrait texture owned by the CapeTextureManager. Layout, hit testing and
 * drawing all use a virtual coordinate space sized to fit a 960x540 target. Mouse positions are
 * converted into that space, and render applies the matching translate and scale to the pose stack
 * through reflection. A left click is dispatched in a fixed order: toolbar buttons, palette, HSV
 * picker, then canvas. Edits push whole-grid snapshots for undo and redo and mark the manager
 * dirty, and closing requests an upload, flushes, and returns to the parent screen.
 */
package com.zenvevio.gui;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.cape.CapeData;
import com.zenvevio.cape.CapeTextureManager;
import com.mojang.blaze3d.platform.Window;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Editor screen that keeps the tool, colour, zoom, pan, selection and history state between
 * frames, while the pixel data itself lives in capeTextureManager.data().
 */
public final class CapeEditorScreen extends Screen {
    /**
     * Target virtual resolution. uiScale divides the window size by these values to get the scale,
     * and layout caps the panel at this size.
     */
    private static final int TARGET_UI_WIDTH = 960;
    private static final int TARGET_UI_HEIGHT = 540;
    /**
     * Editor grid size in editor pixels. Because of the 2x2 mapping, edits cover a 64x128 region
     * of the portrait texture.
     */
    private static final int EDIT_WIDTH = 32;
    private static final int EDIT_HEIGHT = 64;
    private static final int PANEL_PAD = 12;
    private static final int LEFT_WIDTH = 112;
    private static final int RIGHT_WIDTH = 232;
    private static final int FOOTER_HEIGHT = 38;
    /**
     * Upper bound on undo snapshots; pushUndoState drops the oldest snapshot from the tail once
     * this is exceeded.
     */
    private static final int MAX_HISTORY_STATES = 32;
    private static final int CYAN = 0xFF25D8FF;
    private static final int PANEL = 0xE00D141B;
    private static final int PANEL_SOFT = 0xB012202A;
    private static final int BORDER = 0x775A6A76;
    /**
     * Accepts 6, 7 or 8 hex digits; parseHexColor then returns null for the 7-digit case, so only
     * 6 and 8 digits produce a colour.
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("[0-9a-fA-F]{6,8}");
    /**
     * Shared by pushUiScale and popUiScale, so at most one scale warning is logged per class load,
     * whichever failure comes first.
     */
    private static final AtomicBoolean MATRIX_SCALE_WARNING_LOGGED = new AtomicBoolean();
    /**
     * Reflection cache for the pose object's methods, keyed by its runtime class. It is written
     * only inside the synchronized resolveMatrixMethods and read afterwards without a lock, hence
     * volatile.
     */
    private static volatile Class<?> cachedMatrixClass;
    private static volatile Method cachedTranslateMethod;
    private static volatile Method cachedScaleMethod;
    private static volatile Method cachedPushMethod;
    private static volatile Method cachedPopMethod;
    /**
     * Nine favourite slots, reachable with keys 1..9. The field favorites is a clone, so writing
     * favorites[0] in applyHexField leaves these defaults untouched; the first entry is also the
     * initial selected colour.
     */
    private static final int[] DEFAULT_COLORS = {
            0xFF000000,
            0xFFFFFFFF,
            0xFFFF004D,
            0xFFFFA300,
            0xFFFFEC27,
            0xFF00E436,
            0xFF29ADFF,
            0xFF7E2553,
            0xFFFF77A8
    };

    private final Screen parent;
    private final CapeTextureManager capeTextureManager;
    /**
     * Row-major copy of the editor grid (index y * 32 + x) that renderCanvas draws from. It is
     * rebuilt from CapeData only when canvasDirty is set.
     */
    private final int[] canvasCache = new int[EDIT_WIDTH * EDIT_HEIGHT];
    /**
     * Both deques use the head as the newest snapshot. Each snapshot is a full 2048-entry grid
     * from captureState.
     */
    private final Deque<int[]> undoHistory = new ArrayDeque<>();
    private final Deque<int[]> redoHistory = new ArrayDeque<>();

    private EditBox hexField;
    private Tool selectedTool = Tool.PENCIL;
    private int selectedColor = DEFAULT_COLORS[0];
    /**
     * Cloned so that favourite edits stay local to this screen instance.
     */
    private int[] favorites = DEFAULT_COLORS.clone();
    /**
     * Most recent first. Only the first recentColorCount entries are valid, and rememberRecent
     * keeps colours with zero alpha out of this array.
     */
    private final int[] recentColors = new int[5];
    private int recentColorCount;
    /**
     * Starts true so the first render fills canvasCache before drawing.
     */
    private boolean canvasDirty = true;
    /**
     * Set by a right or middle press inside the canvas area and cleared on release; while set,
     * drags pan with any button.
     */
    private boolean panning;
    /**
     * True during a SELECT drag, so only the first paintAt call of the drag fixes the selection
     * start.
     */
    private boolean selecting;
    /**
     * Makes beginStroke snapshot only once per press, so a whole drag is undone as one step.
     */
    private boolean strokeInProgress;
    // Set by an eyedropper press until release, so dragging on does not paint with the picked colour.
    private boolean picking;
    /**
     * Zoom multiplier, kept within 0.45..3.0 by mouseScrolled. Pan offsets are in virtual units
     * and are added to the centred canvas origin.
     */
    private double zoom = 1.0;
    private double panX;
    private double panY;
    /**
     * A value of -1 means no selection; renderCanvas draws the selection box only once both start
     * and end X are non-negative.
     */
    private int selectionStartX = -1;
    private int selectionStartY = -1;
    private int selectionEndX = -1;
    private int selectionEndY = -1;
    /**
     * Picker state in the 0..1 range. It is driven either by selectHsv directly or by
     * updateHsvFromColor when a colour is set another way.
     */
    private float hue;
    private float saturation;
    private float brightness;
    /**
     * Editor pixel under the cursor, refreshed every frame; -1 when the cursor is off the grid.
     */
    private int hoverPixelX = -1;
    private int hoverPixelY = -1;
    private String statusMessage = "";
    /**
     * Throttle for the preview model: previewMouseX changes only once the clock passes this time.
     */
    private long nextPreviewUpdateMillis;
    private float previewMouseX;

    public CapeEditorScreen(Screen parent, CapeTextureManager capeTextureManager) {
        // The same translation key is drawn as the panel title in renderShell.
        super(Component.translatable("screen.adaptivecapes.editor.title"));
        this.parent = parent;
        this.capeTextureManager = capeTextureManager;
        // Paints the whole editor region with 0xFFFFFFFF each time the screen is constructed, then
        // syncs the HSV picker with the starting colour.
        prepareBlankCanvas();
        updateHsvFromColor(selectedColor);
    }

    @Override
    protected void init() {
        clearWidgets();

        UiScale scale = uiScale();
        Layout layout = layout();
        // The EditBox is drawn by super.render after the scale transform has been popped, so its
        // rectangle is converted from virtual to screen coordinates.
        Rect hex = toScreenRect(layout.hexField(), scale);
        hexField = new EditBox(font, hex.x(), hex.y(), hex.width(), hex.height(), Component.translatable("field.adaptivecapes.hex_color"));
        // Nine characters fits '#' plus eight hex digits, which is exactly the length toHex
        // produces.
        hexField.setMaxLength(9);
        hexField.setValue(toHex(selectedColor));
        // Colours set from code write the field's value of the selected colour; only other values are applied.
        hexField.setResponder(value -> {
            if (!value.equals(toHex(selectedColor))) {
                // Passes false so that partially typed values do not set an invalid-colour status
                // while the user is still typing.
                applyHexField(false);
            }
        });
        addRenderableWidget(hexField);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        renderBackground(context);
        UiScale scale = uiScale();
        int scaledMouseX = scale.toVirtualX(mouseX);
        int scaledMouseY = scale.toVirtualY(mouseY);
        // Returns false if the reflective push failed; the editor is then drawn unscaled for this
        // frame and no pop is attempted.
        boolean scalePushed = pushUiScale(context, scale);
        try {
            Layout layout = layout();
            updateHoverPixel(layout, scaledMouseX, scaledMouseY);
            renderShell(context, layout);
            renderToolbar(context, layout, scaledMouseX, scaledMouseY);
            renderCanvas(context, layout);
            renderSidePanel(context, layout, scaledMouseX, scaledMouseY);
            renderFooter(context, layout);
        } finally {
            if (scalePushed) {
                popUiScale(context);
            }
        }
        // Runs after the pop, so widgets such as the hex field render in plain screen coordinates.
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        UiScale scale = uiScale();
        double sx = scale.toVirtualX(mouseX);
        double sy = scale.toVirtualY(mouseY);
        Layout layout = layout();
        int ix = (int) sx;
        int iy = (int) sy;
        // The widget lives in screen coordinates, so the raw mouse position is tested here before
        // any virtual dispatch.
        if (hexField != null && containsWidget(hexField, (int) mouseX, (int) mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // GLFW numbers buttons 0 left, 1 right, 2 middle. Right and middle start panning only when
        // pressed inside the canvas area.
        if (button == 1 || button == 2) {
            panning = layout.canvasArea().contains(ix, iy);
            return panning || super.mouseClicked(sx, sy, button);
        }
        // The order matters: toolbar buttons, then favourite and recent swatches, then the HSV
        // picker, then the canvas. The first match consumes the click.
        if (button == 0) {
            for (EditorButton editorButton : buttons(layout)) {
                if (editorButton.rect().contains(ix, iy)) {
                    handleAction(editorButton.action());
                    return true;
                }
            }
            if (selectPalette(layout, ix, iy)) {
                return true;
            }
            if (selectHsv(layout, ix, iy)) {
                return true;
            }
            if (paintAt(layout, sx, sy)) {
                return true;
            }
        }
        return super.mouseClicked(sx, sy, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        UiScale scale = uiScale();
        double sx = scale.toVirtualX(mouseX);
        double sy = scale.toVirtualY(mouseY);
        double dx = deltaX / scale.scale();
        double dy = deltaY / scale.scale();
        Layout layout = layout();
        // Panning continues even after the cursor leaves the canvas, because panning stays set
        // until release.
        if (panning || button == 1 || button == 2) {
            panX += dx;
            panY += dy;
            return true;
        }
        // The picking check stops an eyedropper press from painting with the picked colour as the
        // mouse keeps moving.
        if (button == 0 && !picking && paintAt(layout, sx, sy)) {
            return true;
        }
        return super.mouseDragged(sx, sy, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        selecting = false;
        strokeInProgress = false;
        picking = false;
        if (panning) {
            panning = false;
            return true;
        }
        UiScale scale = uiScale();
        return super.mouseReleased(scale.toVirtualX(mouseX), scale.toVirtualY(mouseY), button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        UiScale scale = uiScale();
        Layout layout = layout();
        int sx = scale.toVirtualX(mouseX);
        int sy = scale.toVirtualY(mouseY);
        if (layout.canvasArea().contains(sx, sy)) {
            double previous = zoom;
            zoom = clamp(zoom + verticalAmount * 0.08, 0.45, 3.0);
            double factor = zoom / previous;
            Rect area = layout.canvasArea();
            // Rescales the pan relative to the cursor offset from the area centre, so the point
            // under the cursor stays roughly fixed; pixelSize flooring makes it approximate. For
            // example, with pan 0, offset 40 and zoom going from 1.0 to 1.08, panX becomes -40 *
            // 1.08 + 40 = -3.2.
            panX = (panX - (sx - area.centerX())) * factor + (sx - area.centerX());
            panY = (panY - (sy - area.centerY())) * factor + (sy - area.centerY());
            return true;
        }
        return super.mouseScrolled(sx, sy, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys 1..9 select favourites 0..8; key 0 also selects the first favourite. Digits typed
        // into the hex field are left to it.
        boolean typingHex = hexField != null && hexField.isFocused();
        if (!typingHex && keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            selectFavorite(keyCode - GLFW.GLFW_KEY_1);
            return true;
        }
        if (!typingHex && keyCode == GLFW.GLFW_KEY_0) {
            selectFavorite(0);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_Z && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            restoreHistory(undoHistory, redoHistory);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_Y && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            restoreHistory(redoHistory, undoHistory);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        capeTextureManager.requestLocalUpload();
        capeTextureManager.flush(Minecraft.getInstance());
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Computes every region in virtual coordinates. For example, on a 900x540 virtual screen:
     * panel 884x524 at (8,8), footer at y 482, work height 414, left panel at x 20, canvas at x
     * 144 with width 492, and side panel at x 648.
     */
    private Layout layout() {
        UiScale scale = uiScale();
        int width = scale.virtualWidth();
        int height = scale.virtualHeight();
        int availableWidth = Math.max(1, width - 16);
        int availableHeight = Math.max(1, height - 16);
        // max(min(640, a), a) is always a, so in effect the panel width is min(960, available
        // width); the height is handled the same way.
        int panelW = Math.min(TARGET_UI_WIDTH, Math.max(Math.min(640, availableWidth), availableWidth));
        int panelH = Math.min(TARGET_UI_HEIGHT, Math.max(Math.min(420, availableHeight), availableHeight));
        int panelX = Math.max(0, (width - panelW) / 2);
        int panelY = Math.max(0, (height - panelH) / 2);
        int footerY = panelY + panelH - FOOTER_HEIGHT - PANEL_PAD;
        int top = panelY + 48;
        // The work area never drops below 220 units tall, even on very short screens.
        int workH = Math.max(220, footerY - top - PANEL_PAD);
        Rect left = new Rect(panelX + PANEL_PAD, top, LEFT_WIDTH, workH);
        Rect right = new Rect(panelX + panelW - RIGHT_WIDTH - PANEL_PAD, top, RIGHT_WIDTH, workH);
        Rect canvas = new Rect(left.x() + left.width() + PANEL_PAD, top, Math.max(220, right.x() - left.x() - left.width() - PANEL_PAD * 2), workH);
        Rect footer = new Rect(panelX + PANEL_PAD, footerY, panelW - PANEL_PAD * 2, FOOTER_HEIGHT);
        // The hex field sits 92 units below the side panel top, just under the HEX label that
        // renderSidePanel draws at offset 82.
        Rect hex = new Rect(right.x() + 16, right.y() + 92, right.width() - 32, 22);
        return new Layout(panelX, panelY, panelW, panelH, left, canvas, right, footer, hex);
    }

    /**
     * Scale equals min(window width / 960, window height / 540) divided by the GUI scale, clamped
     * to 0.75..2.0. For example, a 1920x1080 window at GUI scale 2 gives 1.0, while 1280x720 at
     * GUI scale 3 gives 0.444, which is raised to 0.75.
     */
    private UiScale uiScale() {
        Window window = Minecraft.getInstance().getWindow();
        float guiFactor = Math.max(1.0f, (float) window.getGuiScale());
        float scale = Math.min(window.getWidth() / (float) TARGET_UI_WIDTH, window.getHeight() / (float) TARGET_UI_HEIGHT)
                / guiFactor;
        // Falls back to 1 if the window reports a zero size, which would otherwise give a zero or
        // non-finite scale.
        if (scale <= 0.0f || !Float.isFinite(scale)) {
            scale = 1.0f;
        }
        scale = (float) clamp(scale, 0.75, 2.0);
        // Screen width and height are already in GUI units. With width 426 and scale 0.75 the
        // virtual width is 568, and the offset centres whatever remainder rounding leaves.
        int virtualWidth = Math.max(1, Math.round(width / scale));
        int virtualHeight = Math.max(1, Math.round(height / scale));
        float offsetX = (width - virtualWidth * scale) / 2.0f;
        float offsetY = (height - virtualHeight * scale) / 2.0f;
        return new UiScale(scale, offsetX, offsetY, virtualWidth, virtualHeight);
    }

    /**
     * The inverse of UiScale.toVirtualX and toVirtualY: it multiplies by the scale, adds the
     * centring offset, and keeps sizes at least 1.
     */
    private Rect toScreenRect(Rect rect, UiScale scale) {
        return new Rect(
                Math.round(rect.x() * scale.scale() + scale.offsetX()),
                Math.round(rect.y() * scale.scale() + scale.offsetY()),
                Math.max(1, Math.round(rect.width() * scale.scale())),
                Math.max(1, Math.round(rect.height() * scale.scale()))
        );
    }

    /**
     * The edges are inclusive on all four sides, matching Rect.contains.
     */
    private boolean containsWidget(EditBox widget, int mouseX, int mouseY) {
        return mouseX >= widget.getX()
                && mouseX <= widget.getX() + widget.getWidth()
                && mouseY >= widget.getY()
                && mouseY <= widget.getY() + widget.getHeight();
    }

    private void renderBackground(GuiGraphics context) {
        // Called before the scale push, so it covers the whole screen in screen coordinates.
        context.fillGradient(0, 0, width, height, 0xF0060A0E, 0xF00F1820);
    }

    private void renderShell(GuiGraphics context, Layout layout) {
        // Draws in back-to-front order: panel fill, border and faint grid, then the titles, then
        // the three cards and the footer frame that later steps draw into.
        fill(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 0xE8070C11);
        drawBorder(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 0xAA25D8FF);
        drawGridBackground(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight());
        context.drawCenteredString(font, Component.translatable("screen.adaptivecapes.editor.title"), layout.panelX() + layout.panelWidth() / 2, layout.panelY() + 14, 0xFFFFFFFF);
        context.drawCenteredString(font, Component.literal(EDIT_WIDTH + "x" + EDIT_HEIGHT), layout.panelX() + layout.panelWidth() / 2, layout.panelY() + 30, CYAN);
        card(context, layout.leftPanel(), "Ferramentas");
        card(context, layout.canvasArea(), "Canvas");
        card(context, layout.sidePanel(), "Paleta");
        fill(context, layout.footer().x(), layout.footer().y(), layout.footer().width(), layout.footer().height(), PANEL_SOFT);
        drawBorder(context, layout.footer().x(), layout.footer().y(), layout.footer().width(), layout.footer().height(), BORDER);
    }

    private void renderToolbar(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        for (EditorButton button : buttons(layout)) {
            // Only tool actions carry a Tool, so command buttons such as Undo or Save are never
            // shown as selected.
            boolean selected = button.action().tool == selectedTool;
            boolean hover = button.rect().contains(mouseX, mouseY);
            int fill = selected ? 0xCC0A7890 : hover ? 0xBB1B3644 : 0x99152029;
            int border = selected ? CYAN : hover ? 0xDD25D8FF : BORDER;
            fill(context, button.rect().x(), button.rect().y(), button.rect().width(), button.rect().height(), fill);
            drawBorder(context, button.rect().x(), button.rect().y(), button.rect().width(), button.rect().height(), border);
            context.drawCenteredString(font, Component.translatable(button.labelKey()), button.rect().centerX(), button.rect().y() + 8, 0xFFE9F9FF);
        }
    }

    private void renderCanvas(GuiGraphics context, Layout layout) {
        // The canvas is inset by 16 on the sides and bottom and by 28 at the top, leaving room for
        // the card title; pixelAt uses the same inset, so the two must stay equal.
        refreshCanvasCache();
        Rect area = layout.canvasArea().inset(16, 28, 16, 16);
        fill(context, area.x(), area.y(), area.width(), area.height(), 0xFF050B10);
        drawBorder(context, area.x(), area.y(), area.width(), area.height(), 0x6625D8FF);

        double pixelSize = pixelSize(area);
        double originX = canvasOriginX(area, pixelSize);
        double originY = canvasOriginY(area, pixelSize);
        // The checkerboard is drawn under the pixels, so cells whose colour has zero alpha show
        // the checker instead of being filled.
        drawChecker(context, originX, originY, pixelSize);

        for (int y = 0; y < EDIT_HEIGHT; y++) {
            for (int x = 0; x < EDIT_WIDTH; x++) {
                int color = canvasCache[y * EDIT_WIDTH + x];
                if ((color >>> 24) != 0) {
                    fillPrecise(context, originX + x * pixelSize, originY + y * pixelSize, pixelSize, pixelSize, color);
                }
            }
        }

        drawPixelGrid(context, originX, originY, pixelSize);
        // This frame sits one unit outside the grid on each side, so it does not cover the edge
        // pixels.
        drawBorder(context, (int) Math.floor(originX) - 1, (int) Math.floor(originY) - 1, (int) Math.ceil(EDIT_WIDTH * pixelSize) + 2, (int) Math.ceil(EDIT_HEIGHT * pixelSize) + 2, CYAN);

        if (hoverPixelX >= 0 && hoverPixelY >= 0) {
            drawBorder(context, (int) Math.floor(originX + hoverPixelX * pixelSize), (int) Math.floor(originY + hoverPixelY * pixelSize),
                    Math.max(1, (int) Math.ceil(pixelSize)), Math.max(1, (int) Math.ceil(pixelSize)), 0xFFFFFFFF);
        }
        if (selectionStartX >= 0 && selectionEndX >= 0) {
            // Normalising the corners lets the selection be dragged in any direction. The +1
            // includes both end pixels, so dragging from 2 to 5 spans 4 cells.
            int minX = Math.min(selectionStartX, selectionEndX);
            int minY = Math.min(selectionStartY, selectionEndY);
            int maxX = Math.max(selectionStartX, selectionEndX);
            int maxY = Math.max(selectionStartY, selectionEndY);
            drawBorder(context, (int) Math.round(originX + minX * pixelSize), (int) Math.round(originY + minY * pixelSize),
                    Math.max(1, (int) Math.round((maxX - minX + 1) * pixelSize)),
                    Math.max(1, (int) Math.round((maxY - minY + 1) * pixelSize)), 0xFFFFEC27);
        }
    }

    private void renderSidePanel(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        // All side panel content uses fixed offsets from the panel top: swatch at 48, HSV box at
        // 136, hue strip below it, favourites from 226, recents at 306, and the preview anchored
        // to the bottom.
        Rect side = layout.sidePanel();
        context.drawString(font, Component.translatable("label.adaptivecapes.editor_color"), side.x() + 16, side.y() + 32, CYAN);
        fill(context, side.x() + 16, side.y() + 48, 42, 32, selectedColor);
        drawBorder(context, side.x() + 16, side.y() + 48, 42, 32, 0xFFE9F9FF);
        context.drawString(font, Component.literal("HEX"), side.x() + 16, side.y() + 82, 0xFFBFD8E8);

        context.drawString(font, Component.literal("HSV"), side.x() + 16, side.y() + 122, CYAN);
        renderHsvPicker(context, layout);

        context.drawString(font, Component.translatable("label.adaptivecapes.editor_favorites"), side.x() + 16, side.y() + 212, CYAN);
        for (int i = 0; i < favorites.length; i++) {
            Rect rect = favoriteRect(layout, i);
            boolean selected = favorites[i] == selectedColor;
            fill(context, rect.x(), rect.y(), rect.width(), rect.height(), favorites[i]);
            drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), selected ? 0xFFFFFFFF : BORDER);
            // Favourites are labelled 1..9, matching the number keys handled in keyPressed.
            context.drawString(font, Component.literal(Integer.toString(i + 1)), rect.x() + 6, rect.y() + 6, 0xAA000000);
        }

        context.drawString(font, Component.translatable("label.adaptivecapes.editor_recent"), side.x() + 16, side.y() + 292, CYAN);
        for (int i = 0; i < recentColorCount; i++) {
            Rect rect = recentRect(layout, i);
            fill(context, rect.x(), rect.y(), rect.width(), rect.height(), recentColors[i]);
            drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), recentColors[i] == selectedColor ? 0xFFFFFFFF : BORDER);
        }

        renderPreview(context, layout);
    }

    private void renderPreview(GuiGraphics context, Layout layout) {
        // Draws the player model, turning it by faking a mouse X that swings ±36 units around the
        // panel centre over a 6-second period.
        Rect side = layout.sidePanel();
        int y = side.y() + side.height() - 72;
        context.drawString(font, Component.translatable("label.adaptivecapes.editor_preview"), side.x() + 16, y - 12, CYAN);
        fill(context, side.x() + 16, y, side.width() - 32, 60, 0x88101820);
        drawBorder(context, side.x() + 16, y, side.width() - 32, 60, BORDER);
        Minecraft client = Minecraft.getInstance();
        // Without a player, which is the case outside a world, a message is shown instead of a
        // model.
        if (client.player == null) {
            drawTextClamped(context, Component.translatable("message.adaptivecapes.preview_in_world"), side.x() + 26, y + 26, side.width() - 52, 0xFFBFD8E8);
            return;
        }
        long now = System.currentTimeMillis();
        // The Math.max guard keeps a zero or negative configured FPS from dividing by zero. At 10
        // FPS the interval is 100 ms, so the model turns in steps.
        long interval = 1000L / Math.max(1, capeTextureManager.config().editorPreviewFps());
        if (now >= nextPreviewUpdateMillis) {
            // For example, when now % 6000 is 1500, rotation is 0.25, the sine is 1, and the fake
            // mouse sits 36 units right of centre.
            float rotation = (now % 6000L) / 6000.0f;
            previewMouseX = side.x() + side.width() / 2.0f + (float) Math.sin(rotation * Math.PI * 2.0) * 36.0f;
            nextPreviewUpdateMillis = now + interval;
        }
        InventoryScreen.renderEntityInInventoryFollowsMouse(context, side.x() + 74, y + 2, side.x() + side.width() - 74, y + 58,
                26, 0.15f, previewMouseX, y + 28, client.player);
    }

    private void renderFooter(GuiGraphics context, Layout layout) {
        Rect footer = layout.footer();
        // A hover X of -1 means the cursor is off the grid, which is shown as dashes.
        String coord = hoverPixelX >= 0 ? "x:" + hoverPixelX + " y:" + hoverPixelY : "x:- y:-";
        String text = "Zoom " + Math.round(zoom * 100.0) + "%  |  " + coord + "  |  " + selectedTool.label + "  |  " + (statusMessage.isBlank() ? "Pronto" : statusMessage);
        drawTextClamped(context, Component.literal(text), footer.x() + 14, footer.y() + 14, footer.width() - 28, 0xFFD4F7D9);
    }

    /**
     * Applies the current tool at the canvas point. It returns false when the point is off the
     * grid, so the click can fall through to the superclass.
     */
    private boolean paintAt(Layout layout, double mouseX, double mouseY) {
        Pixel pixel = pixelAt(layout, mouseX, mouseY);
        if (pixel == null) {
            return false;
        }
        CapeData data = capeTextureManager.data();
        if (selectedTool == Tool.SELECT) {
            // Only the first call of a drag fixes the start corner; each later call moves the end
            // corner.
            if (!selecting) {
                selectionStartX = pixel.x();
                selectionStartY = pixel.y();
                selecting = true;
            }
            selectionEndX = pixel.x();
            selectionEndY = pixel.y();
            statusMessage = Component.translatable("message.adaptivecapes.selection_updated").getString();
            return true;
        }
        if (selectedTool == Tool.EYEDROPPER) {
            setSelectedColor(getEditorPixel(data, pixel.x(), pixel.y()), true);
            // A picked value of exactly 0 switches to the eraser and anything else to the pencil.
            // Setting picking then blocks painting during the rest of the drag.
            selectedTool = selectedColor == 0 ? Tool.ERASER : Tool.PENCIL;
            picking = true;
            return true;
        }
        // The eraser writes 0, so erased cells take the checker path in renderCanvas.
        int color = selectedTool == Tool.ERASER ? 0 : selectedColor;
        if (selectedTool == Tool.FILL) {
            // A no-op click returns early, before beginStroke, so it never creates an undo
            // snapshot or clears the redo history.
            if (getEditorPixel(data, pixel.x(), pixel.y()) == color) {
                return true;
            }
            beginStroke();
            floodFillEditor(data, pixel.x(), pixel.y(), color);
        } else {
            if (getEditorPixel(data, pixel.x(), pixel.y()) == color) {
                return true;
            }
            beginStroke();
            setEditorPixel(data, pixel.x(), pixel.y(), color);
        }
        // Invalidates the local cache and tells the manager the texture changed; both are needed
        // for the canvas and the cape texture to update.
        canvasDirty = true;
        capeTextureManager.markEditorDirty(Minecraft.getInstance());
        return true;
    }

    /**
     * Tool actions only switch the tool. History actions move one snapshot, and CLEAR snapshots
     * the grid before clearing so that it can be undone.
     */
    private void handleAction(Action action) {
        switch (action) {
            case PENCIL -> selectedTool = Tool.PENCIL;
            case ERASER -> selectedTool = Tool.ERASER;
            case FILL -> selectedTool = Tool.FILL;
            case EYEDROPPER -> selectedTool = Tool.EYEDROPPER;
            case SELECT -> selectedTool = Tool.SELECT;
            case UNDO -> restoreHistory(undoHistory, redoHistory);
            case REDO -> restoreHistory(redoHistory, undoHistory);
            case CLEAR -> {
                pushUndoState();
                // Clears with the same 0xFFFFFFFF value that prepareBlankCanvas paints.
                capeTextureManager.data().clear(0xFFFFFFFF);
                markChanged(Component.translatable("message.adaptivecapes.canvas_cleared").getString());
            }
            case SAVE -> saveCape();
            case BACK, DONE -> onClose();
        }
    }

    /**
     * Silently applies any pending hex text first, so a typed colour is kept. It then marks the
     * texture dirty, flushes, requests an upload, and shows the status on the HUD overlay when one
     * exists.
     */
    private void saveCape() {
        Minecraft client = Minecraft.getInstance();
        applyHexField(false);
        capeTextureManager.markEditorDirty(client);
        capeTextureManager.flush(client);
        capeTextureManager.requestLocalUpload();
        statusMessage = Component.translatable("message.adaptivecapes.cape_saved").getString();
        if (client.gui != null) {
            client.gui.setOverlayMessage(Component.literal("AdaptiveCaps: " + statusMessage), false);
        }
    }

    /**
     * The shared tail for history and clear actions: it forces a cache rebuild, sets the footer
     * status, and marks the manager dirty.
     */
    private void markChanged(String status) {
        canvasDirty = true;
        statusMessage = status;
        capeTextureManager.markEditorDirty(Minecraft.getInstance());
    }

    /**
     * Favourite swatches are checked before recent ones. A recent pick always selects the pencil,
     * since rememberRecent never stores colours with zero alpha.
     */
    private boolean selectPalette(Layout layout, int mouseX, int mouseY) {
        for (int i = 0; i < favorites.length; i++) {
            if (favoriteRect(layout, i).contains(mouseX, mouseY)) {
                selectFavorite(i);
                return true;
            }
        }
        for (int i = 0; i < recentColorCount; i++) {
            if (recentRect(layout, i).contains(mouseX, mouseY)) {
                setSelectedColor(recentColors[i], true);
                selectedTool = Tool.PENCIL;
                return true;
            }
        }
        return false;
    }

    /**
     * Out-of-range indices are ignored. A favourite equal to 0 selects the eraser; any other value
     * selects the pencil.
     */
    private void selectFavorite(int index) {
        if (index < 0 || index >= favorites.length) {
            return;
        }
        setSelectedColor(favorites[index], true);
        selectedTool = selectedColor == 0 ? Tool.ERASER : Tool.PENCIL;
    }

    /**
     * Keeps the current colour when the text does not parse. A valid colour is set without
     * rewriting the field, so the user's text is not reformatted, and it overwrites favourite slot
     * 0.
     */
    private void applyHexField(boolean showError) {
        Integer parsed = parseHexColor(hexField == null ? "" : hexField.getValue());
        if (parsed == null) {
            if (showError) {
                statusMessage = Component.translatable("message.adaptivecapes.invalid_color").getString();
            }
            return;
        }
        setSelectedColor(parsed, false);
        favorites[0] = parsed;
        // Only the exact value 0 selects the eraser. A colour with zero alpha but non-zero RGB
        // keeps the pencil.
        selectedTool = parsed == 0 ? Tool.ERASER : Tool.PENCIL;
        statusMessage = "";
    }

    /**
     * selectedColor is assigned before the field is rewritten. When setValue fires the responder,
     * the text already equals toHex(selectedColor), so the responder does nothing.
     */
    private void setSelectedColor(int color, boolean updateField) {
        selectedColor = color;
        updateHsvFromColor(color);
        rememberRecent(color);
        if (updateField && hexField != null) {
            hexField.setValue(toHex(color));
        }
    }

    /**
     * Rebuilt from the layout on every call, so render and click handling always agree. Rows step
     * by 31 units, with an extra 8 before Undo. For example, with left.y at 56 the rows start at
     * 90, 121, 152, 183, 214, 253, 284 and 315, while Save and Done are anchored to the panel
     * bottom.
     */
    private EditorButton[] buttons(Layout layout) {
        Rect left = layout.leftPanel();
        int x = left.x() + 12;
        int y = left.y() + 34;
        int w = left.width() - 24;
        int h = 24;
        int gap = 7;
        return new EditorButton[]{
                new EditorButton(new Rect(x, y, w, h), "button.adaptivecapes.brush", Action.PENCIL),
                new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.eraser", Action.ERASER),
                new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.fill", Action.FILL),
                new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.eyedropper", Action.EYEDROPPER),
                new EditorButton(new Rect(x, y += h + gap, w, h), "Selecionar", Action.SELECT),
                new EditorButton(new Rect(x, y += h + gap + 8, w, h), "button.adaptivecapes.undo", Action.UNDO),
                new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.redo", Action.REDO),
                new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.clear", Action.CLEAR),
                new EditorButton(new Rect(x, left.y() + left.height() - 79, w, h), "button.adaptivecapes.save", Action.SAVE),
                new EditorButton(new Rect(x, left.y() + left.height() - 48, w, h), "button.adaptivecapes.done", Action.DONE)
        };
    }

    /**
     * Reads one value per editor pixel through getEditorPixel, and does so only after an edit,
     * history change or clear has set canvasDirty.
     */
    private void refreshCanvasCache() {
        if (!canvasDirty) {
            return;
        }
        CapeData data = capeTextureManager.data();
        for (int y = 0; y < EDIT_HEIGHT; y++) {
            for (int x = 0; x < EDIT_WIDTH; x++) {
                canvasCache[y * EDIT_WIDTH + x] = getEditorPixel(data, x, y);
            }
        }
        canvasDirty = false;
    }

    /**
     * A new edit invalidates any redo path, so the redo history is cleared every time a fresh undo
     * state is pushed.
     */
    private void pushUndoState() {
        undoHistory.push(captureState());
        while (undoHistory.size() > MAX_HISTORY_STATES) {
            undoHistory.removeLast();
        }
        redoHistory.clear();
    }

    /**
     * Called just before the first actual change of a press. Later changes in the same drag reuse
     * that snapshot until mouseReleased resets the flag.
     */
    private void beginStroke() {
        if (!strokeInProgress) {
            pushUndoState();
            strokeInProgress = true;
        }
    }

    /**
     * Serves both undo (source undo, target redo) and redo (the reverse). The current grid is
     * saved to the target before the popped snapshot is applied, so every restore can be reversed.
     */
    private void restoreHistory(Deque<int[]> source, Deque<int[]> target) {
        if (source.isEmpty()) {
            return;
        }
        target.push(captureState());
        applyState(source.pop());
        markChanged(Component.translatable("message.adaptivecapes.history_restored").getString());
    }

    /**
     * Stores the top-left portrait pixel of each 2x2 block, in the same row-major order as
     * canvasCache.
     */
    private int[] captureState() {
        int[] state = new int[EDIT_WIDTH * EDIT_HEIGHT];
        CapeData data = capeTextureManager.data();
        for (int y = 0; y < EDIT_HEIGHT; y++) {
            for (int x = 0; x < EDIT_WIDTH; x++) {
                state[y * EDIT_WIDTH + x] = getEditorPixel(data, x, y);
            }
        }
        return state;
    }

    /**
     * Writes each stored value back to its full 2x2 block, which keeps the blocks uniform for the
     * next getEditorPixel read.
     */
    private void applyState(int[] state) {
        CapeData data = capeTextureManager.data();
        for (int y = 0; y < EDIT_HEIGHT; y++) {
            for (int x = 0; x < EDIT_WIDTH; x++) {
                setEditorPixel(data, x, y, state[y * EDIT_WIDTH + x]);
            }
        }
    }

    /**
     * Runs every frame from render with virtual mouse coordinates.
     */
    private void updateHoverPixel(Layout layout, int mouseX, int mouseY) {
        Pixel pixel = pixelAt(layout, mouseX, mouseY);
        hoverPixelX = pixel == null ? -1 : pixel.x();
        hoverPixelY = pixel == null ? -1 : pixel.y();
    }

    /**
     * Maps a virtual point to an editor pixel using the same inset, pixel size and origin as
     * renderCanvas. For example, with origin 100 and pixel size 6, x 113 maps to floor(13 / 6) =
     * 2.
     */
    private Pixel pixelAt(Layout layout, double mouseX, double mouseY) {
        Rect area = layout.canvasArea().inset(16, 28, 16, 16);
        if (!area.contains((int) mouseX, (int) mouseY)) {
            return null;
        }
        double pixelSize = pixelSize(area);
        // Math.floor rather than a cast makes points left of or above the origin negative, so they
        // are rejected; truncation would fold -0.5 into pixel 0.
        int x = (int) Math.floor((mouseX - canvasOriginX(area, pixelSize)) / pixelSize);
        int y = (int) Math.floor((mouseY - canvasOriginY(area, pixelSize)) / pixelSize);
        return x >= 0 && x < EDIT_WIDTH && y >= 0 && y < EDIT_HEIGHT ? new Pixel(x, y) : null;
    }

    private double pixelSize(Rect area) {
        // Fits the grid into the area minus a 20-unit margin, multiplies by zoom, clamps to 2..28,
        // and floors so every cell has the same whole size. For example, a 460x370 area gives
        // min(13.75, 5.47) = 5.47, which becomes 5 at zoom 1 and 16 at zoom 3.
        double base = Math.min((area.width() - 20.0) / EDIT_WIDTH, (area.height() - 20.0) / EDIT_HEIGHT);
        return Math.floor(clamp(base * zoom, 2.0, 28.0));
    }

    private double canvasOriginX(Rect area, double pixelSize) {
        // Centres the grid in the area, adds the pan, and rounds to whole units so cell edges stay
        // aligned.
        return Math.round(area.x() + (area.width() - EDIT_WIDTH * pixelSize) / 2.0 + panX);
    }

    private double canvasOriginY(Rect area, double pixelSize) {
        return Math.round(area.y() + (area.height() - EDIT_HEIGHT * pixelSize) / 2.0 + panY);
    }

    /**
     * Five swatches per row on a 32-unit stride. For example, index 7 falls in column 2, row 1, at
     * offsets (80, 258) from the side panel origin.
     */
    private Rect favoriteRect(Layout layout, int index) {
        Rect side = layout.sidePanel();
        int size = 24;
        int gap = 8;
        int x = side.x() + 16 + index % 5 * (size + gap);
        int y = side.y() + 226 + index / 5 * (size + gap);
        return new Rect(x, y, size, size);
    }

    /**
     * A single row of five slots, matching the length of recentColors.
     */
    private Rect recentRect(Layout layout, int index) {
        Rect side = layout.sidePanel();
        return new Rect(side.x() + 16 + index * 32, side.y() + 306, 24, 24);
    }

    private Rect hsvRect(Layout layout) {
        Rect side = layout.sidePanel();
        return new Rect(side.x() + 16, side.y() + 136, side.width() - 32, 50);
    }

    /**
     * The hue strip sits 7 units below the saturation/value box and is 9 units tall.
     */
    private Rect hueRect(Layout layout) {
        Rect hsv = hsvRect(layout);
        return new Rect(hsv.x(), hsv.y() + hsv.height() + 7, hsv.width(), 9);
    }

    /**
     * Draws an 18x5 approximation of the saturation/value plane for the current hue, with
     * saturation rising left to right and value falling from 1 to 0 down the rows. Alpha is forced
     * opaque.
     */
    private void renderHsvPicker(GuiGraphics context, Layout layout) {
        Rect hsv = hsvRect(layout);
        int columns = 18;
        int rows = 5;
        for (int row = 0; row < rows; row++) {
            float value = 1.0f - row / (float) (rows - 1);
            for (int column = 0; column < columns; column++) {
                float saturation = column / (float) (columns - 1);
                int left = hsv.x() + column * hsv.width() / columns;
                int right = hsv.x() + (column + 1) * hsv.width() / columns;
                int top = hsv.y() + row * hsv.height() / rows;
                int bottom = hsv.y() + (row + 1) * hsv.height() / rows;
                context.fill(left, top, right, bottom, 0xFF000000 | Color.HSBtoRGB(this.hue, saturation, value) & 0xFFFFFF);
            }
        }
        drawBorder(context, hsv.x(), hsv.y(), hsv.width(), hsv.height(), BORDER);
        Rect hue = hueRect(layout);
        for (int column = 0; column < 36; column++) {
            int left = hue.x() + column * hue.width() / 36;
            int right = hue.x() + (column + 1) * hue.width() / 36;
            // column / 35 makes the last of the 36 cells reach hue 1.0, which has the same colour
            // as hue 0.
            context.fill(left, hue.y(), right, hue.y() + hue.height(), 0xFF000000 | Color.HSBtoRGB(column / 35.0f, 1.0f, 1.0f) & 0xFFFFFF);
        }
        drawBorder(context, hue.x(), hue.y(), hue.width(), hue.height(), BORDER);
    }

    /**
     * The hue strip is tested before the box. In the box, saturation comes from the X fraction and
     * brightness from the inverted Y fraction; for example, an X offset of 50 in a box 200 wide
     * gives saturation 0.25.
     */
    private boolean selectHsv(Layout layout, int mouseX, int mouseY) {
        Rect hsv = hsvRect(layout);
        Rect hue = hueRect(layout);
        if (hue.contains(mouseX, mouseY)) {
            this.hue = (float) clamp((double) (mouseX - hue.x()) / Math.max(1, hue.width()), 0.0, 1.0);
        } else if (hsv.contains(mouseX, mouseY)) {
            saturation = (float) clamp((double) (mouseX - hsv.x()) / Math.max(1, hsv.width()), 0.0, 1.0);
            brightness = 1.0f - (float) clamp((double) (mouseY - hsv.y()) / Math.max(1, hsv.height()), 0.0, 1.0);
        } else {
            return false;
        }
        float selectedHue = this.hue;
        float selectedSaturation = saturation;
        float selectedBrightness = brightness;
        // The picked colour is always opaque. This path bypasses setSelectedColor, so the picked
        // HSV values are not recomputed from the RGB colour.
        selectedColor = 0xFF000000 | Color.HSBtoRGB(selectedHue, selectedSaturation, selectedBrightness) & 0xFFFFFF;
        rememberRecent(selectedColor);
        if (hexField != null) {
            hexField.setValue(toHex(selectedColor));
        }
        // The picked values stay as chosen, not recomputed from the RGB colour
        this.hue = selectedHue;
        saturation = selectedSaturation;
        brightness = selectedBrightness;
        // Any HSV pick selects the pencil, even if the eraser was active.
        selectedTool = Tool.PENCIL;
        return true;
    }

    /**
     * Ignores alpha. For a grey or black colour, RGBtoHSB yields zero saturation, so the hue
     * resets to 0.
     */
    private void updateHsvFromColor(int color) {
        float[] hsv = Color.RGBtoHSB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, null);
        hue = hsv[0];
        saturation = hsv[1];
        brightness = hsv[2];
    }

    /**
     * Skips colours with zero alpha and repeats of the head. An existing colour moves to the
     * front; a new one shifts the others right, dropping the last when all five are filled. For
     * example, [A,B,C,D,E] picking C gives [C,A,B,D,E], and picking F gives [F,A,B,C,D].
     */
    private void rememberRecent(int color) {
        if ((color >>> 24) == 0 || (recentColorCount > 0 && recentColors[0] == color)) {
            return;
        }
        int existing = -1;
        for (int i = 0; i < recentColorCount; i++) {
            if (recentColors[i] == color) {
                existing = i;
                break;
            }
        }
        int moveCount = existing >= 0 ? existing : Math.min(recentColorCount, recentColors.length - 1);
        if (moveCount > 0) {
            System.arraycopy(recentColors, 0, recentColors, 1, moveCount);
        }
        recentColors[0] = color;
        recentColorCount = Math.min(recentColors.length, recentColorCount + (existing < 0 ? 1 : 0));
    }

    /**
     * Writes through setEditorPixel so every 2x2 block is uniform, and marks both the cache and
     * the manager dirty.
     */
    private void prepareBlankCanvas() {
        CapeData data = capeTextureManager.data();
        for (int y = 0; y < EDIT_HEIGHT; y++) {
            for (int x = 0; x < EDIT_WIDTH; x++) {
                setEditorPixel(data, x, y, 0xFFFFFFFF);
            }
        }
        canvasDirty = true;
        capeTextureManager.markEditorDirty(Minecraft.getInstance());
    }

    /**
     * Alternates two shades per editor pixel, not per screen pixel, so the pattern scales with
     * zoom.
     */
    private void drawChecker(GuiGraphics context, double originX, double originY, double pixelSize) {
        for (int y = 0; y < EDIT_HEIGHT; y++) {
            for (int x = 0; x < EDIT_WIDTH; x++) {
                fillPrecise(context, originX + x * pixelSize, originY + y * pixelSize, pixelSize, pixelSize,
                        ((x + y) & 1) == 0 ? 0xFF1A252D : 0xFF101820);
            }
        }
    }

    private void drawPixelGrid(GuiGraphics context, double originX, double originY, double pixelSize) {
        // Below 5 units per cell the grid lines would cover most of each cell, so they are
        // skipped.
        if (pixelSize < 5.0) {
            return;
        }
        int color = 0x445A6A76;
        // Draws only interior lines, starting at 1; the outer edge comes from the frame in
        // renderCanvas.
        for (int x = 1; x < EDIT_WIDTH; x++) {
            int sx = (int) Math.round(originX + x * pixelSize);
            context.fill(sx, (int) Math.floor(originY), sx + 1, (int) Math.ceil(originY + EDIT_HEIGHT * pixelSize), color);
        }
        for (int y = 1; y < EDIT_HEIGHT; y++) {
            int sy = (int) Math.round(originY + y * pixelSize);
            context.fill((int) Math.floor(originX), sy, (int) Math.ceil(originX + EDIT_WIDTH * pixelSize), sy + 1, color);
        }
    }

    /**
     * Draws a panel with a border, a 4-unit accent bar inside the left edge, and the title at a
     * fixed offset of (16, 12).
     */
    private void card(GuiGraphics context, Rect rect, String title) {
        fill(context, rect.x(), rect.y(), rect.width(), rect.height(), PANEL);
        drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), BORDER);
        context.fill(rect.x() + 1, rect.y() + 8, rect.x() + 5, rect.y() + rect.height() - 8, CYAN);
        context.drawString(font, Component.literal(title), rect.x() + 16, rect.y() + 12, CYAN);
    }

    /**
     * Lines every 64 units across and every 36 units down, starting at the panel origin.
     */
    private void drawGridBackground(GuiGraphics context, int x, int y, int width, int height) {
        int color = 0x1200D9FF;
        for (int gx = x; gx < x + width; gx += 64) {
            context.fill(gx, y, gx + 1, y + height, color);
        }
        for (int gy = y; gy < y + height; gy += 36) {
            context.fill(x, gy, x + width, gy + 1, color);
        }
    }

    /**
     * Converts position and size to the corner form that GuiGraphics.fill takes; negative sizes
     * are clamped to 0, so they draw nothing.
     */
    private void fill(GuiGraphics context, int x, int y, int width, int height, int color) {
        context.fill(x, y, x + Math.max(0, width), y + Math.max(0, height), color);
    }

    /**
     * Floors the start and ceils the end, so neighbouring cells at fractional positions overlap
     * instead of leaving gaps, and each cell covers at least 1 unit.
     */
    private void fillPrecise(GuiGraphics context, double x, double y, double width, double height, int color) {
        int left = (int) Math.floor(x);
        int top = (int) Math.floor(y);
        int right = Math.max(left + 1, (int) Math.ceil(x + width));
        int bottom = Math.max(top + 1, (int) Math.ceil(y + height));
        context.fill(left, top, right, bottom, color);
    }

    private void drawTextClamped(GuiGraphics context, Component text, int x, int y, int maxWidth, int color) {
        context.drawString(font, Component.literal(ellipsis(text.getString(), maxWidth)), x, y, color);
    }

    /**
     * Keeps adding characters while the prefix plus the next character plus "..." still fits. If
     * nothing fits, the result is just "...".
     */
    private String ellipsis(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length() && font.width(builder.toString() + text.charAt(i) + suffix) <= maxWidth; i++) {
            builder.append(text.charAt(i));
        }
        return builder + suffix;
    }

    // Each editor pixel covers a 2x2 block of the portrait texture
    private static int getEditorPixel(CapeData data, int x, int y) {
        // Reads only the top-left portrait pixel, which relies on setEditorPixel keeping all four
        // pixels of the block equal.
        return data.getPortraitPixel(x * 2, y * 2);
    }

    /**
     * Writes the same colour to all four portrait pixels of the block at (2x, 2y).
     */
    private static void setEditorPixel(CapeData data, int x, int y, int color) {
        int portraitX = x * 2;
        int portraitY = y * 2;
        for (int oy = 0; oy < 2; oy++) {
            for (int ox = 0; ox < 2; ox++) {
                data.setPortraitPixel(portraitX + ox, portraitY + oy, color);
            }
        }
    }

    /**
     * A breadth-first, 4-connected fill from the start over cells whose value equals the start
     * value. visited is indexed [x][y], and bounds are checked when a cell is dequeued, so
     * neighbours beyond an edge are queued and then dropped.
     */
    private void floodFillEditor(CapeData data, int startX, int startY, int color) {
        int target = getEditorPixel(data, startX, startY);
        if (target == color) {
            return;
        }
        boolean[][] visited = new boolean[EDIT_WIDTH][EDIT_HEIGHT];
        Queue<Pixel> queue = new ArrayDeque<>();
        queue.add(new Pixel(startX, startY));
        while (!queue.isEmpty()) {
            Pixel p = queue.remove();
            if (p.x() < 0 || p.x() >= EDIT_WIDTH || p.y() < 0 || p.y() >= EDIT_HEIGHT || visited[p.x()][p.y()] || getEditorPixel(data, p.x(), p.y()) != target) {
                continue;
            }
            visited[p.x()][p.y()] = true;
            setEditorPixel(data, p.x(), p.y(), color);
            queue.add(new Pixel(p.x() + 1, p.y()));
            queue.add(new Pixel(p.x() - 1, p.y()));
            queue.add(new Pixel(p.x(), p.y() + 1));
            queue.add(new Pixel(p.x(), p.y() - 1));
        }
    }

    /**
     * Trims the input and strips one leading '#'. Six digits are made opaque: "12AB34" becomes
     * 0xFF12AB34. Eight digits are parsed as a long and cast, so "80FF0000" keeps its high bit and
     * becomes 0x80FF0000. Any other input returns null.
     */
    private static Integer parseHexColor(String input) {
        if (input == null) {
            return null;
        }
        String value = input.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        if (!HEX_COLOR_PATTERN.matcher(value).matches()) {
            return null;
        }
        try {
            if (value.length() == 6) {
                return 0xFF000000 | Integer.parseUnsignedInt(value, 16);
            }
            return value.length() == 8 ? (int) Long.parseLong(value, 16) : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * %08X prints a negative int as its unsigned two's-complement hex, so every colour formats as
     * '#' plus eight uppercase digits.
     */
    private static String toHex(int color) {
        return String.format("#%08X", color);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Draws four 1-unit strips just inside the rectangle, so the outline does not grow its
     * footprint.
     */
    private static void drawBorder(GuiGraphics context, int x, int y, int width, int height, int color) {
        context.fill(x, y, x + width, y + 1, color);
        context.fill(x, y + height - 1, x + width, y + height, color);
        context.fill(x, y, x + 1, y + height, color);
        context.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Finds the push, translate and scale methods at runtime, accepting either pushMatrix or push
     * and several parameter shapes. Translate is applied before scale, so a virtual point maps to
     * offset + point * scale, the same mapping toScreenRect uses.
     */
    private boolean pushUiScale(GuiGraphics context, UiScale uiScale) {
        Object matrices = context.pose();
        boolean pushed = false;
        try {
            resolveMatrixMethods(matrices);
            cachedPushMethod.invoke(matrices);
            pushed = true;
            invokeTransform(cachedTranslateMethod, matrices, uiScale.offsetX(), uiScale.offsetY(), 0.0f);
            invokeTransform(cachedScaleMethod, matrices, uiScale.scale(), uiScale.scale(), 1.0f);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // If the push succeeded but a later step threw, this pops right away so the stack
            // stays balanced, then returns false so render skips its own pop.
            if (pushed) {
                try {
                    cachedPopMethod.invoke(matrices);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
            if (MATRIX_SCALE_WARNING_LOGGED.compareAndSet(false, true)) {
                AdaptiveCapes.LOGGER.warn("[AdaptiveCapes] Falha ao aplicar escala UI do editor; escala ignorada neste frame.", exception);
            }
            return false;
        }
    }

    /**
     * Resolves the methods again in case the pose object's class changed, then pops. Failures are
     * logged only once and are otherwise swallowed.
     */
    private void popUiScale(GuiGraphics context) {
        try {
            Object matrices = context.pose();
            resolveMatrixMethods(matrices);
            cachedPopMethod.invoke(matrices);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (MATRIX_SCALE_WARNING_LOGGED.compareAndSet(false, true)) {
                AdaptiveCapes.LOGGER.warn("[AdaptiveCapes] Falha ao restaurar matriz da escala UI do editor.", exception);
            }
        }
    }

    /**
     * Returns early when the class matches and all four methods are cached. cachedMatrixClass is
     * written last, so a partially filled cache never matches.
     */
    private static synchronized void resolveMatrixMethods(Object matrices) throws NoSuchMethodException {
        Class<?> matrixClass = matrices.getClass();
        if (matrixClass == cachedMatrixClass && cachedPushMethod != null && cachedPopMethod != null
                && cachedTranslateMethod != null && cachedScaleMethod != null) {
            return;
        }
        cachedPushMethod = findNoArgMethod(matrixClass, "pushMatrix", "push");
        cachedPopMethod = findNoArgMethod(matrixClass, "popMatrix", "pop");
        cachedTranslateMethod = findTransformMethod(matrixClass, "translate");
        cachedScaleMethod = findTransformMethod(matrixClass, "scale");
        cachedMatrixClass = matrixClass;
    }

    /**
     * Tries the first name and falls back to the second; if neither exists, the second lookup's
     * NoSuchMethodException propagates to the caller.
     */
    private static Method findNoArgMethod(Class<?> type, String firstName, String fallbackName) throws NoSuchMethodException {
        try {
            return type.getMethod(firstName);
        } catch (NoSuchMethodException ignored) {
            return type.getMethod(fallbackName);
        }
    }

    /**
     * Tries public signatures in a fixed order (two floats, three floats, three doubles, two
     * doubles) and returns the first one found.
     */
    private static Method findTransformMethod(Class<?> type, String methodName) throws NoSuchMethodException {
        Class<?>[][] signatures = {
                {float.class, float.class},
                {float.class, float.class, float.class},
                {double.class, double.class, double.class},
                {double.class, double.class}
        };
        for (Class<?>[] signature : signatures) {
            try {
                return type.getMethod(methodName, signature);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException("[AdaptiveCapes] Nenhuma variante de " + methodName + " encontrada em " + type.getSimpleName());
    }

    /**
     * Picks float or double arguments from the first parameter type. For two-parameter methods the
     * z value is dropped, so a scale call passes only X and Y.
     */
    private static void invokeTransform(Method method, Object target, float x, float y, float z) throws ReflectiveOperationException {
        Class<?>[] parameters = method.getParameterTypes();
        boolean useDouble = parameters[0] == double.class;
        if (parameters.length == 2) {
            if (useDouble) {
                method.invoke(target, (double) x, (double) y);
            } else {
                method.invoke(target, x, y);
            }
            return;
        }
        if (useDouble) {
            method.invoke(target, (double) x, (double) y, (double) z);
        } else {
            method.invoke(target, x, y, z);
        }
    }

    /**
     * Each label is the text shown for the tool in the footer.
     */
    private enum Tool {
        PENCIL("Lapis"),
        ERASER("Borracha"),
        FILL("Balde"),
        EYEDROPPER("Conta-gotas"),
        SELECT("Selecao");

        private final String label;

        Tool(String label) {
            this.label = label;
        }
    }

    /**
     * Toolbar and command actions. The linked Tool is used only by renderToolbar for highlighting
     * and is null for command actions.
     */
    private enum Action {
        PENCIL(Tool.PENCIL),
        ERASER(Tool.ERASER),
        FILL(Tool.FILL),
        EYEDROPPER(Tool.EYEDROPPER),
        SELECT(Tool.SELECT),
        UNDO(null),
        REDO(null),
        CLEAR(null),
        SAVE(null),
        BACK(null),
        DONE(null);

        private final Tool tool;

        Action(Tool tool) {
            this.tool = tool;
        }
    }

    /**
     * All regions, in virtual coordinates; hexField is converted to screen space only in init.
     */
    private record Layout(int panelX, int panelY, int panelWidth, int panelHeight, Rect leftPanel, Rect canvasArea,
                          Rect sidePanel, Rect footer, Rect hexField) {
    }

    /**
     * Integer rectangle in virtual or screen units.
     */
    private record Rect(int x, int y, int width, int height) {
        /**
         * Both edges are inclusive, so a rectangle accepts width + 1 points across, and two
         * rectangles sharing an edge both match; the first one checked wins.
         */
        boolean contains(int mouseX, int mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        int centerX() {
            return x + width / 2;
        }

        int centerY() {
            return y + height / 2;
        }

        /**
         * Shrinks the rectangle by the given margins while keeping width and height at least 1.
         */
        Rect inset(int left, int top, int right, int bottom) {
            return new Rect(x + left, y + top, Math.max(1, width - left - right), Math.max(1, height - top - bottom));
        }
    }

    /**
     * Editor-grid coordinates, 0..31 by 0..63 where pixelAt produces them. The flood fill also
     * creates out-of-range values, which it discards.
     */
    private record Pixel(int x, int y) {
    }

    /**
     * Virtual equals (screen - offset) / scale, rounded; for example, at scale 0.75 with offset 0,
     * screen X 300 maps to 400.
     */
    private record UiScale(float scale, float offsetX, float offsetY, int virtualWidth, int virtualHeight) {
        int toVirtualX(double screenX) {
            return Math.round(((float) screenX - offsetX) / scale);
        }

        int toVirtualY(double screenY) {
            return Math.round(((float) screenY - offsetY) / scale);
        }
    }

    /**
     * Pairs a button's rectangle, its label key and the action that handleAction runs when the
     * button is clicked.
     */
    private record EditorButton(Rect rect, String labelKey, Action action) {
    }
}
