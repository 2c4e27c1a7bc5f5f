/*
 * Runs a pixel editor that paints a 32x64 grid into the portrait image of the cape data held by
 * CapeTextureManager, where each editor cell writes a 2x2 block of portrait pixels. All custom
 * drawing and hit-testing happen in a virtual coordinate space derived by uiScale(), and layout()
 * rebuilds every rectangle from it on each call, so input handlers first convert mouse positions
 * with scaleClick or UiScale. A left click is tried against the tool buttons, then the palette,
 * then the HSV picker, then the canvas. Painting goes through paintAt, which takes one undo
 * snapshot per stroke and defers the texture rebake until mouse release. Closing the screen bakes,
 * requests an upload, flushes and returns to the parent screen.
 */
package com.zenvevio.gui;

import com.zenvevio.cape.CapeData;
import com.zenvevio.cape.CapeTextureManager;
import com.mojang.blaze3d.platform.Window;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class CapeEditorScreen extends Screen {
	/**
	 * Reference size used twice: uiScale divides the window size by it, and layout() uses it as
	 * the largest panel size.
	 */
	private static final int TARGET_UI_WIDTH = 960;
	private static final int TARGET_UI_HEIGHT = 540;
	/**
	 * Editor grid size; because each cell maps to a 2x2 portrait block, edits touch a 64x128
	 * portrait region.
	 */
	private static final int EDIT_WIDTH = 32;
	private static final int EDIT_HEIGHT = 64;
	private static final int PANEL_PAD = 12;
	private static final int LEFT_WIDTH = 112;
	private static final int RIGHT_WIDTH = 232;
	private static final int FOOTER_HEIGHT = 38;
	/**
	 * Oldest undo snapshots beyond this count are dropped; each snapshot holds EDIT_WIDTH *
	 * EDIT_HEIGHT = 2048 ints.
	 */
	private static final int MAX_HISTORY_STATES = 32;
	private static final int CYAN = -14296833;
	private static final int GREEN = -11145103;
	private static final int PANEL = -536013797;
	private static final int PANEL_SOFT = -1340989398;
	private static final int BORDER = 2002414198;
	/**
	 * Accepts 6 to 8 hex digits, but parseHexColor returns a colour only for lengths 6 and 8, so a
	 * 7-digit value passes this check and still yields null.
	 */
	private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("[0-9a-fA-F]{6,8}");
	private static final int[] DEFAULT_COLORS = {
		-16777216,
		-1,
		-65459,
		-23808,
		-5081,
		-16718794,
		-14045697,
		-8510125,
		-34904
	};

	private final Screen parent;
	private final CapeTextureManager capeTextureManager;
	/**
	 * Row-major copy of the editor cells (index y * 32 + x) that renderCanvas draws from;
	 * refreshed only when canvasDirty is set.
	 */
	private final int[] canvasCache = new int[EDIT_WIDTH * EDIT_HEIGHT];
	/**
	 * Both histories use the deque head as the newest state (push/pop); pushUndoState trims the
	 * tail.
	 */
	private final Deque<int[]> undoHistory = new ArrayDeque<>();
	private final Deque<int[]> redoHistory = new ArrayDeque<>();
	private EditBox hexField;
	private Tool selectedTool = Tool.PENCIL;
	private int selectedColor = DEFAULT_COLORS[0];
	/**
	 * Cloned because applyHexField overwrites favorites[0], which must not change the shared
	 * DEFAULT_COLORS array.
	 */
	private int[] favorites = DEFAULT_COLORS.clone();
	/**
	 * Most recent first; only the first recentColorCount entries are meaningful.
	 */
	private final int[] recentColors = new int[5];
	private int recentColorCount;
	/**
	 * Starts true so the first render fills canvasCache.
	 */
	private boolean canvasDirty = true;
	private boolean panning;
	private boolean selecting;
	/**
	 * Keeps a whole drag to a single undo snapshot; mouseReleased clears it so the next press
	 * takes a new one.
	 */
	private boolean strokeInProgress;
	// Set by an eyedropper press until release, so dragging on does not paint with the picked colour.
	private boolean picking;
	/**
	 * Set by painting and consumed by bakePendingTexture on release, close or save, so the texture
	 * is rebuilt once per stroke rather than once per cell.
	 */
	private boolean pendingTextureBake;
	/**
	 * Zoom multiplies the fitted cell size; panX/panY shift the canvas origin in virtual units.
	 */
	private double zoom = 1.0D;
	private double panX;
	private double panY;
	/**
	 * Selection corners in editor cells; -1 means no selection has been made.
	 */
	private int selectionStartX = -1;
	private int selectionStartY = -1;
	private int selectionEndX = -1;
	private int selectionEndY = -1;
	/**
	 * HSV components in 0..1 as used by java.awt.Color; kept as fields so the picker can hold a
	 * hue even when the colour is grey.
	 */
	private float hue;
	private float saturation;
	private float brightness;
	/**
	 * -1 when the cursor is not over a grid cell; renderFooter shows "x:- y:-" then.
	 */
	private int hoverPixelX = -1;
	private int hoverPixelY = -1;
	private String statusMessage = "";
	/**
	 * Throttle state for the rotating player preview: the next time the fake cursor may move, and
	 * its current x.
	 */
	private long nextPreviewUpdateMillis;
	private float previewMouseX;

	/**
	 * Opening the editor overwrites every editor cell of the current cape data with opaque white
	 * and marks the texture dirty, so editing always starts from a blank canvas.
	 */
	public CapeEditorScreen(final Screen parent, final CapeTextureManager capeTextureManager) {
		super(Component.translatable("screen.adaptivecapes.editor.title"));
		this.parent = parent;
		this.capeTextureManager = capeTextureManager;
		this.prepareBlankCanvas();
		updateHsvFromColor(this.selectedColor);
	}

	@Override
	protected void init() {
		this.clearWidgets();
		final UiScale scale = uiScale();
		final Layout layout = layout();
		Rect hex = toScreenRect(layout.hexField(), scale);
		this.hexField = new EditBox(this.font, hex.x(), hex.y(), hex.width(), hex.height(), Component.translatable("field.adaptivecapes.hex_color"));
		// Nine characters fit '#' plus eight hex digits, the exact form toHex produces.
		this.hexField.setMaxLength(9);
		this.hexField.setValue(toHex(this.selectedColor));
		// Colours set from code write the field's value of the selected colour; only other values are applied.
		this.hexField.setResponder(value -> {
			if (!value.equals(toHex(this.selectedColor))) {
				applyHexField(false);
			}
		});
		this.addRenderableWidget(this.hexField);
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
		this.renderBackground(context);
		final UiScale scale = uiScale();
		final int scaledMouseX = scale.toVirtualX(mouseX);
		final int scaledMouseY = scale.toVirtualY(mouseY);
		context.pose().pushMatrix();
		context.pose().translate(scale.offsetX(), scale.offsetY());
		context.pose().scale(scale.scale(), scale.scale());
		try {
			final Layout layout = layout();
			// Hover is updated before the canvas draw so the highlighted cell matches this frame's
			// cursor.
			updateHoverPixel(layout, scaledMouseX, scaledMouseY);
			this.renderShell(context, layout);
			this.renderToolbar(context, layout, scaledMouseX, scaledMouseY);
			this.renderCanvas(context, layout);
			this.renderSidePanel(context, layout, scaledMouseX, scaledMouseY);
			this.renderFooter(context, layout);
		} finally {
			context.pose().popMatrix();
		}

		super.extractRenderState(context, mouseX, mouseY, delta);
	}

	@Override
	public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
		final MouseButtonEvent scaledClick = scaleClick(click);
		final Layout layout = layout();
		final int mouseX = (int) scaledClick.x();
		final int mouseY = (int) scaledClick.y();
		if (this.hexField != null && this.containsWidget(this.hexField, (int) click.x(), (int) click.y())) {
			return super.mouseClicked(click, doubled);
		}

		// Right or middle press starts panning only inside the canvas card; elsewhere it falls
		// through to the base screen.
		if (scaledClick.button() == 1 || scaledClick.button() == 2) {
			this.panning = layout.canvasArea().contains(mouseX, mouseY);
			return this.panning || super.mouseClicked(scaledClick, doubled);
		}

		if (scaledClick.button() == 0) {
			for (final EditorButton button : this.buttons(layout)) {
				if (button.rect().contains(mouseX, mouseY)) {
					this.handleAction(button.action());
					return true;
				}
			}

			if (this.selectPalette(layout, mouseX, mouseY)) {
				return true;
			}

			if (this.selectHsv(layout, mouseX, mouseY)) {
				return true;
			}

			if (this.paintAt(layout, scaledClick.x(), scaledClick.y())) {
				return true;
			}
		}

		return super.mouseClicked(scaledClick, doubled);
	}

	@Override
	public boolean mouseDragged(final MouseButtonEvent click, final double offsetX, final double offsetY) {
		final MouseButtonEvent scaledClick = scaleClick(click);
		final UiScale scale = uiScale();
		final Layout layout = layout();
		final double scaledOffsetX = offsetX / scale.scale();
		final double scaledOffsetY = offsetY / scale.scale();
		// Drag deltas are divided by the UI scale so the canvas follows the cursor: at scale 1.5,
		// a 30-pixel screen drag moves the pan by 20 virtual units.
		if (this.panning || scaledClick.button() == 1 || scaledClick.button() == 2) {
			this.panX += scaledOffsetX;
			this.panY += scaledOffsetY;
			return true;
		}

		// While picking is set, a drag after an eyedropper press does not paint with the colour
		// just picked.
		if (scaledClick.button() == 0 && !this.picking && this.paintAt(layout, scaledClick.x(), scaledClick.y())) {
			return true;
		}

		return super.mouseDragged(scaledClick, scaledOffsetX, scaledOffsetY);
	}

	@Override
	public boolean mouseReleased(final MouseButtonEvent click) {
		final MouseButtonEvent scaledClick = scaleClick(click);
		this.selecting = false;
		this.strokeInProgress = false;
		this.picking = false;
		this.bakePendingTexture();
		if (this.panning) {
			this.panning = false;
			return true;
		}

		return super.mouseReleased(scaledClick);
	}

	/**
	 * Rebakes at most once per pending change, then clears the flag so repeated releases do
	 * nothing.
	 */
	private void bakePendingTexture() {
		if (!this.pendingTextureBake) {
			return;
		}
		this.pendingTextureBake = false;
		this.capeTextureManager.markEditorDirty(Minecraft.getInstance());
	}

	@Override
	public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
		final UiScale scale = uiScale();
		final Layout layout = layout();
		final int scaledMouseX = scale.toVirtualX(mouseX);
		final int scaledMouseY = scale.toVirtualY(mouseY);
		if (layout.canvasArea().contains(scaledMouseX, scaledMouseY)) {
			final double previous = this.zoom;
			// Each scroll unit changes zoom by 0.08, bounded to 0.45..3.0.
			this.zoom = clamp(this.zoom + verticalAmount * 0.08D, 0.45D, 3.0D);
			final double factor = this.zoom / previous;
			final Rect area = layout.canvasArea();
			this.panX = (this.panX - (scaledMouseX - area.centerX())) * factor + (scaledMouseX - area.centerX());
			this.panY = (this.panY - (scaledMouseY - area.centerY())) * factor + (scaledMouseY - area.centerY());
			return true;
		}

		return super.mouseScrolled(scaledMouseX, scaledMouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean keyPressed(final KeyEvent input) {
		// The key code is read by reflection through keyCode, which yields -1 when no accessor
		// works, matching none of the keys tested below.
		final int key = keyCode(input);
		// Keys 1..9 pick favourites 0..8, unless they are typed into the hex field.
		final boolean typingHex = this.hexField != null && this.hexField.isFocused();
		if (!typingHex && key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
			this.selectFavorite(key - GLFW.GLFW_KEY_1);
			return true;
		}

		// Key 0 selects the first favourite, the same as key 1.
		if (!typingHex && key == GLFW.GLFW_KEY_0) {
			this.selectFavorite(0);
			return true;
		}

		// Undo and redo shortcuts are checked even while the hex field has focus.
		if (key == GLFW.GLFW_KEY_Z && hasModifier(input, "control")) {
			this.restoreHistory(this.undoHistory, this.redoHistory);
			return true;
		}

		if (key == GLFW.GLFW_KEY_Y && hasModifier(input, "control")) {
			this.restoreHistory(this.redoHistory, this.undoHistory);
			return true;
		}

		return super.keyPressed(input);
	}

	@Override
	public void onClose() {
		this.bakePendingTexture();
		this.capeTextureManager.requestLocalUpload();
		this.capeTextureManager.flush(Minecraft.getInstance());
		Minecraft.getInstance().setScreen(this.parent);
	}

	/**
	 * Builds all regions in virtual coordinates. Since max(min(640, a), a) is always a, the panel
	 * size is min(target, available), with 8 units of margin on each side. Example at virtual
	 * 800x450: the panel is 784x434 at (8, 8); footerY = 8 + 434 - 38 - 12 = 392, top = 56, workH
	 * = 324; the right panel starts at 548, and the canvas spans x 144 to 536 (width 392).
	 */
	private Layout layout() {
		final UiScale scale = uiScale();
		final int width = scale.virtualWidth();
		final int height = scale.virtualHeight();
		final int availableWidth = Math.max(1, width - 16);
		final int availableHeight = Math.max(1, height - 16);
		final int panelW = Math.min(TARGET_UI_WIDTH, Math.max(Math.min(640, availableWidth), availableWidth));
		final int panelH = Math.min(TARGET_UI_HEIGHT, Math.max(Math.min(420, availableHeight), availableHeight));
		final int panelX = Math.max(0, (width - panelW) / 2);
		final int panelY = Math.max(0, (height - panelH) / 2);
		final int footerY = panelY + panelH - FOOTER_HEIGHT - PANEL_PAD;
		final int top = panelY + 48;
		// Work area height never drops below 220, and the canvas width likewise has a floor of
		// 220.
		final int workH = Math.max(220, footerY - top - PANEL_PAD);
		final Rect left = new Rect(panelX + PANEL_PAD, top, LEFT_WIDTH, workH);
		final Rect right = new Rect(panelX + panelW - RIGHT_WIDTH - PANEL_PAD, top, RIGHT_WIDTH, workH);
		final Rect canvas = new Rect(left.x() + left.width() + PANEL_PAD, top, Math.max(220, right.x() - left.x() - left.width() - PANEL_PAD * 2), workH);
		final Rect footer = new Rect(panelX + PANEL_PAD, footerY, panelW - PANEL_PAD * 2, FOOTER_HEIGHT);
		// The hex field sits 92 units below the side panel top, between the "HEX" label and the
		// HSV label drawn by renderSidePanel.
		final Rect hex = new Rect(right.x() + 16, right.y() + 92, right.width() - 32, 22);
		return new Layout(panelX, panelY, panelW, panelH, left, canvas, right, footer, hex);
	}

	/**
	 * Fits the 960x540 reference into the window, divided by the GUI scale so the result applies
	 * to the screen's scaled coordinates. Example: window 1280x720 with GUI scale 2 gives 0.667,
	 * clamped to 0.75; a screen 640 wide becomes 853 virtual units, and offsetX = (640 - 853 *
	 * 0.75) / 2 = 0.125 centres the rounded area.
	 */
	private UiScale uiScale() {
		final Window window = Minecraft.getInstance().getWindow();
		final float guiFactor = Math.max(1.0F, window.getGuiScale());
		float scale = Math.min((float) window.getWidth() / TARGET_UI_WIDTH, (float) window.getHeight() / TARGET_UI_HEIGHT) / guiFactor;
		// A zero-sized or non-finite result falls back to 1 before clamping.
		if (scale <= 0.0F || !Float.isFinite(scale)) {
			scale = 1.0F;
		}
		scale = (float) clamp(scale, 0.75D, 2.0D);
		final int virtualWidth = Math.max(1, Math.round(this.width / scale));
		final int virtualHeight = Math.max(1, Math.round(this.height / scale));
		final float offsetX = (this.width - virtualWidth * scale) / 2.0F;
		final float offsetY = (this.height - virtualHeight * scale) / 2.0F;
		return new UiScale(scale, offsetX, offsetY, virtualWidth, virtualHeight);
	}

	/**
	 * Inverse of UiScale.toVirtualX/Y, so a rectangle from layout() lands where the transformed
	 * drawing shows it; width and height stay at least 1.
	 */
	private Rect toScreenRect(final Rect rect, final UiScale scale) {
		return new Rect(
			Math.round(rect.x() * scale.scale() + scale.offsetX()),
			Math.round(rect.y() * scale.scale() + scale.offsetY()),
			Math.max(1, Math.round(rect.width() * scale.scale())),
			Math.max(1, Math.round(rect.height() * scale.scale()))
		);
	}

	/**
	 * Edges count as inside, matching Rect.contains.
	 */
	private boolean containsWidget(final EditBox widget, final int mouseX, final int mouseY) {
		return mouseX >= widget.getX()
			&& mouseX <= widget.getX() + widget.getWidth()
			&& mouseY >= widget.getY()
			&& mouseY <= widget.getY() + widget.getHeight();
	}

	/**
	 * Keeps the original button info and converts only the position.
	 */
	private MouseButtonEvent scaleClick(final MouseButtonEvent click) {
		final UiScale scale = uiScale();
		return new MouseButtonEvent(scale.toVirtualX(click.x()), scale.toVirtualY(click.y()), click.buttonInfo());
	}

	private void renderBackground(final GuiGraphicsExtractor context) {
		context.fillGradient(0, 0, this.width, this.height, -268039666, -267446240);
	}

	private void renderShell(final GuiGraphicsExtractor context, final Layout layout) {
		fill(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), -402191343);
		drawBorder(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), -1440360193);
		drawGridBackground(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight());
		drawCenteredText(context, Component.translatable("screen.adaptivecapes.editor.title"), layout.panelX() + layout.panelWidth() / 2, layout.panelY() + 14, 0xffffffff);
		drawCenteredText(context, Component.literal("32x64"), layout.panelX() + layout.panelWidth() / 2, layout.panelY() + 30, CYAN);
		card(context, layout.leftPanel(), "Ferramentas");
		card(context, layout.canvasArea(), "Canvas");
		card(context, layout.sidePanel(), "Paleta");
		fill(context, layout.footer().x(), layout.footer().y(), layout.footer().width(), layout.footer().height(), PANEL_SOFT);
		drawBorder(context, layout.footer().x(), layout.footer().y(), layout.footer().width(), layout.footer().height(), BORDER);
	}

	private void renderToolbar(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
		for (final EditorButton button : this.buttons(layout)) {
			final boolean selected = button.action().tool == this.selectedTool;
			final boolean hover = button.rect().contains(mouseX, mouseY);
			final int fill = selected ? -871729008 : hover ? -1155844540 : -1726668759;
			final int border = selected ? CYAN : hover ? -584722177 : BORDER;
			fill(context, button.rect().x(), button.rect().y(), button.rect().width(), button.rect().height(), fill);
			drawBorder(context, button.rect().x(), button.rect().y(), button.rect().width(), button.rect().height(), border);
			drawCenteredText(context, Component.translatable(button.labelKey()), button.rect().centerX(), button.rect().y() + 8, -1443329);
		}
	}

	/**
	 * The inset reserves 28 units at the top for the card title. Cells with alpha 0 are skipped so
	 * the checkerboard shows through them, and the grid, outline, hover box and selection are
	 * drawn afterwards so they sit on top.
	 */
	private void renderCanvas(final GuiGraphicsExtractor context, final Layout layout) {
		this.refreshCanvasCache();
		final Rect area = layout.canvasArea().inset(16, 28, 16, 16);
		fill(context, area.x(), area.y(), area.width(), area.height(), -16446704);
		drawBorder(context, area.x(), area.y(), area.width(), area.height(), 1713756415);
		final double pixelSize = pixelSize(area);
		final double originX = canvasOriginX(area, pixelSize);
		final double originY = canvasOriginY(area, pixelSize);
		drawChecker(context, originX, originY, pixelSize);
		for (int y = 0; y < EDIT_HEIGHT; y++) {
			for (int x = 0; x < EDIT_WIDTH; x++) {
				final int color = this.canvasCache[y * EDIT_WIDTH + x];
				if ((color >>> 24) != 0) {
					fillPrecise(context, originX + x * pixelSize, originY + y * pixelSize, pixelSize, pixelSize, color);
				}
			}
		}

		drawPixelGrid(context, originX, originY, pixelSize);
		// Outline sits one unit outside the grid on every side.
		drawBorder(context, (int) Math.floor(originX) - 1, (int) Math.floor(originY) - 1, (int) Math.ceil(EDIT_WIDTH * pixelSize) + 2, (int) Math.ceil(EDIT_HEIGHT * pixelSize) + 2, CYAN);
		if (this.hoverPixelX >= 0 && this.hoverPixelY >= 0) {
			drawBorder(context, (int) Math.floor(originX + this.hoverPixelX * pixelSize), (int) Math.floor(originY + this.hoverPixelY * pixelSize), Math.max(1, (int) Math.ceil(pixelSize)), Math.max(1, (int) Math.ceil(pixelSize)), 0xffffffff);
		}

		// Corners are normalised with min/max so drag direction does not matter, and +1 includes
		// the end cell: start (5,3) to end (2,7) outlines 4x5 cells.
		if (this.selectionStartX >= 0 && this.selectionEndX >= 0) {
			final int minX = Math.min(this.selectionStartX, this.selectionEndX);
			final int minY = Math.min(this.selectionStartY, this.selectionEndY);
			final int maxX = Math.max(this.selectionStartX, this.selectionEndX);
			final int maxY = Math.max(this.selectionStartY, this.selectionEndY);
			drawBorder(context, (int) Math.round(originX + minX * pixelSize), (int) Math.round(originY + minY * pixelSize), Math.max(1, (int) Math.round((maxX - minX + 1) * pixelSize)), Math.max(1, (int) Math.round((maxY - minY + 1) * pixelSize)), -5081);
		}
	}

	/**
	 * Vertical positions are fixed offsets from the side panel top and must stay in step with
	 * hsvRect, hueRect, favoriteRect, recentRect and the hex rect in layout().
	 */
	private void renderSidePanel(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
		final Rect side = layout.sidePanel();
		context.text(this.font, Component.translatable("label.adaptivecapes.editor_color"), side.x() + 16, side.y() + 32, CYAN, true);
		fill(context, side.x() + 16, side.y() + 48, 42, 32, this.selectedColor);
		drawBorder(context, side.x() + 16, side.y() + 48, 42, 32, -1443329);
		context.text(this.font, Component.literal("HEX"), side.x() + 16, side.y() + 82, -4204312, true);
		context.text(this.font, Component.literal("HSV"), side.x() + 16, side.y() + 122, CYAN, true);
		renderHsvPicker(context, layout);
		context.text(this.font, Component.translatable("label.adaptivecapes.editor_favorites"), side.x() + 16, side.y() + 212, CYAN, true);
		for (int i = 0; i < this.favorites.length; i++) {
			final Rect rect = favoriteRect(layout, i);
			final boolean selected = this.favorites[i] == this.selectedColor;
			fill(context, rect.x(), rect.y(), rect.width(), rect.height(), this.favorites[i]);
			drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), selected ? 0xffffffff : BORDER);
			// Labels show 1..9 to match the number keys handled in keyPressed.
			context.text(this.font, Component.literal(Integer.toString(i + 1)), rect.x() + 6, rect.y() + 6, 0xaa000000, true);
		}

		context.text(this.font, Component.translatable("label.adaptivecapes.editor_recent"), side.x() + 16, side.y() + 292, CYAN, true);
		for (int i = 0; i < this.recentColorCount; i++) {
			final Rect rect = recentRect(layout, i);
			fill(context, rect.x(), rect.y(), rect.width(), rect.height(), this.recentColors[i]);
			drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), this.recentColors[i] == this.selectedColor ? 0xffffffff : BORDER);
		}

		renderPreview(context, layout);
	}

	/**
	 * Without a player there is nothing to render, so only a message is shown. Otherwise a fake
	 * cursor x swings up to 36 units either side of the panel centre on a 6-second cycle, making
	 * the entity turn, and it moves only at the configured preview rate: 10 fps gives a 100 ms
	 * interval, while 0 or negative values are treated as 1.
	 */
	private void renderPreview(final GuiGraphicsExtractor context, final Layout layout) {
		final Rect side = layout.sidePanel();
		final int y = side.y() + side.height() - 72;
		context.text(this.font, Component.translatable("label.adaptivecapes.editor_preview"), side.x() + 16, y - 12, CYAN, true);
		fill(context, side.x() + 16, y, side.width() - 32, 60, -2012211168);
		drawBorder(context, side.x() + 16, y, side.width() - 32, 60, BORDER);
		final Minecraft client = Minecraft.getInstance();
		if (client.player == null) {
			drawTextClamped(context, Component.translatable("message.adaptivecapes.preview_in_world"), side.x() + 26, y + 26, side.width() - 52, -4204312);
			return;
		}

		final long now = System.currentTimeMillis();
		final long interval = 1000L / Math.max(1, this.capeTextureManager.config().editorPreviewFps());
		if (now >= this.nextPreviewUpdateMillis) {
			final float rotation = (now % 6000L) / 6000.0F;
			this.previewMouseX = side.x() + side.width() / 2.0F + (float) Math.sin(rotation * Math.PI * 2.0D) * 36.0F;
			this.nextPreviewUpdateMillis = now + interval;
		}

		InventoryScreen.extractEntityInInventoryFollowsMouse(
			context,
			side.x() + 74,
			y + 2,
			side.x() + side.width() - 74,
			y + 58,
			26,
			0.15F,
			this.previewMouseX,
			y + 28,
			client.player
		);
	}

	/**
	 * Shows zoom percent, the hovered cell, the tool label and the status message, or "Pronto"
	 * when the status is blank, clipped to the footer width.
	 */
	private void renderFooter(final GuiGraphicsExtractor context, final Layout layout) {
		final Rect footer = layout.footer();
		final String coord = this.hoverPixelX >= 0 ? "x:" + this.hoverPixelX + " y:" + this.hoverPixelY : "x:- y:-";
		final String text = "Zoom " + Math.round(this.zoom * 100.0D) + "%  |  " + coord + "  |  " + this.selectedTool.label + "  |  " + (this.statusMessage.isBlank() ? "Pronto" : this.statusMessage);
		drawTextClamped(context, Component.literal(text), footer.x() + 14, footer.y() + 14, footer.width() - 28, -2820135);
	}

	/**
	 * Returns false only when the point is off the grid, letting the click fall through; every
	 * other case consumes it. For the select tool, the first call of a gesture fixes the start
	 * corner and later drag calls move the end corner.
	 */
	private boolean paintAt(final Layout layout, final double mouseX, final double mouseY) {
		final Pixel pixel = pixelAt(layout, mouseX, mouseY);
		if (pixel == null) {
			return false;
		}

		final CapeData data = this.capeTextureManager.data();
		if (this.selectedTool == Tool.SELECT) {
			if (!this.selecting) {
				this.selectionStartX = pixel.x();
				this.selectionStartY = pixel.y();
				this.selecting = true;
			}

			this.selectionEndX = pixel.x();
			this.selectionEndY = pixel.y();
			this.statusMessage = Component.translatable("message.adaptivecapes.selection_updated").getString();
			return true;
		}

		if (this.selectedTool == Tool.EYEDROPPER) {
			// The eyedropper switches to the eraser when the picked value is 0 and to the pencil
			// otherwise, then sets picking so the rest of the drag does not paint.
			this.setSelectedColor(getEditorPixel(data, pixel.x(), pixel.y()), true);
			this.selectedTool = this.selectedColor == 0 ? Tool.ERASER : Tool.PENCIL;
			this.picking = true;
			return true;
		}

		// The eraser writes 0. A cell that already holds the target colour returns early, so no
		// undo snapshot is taken for a no-op; beginStroke runs before the change so the snapshot
		// holds the prior state.
		final int color = this.selectedTool == Tool.ERASER ? 0 : this.selectedColor;
		if (this.selectedTool == Tool.FILL) {
			if (getEditorPixel(data, pixel.x(), pixel.y()) == color) {
				return true;
			}
			this.beginStroke();
			floodFillEditor(data, pixel.x(), pixel.y(), color);
		} else {
			if (getEditorPixel(data, pixel.x(), pixel.y()) == color) {
				return true;
			}
			this.beginStroke();
			setEditorPixel(data, pixel.x(), pixel.y(), color);
		}
		// Refreshes the cache on the next render and leaves the texture rebake for mouse release.
		this.canvasDirty = true;
		this.pendingTextureBake = true;
		return true;
	}

	/**
	 * Tool actions only switch the tool. CLEAR snapshots first so it can be undone, fills with
	 * opaque white, and rebakes immediately through markChanged rather than waiting for a release.
	 */
	private void handleAction(final Action action) {
		switch (action) {
			case PENCIL -> this.selectedTool = Tool.PENCIL;
			case ERASER -> this.selectedTool = Tool.ERASER;
			case FILL -> this.selectedTool = Tool.FILL;
			case EYEDROPPER -> this.selectedTool = Tool.EYEDROPPER;
			case SELECT -> this.selectedTool = Tool.SELECT;
			case UNDO -> this.restoreHistory(this.undoHistory, this.redoHistory);
			case REDO -> this.restoreHistory(this.redoHistory, this.undoHistory);
			case CLEAR -> {
				this.pushUndoState();
				this.capeTextureManager.data().clear(0xffffffff);
				this.markChanged(Component.translatable("message.adaptivecapes.canvas_cleared").getString());
			}
			case SAVE -> this.saveCape();
			case BACK, DONE -> this.onClose();
		}
	}

	/**
	 * The pending flag is cleared because markEditorDirty is called directly here. Any valid text
	 * in the hex field is committed silently before the cape data is marked dirty, flushed and
	 * queued for upload, and the status is echoed to the in-game overlay when a HUD exists.
	 */
	private void saveCape() {
		final Minecraft client = Minecraft.getInstance();
		this.pendingTextureBake = false;
		this.applyHexField(false);
		this.capeTextureManager.markEditorDirty(client);
		this.capeTextureManager.flush(client);
		this.capeTextureManager.requestLocalUpload();
		this.statusMessage = Component.translatable("message.adaptivecapes.cape_saved").getString();
		if (client.gui != null) {
			client.gui.setOverlayMessage(Component.literal("AdaptiveCaps: " + this.statusMessage), false);
		}
	}

	/**
	 * Used for changes made outside a stroke (clear, undo, redo), which rebake at once instead of
	 * through pendingTextureBake.
	 */
	private void markChanged(final String status) {
		this.canvasDirty = true;
		this.statusMessage = status;
		this.capeTextureManager.markEditorDirty(Minecraft.getInstance());
	}

	/**
	 * Favourites are tested before recents. Picking a recent always switches to the pencil, which
	 * suits recents because rememberRecent never stores a colour with alpha 0.
	 */
	private boolean selectPalette(final Layout layout, final int mouseX, final int mouseY) {
		for (int i = 0; i < this.favorites.length; i++) {
			if (favoriteRect(layout, i).contains(mouseX, mouseY)) {
				this.selectFavorite(i);
				return true;
			}
		}

		for (int i = 0; i < this.recentColorCount; i++) {
			if (recentRect(layout, i).contains(mouseX, mouseY)) {
				this.setSelectedColor(this.recentColors[i], true);
				this.selectedTool = Tool.PENCIL;
				return true;
			}
		}

		return false;
	}

	/**
	 * Out-of-range indexes are ignored. The tool becomes the eraser only when the favourite is
	 * exactly 0, as in paintAt's eyedropper branch.
	 */
	private void selectFavorite(final int index) {
		if (index < 0 || index >= this.favorites.length) {
			return;
		}
		this.setSelectedColor(this.favorites[index], true);
		this.selectedTool = this.selectedColor == 0 ? Tool.ERASER : Tool.PENCIL;
	}

	/**
	 * Called by the field responder on each edit and by saveCape. Invalid text leaves the colour
	 * unchanged. A valid value replaces favourite 0 and does not rewrite the field (updateField
	 * false), so typing is not disturbed; "#FF0000" gives 0xFFFF0000.
	 */
	private void applyHexField(final boolean showError) {
		final Integer parsed = parseHexColor(this.hexField == null ? "" : this.hexField.getValue());
		if (parsed == null) {
			if (showError) {
				this.statusMessage = Component.translatable("message.adaptivecapes.invalid_color").getString();
			}
			return;
		}

		this.setSelectedColor(parsed, false);
		this.favorites[0] = parsed;
		this.selectedTool = parsed == 0 ? Tool.ERASER : Tool.PENCIL;
		this.statusMessage = "";
	}

	/**
	 * selectedColor is assigned before the field is updated, so the responder fired by setValue
	 * sees toHex(selectedColor) equal to the new text and does not apply it a second time.
	 */
	private void setSelectedColor(final int color, final boolean updateField) {
		this.selectedColor = color;
		updateHsvFromColor(this.selectedColor);
		this.rememberRecent(this.selectedColor);
		if (updateField && this.hexField != null) {
			this.hexField.setValue(toHex(this.selectedColor));
		}
	}

	/**
	 * Rebuilt on every call from the current layout; each button steps down h + gap = 31 units,
	 * with 8 extra units before the undo group, and save/done are anchored to the panel bottom.
	 */
	private EditorButton[] buttons(final Layout layout) {
		final Rect left = layout.leftPanel();
		final int x = left.x() + 12;
		int y = left.y() + 34;
		final int w = left.width() - 24;
		final int h = 24;
		final int gap = 7;
		return new EditorButton[] {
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
	 * Skips the copy when nothing has changed since the last refresh.
	 */
	private void refreshCanvasCache() {
		if (!this.canvasDirty) {
			return;
		}

		final CapeData data = this.capeTextureManager.data();
		for (int y = 0; y < EDIT_HEIGHT; y++) {
			for (int x = 0; x < EDIT_WIDTH; x++) {
				this.canvasCache[y * EDIT_WIDTH + x] = getEditorPixel(data, x, y);
			}
		}
		this.canvasDirty = false;
	}

	/**
	 * Newest state goes to the head, the oldest is dropped past 32, and any new edit invalidates
	 * the redo history.
	 */
	private void pushUndoState() {
		this.undoHistory.push(captureState());
		while (this.undoHistory.size() > MAX_HISTORY_STATES) {
			this.undoHistory.removeLast();
		}
		this.redoHistory.clear();
	}

	/**
	 * Only the first modifying call of a press takes a snapshot; later drag calls reuse it.
	 */
	private void beginStroke() {
		if (!this.strokeInProgress) {
			this.pushUndoState();
			this.strokeInProgress = true;
		}
	}

	/**
	 * Serves both undo and redo by swapping the two deques. The current state is pushed onto the
	 * opposite history before the popped one is applied, so the step can be reversed; an empty
	 * source does nothing.
	 */
	private void restoreHistory(final Deque<int[]> source, final Deque<int[]> target) {
		if (source.isEmpty()) {
			return;
		}
		target.push(captureState());
		applyState(source.pop());
		this.markChanged(Component.translatable("message.adaptivecapes.history_restored").getString());
	}

	/**
	 * Reads each cell through getEditorPixel, so only the top-left portrait pixel of each 2x2
	 * block is saved.
	 */
	private int[] captureState() {
		final int[] state = new int[EDIT_WIDTH * EDIT_HEIGHT];
		final CapeData data = this.capeTextureManager.data();
		for (int y = 0; y < EDIT_HEIGHT; y++) {
			for (int x = 0; x < EDIT_WIDTH; x++) {
				state[y * EDIT_WIDTH + x] = getEditorPixel(data, x, y);
			}
		}
		return state;
	}

	/**
	 * Writes whole 2x2 blocks, so a restore also overwrites the other three portrait pixels of
	 * each block with the saved value.
	 */
	private void applyState(final int[] state) {
		final CapeData data = this.capeTextureManager.data();
		for (int y = 0; y < EDIT_HEIGHT; y++) {
			for (int x = 0; x < EDIT_WIDTH; x++) {
				setEditorPixel(data, x, y, state[y * EDIT_WIDTH + x]);
			}
		}
	}

	private void updateHoverPixel(final Layout layout, final int mouseX, final int mouseY) {
		final Pixel pixel = pixelAt(layout, mouseX, mouseY);
		this.hoverPixelX = pixel == null ? -1 : pixel.x();
		this.hoverPixelY = pixel == null ? -1 : pixel.y();
	}

	/**
	 * Example: a 360x280 inset area gives pixelSize 4 at zoom 1, so the 128x256 grid is centred
	 * with originX = area.x + 116. A point 10 units right of the origin maps to column floor(10 /
	 * 4) = 2. Floor keeps points left of or above the origin negative, and those are rejected.
	 */
	private Pixel pixelAt(final Layout layout, final double mouseX, final double mouseY) {
		final Rect area = layout.canvasArea().inset(16, 28, 16, 16);
		if (!area.contains((int) mouseX, (int) mouseY)) {
			return null;
		}

		final double pixelSize = pixelSize(area);
		final int x = (int) Math.floor((mouseX - canvasOriginX(area, pixelSize)) / pixelSize);
		final int y = (int) Math.floor((mouseY - canvasOriginY(area, pixelSize)) / pixelSize);
		return x >= 0 && x < EDIT_WIDTH && y >= 0 && y < EDIT_HEIGHT ? new Pixel(x, y) : null;
	}

	/**
	 * Fits the grid with 20 units of margin, scales by zoom, clamps to 2..28 and floors to a whole
	 * number so every cell has the same integer size. Example: min((360 - 20) / 32, (280 - 20) /
	 * 64) = 4.06, so zoom 1 gives 4.
	 */
	private double pixelSize(final Rect area) {
		final double base = Math.min((area.width() - 20.0D) / EDIT_WIDTH, (area.height() - 20.0D) / EDIT_HEIGHT);
		return Math.floor(clamp(base * this.zoom, 2.0D, 28.0D));
	}

	/**
	 * Rounded so cell edges fall on whole virtual units.
	 */
	private double canvasOriginX(final Rect area, final double pixelSize) {
		return Math.round(area.x() + (area.width() - EDIT_WIDTH * pixelSize) / 2.0D + this.panX);
	}

	private double canvasOriginY(final Rect area, final double pixelSize) {
		return Math.round(area.y() + (area.height() - EDIT_HEIGHT * pixelSize) / 2.0D + this.panY);
	}

	/**
	 * Five swatches per row on a 32-unit pitch: index 7 is column 2, row 1, at side.x + 80, side.y
	 * + 258.
	 */
	private Rect favoriteRect(final Layout layout, final int index) {
		final Rect side = layout.sidePanel();
		final int size = 24;
		final int gap = 8;
		final int x = side.x() + 16 + (index % 5) * (size + gap);
		final int y = side.y() + 226 + (index / 5) * (size + gap);
		return new Rect(x, y, size, size);
	}

	/**
	 * Single row with five slots, matching the recentColors capacity.
	 */
	private Rect recentRect(final Layout layout, final int index) {
		final Rect side = layout.sidePanel();
		return new Rect(side.x() + 16 + index * 32, side.y() + 306, 24, 24);
	}

	private Rect hsvRect(final Layout layout) {
		final Rect side = layout.sidePanel();
		return new Rect(side.x() + 16, side.y() + 136, side.width() - 32, 50);
	}

	/**
	 * Hue strip sits 7 units below the saturation/value field.
	 */
	private Rect hueRect(final Layout layout) {
		final Rect hsv = hsvRect(layout);
		return new Rect(hsv.x(), hsv.y() + hsv.height() + 7, hsv.width(), 9);
	}

	/**
	 * The field samples saturation across 18 columns and value down 5 rows (row 0 has value 1, row
	 * 4 has value 0) at the current hue. Edges come from integer division of the full width, so
	 * the bands tile without gaps; the hue strip spans hue 0 to 1 in 36 bands.
	 */
	private void renderHsvPicker(final GuiGraphicsExtractor context, final Layout layout) {
		final Rect hsv = hsvRect(layout);
		final int columns = 18;
		final int rows = 5;
		for (int row = 0; row < rows; row++) {
			final float value = 1.0F - (float) row / (rows - 1);
			for (int column = 0; column < columns; column++) {
				final float saturation = (float) column / (columns - 1);
				final int left = hsv.x() + column * hsv.width() / columns;
				final int right = hsv.x() + (column + 1) * hsv.width() / columns;
				final int top = hsv.y() + row * hsv.height() / rows;
				final int bottom = hsv.y() + (row + 1) * hsv.height() / rows;
				context.fill(left, top, right, bottom, 0xff000000 | (Color.HSBtoRGB(this.hue, saturation, value) & 0x00ffffff));
			}
		}

		drawBorder(context, hsv.x(), hsv.y(), hsv.width(), hsv.height(), BORDER);
		final Rect hue = hueRect(layout);
		for (int column = 0; column < 36; column++) {
			final int left = hue.x() + column * hue.width() / 36;
			final int right = hue.x() + (column + 1) * hue.width() / 36;
			context.fill(left, hue.y(), right, hue.y() + hue.height(), 0xff000000 | (Color.HSBtoRGB(column / 35.0F, 1.0F, 1.0F) & 0x00ffffff));
		}
		drawBorder(context, hue.x(), hue.y(), hue.width(), hue.height(), BORDER);
	}

	/**
	 * A hue-strip click changes only the hue; a field click sets saturation from x and brightness
	 * from y, top being brightest. The colour is rebuilt opaque from the stored HSV, and
	 * updateHsvFromColor is not called, so the chosen hue survives even at saturation 0. The field
	 * update is not reapplied because the responder sees a matching value.
	 */
	private boolean selectHsv(final Layout layout, final int mouseX, final int mouseY) {
		final Rect hsv = hsvRect(layout);
		final Rect hue = hueRect(layout);
		if (hue.contains(mouseX, mouseY)) {
			this.hue = (float) clamp((mouseX - hue.x()) / (double) Math.max(1, hue.width()), 0.0D, 1.0D);
		} else if (hsv.contains(mouseX, mouseY)) {
			this.saturation = (float) clamp((mouseX - hsv.x()) / (double) Math.max(1, hsv.width()), 0.0D, 1.0D);
			this.brightness = 1.0F - (float) clamp((mouseY - hsv.y()) / (double) Math.max(1, hsv.height()), 0.0D, 1.0D);
		} else {
			return false;
		}

		this.selectedColor = 0xff000000 | (Color.HSBtoRGB(this.hue, this.saturation, this.brightness) & 0x00ffffff);
		this.rememberRecent(this.selectedColor);
		if (this.hexField != null) {
			this.hexField.setValue(toHex(this.selectedColor));
		}
		this.selectedTool = Tool.PENCIL;
		return true;
	}

	/**
	 * Alpha is ignored; a grey or black colour yields saturation 0 and leaves hue at whatever
	 * RGBtoHSB returns for it.
	 */
	private void updateHsvFromColor(final int color) {
		final float[] hsv = Color.RGBtoHSB((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, null);
		this.hue = hsv[0];
		this.saturation = hsv[1];
		this.brightness = hsv[2];
	}

	/**
	 * Fully transparent colours and a repeat of the newest entry are ignored. An existing entry
	 * moves to the front by shifting the entries before it: adding B to [A, B, C] shifts A right,
	 * then writes B first, giving [B, A, C] with the count unchanged. A new colour shifts up to
	 * four entries, so on a full list the oldest drops off.
	 */
	private void rememberRecent(final int color) {
		if ((color >>> 24) == 0 || (this.recentColorCount > 0 && this.recentColors[0] == color)) {
			return;
		}

		int existing = -1;
		for (int i = 0; i < this.recentColorCount; i++) {
			if (this.recentColors[i] == color) {
				existing = i;
				break;
			}
		}

		final int moveCount = existing >= 0 ? existing : Math.min(this.recentColorCount, this.recentColors.length - 1);
		if (moveCount > 0) {
			System.arraycopy(this.recentColors, 0, this.recentColors, 1, moveCount);
		}

		this.recentColors[0] = color;
		this.recentColorCount = Math.min(this.recentColors.length, this.recentColorCount + (existing < 0 ? 1 : 0));
	}

	/**
	 * Marks both the cache and the texture dirty so the white canvas shows in the editor and on
	 * the cape.
	 */
	private void prepareBlankCanvas() {
		final CapeData data = this.capeTextureManager.data();
		for (int y = 0; y < EDIT_HEIGHT; y++) {
			for (int x = 0; x < EDIT_WIDTH; x++) {
				setEditorPixel(data, x, y, 0xffffffff);
			}
		}
		this.canvasDirty = true;
		this.capeTextureManager.markEditorDirty(Minecraft.getInstance());
	}

	private void drawChecker(final GuiGraphicsExtractor context, final double originX, final double originY, final double pixelSize) {
		final int lightColor = -15063763;
		final int darkColor = -15722464;
		for (int y = 0; y < EDIT_HEIGHT; y++) {
			for (int x = 0; x < EDIT_WIDTH; x++) {
				fillPrecise(context, originX + x * pixelSize, originY + y * pixelSize, pixelSize, pixelSize, ((x + y) & 1) == 0 ? lightColor : darkColor);
			}
		}
	}

	/**
	 * Below 5 units per cell the lines are skipped; otherwise only interior lines (1..31 across,
	 * 1..63 down) are drawn, leaving the edges to the outline.
	 */
	private void drawPixelGrid(final GuiGraphicsExtractor context, final double originX, final double originY, final double pixelSize) {
		if (pixelSize < 5.0D) {
			return;
		}

		final int color = 1146776182;
		for (int x = 1; x < EDIT_WIDTH; x++) {
			final int sx = (int) Math.round(originX + x * pixelSize);
			context.fill(sx, (int) Math.floor(originY), sx + 1, (int) Math.ceil(originY + EDIT_HEIGHT * pixelSize), color);
		}
		for (int y = 1; y < EDIT_HEIGHT; y++) {
			final int sy = (int) Math.round(originY + y * pixelSize);
			context.fill((int) Math.floor(originX), sy, (int) Math.ceil(originX + EDIT_WIDTH * pixelSize), sy + 1, color);
		}
	}

	/**
	 * Panel body plus a thin vertical accent bar and the title, shared by the three main cards.
	 */
	private void card(final GuiGraphicsExtractor context, final Rect rect, final String title) {
		fill(context, rect.x(), rect.y(), rect.width(), rect.height(), PANEL);
		drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), BORDER);
		context.fill(rect.x() + 1, rect.y() + 8, rect.x() + 5, rect.y() + rect.height() - 8, CYAN);
		context.text(this.font, Component.literal(title), rect.x() + 16, rect.y() + 12, CYAN, true);
	}

	/**
	 * Faint lines every 64 units across and 36 units down, starting at the panel's top-left
	 * corner.
	 */
	private void drawGridBackground(final GuiGraphicsExtractor context, final int x, final int y, final int width, final int height) {
		final int color = 302045695;
		for (int gx = x; gx < x + width; gx += 64) {
			context.fill(gx, y, gx + 1, y + height, color);
		}
		for (int gy = y; gy < y + height; gy += 36) {
			context.fill(x, gy, x + width, gy + 1, color);
		}
	}

	/**
	 * Negative sizes are treated as 0 so the fill never inverts.
	 */
	private void fill(final GuiGraphicsExtractor context, final int x, final int y, final int width, final int height, final int color) {
		context.fill(x, y, x + Math.max(0, width), y + Math.max(0, height), color);
	}

	/**
	 * Floors the start and ceils the end so fractional cells leave no gaps, with at least one unit
	 * each way.
	 */
	private void fillPrecise(final GuiGraphicsExtractor context, final double x, final double y, final double width, final double height, final int color) {
		final int left = (int) Math.floor(x);
		final int top = (int) Math.floor(y);
		final int right = Math.max(left + 1, (int) Math.ceil(x + width));
		final int bottom = Math.max(top + 1, (int) Math.ceil(y + height));
		context.fill(left, top, right, bottom, color);
	}

	private void drawTextClamped(final GuiGraphicsExtractor context, final Component text, final int x, final int y, final int maxWidth, final int color) {
		context.text(this.font, Component.literal(ellipsis(text.getString(), maxWidth)), x, y, color, true);
	}

	private void drawCenteredText(final GuiGraphicsExtractor context, final Component text, final int centerX, final int y, final int color) {
		context.text(this.font, text, centerX - this.font.width(text) / 2, y, color, true);
	}

	/**
	 * Grows the prefix one character at a time while prefix + next character + "..." still fits;
	 * if even one character does not fit, only "..." is returned.
	 */
	private String ellipsis(final String text, final int maxWidth) {
		if (this.font.width(text) <= maxWidth) {
			return text;
		}

		final String suffix = "...";
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length() && this.font.width(builder.toString() + text.charAt(i) + suffix) <= maxWidth; i++) {
			builder.append(text.charAt(i));
		}
		return builder + suffix;
	}

	/**
	 * Labels are shown in the footer as the current tool name.
	 */
	private enum Tool {
		PENCIL("Lapis"),
		ERASER("Borracha"),
		FILL("Balde"),
		EYEDROPPER("Conta-gotas"),
		SELECT("Selecao");

		private final String label;

		Tool(final String label) {
			this.label = label;
		}
	}

	/**
	 * Tool is null for non-tool actions; selectedTool is never null, so renderToolbar highlights
	 * only tool buttons.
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

		Action(final Tool tool) {
			this.tool = tool;
		}
	}

	/**
	 * All fields are in virtual coordinates; hexField is converted with toScreenRect in init.
	 */
	private record Layout(int panelX, int panelY, int panelWidth, int panelHeight, Rect leftPanel, Rect canvasArea, Rect sidePanel, Rect footer, Rect hexField) {
	}

	private record EditorButton(Rect rect, String labelKey, CapeEditorScreen.Action action) {
	}

	private record Rect(int x, int y, int width, int height) {
		/**
		 * Both edges are inclusive, so a rectangle hit-tests width + 1 by height + 1 units.
		 */
		boolean contains(final int mouseX, final int mouseY) {
			return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
		}

		int centerX() {
			return this.x + this.width / 2;
		}

		int centerY() {
			return this.y + this.height / 2;
		}

		/**
		 * Width and height stay at least 1 even when the insets exceed the size.
		 */
		Rect inset(final int left, final int top, final int right, final int bottom) {
			return new Rect(this.x + left, this.y + top, Math.max(1, this.width - left - right), Math.max(1, this.height - top - bottom));
		}
	}

	private record UiScale(float scale, float offsetX, float offsetY, int virtualWidth, int virtualHeight) {
		/**
		 * Undoes the translate-then-scale applied in extractRenderState, rounding to the nearest
		 * virtual unit.
		 */
		int toVirtualX(final double x) {
			return Math.round(((float) x - this.offsetX) / this.scale);
		}

		int toVirtualY(final double y) {
			return Math.round(((float) y - this.offsetY) / this.scale);
		}
	}

	private record Pixel(int x, int y) {
	}

	/**
	 * An editor cell's value is the top-left pixel of its 2x2 portrait block; the other three are
	 * not consulted.
	 */
	private static int getEditorPixel(final CapeData data, final int x, final int y) {
		return data.getPortraitPixel(x * 2, y * 2);
	}

	private static void setEditorPixel(final CapeData data, final int x, final int y, final int color) {
		final int portraitX = x * 2;
		final int portraitY = y * 2;
		for (int oy = 0; oy < 2; oy++) {
			for (int ox = 0; ox < 2; ox++) {
				data.setPortraitPixel(portraitX + ox, portraitY + oy, color);
			}
		}
	}

	/**
	 * Breadth-first fill over 4-connected cells whose value equals the start cell exactly, alpha
	 * included. Out-of-grid, already visited or non-matching cells are skipped when dequeued
	 * rather than before enqueueing, so duplicates in the queue are harmless.
	 */
	private void floodFillEditor(final CapeData data, final int startX, final int startY, final int color) {
		final int target = getEditorPixel(data, startX, startY);
		if (target == color) {
			return;
		}

		final boolean[][] visited = new boolean[EDIT_WIDTH][EDIT_HEIGHT];
		final Queue<Pixel> queue = new ArrayDeque<>();
		queue.add(new Pixel(startX, startY));
		while (!queue.isEmpty()) {
			final Pixel p = queue.remove();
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
	 * Trims and drops one leading '#'. Six digits get a forced opaque alpha; eight are read as
	 * AARRGGBB through a long and then cast, keeping the bit pattern, so "80FF0000" becomes
	 * 0x80FF0000; any other length returns null.
	 */
	private static Integer parseHexColor(final String input) {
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
				return 0xff000000 | Integer.parseUnsignedInt(value, 16);
			}
			return value.length() == 8 ? (int) Long.parseLong(value, 16) : null;
		} catch (final NumberFormatException exception) {
			return null;
		}
	}

	/**
	 * Always eight uppercase digits with alpha first; %X formats negative ints as their unsigned
	 * bits, so -1 gives "#FFFFFFFF".
	 */
	private static String toHex(final int color) {
		return String.format("#%08X", color);
	}

	private static double clamp(final double value, final double min, final double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Draws four one-unit strips inside the rectangle's bounds.
	 */
	private static void drawBorder(final GuiGraphicsExtractor context, final int x, final int y, final int width, final int height, final int color) {
		context.fill(x, y, x + width, y + 1, color);
		context.fill(x, y + height - 1, x + width, y + height, color);
		context.fill(x, y, x + 1, y + height, color);
		context.fill(x + width - 1, y, x + width, y + height, color);
	}

	/**
	 * Tries the accessor names in order and returns -1 when none yields a number.
	 */
	private static int keyCode(final Object input) {
		return invokeInt(input, "keyCode", "key", "getKeyCode", "getKey");
	}

	/**
	 * Only "control" is recognised; any other name returns false, and a failed lookup yields -1,
	 * which has every bit set.
	 */
	private static boolean hasModifier(final Object input, final String name) {
		final int modifiers = invokeInt(input, "modifiers", "getModifiers");
		return "control".equals(name) && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
	}

	/**
	 * The first named no-argument method that returns a Number wins; lookup or invocation failures
	 * move on to the next name.
	 */
	private static int invokeInt(final Object input, final String... names) {
		for (final String name : names) {
			try {
				final Object value = input.getClass().getMethod(name).invoke(input);
				if (value instanceof Number number) {
					return number.intValue();
				}
			} catch (final ReflectiveOperationException | RuntimeException ignored) {
			}
		}

		return -1;
	}
}
