/*
 * Draws a cape settings screen almost entirely with fill and blit calls, in a virtual coordinate
 * space scaled toward a 960x540 reference; the only real widgets are the EditBox text fields. Each
 * frame, uiScale() derives a scale and centring offsets and layout() turns the virtual size into
 * panel and column rectangles. render() pushes that scale onto the pose stack, draws the header,
 * left, centre, right and footer areas, pops it, and then draws the widgets in plain screen space.
 * Input handlers convert mouse positions into the same virtual space and rebuild the clickable
 * buttons from the same geometry that drawing uses. handleAction then dispatches each ButtonAction
 * to the config, texture, cloud sync or library service, and results come back through showStatus.
 * Tab, field text, preview angles, zoom and slot scrolling live in instance fields that persist
 * while init() recreates the text fields.
 */
package com.zenvevio.gui;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CapeConfigScreen extends Screen {
    /**
     * Reference resolution for uiScale(): the window size is divided by these to get a scale, so a
     * 1920x1080 window at GUI scale 2 gives min(2, 2) / 2 = 1.
     */
    private static final int TARGET_UI_WIDTH = 960;
    private static final int TARGET_UI_HEIGHT = 540;

    /**
     * Panel width limits for calculateResponsiveLayout; the minimum is first capped by the
     * available width, so the panel never grows past the virtual screen.
     */
    private static final int MAX_PANEL_WIDTH = 4096;
    private static final int MIN_PANEL_WIDTH = 760;
    private static final int MIN_PANEL_HEIGHT = 560;
    private static final int PANEL_PAD = 14;
    /**
     * Fixed bands at the top and bottom of the panel; the column content sits between contentY =
     * panelY + 96 and footerY = panel bottom - 92.
     */
    private static final int HEADER_HEIGHT = 96;
    private static final int FOOTER_HEIGHT = 92;
    /**
     * Margins kept free around the panel; the larger bottom margin is subtracted from the
     * available height along with the top one.
     */
    private static final int SAFE_SIDE_MARGIN = 8;
    private static final int SAFE_TOP_MARGIN = 6;
    private static final int SAFE_BOTTOM_MARGIN = 24;
    /**
     * Preferred floor for the content band; calculateResponsiveLayout drops to 80 when this floor
     * would push content into the footer.
     */
    private static final int MIN_CONTENT_HEIGHT = 220;
    private static final int GAP = 14;
    /**
     * Upper bounds for the side columns in the wide layout; LEFT_WIDTH also caps the left column
     * in the compact layout.
     */
    private static final int LEFT_WIDTH = 310;
    private static final int RIGHT_WIDTH = 330;
    /**
     * Height shared by the standard action, footer and search buttons, so they line up across
     * panels.
     */
    private static final int ACTION_HEIGHT = 38;

    private static final int CYAN = 0xFF25D8FF;
    private static final int GREEN = 0xFF55F071;

    /**
     * Lazily filled reflective lookup shared by every instance: null means no lookup has run yet,
     * and an empty Optional means a lookup ran and found no matching method.
     */
    private static final AtomicReference<Optional<Method>> CACHED_QUATERNION_METHOD = new AtomicReference<>();
    /**
     * Lets the pose-stack warning be logged at most once per process, whether push or pop is the
     * call that fails.
     */
    private static final AtomicBoolean MATRIX_SCALE_WARNING_LOGGED = new AtomicBoolean();

    private final Screen parent;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final CapeCloudSyncService cloudSyncService;
    private final CapeLibraryService libraryService;

    /**
     * Recreated by init() only for the tab that shows them, so at most one of the two fields is
     * non-null at a time.
     */
    private EditBox playerNameField;
    private EditBox aiPromptField;
    private ActiveTab activeTab = ActiveTab.CAPE;
    /**
     * Copies of the field text that survive init(), which throws the EditBox objects away;
     * captureFieldTexts keeps them current.
     */
    private String playerNameText = "";
    private String aiPromptText = "";
    private String statusMessage = "";
    private StatusType statusType = StatusType.INFO;
    /**
     * Preview yaw in degrees, kept in [0, 360) by normalizeRotation; 180 is the value resetPreview
     * restores.
     */
    private float previewRotation = 180.0F;
    /**
     * Pitch is clamped to ±35 degrees while dragging; zoom stays within 0.85 to 1.35 through
     * scrolling and the zoom bar.
     */
    private float previewPitch = 0.0F;
    private float previewZoom = 1.0F;
    /**
     * Time of the last click on the preview, compared with the next click to detect a double-click
     * within 300 ms.
     */
    private long lastPreviewClickMillis;
    private boolean draggingZoom;
    private boolean draggingPreview;
    /**
     * Index of the first quick slot shown; renderSlotsPanel and buttons() clamp it again each
     * time, so a shorter list or a smaller window cannot push it out of range.
     */
    private int slotScrollOffset;

    /**
     * Set together by setCopyPreview and cleared together; the preview panel treats either one
     * being null as nothing to show.
     */
    private CapeCloudSyncService.CopyCapePreview copyPreview;
    private BufferedImage copyPreviewImage;
    /**
     * Vertical pitch of the nick suggestion rows; each row is 14 px tall, which leaves a 2 px gap
     * between rows.
     */
    private static final int SUGGESTION_ROW_HEIGHT = 16;

    public CapeConfigScreen(
            Screen parent,
            CapeConfig config,
            CapeTextureManager capeTextureManager,
            CapeCloudSyncService cloudSyncService,
            CapeLibraryService libraryService
    ) {
        super(Component.translatable("screen.adaptivecapes.config.title"));
        this.parent = parent;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        this.cloudSyncService = cloudSyncService;
        this.libraryService = libraryService;
    }

    @Override
    protected void init() {
        // Widgets are rebuilt from scratch, and both field references are nulled first, so
        // activeTextField and captureFieldTexts never see a field left over from another tab.
        this.clearWidgets();
        UiScale uiScale = uiScale();
        Layout layout = layout();
        this.playerNameField = null;
        this.aiPromptField = null;

        if (this.activeTab == ActiveTab.FAVORITES) {
            // The field rectangle is computed in virtual units and converted to screen
            // coordinates, because widgets are drawn after the UI scale has been popped.
            Rect field = toScreenRect(copyNickFieldRect(layout), uiScale);
            this.playerNameField = new EditBox(this.font, field.x(), field.y(), field.width(), field.height(), Component.translatable("field.adaptivecapes.player_name"));
            this.playerNameField.setMaxLength(16);
            this.playerNameField.setValue(this.playerNameText);
            this.addRenderableWidget(this.playerNameField);
        } else if (this.activeTab == ActiveTab.AI) {
            Rect field = toScreenRect(aiPromptRect(layout), uiScale);
            this.aiPromptField = new EditBox(this.font, field.x(), field.y(), field.width(), field.height(), Component.translatable("field.adaptivecapes.ai_prompt"));
            this.aiPromptField.setMaxLength(96);
            // Restores the text typed before the tab switch or resize that triggered this init().
            this.aiPromptField.setValue(this.aiPromptText);
            this.addRenderableWidget(this.aiPromptField);
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Called every frame; the service decides whether a refresh is actually due.
        this.cloudSyncService.refreshKnownUsernamesIfNeeded();

        // Fundo escurecido em gradiente
        this.renderActualBackground(context);

        // Calcula escala para coordenadas do mouse e métricas do layout
        UiScale uiScale = uiScale();
        // Mouse positions are mapped into virtual units so hover tests line up with the scaled
        // layout.
        int scaledMouseX = uiScale.toVirtualX(mouseX);
        int scaledMouseY = uiScale.toVirtualY(mouseY);

        // If the push fails, drawing still happens unscaled, and the finally block pops only when
        // a push really happened, so the pose stack stays balanced even if a panel throws.
        boolean scalePushed = this.pushUiScale(context, uiScale);
        try {
            Layout layout = layout();

            // Painel principal com bordas transparentes
            this.drawRoundedRect(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 10, 0xE8070C11);
            this.drawSubtleGrid(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight());
            this.drawBorder(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 0xAA19C7EA);

            this.renderHeader(context, layout);
            this.renderLeftPanel(context, layout, scaledMouseX, scaledMouseY);
            this.renderPreviewPanel(context, layout, scaledMouseX, scaledMouseY);
            this.renderRightPanel(context, layout);
            this.renderFooter(context, layout, scaledMouseX, scaledMouseY);
            // The tooltip pass comes last so tooltips are drawn over every panel.
            this.renderHoveredTooltip(context, layout, scaledMouseX, scaledMouseY);
        } finally {
            if (scalePushed) {
                this.popUiScale(context);
            }
        }

        // Runs after the pop, so the EditBoxes draw at their screen-space positions from init().
        this.renderChildrenOnly(context, mouseX, mouseY, delta);
    }

    private void renderChildrenOnly(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Only children that are Renderable get drawn, which here means the text fields added in
        // init().
        for (GuiEventListener child : this.children()) {
            if (child instanceof Renderable renderable) {
                renderable.render(context, mouseX, mouseY, delta);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Hit tests run in a fixed order, and the first match consumes the click: text field, nick
        // suggestions, buttons, sponsor card, zoom bar, then the preview.
        Layout layout = layout();
        UiScale uiScale = uiScale();
        int clickX = uiScale.toVirtualX(mouseX);
        int clickY = uiScale.toVirtualY(mouseY);
        if (button == 0) {
            // EditBox bounds are in screen space, so this test uses the raw coordinates; super
            // then gives the field focus.
            if (this.isTextFieldClick((int) mouseX, (int) mouseY)) {
                return super.mouseClicked(mouseX, mouseY, button);
            }
            // Sugestões de nick (aba Favoritos)
            if (this.activeTab == ActiveTab.FAVORITES && this.suggestionsVisible()) {
                // Suggestions are rebuilt from the current field text with the same methods
                // drawNickSuggestions uses, so a row index here matches the row drawn on screen.
                List<String> suggestions = this.combinedNickSuggestions(this.currentNickFieldText());
                int suggestionLimit = this.suggestionVisibleCount(layout, suggestions.size());
                for (int index = 0; index < suggestionLimit; index++) {
                    if (this.suggestionRowRect(layout, index).contains(clickX, clickY)) {
                        String chosen = suggestions.get(index);
                        this.playerNameText = chosen;
                        if (this.playerNameField != null) {
                            this.playerNameField.setValue(chosen);
                        }
                        this.previewCapeByNick();
                        return true;
                    }
                }
            }
            // A hit on an inactive button still returns true, so the click does not fall through
            // to whatever lies underneath.
            for (UiButton uiButton : this.buttons(layout)) {
                if (uiButton.rect().contains(clickX, clickY)) {
                    if (uiButton.active()) {
                        // Field text is saved before dispatch, because tab switches call init()
                        // and search or generate read the stored text when no field exists.
                        this.captureFieldTexts();
                        this.handleAction(uiButton.action());
                    }
                    return true;
                }
            }
            if (this.sponsorCard(layout).contains(clickX, clickY)) {
                this.handleAction(ButtonAction.OPEN_SPONSOR);
                return true;
            }
            // The zoom bar and the preview are drawn on the cape tab only.
            if (this.activeTab == ActiveTab.CAPE && this.zoomBarRect(layout).contains(clickX, clickY)) {
                this.draggingZoom = true;
                this.updatePreviewZoomFromMouse(layout, clickX);
                return true;
            }
            if (this.activeTab == ActiveTab.CAPE && this.isInsidePreview(clickX, clickY, layout)) {
                long now = System.currentTimeMillis();
                // Two clicks within 300 ms reset the view; for example, clicks at 1000 ms and 1250
                // ms reset, while 1000 ms and 1400 ms only start a drag.
                if (now - this.lastPreviewClickMillis <= 300L) {
                    this.resetPreview();
                }
                this.lastPreviewClickMillis = now;
                this.draggingPreview = true;
                return true;
            }
        }
        // The fallback passes the raw coordinates to the framework, whose children live in screen
        // space, so children only see it when no custom area handled the click.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The focused field of the active tab gets keys first, and the stored text is refreshed
        // after every key it accepts.
        EditBox field = this.activeTextField();
        if (field != null && field.isFocused() && field.keyPressed(keyCode, scanCode, modifiers)) {
            this.captureFieldTexts();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        EditBox field = this.activeTextField();
        if (field != null && field.isFocused() && field.charTyped(chr, modifiers)) {
            this.captureFieldTexts();
            return true;
        }
        return super.charTyped(chr, modifiers);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        UiScale uiScale = uiScale();
        int scaledMouseX = uiScale.toVirtualX(mouseX);
        int scaledMouseY = uiScale.toVirtualY(mouseY);
        // Screen-space deltas are divided by the UI scale; at scale 2, a 10 px drag becomes 5
        // virtual px, which is 7.5 degrees of yaw at 1.5 degrees per px.
        double scaledDeltaX = deltaX / uiScale.scale();
        double scaledDeltaY = deltaY / uiScale.scale();
        // Only one drag flag can be set, because mouseClicked returns right after setting either
        // of them.
        if (button == 0 && this.draggingZoom) {
            this.updatePreviewZoomFromMouse(this.layout(), scaledMouseX);
            return true;
        }
        if (button == 0 && this.draggingPreview) {
            this.previewRotation = normalizeRotation(this.previewRotation + (float) scaledDeltaX * 1.5F);
            this.previewPitch = clamp(this.previewPitch + (float) scaledDeltaY * 0.8F, -35.0F, 35.0F);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing button 0 ends whichever drag is active and consumes the event; other buttons
        // go to the framework.
        if (button == 0 && this.draggingZoom) {
            this.draggingZoom = false;
            return true;
        }
        if (button == 0 && this.draggingPreview) {
            this.draggingPreview = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Layout layout = layout();
        UiScale uiScale = uiScale();
        int scrollMouseX = uiScale.toVirtualX(mouseX);
        int scrollMouseY = uiScale.toVirtualY(mouseY);
        // On the slots tab, scrolling moves the list by one row per event; scrolling down
        // (negative amount) raises the offset.
        if (this.activeTab == ActiveTab.SLOTS && this.centerContentRect(layout).contains(scrollMouseX, scrollMouseY)) {
            int visibleRows = this.visibleRowCount(layout, layout.contentY() + 82);
            // Uses the same start row as renderSlotsPanel; with 5 slots and 3 visible rows the
            // offset can go from 0 to 2.
            int maxOffset = Math.max(0, this.libraryService.quickSlots().size() - visibleRows);
            int direction = verticalAmount < 0.0D ? 1 : -1;
            this.slotScrollOffset = clampInt(this.slotScrollOffset + direction, 0, maxOffset);
            return true;
        }
        if (this.activeTab == ActiveTab.CAPE
                && (this.isInsidePreview(scrollMouseX, scrollMouseY, layout) || this.zoomBarRect(layout).contains(scrollMouseX, scrollMouseY))) {
            // Each scroll step changes zoom by 0.08 within 0.85 to 1.35, the same range the zoom
            // bar covers.
            this.previewZoom = clamp(this.previewZoom + (float) verticalAmount * 0.08F, 0.85F, 1.35F);
            return true;
        }
        return super.mouseScrolled(scrollMouseX, scrollMouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // The decoded preview image is flushed before the config is saved and the parent screen is
        // restored.
        this.clearCopyPreviewImage();
        this.saveAndReturn();
    }

    private void handleAction(ButtonAction action) {
        // Favorite and AI-history actions pass 0-based list indexes, while slot actions pass
        // 1-based slot numbers to the library service.
        switch (action) {
            case TAB_CAPE -> this.switchTab(ActiveTab.CAPE);
            case TAB_AI -> this.switchTab(ActiveTab.AI);
            case TAB_FAVORITES -> this.switchTab(ActiveTab.FAVORITES);
            case TAB_SLOTS -> this.switchTab(ActiveTab.SLOTS);
            case IMPORT -> {
                Minecraft client = Minecraft.getInstance();
                // The import runs asynchronously: the returned text is shown at once as LOADING,
                // and the callback later replaces it through showStatus.
                this.statusMessage = this.capeTextureManager.importWithFileDialogAsync(client, this::showStatus);
                this.statusType = StatusType.LOADING;
                this.showOverlay(this.statusMessage);
            }
            case TOGGLE_VISIBILITY -> {
                // The config flag is flipped first, and the texture manager then gets the new
                // value, so both agree before the save.
                this.config.setCapeVisible(!this.config.capeVisible());
                this.capeTextureManager.setLocalVisible(this.config.capeVisible());
                this.save();
                this.showStatus(this.config.capeVisible() ? tr("message.adaptivecapes.cape_enabled") : tr("message.adaptivecapes.cape_disabled"));
            }
            case TOGGLE_OTHERS_VISIBILITY -> {
                this.config.setOtherCapesVisible(!this.config.otherCapesVisible());
                this.save();
                this.showStatus(this.config.otherCapesVisible() ? tr("message.adaptivecapes.other_capes_enabled") : tr("message.adaptivecapes.other_capes_disabled"));
            }
            // The editor gets this screen as its parent.
            case EDIT -> Minecraft.getInstance().setScreen(new CapeEditorScreen(this, this.capeTextureManager));
            case RELOAD -> this.showStatus(this.capeTextureManager.reloadLocalCape(Minecraft.getInstance()));
            case SEARCH -> this.previewCapeByNick();
            case APPLY_COPY_PREVIEW -> this.applyCopyPreview();
            case CLEAR_COPY_PREVIEW -> this.clearCopyPreview();
            case AI_GENERATE -> this.generateAiCape();
            case FAVORITE_CURRENT -> this.showStatus(this.libraryService.favoriteCurrent(Minecraft.getInstance()));
            case APPLY_FAVORITE_1 -> this.applyFavorite(0);
            case APPLY_FAVORITE_2 -> this.applyFavorite(1);
            case APPLY_FAVORITE_3 -> this.applyFavorite(2);
            case DELETE_FAVORITE_1 -> this.deleteFavorite(0);
            case DELETE_FAVORITE_2 -> this.deleteFavorite(1);
            case DELETE_FAVORITE_3 -> this.deleteFavorite(2);
            case APPLY_AI_1 -> this.applyAiHistory(0);
            case APPLY_AI_2 -> this.applyAiHistory(1);
            case APPLY_AI_3 -> this.applyAiHistory(2);
            case SLOT_APPLY_1 -> this.applySlot(1);
            case SLOT_APPLY_2 -> this.applySlot(2);
            case SLOT_APPLY_3 -> this.applySlot(3);
            case SLOT_APPLY_4 -> this.applySlot(4);
            case SLOT_APPLY_5 -> this.applySlot(5);
            case SLOT_SAVE_1 -> this.saveSlot(1);
            case SLOT_SAVE_2 -> this.saveSlot(2);
            case SLOT_SAVE_3 -> this.saveSlot(3);
            case SLOT_SAVE_4 -> this.saveSlot(4);
            case SLOT_SAVE_5 -> this.saveSlot(5);
            case RESET_VIEW, CENTER_VIEW -> this.resetPreview();
            // The sponsor URL comes from the config and goes through the confirmation screen
            // before it is opened.
            case OPEN_SPONSOR -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(config.sponsorCreditUrl()));
            case SAVE -> {
                this.save();
                // Saving here also asks the texture manager to upload the local cape, which DONE
                // does not do.
                this.capeTextureManager.requestLocalUpload();
                this.showStatus(tr("message.adaptivecapes.saved"));
            }
            case DONE -> this.saveAndReturn();
        }
    }

    private void renderHeader(GuiGraphics context, Layout layout) {
        // Title and subtitle are centred on the panel at 16 and 36 px below its top, above the tab
        // row at 62.
        int y = layout.panelY() + 16;
        int centerX = layout.panelX() + layout.panelWidth() / 2;
        context.drawCenteredString(this.font, Component.translatable("screen.adaptivecapes.config.title"), centerX, y, 0xFFFFFF);
        context.drawCenteredString(this.font, Component.translatable("screen.adaptivecapes.config.subtitle"), centerX, y + 20, CYAN);

        for (UiButton button : this.tabButtons(layout)) {
            this.drawTabButton(context, button);
        }

        // A 1 px rule spans the panel just above the content band, and a 2 px accent covers its
        // middle third; with panelX 8 and width 837, the accent runs from 287 to 566.
        context.fill(layout.panelX() + 1, layout.contentY() - 7, layout.panelX() + layout.panelWidth() - 1, layout.contentY() - 6, 0x7725D8FF);
        context.fill(layout.panelX() + layout.panelWidth() / 3, layout.contentY() - 8, layout.panelX() + layout.panelWidth() * 2 / 3, layout.contentY() - 6, CYAN);
    }

    private void renderLeftPanel(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        this.drawCard(context, layout.leftX(), layout.contentY(), layout.leftWidth(), layout.contentHeight(), "title.adaptivecapes.actions", CYAN);
        for (UiButton button : this.leftButtons(layout)) {
            // The import button is the only left-column button drawn in the primary style.
            this.drawButton(context, button, mouseX, mouseY, button.action() == ButtonAction.IMPORT);
        }
    }

    private void renderPreviewPanel(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        // Each non-cape tab replaces the whole centre column and returns; only the cape tab
        // reaches the 3D preview below.
        if (this.activeTab == ActiveTab.AI) {
            this.renderAiPanel(context, layout, mouseX, mouseY);
            return;
        }
        if (this.activeTab == ActiveTab.FAVORITES) {
            this.renderCopyNickPanel(context, layout, mouseX, mouseY);
            return;
        }
        if (this.activeTab == ActiveTab.SLOTS) {
            this.renderSlotsPanel(context, layout, mouseX, mouseY);
            return;
        }

        this.drawCard(context, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "title.adaptivecapes.preview", CYAN);
        this.drawTextClamped(context, Component.translatable("label.adaptivecapes.preview_instruction"), layout.centerX() + 24, layout.contentY() + 38, layout.centerWidth() - 48, 0xBFD8E8EF);

        Rect area = previewArea(layout);
        this.drawRoundedRect(context, area.x(), area.y(), area.width(), area.height(), 6, 0x66050A0F);
        this.drawPreviewDepth(context, area);
        this.drawPreviewPlatform(context, area);

        PreviewCompatibility.Tuning tuning = PreviewCompatibility.tuning();
        // Fits the 150x190 virtual model box inside the preview area minus margins; for a 400x300
        // area, fit = min(266/190, 364/150) = min(1.4, 2.43) = 1.4, which the clamp leaves at 1.4
        // before tuning and zoom multiply it.
        int previewHeight = Math.max(90, area.height() - 34);
        int previewWidth = Math.max(90, area.width() - 36);
        float fitScale = Math.min(previewHeight / 190.0F, previewWidth / 150.0F);
        float scale = clamp(fitScale, compactContent(layout) ? 0.72F : 0.92F, 1.65F) * tuning.scaleMultiplier() * this.previewZoom;
        // Gentle vertical bobbing of ±2 virtual px, driven by wall-clock time with a period of
        // about 3.3 seconds (2π × 520 ms).
        int bob = Math.round((float) Math.sin(System.currentTimeMillis() / 520.0D) * 2.0F);
        int centerX = area.x() + area.width() / 2 + tuning.offsetX();
        int baseY = area.y() + area.height() - tuning.baseInset() + tuning.offsetY();
        // Shadow radius is a fifth of the area width, at most 132, and scaled by the compatibility
        // tuning.
        this.drawSoftShadow(context, centerX, area.y() + area.height() - 56, Math.round(Math.min(132, area.width() / 5) * tuning.shadowMultiplier()));
        this.renderPlayerPreview(context, centerX, baseY + bob, scale, uiScale());

        for (UiButton button : this.previewButtons(layout)) {
            this.drawIconOnlyButton(context, button, mouseX, mouseY);
        }

        Rect zoom = this.zoomBarRect(layout);
        this.drawRoundedRect(context, zoom.x(), zoom.y(), zoom.width(), zoom.height(), 4, 0x88101820);
        this.drawBorder(context, zoom.x(), zoom.y(), zoom.width(), zoom.height(), 0x334A6676);
        this.drawPauseIcon(context, zoom.x() + 22, zoom.y() + 18, 0xFF86EEFF);
        this.drawTextClamped(context, Component.literal("FPS: " + this.displayFps()), zoom.x() + 56, zoom.y() + 14, 90, CYAN);

        // Zoom track geometry; updatePreviewZoomFromMouse uses the same 145 px inset and at least
        // 70 px width, so the knob and the drag stay in step.
        int lineX = zoom.x() + 145;
        int lineY = zoom.y() + 20;
        int lineW = Math.max(70, zoom.width() - 238);
        context.fill(lineX, lineY, lineX + lineW, lineY + 2, 0x554A6676);
        // Maps zoom 0.85 to 1.35 onto the track; zoom 1.1 gives (0.25 / 0.5) = 0.5, which puts the
        // knob at the track's midpoint.
        int knobX = lineX + Math.round(((this.previewZoom - 0.85F) / 0.50F) * lineW);
        this.drawRoundedRect(context, knobX - 5, lineY - 5, 10, 12, 3, CYAN);
        this.drawTextClamped(context, Component.literal(String.format(Locale.ROOT, "%.1fx", this.previewZoom)), zoom.x() + zoom.width() - 56, zoom.y() + 14, 46, 0xFF86EEFF);

        if (area.contains(mouseX, mouseY)) {
            this.drawBorder(context, area.x(), area.y(), area.width(), area.height(), 0xAA25D8FF);
        }
    }

    private void renderAiPanel(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        this.drawCard(context, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "tab.adaptivecapes.ai", CYAN);
        // The description wraps to at most two lines above the prompt field, which sits 90 px
        // below contentY.
        this.drawWrappedText(context, Component.translatable("label.adaptivecapes.ai_description"), layout.centerX() + 24, layout.contentY() + 42, layout.centerWidth() - 48, 0xBFD8E8EF, 2);

        Rect field = aiPromptRect(layout);
        // Only a frame is drawn around the prompt rectangle, 1 px larger on each side; the EditBox
        // itself is drawn later in screen space.
        this.drawRoundedRect(context, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, 4, 0xAA050A0E);
        this.drawBorder(context, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, this.aiPromptField != null && this.aiPromptField.isFocused() ? 0xDD25D8FF : 0x665A6A76);

        this.drawButton(context, aiGenerateButton(layout), mouseX, mouseY, true);
        this.drawTextClamped(context, Component.translatable("label.adaptivecapes.ai_history"), layout.centerX() + 24, field.y() + 82, layout.centerWidth() - 48, 0xFFFFFFFF);
        // History rows start 106 px below the field, the same start libraryApplyButtons uses, so
        // the drawn rows and the clickable buttons coincide.
        drawLibraryRows(context, layout, this.libraryService.aiHistory(), field.y() + 106, this.activeTab, mouseX, mouseY);
    }

    private void renderCopyNickPanel(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        this.drawCard(context, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "tab.adaptivecapes.copy_nick", CYAN);
        this.drawWrappedText(context, Component.translatable("label.adaptivecapes.copy_nick_description"), layout.centerX() + 24, layout.contentY() + 42, layout.centerWidth() - 48, 0xBFD8E8EF, 2);

        Rect field = copyNickFieldRect(layout);
        this.drawRoundedRect(context, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, 4, 0xAA050A0E);
        this.drawBorder(context, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, this.playerNameField != null && this.playerNameField.isFocused() ? 0xDD25D8FF : 0x665A6A76);

        this.drawButton(context, searchButton(layout), mouseX, mouseY, true);
        // Apply and clear use the primary style only once a copy preview exists, matching their
        // active flag in the button builders.
        this.drawButton(context, applyCopyPreviewButton(layout), mouseX, mouseY, this.copyPreview != null);
        this.drawButton(context, clearCopyPreviewButton(layout), mouseX, mouseY, this.copyPreview != null);
        this.renderCopyPreview(context, layout);
        // Suggestions are drawn last in this panel so their dropdown covers the preview box
        // beneath the field.
        this.drawNickSuggestions(context, layout, mouseX, mouseY);
    }

    private void renderSlotsPanel(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        this.drawCard(context, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "tab.adaptivecapes.slots", CYAN);
        this.drawTextClamped(context, Component.translatable("label.adaptivecapes.slots_description"), layout.centerX() + 24, layout.contentY() + 42, layout.centerWidth() - 48, 0xBFD8E8EF);

        // Rows begin 82 px below contentY and advance 50 px for each 42 px row; mouseScrolled and
        // buttons() use the same start.
        int y = layout.contentY() + 82;
        List<CapeLibraryService.QuickSlot> slots = this.libraryService.quickSlots();
        int limit = Math.min(slots.size(), visibleRowCount(layout, y));
        int maxOffset = Math.max(0, slots.size() - limit);
        // Reclamped every frame; for example, with 5 slots and 3 visible rows, an offset of 4
        // becomes 2 and rows show list entries 2, 3 and 4.
        this.slotScrollOffset = clampInt(this.slotScrollOffset, 0, maxOffset);

        for (int index = 0; index < limit; index++) {
            CapeLibraryService.QuickSlot slot = slots.get(index + this.slotScrollOffset);
            Rect row = new Rect(layout.centerX() + 24, y, layout.centerWidth() - 48, 42);
            this.drawRoundedRect(context, row.x(), row.y(), row.width(), row.height(), 5, row.contains(mouseX, mouseY) ? 0xAA122A36 : 0x77101820);
            this.drawBorder(context, row.x(), row.y(), row.width(), row.height(), 0x445A6A76);
            // An empty slot shows a translated placeholder name and "-" for its type.
            String name = slot.entry == null ? tr("value.adaptivecapes.slot_empty") : slot.entry.name;
            drawTextClamped(context, Component.translatable("label.adaptivecapes.slot_named", slot.slot, name), row.x() + 12, row.y() + 8, row.width() - 190, 0xFFF4F8FB);
            this.drawTextClamped(context, Component.literal(slot.entry == null ? "-" : slot.entry.type), row.x() + 12, row.y() + 23, row.width() - 190, CYAN);
            this.drawButton(context, slotApplyButton(layout, slot.slot, row.y()), mouseX, mouseY, slot.entry != null);
            this.drawButton(context, slotSaveButton(layout, slot.slot, row.y()), mouseX, mouseY, false);
            y += 50;
        }
    }

    private void drawLibraryRows(GuiGraphics context, Layout layout, List<CapeLibraryService.LibraryEntry> entries, int startY, ActiveTab tab, int mouseX, int mouseY) {
        // At most three entries are shown, fewer if the rows would pass the content bottom; zero
        // rows, for either reason, shows the empty-library label.
        int limit = Math.min(Math.min(3, entries.size()), visibleRowCount(layout, startY));
        if (limit == 0) {
            this.drawTextClamped(context, Component.translatable("label.adaptivecapes.library_empty"), layout.centerX() + 24, startY + 8, layout.centerWidth() - 48, 0xFFBFD8E8);
            return;
        }
        for (int index = 0; index < limit; index++) {
            CapeLibraryService.LibraryEntry entry = entries.get(index);
            Rect row = new Rect(layout.centerX() + 24, startY + index * 50, layout.centerWidth() - 48, 42);
            this.drawRoundedRect(context, row.x(), row.y(), row.width(), row.height(), 5, row.contains(mouseX, mouseY) ? 0xAA122A36 : 0x77101820);
            this.drawBorder(context, row.x(), row.y(), row.width(), row.height(), 0x445A6A76);
            // On the favorites layout, the text leaves 224 px for two buttons (apply and delete);
            // otherwise it leaves 132 px for the apply button alone.
            int actionWidth = tab == ActiveTab.FAVORITES ? 224 : 132;
            this.drawTextClamped(context, Component.literal(entry.name), row.x() + 12, row.y() + 8, row.width() - actionWidth, 0xFFF4F8FB);
            this.drawTextClamped(context, Component.literal(entry.type + (entry.animated ? " GIF" : "")), row.x() + 12, row.y() + 23, row.width() - actionWidth, CYAN);
            this.drawButton(context, libraryApplyButton(layout, tab, index, row.y()), mouseX, mouseY, true);
            if (tab == ActiveTab.FAVORITES) {
                this.drawButton(context, libraryDeleteButton(layout, index, row.y()), mouseX, mouseY, false);
            }
        }
    }

    private String currentNickFieldText() {
        // Prefers the live field value and falls back to the stored text when the field is not
        // built for this tab.
        return this.playerNameField == null ? this.playerNameText : this.playerNameField.getValue();
    }

    private List<String> combinedNickSuggestions(String prefix) {
        // Both sources are filtered by a trimmed, lower-cased prefix; an empty prefix accepts
        // every name.
        String normalized = prefix == null ? "" : prefix.trim().toLowerCase(Locale.ROOT);
        // The case-insensitive TreeSet sorts names and merges ones that differ only in case,
        // keeping the first one added, so a cloud "Steve" hides a library "steve".
        TreeSet<String> merged = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : this.cloudSyncService.knownUsernames()) {
            if (normalized.isEmpty() || name.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                merged.add(name);
            }
        }
        for (String name : this.libraryService.nickSuggestions(prefix)) {
            if (normalized.isEmpty() || name.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                merged.add(name);
            }
        }
        List<String> result = new ArrayList<>(merged);
        // The list is cut to eight names; suggestionVisibleCount may show fewer still.
        if (result.size() > 8) {
            return result.subList(0, 8);
        }
        return result;
    }

    private Rect suggestionsFieldRect(Layout layout) {
        // On the favorites tab the dropdown hangs under the centre nick field; otherwise it uses
        // the left-column nick field.
        return this.activeTab == ActiveTab.FAVORITES ? copyNickFieldRect(layout) : nickFieldRect(layout);
    }

    private Rect suggestionRowRect(Layout layout, int index) {
        Rect field = suggestionsFieldRect(layout);
        // Rows start 78 px below the field top; index 2 sits at field.y + 78 + 32 = field.y + 110.
        int y = field.y() + 78 + index * SUGGESTION_ROW_HEIGHT;
        return new Rect(field.x(), y, field.width(), 14);
    }

    private int suggestionVisibleCount(Layout layout, int total) {
        Rect field = suggestionsFieldRect(layout);
        int y = field.y() + 78;
        // Room runs from the first row down to 12 px above the content bottom; with field.y 200
        // and a content bottom of 400, that is 122 px, or 7 rows, which the cap of 6 then limits.
        int available = Math.max(0, (layout.contentY() + layout.contentHeight() - 12) - y);
        int maxRows = Math.max(0, available / SUGGESTION_ROW_HEIGHT);
        return Math.min(total, Math.min(6, maxRows));
    }

    private boolean suggestionsVisible() {
        // The dropdown is shown only while the nick field has focus, and mouseClicked checks it
        // before focus could change.
        return this.playerNameField != null && this.playerNameField.isFocused();
    }

    private void drawNickSuggestions(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        if (!this.suggestionsVisible()) {
            return;
        }
        List<String> suggestions = this.combinedNickSuggestions(currentNickFieldText());
        int limit = suggestionVisibleCount(layout, suggestions.size());
        if (limit == 0) {
            return;
        }
        Rect field = suggestionsFieldRect(layout);
        Rect firstRow = suggestionRowRect(layout, 0);
        Rect lastRow = suggestionRowRect(layout, limit - 1);
        // The backdrop pads the first-to-last row span by 4 px on each side vertically.
        int panelTop = firstRow.y() - 4;
        int panelBottom = lastRow.y() + lastRow.height() + 4;
        this.drawRoundedRect(context, field.x(), panelTop, field.width(), panelBottom - panelTop, 5, 0xFA0B1319);
        this.drawBorder(context, field.x(), panelTop, field.width(), panelBottom - panelTop, 0xAA25D8FF);
        for (int index = 0; index < limit; index++) {
            Rect row = suggestionRowRect(layout, index);
            boolean hover = row.contains(mouseX, mouseY);
            if (hover) {
                this.drawRoundedRect(context, row.x() + 2, row.y(), row.width() - 4, row.height(), 3, 0xAA122A36);
            }
            this.drawTextClamped(context, Component.literal(suggestions.get(index)), row.x() + 10, row.y() + 4, row.width() - 20, hover ? 0xFFE9F9FF : 0xFF86EEFF);
        }
    }

    private void renderCopyPreview(GuiGraphics context, Layout layout) {
        Rect field = copyNickFieldRect(layout);
        // The copy preview box spans from 96 px below the field to 18 px above the content bottom,
        // and is skipped if that leaves less than 58 px.
        int top = field.y() + 96;
        int bottom = layout.contentY() + layout.contentHeight() - 18;
        if (bottom - top < 58) {
            return;
        }
        // The box takes half of the centre width minus margins, kept between 132 and 260; a centre
        // width of 500 gives (500 - 72) / 2 = 214.
        int previewWidth = Math.min(260, Math.max(132, (layout.centerWidth() - 72) / 2));
        Rect preview = new Rect(layout.centerX() + 24, top, previewWidth, bottom - top);
        this.drawRoundedRect(context, preview.x(), preview.y(), preview.width(), preview.height(), 6, 0x77070C11);
        this.drawBorder(context, preview.x(), preview.y(), preview.width(), preview.height(), 0x445A6A76);
        this.drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_title"), preview.x() + 12, preview.y() + 10, preview.width() - 24, CYAN);
        // A failed decode leaves copyPreviewImage null, so it shows the same empty text as having
        // no preview.
        if (this.copyPreview == null || this.copyPreviewImage == null) {
            this.drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_empty"), preview.x() + 12, preview.y() + 34, preview.width() - 24, 0xFFBFD8E8);
            return;
        }

        // The image is fitted inside the box, below its title, with a minimum height of 28 px.
        Rect imageRect = fitImageRect(this.copyPreviewImage, new Rect(preview.x() + 12, preview.y() + 32, preview.width() - 24, Math.max(28, preview.height() - 44)));
        this.drawSampledImage(context, this.copyPreviewImage, imageRect);
        this.drawBorder(context, imageRect.x(), imageRect.y(), imageRect.width(), imageRect.height(), 0xAA25D8FF);

        // The info column to the right of the box is drawn only when at least 120 px remain before
        // the centre column's inner edge.
        int infoX = preview.x() + preview.width() + 20;
        int infoWidth = layout.centerX() + layout.centerWidth() - 24 - infoX;
        if (infoWidth < 120) {
            return;
        }
        int infoY = top + 4;
        this.drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_ready"), infoX, infoY, infoWidth, 0xFFFFD166);
        this.drawTextClamped(context, Component.literal(this.copyPreview.username()), infoX, infoY + 18, infoWidth, 0xFFF4F8FB);
        this.drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_type").append(Component.literal(": " + this.copyPreview.typeLabel())), infoX, infoY + 38, infoWidth, 0xFFBFD8E8);
        // Frame count and FPS lines appear only for animated previews.
        if (this.copyPreview.animated()) {
            this.drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_frames").append(Component.literal(": " + this.copyPreview.frameCount())), infoX, infoY + 56, infoWidth, 0xFFBFD8E8);
            this.drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_fps").append(Component.literal(": " + this.copyPreview.fps())), infoX, infoY + 74, infoWidth, 0xFFBFD8E8);
        }
    }

    private void renderRightPanel(GuiGraphics context, Layout layout) {
        // The compact layout gives the right column width 0, so this panel disappears on narrow
        // screens.
        if (layout.rightWidth() < 180) {
            return;
        }
        this.drawCard(context, layout.rightX(), layout.contentY(), layout.rightWidth(), layout.contentHeight(), "title.adaptivecapes.info", CYAN);

        CapeTextureManager.CapeInfo info = this.capeTextureManager.localCapeInfo();
        int x = layout.rightX() + 26;
        int y = layout.contentY() + 50;
        int width = layout.rightWidth() - 48;
        // Each drawInfoLineIfFits call returns the next y, and once one line does not fit it
        // returns y unchanged, so every following line is skipped as well.
        int bottom = layout.contentY() + layout.contentHeight() - 20;
        y = drawInfoLineIfFits(context, x, y, width, bottom, 0, "label.adaptivecapes.info.visibility", this.config.capeVisible() ? tr("value.adaptivecapes.visible") : tr("value.adaptivecapes.hidden"), this.config.capeVisible() ? GREEN : 0xFFFFD166);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 1, "label.adaptivecapes.info.type", displayType(info), 0xFFF4F8FB);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 2, "label.adaptivecapes.info.frames", info.animated() ? Integer.toString(info.frameCount()) : "-", 0xFFF4F8FB);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 3, "label.adaptivecapes.info.animation_fps", info.animated() ? info.animationFps() + " FPS" : "-", 0xFFF4F8FB);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 4, "label.adaptivecapes.info.quality", localizedQuality(info.quality()), 0xFFF4F8FB);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 5, "label.adaptivecapes.info.last_sync", this.lastSyncText(), 0xFFF4F8FB);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 6, "label.adaptivecapes.info.cloud", cloudStatus(), cloudStatusColor());
        y = drawInfoLineIfFits(context, x, y, width, bottom, 5, "label.adaptivecapes.info.backup", this.libraryService.backupStatus(), this.libraryService.backupPending() ? 0xFFFFD166 : GREEN);
        drawInfoLineIfFits(context, x, y, width, bottom, 7, "label.adaptivecapes.info.bulk", Integer.toString(this.cloudSyncService.detectedCapePlayers()), 0xFFF4F8FB);
    }

    private void renderFooter(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        Rect card = this.sponsorCard(layout);
        boolean sponsorHover = card.contains(mouseX, mouseY);
        this.drawRoundedRect(context, card.x(), card.y(), card.width(), card.height(), 6, sponsorHover ? 0xAA102433 : 0x88101820);
        this.drawBorder(context, card.x(), card.y(), card.width(), card.height(), sponsorHover ? 0xAA25D8FF : 0x445A6A76);
        // The cloud icon is blitted into a 28x18 box whose centre lands at card.x + 26, card.y +
        // 24.
        context.blit(RenderType::guiTextured, ICON_CLOUD, card.x() + 26 - 14, card.y() + 24 - 9, 0, 0, 28, 18, 64, 64, 64, 64);
        // The sponsor text may run up to the first footer button (the site button) minus 76 px,
        // but never less than 120 px.
        int sponsorTextWidth = Math.max(120, this.footerButtons(layout).get(0).rect().x() - card.x() - 76);
        this.drawTextClamped(context, Component.translatable("text.adaptivecapes.sponsor_title"), card.x() + 54, card.y() + 13, sponsorTextWidth, 0xFFF4F8FB);
        this.drawTextClamped(context, Component.translatable("text.adaptivecapes.sponsor_subtitle"), card.x() + 54, card.y() + 27, sponsorTextWidth, 0xFFBFD8E8);

        for (UiButton button : this.footerButtons(layout)) {
            this.drawButton(context, button, mouseX, mouseY, button.action() == ButtonAction.DONE);
        }
        // The status text sits on the footer's top edge, coloured by the StatusType that
        // showStatus inferred.
        if (!this.statusMessage.isBlank()) {
            this.drawTextClamped(context, Component.literal(this.statusMessage), layout.panelX() + 20, layout.footerY() + 4, layout.panelWidth() - 40, this.statusType.color);
        }
    }

    private int drawInfoLine(GuiGraphics context, int x, int y, int width, int icon, String labelKey, String value, int valueColor) {
        // Icon centred 13 px below the line top; label and value are indented 34 px past it.
        this.drawInfoIcon(context, x, y + 13, icon);
        int textX = x + 34;
        int textWidth = width - 34;
        int labelLines = drawWrappedText(context, Component.translatable(labelKey), textX, y, textWidth, CYAN, 3);
        // The value sits under however many label lines were drawn (11 px each, plus 3 px); a null
        // or blank value prints "-".
        this.drawTextClamped(context, Component.literal(value == null || value.isBlank() ? "-" : value), textX, y + 11 * labelLines + 3, textWidth, valueColor);
        // Next line position: 38 px, plus 11 px for each extra label line; a two-line label puts
        // the value at y + 25 and returns y + 49.
        return y + 38 + 11 * Math.max(0, labelLines - 1);
    }

    private int drawInfoLineIfFits(GuiGraphics context, int x, int y, int width, int bottom, int icon, String labelKey, String value, int valueColor) {
        // A line needs 34 px above the bottom limit to be drawn at all.
        if (y + 34 > bottom) {
            return y;
        }
        return drawInfoLine(context, x, y, width, icon, labelKey, value, valueColor);
    }

    private void renderPlayerPreview(GuiGraphics context, int centerX, int baseY, float scale, UiScale uiScale) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }

        // The model box is 150x190 virtual px times the scale, with feet on baseY; at scale 1.2
        // that is 180x228, and size 46 becomes 55.
        int width = Math.round(150.0F * scale);
        int height = Math.round(190.0F * scale);
        int left = centerX - width / 2;
        int top = baseY - height;
        int right = left + width;
        int bottom = baseY;
        int size = Math.round(46.0F * scale);

        // Virtual coordinates are turned into screen coordinates by hand, because the model is
        // drawn with the UI scale popped; at UI scale 1.5, that 55 size becomes 83 px.
        int sLeft = Math.round(left * uiScale.scale() + uiScale.offsetX());
        int sTop = Math.round(top * uiScale.scale() + uiScale.offsetY());
        int sRight = Math.round(right * uiScale.scale() + uiScale.offsetX());
        int sBottom = Math.round(bottom * uiScale.scale() + uiScale.offsetY());
        int sCenterX = Math.round(centerX * uiScale.scale() + uiScale.offsetX());
        int sBaseY = Math.round(baseY * uiScale.scale() + uiScale.offsetY());
        int sSize = Math.max(1, Math.round(size * uiScale.scale()));

        // O modelo é desenhado em coordenadas reais da tela; a escala da UI sai durante o desenho.
        this.popUiScale(context);
        // Both paths push the scale again before returning, because render's finally block pops
        // exactly once.
        if (this.renderPlayerPreviewWithQuaternion(context, sCenterX, sBaseY, sLeft, sTop, sRight, sBottom, sSize)) {
            this.pushUiScale(context, uiScale);
            return;
        }

        // The fallback fakes a mouse position for the follow-mouse renderer: rotation 180 gives
        // sin(90°) = 1, so 260 px to the right; rotation 90 gives 0, centred.
        float yawOffset = (float) Math.sin(Math.toRadians(this.previewRotation - 90.0F)) * 260.0F;
        float syntheticMouseX = sCenterX + yawOffset * uiScale.scale();
        // The fake mouse is placed 42% down the box, then moved by the pitch value in pixels.
        float syntheticMouseY = sTop + (sBottom - sTop) * 0.42F + this.previewPitch;
        InventoryScreen.renderEntityInInventoryFollowsMouse(
                context,
                sLeft,
                sTop,
                sRight,
                sBottom,
                sSize,
                0.18F,
                syntheticMouseX,
                syntheticMouseY,
                client.player
        );
        this.pushUiScale(context, uiScale);
    }

    private boolean renderPlayerPreviewWithQuaternion(GuiGraphics context, int centerX, int baseY, int left, int top, int right, int bottom, int size) {
        try {
            // The first caller runs the lookup; compareAndSet keeps whichever result was stored
            // first, and the re-read makes every caller use that value.
            Optional<Method> method = CACHED_QUATERNION_METHOD.get();
            if (method == null) {
                method = Optional.ofNullable(findQuaternionMethod(Minecraft.getInstance().player));
                CACHED_QUATERNION_METHOD.compareAndSet(null, method);
                method = CACHED_QUATERNION_METHOD.get();
            }
            // No match means false, and the caller uses the follow-mouse fallback.
            if (method.isEmpty()) {
                return false;
            }

            Method explicit = method.get();
            Quaternionf bodyRotation = bodyRotation();
            Quaternionf pitchRotation = new Quaternionf().rotateX((float) Math.toRadians(this.previewPitch));
            Vector3f translation = new Vector3f(0.0F, 0.0F, 0.0F);
            // An 8-parameter match takes a centre point and size; any other match is called with
            // the bounding-box argument list.
            if (explicit.getParameterCount() == 8) {
                explicit.invoke(null, context, (float) centerX, (float) baseY, (float) size, translation, bodyRotation, pitchRotation, Minecraft.getInstance().player);
            } else {
                explicit.invoke(null, context, left, top, right, bottom, (float) size, translation, bodyRotation, pitchRotation, Minecraft.getInstance().player);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Scans InventoryScreen's declared methods for a static void method with at least 8 parameters
     * that starts with GuiGraphics and ends with Vector3f, two Quaternionf and an entity type that
     * accepts the player; the first match in reflection order, which the JDK leaves unspecified,
     * wins.
     */
    private static Method findQuaternionMethod(Object player) {
        if (player == null) {
            return null;
        }
        for (Method method : InventoryScreen.class.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class || params.length < 8) {
                continue;
            }
            if (params[0] != GuiGraphics.class || !params[params.length - 1].isInstance(player) || params[params.length - 2] != Quaternionf.class || params[params.length - 3] != Quaternionf.class || params[params.length - 4] != Vector3f.class) {
                continue;
            }
            // Made accessible so a non-public match can still be invoked.
            method.setAccessible(true);
            return method;
        }
        return null;
    }

    private Quaternionf bodyRotation() {
        // Rotations apply in order: a half turn about Z, then yaw from previewRotation, then pitch
        // from previewPitch.
        return new Quaternionf()
                .rotateZ((float) Math.PI)
                .rotateY((float) Math.toRadians(this.previewRotation))
                .rotateX((float) Math.toRadians(this.previewPitch));
    }

    /**
     * One list drives both click dispatch and tooltips, mirroring what render draws for the active
     * tab; the first button containing the point wins.
     */
    private List<UiButton> buttons(Layout layout) {
        List<UiButton> buttons = new ArrayList<>();
        buttons.addAll(tabButtons(layout));
        buttons.addAll(leftButtons(layout));
        if (this.activeTab == ActiveTab.CAPE) {
            buttons.addAll(this.previewButtons(layout));
        } else if (this.activeTab == ActiveTab.AI) {
            buttons.add(aiGenerateButton(layout));
            buttons.addAll(libraryApplyButtons(layout, ActiveTab.AI));
        } else if (this.activeTab == ActiveTab.FAVORITES) {
            buttons.add(searchButton(layout));
            buttons.add(applyCopyPreviewButton(layout));
            buttons.add(clearCopyPreviewButton(layout));
        } else if (this.activeTab == ActiveTab.SLOTS) {
            int startY = layout.contentY() + 82;
            int visibleRows = visibleRowCount(layout, startY);
            List<CapeLibraryService.QuickSlot> slots = this.libraryService.quickSlots();
            int limit = Math.min(slots.size(), visibleRows);
            // The offset is clamped the same way as in renderSlotsPanel, so each slot's buttons
            // line up with its drawn row.
            this.slotScrollOffset = clampInt(this.slotScrollOffset, 0, Math.max(0, slots.size() - limit));
            for (int index = 0; index < limit; index++) {
                int slot = slots.get(index + this.slotScrollOffset).slot;
                int rowY = startY + index * 50;
                buttons.add(slotApplyButton(layout, slot, rowY));
                buttons.add(slotSaveButton(layout, slot, rowY));
            }
        }
        buttons.addAll(footerButtons(layout));
        return buttons;
    }

    private List<UiButton> tabButtons(Layout layout) {
        // Each tab is a quarter of the panel minus padding and 24 px of gaps, kept within 104 to
        // 160; at panel width 837, (837 - 52) / 4 = 196, so 160 is used, centred with 8 px gaps.
        int width = Math.min(160, Math.max(104, (layout.panelWidth() - 28 - 24) / 4));
        int x = layout.panelX() + layout.panelWidth() / 2 - (width * 4 + 24) / 2;
        int y = layout.panelY() + 62;
        List<UiButton> buttons = new ArrayList<>();
        buttons.add(new UiButton(new Rect(x, y, width, 24), "tab.adaptivecapes.cape", "tooltip.adaptivecapes.tab_cape", ButtonAction.TAB_CAPE, 1, true));
        buttons.add(new UiButton(new Rect(x + width + 8, y, width, 24), "tab.adaptivecapes.ai", "tooltip.adaptivecapes.tab_ai", ButtonAction.TAB_AI, 5, true));
        buttons.add(new UiButton(new Rect(x + (width + 8) * 2, y, width, 24), "tab.adaptivecapes.copy_nick", "tooltip.adaptivecapes.tab_copy_nick", ButtonAction.TAB_FAVORITES, 4, true));
        buttons.add(new UiButton(new Rect(x + (width + 8) * 3, y, width, 24), "tab.adaptivecapes.slots", "tooltip.adaptivecapes.tab_slots", ButtonAction.TAB_SLOTS, 9, true));
        return buttons;
    }

    private List<UiButton> leftButtons(Layout layout) {
        int x = layout.leftX() + 28;
        int y = layout.contentY() + 38;
        int width = layout.leftWidth() - 56;
        // The import button is 46 px tall, the others 38 px, spaced 40 or 44 px apart; with step
        // 44, buttons start at offsets 0, 54, 98, 142 and 186.
        int step = leftButtonStep(layout);
        List<UiButton> buttons = new ArrayList<>();
        int importHeight = 46;
        buttons.add(new UiButton(new Rect(x, y, width, importHeight), "button.adaptivecapes.import", "tooltip.adaptivecapes.import", ButtonAction.IMPORT, 0, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8, width, ACTION_HEIGHT), "button.adaptivecapes.hide_show_cape", "tooltip.adaptivecapes.toggle_cape", ButtonAction.TOGGLE_VISIBILITY, 1, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8 + step, width, ACTION_HEIGHT), "button.adaptivecapes.edit_cape", "tooltip.adaptivecapes.edit", ButtonAction.EDIT, 2, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8 + step * 2, width, ACTION_HEIGHT), "button.adaptivecapes.reload", "tooltip.adaptivecapes.reload", ButtonAction.RELOAD, 3, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8 + step * 3, width, ACTION_HEIGHT), "button.adaptivecapes.hide_others", "tooltip.adaptivecapes.toggle_others", ButtonAction.TOGGLE_OTHERS_VISIBILITY, 7, true));
        return buttons;
    }

    private UiButton searchButton(Layout layout) {
        // On the favorites tab the button sits right of the field and stretches to the column's
        // inner edge (at least 118 px); elsewhere it sits under the left-column nick field.
        Rect field = this.activeTab == ActiveTab.FAVORITES ? copyNickFieldRect(layout) : nickFieldRect(layout);
        if (this.activeTab == ActiveTab.FAVORITES) {
            int right = layout.centerX() + layout.centerWidth() - 24;
            int buttonX = field.x() + field.width() + 10;
            // Search is active only when a cloud is configured and downloads are enabled.
            return new UiButton(new Rect(buttonX, field.y() - 1, Math.max(118, right - buttonX), ACTION_HEIGHT), "button.adaptivecapes.preview_copy_nick", "tooltip.adaptivecapes.preview_copy_nick", ButtonAction.SEARCH, 4, config.hasCloudConfigured() && config.cloudDownloadEnabled());
        }
        return new UiButton(new Rect(field.x(), field.y() + 32, field.width(), ACTION_HEIGHT), "button.adaptivecapes.search_use_cape", "tooltip.adaptivecapes.search_use_cape", ButtonAction.SEARCH, 4, config.hasCloudConfigured() && config.cloudDownloadEnabled());
    }

    private UiButton applyCopyPreviewButton(Layout layout) {
        Rect field = copyNickFieldRect(layout);
        // Apply and clear split the centre width with a 10 px gap; a centre width of 500 gives two
        // 221 px buttons starting at centreX + 24 and centreX + 255.
        int width = (layout.centerWidth() - 58) / 2;
        return new UiButton(new Rect(layout.centerX() + 24, field.y() + 46, width, ACTION_HEIGHT), "button.adaptivecapes.apply_copy_preview", "tooltip.adaptivecapes.apply_copy_preview", ButtonAction.APPLY_COPY_PREVIEW, 9, this.copyPreview != null);
    }

    private UiButton clearCopyPreviewButton(Layout layout) {
        Rect field = copyNickFieldRect(layout);
        int width = (layout.centerWidth() - 58) / 2;
        return new UiButton(new Rect(layout.centerX() + 34 + width, field.y() + 46, width, ACTION_HEIGHT), "button.adaptivecapes.clear_preview", "tooltip.adaptivecapes.clear_preview", ButtonAction.CLEAR_COPY_PREVIEW, 12, this.copyPreview != null);
    }

    private UiButton aiGenerateButton(Layout layout) {
        Rect field = aiPromptRect(layout);
        // Placed 34 px under the prompt field, at most 190 px wide.
        return new UiButton(new Rect(field.x(), field.y() + 34, Math.min(190, field.width()), ACTION_HEIGHT), "button.adaptivecapes.ai_generate", "tooltip.adaptivecapes.ai_generate", ButtonAction.AI_GENERATE, 5, true);
    }

    private UiButton favoriteCurrentButton(Layout layout) {
        return new UiButton(new Rect(layout.centerX() + 24, layout.contentY() + 74, 210, ACTION_HEIGHT), "button.adaptivecapes.favorite_current", "tooltip.adaptivecapes.favorite_current", ButtonAction.FAVORITE_CURRENT, 11, true);
    }

    private List<UiButton> libraryApplyButtons(Layout layout, ActiveTab tab) {
        List<UiButton> buttons = new ArrayList<>();
        List<CapeLibraryService.LibraryEntry> entries = tab == ActiveTab.AI ? this.libraryService.aiHistory() : this.libraryService.favorites();
        // These start rows must match the y passed to drawLibraryRows, or clicks would miss the
        // drawn rows.
        int startY = tab == ActiveTab.AI ? aiPromptRect(layout).y() + 106 : layout.contentY() + 116;
        int limit = Math.min(Math.min(3, entries.size()), visibleRowCount(layout, startY));
        for (int index = 0; index < limit; index++) {
            buttons.add(libraryApplyButton(layout, tab, index, startY + index * 50));
        }
        return buttons;
    }

    private List<UiButton> libraryDeleteButtons(Layout layout) {
        List<UiButton> buttons = new ArrayList<>();
        List<CapeLibraryService.LibraryEntry> entries = this.libraryService.favorites();
        int startY = layout.contentY() + 116;
        int limit = Math.min(Math.min(3, entries.size()), visibleRowCount(layout, startY));
        for (int index = 0; index < limit; index++) {
            buttons.add(libraryDeleteButton(layout, index, startY + index * 50));
        }
        return buttons;
    }

    private UiButton libraryApplyButton(Layout layout, ActiveTab tab, int index, int rowY) {
        // Indexes 0 and 1 map directly; any other index maps to the third action.
        ButtonAction action = tab == ActiveTab.AI
                ? (index == 0 ? ButtonAction.APPLY_AI_1 : index == 1 ? ButtonAction.APPLY_AI_2 : ButtonAction.APPLY_AI_3)
                : (index == 0 ? ButtonAction.APPLY_FAVORITE_1 : index == 1 ? ButtonAction.APPLY_FAVORITE_2 : ButtonAction.APPLY_FAVORITE_3);
        // Apply sits further left on the favorites layout to leave room for the delete button.
        int x = tab == ActiveTab.FAVORITES ? layout.centerX() + layout.centerWidth() - 220 : layout.centerX() + layout.centerWidth() - 134;
        return new UiButton(new Rect(x, rowY + 7, 86, 28), "button.adaptivecapes.apply", "tooltip.adaptivecapes.apply_library", action, 9, true);
    }

    private UiButton libraryDeleteButton(Layout layout, int index, int rowY) {
        ButtonAction action = index == 0 ? ButtonAction.DELETE_FAVORITE_1 : index == 1 ? ButtonAction.DELETE_FAVORITE_2 : ButtonAction.DELETE_FAVORITE_3;
        return new UiButton(new Rect(layout.centerX() + layout.centerWidth() - 126, rowY + 7, 88, 28), "button.adaptivecapes.delete", "tooltip.adaptivecapes.delete_favorite", action, 12, true);
    }

    private UiButton slotApplyButton(Layout layout, int slot, int rowY) {
        // Slots 1 to 4 map directly; any other number falls to the slot 5 action.
        ButtonAction action = switch (slot) {
            case 1 -> ButtonAction.SLOT_APPLY_1;
            case 2 -> ButtonAction.SLOT_APPLY_2;
            case 3 -> ButtonAction.SLOT_APPLY_3;
            case 4 -> ButtonAction.SLOT_APPLY_4;
            default -> ButtonAction.SLOT_APPLY_5;
        };
        return new UiButton(new Rect(layout.centerX() + layout.centerWidth() - 224, rowY + 7, 88, 28), "button.adaptivecapes.apply", "tooltip.adaptivecapes.apply_slot", action, 9, true);
    }

    private UiButton slotSaveButton(Layout layout, int slot, int rowY) {
        ButtonAction action = switch (slot) {
            case 1 -> ButtonAction.SLOT_SAVE_1;
            case 2 -> ButtonAction.SLOT_SAVE_2;
            case 3 -> ButtonAction.SLOT_SAVE_3;
            case 4 -> ButtonAction.SLOT_SAVE_4;
            default -> ButtonAction.SLOT_SAVE_5;
        };
        return new UiButton(new Rect(layout.centerX() + layout.centerWidth() - 128, rowY + 7, 90, 28), "button.adaptivecapes.replace", "tooltip.adaptivecapes.save_slot", action, 3, true);
    }

    private List<UiButton> previewButtons(Layout layout) {
        Rect area = previewArea(layout);
        int x = area.x() + 14;
        int y = area.y() + 18;
        List<UiButton> buttons = new ArrayList<>();
        // Two 38x34 icon buttons stack 46 px apart at the preview area's top-left.
        buttons.add(new UiButton(new Rect(x, y, 38, 34), "button.adaptivecapes.center_view", "tooltip.adaptivecapes.center_view", ButtonAction.CENTER_VIEW, 5, true));
        buttons.add(new UiButton(new Rect(x, y + 46, 38, 34), "button.adaptivecapes.reset_view", "tooltip.adaptivecapes.reset_view", ButtonAction.RESET_VIEW, 6, true));
        return buttons;
    }

    private List<UiButton> footerButtons(Layout layout) {
        int y = layout.footerY() + 26;
        int buttonHeight = ACTION_HEIGHT;
        // Done and save share a width of one seventh of the panel, kept within 118 to 180, with
        // save 16 px left of done; sponsorCard repeats this math.
        int doneWidth = Math.min(180, Math.max(118, layout.panelWidth() / 7));
        int saveWidth = doneWidth;
        int doneX = layout.panelX() + layout.panelWidth() - PANEL_PAD - doneWidth;
        int saveX = doneX - 16 - saveWidth;
        Rect sponsor = sponsorCard(layout);

        List<UiButton> buttons = new ArrayList<>();
        // The site button must stay first: renderFooter measures the sponsor text against element
        // 0.
        buttons.add(new UiButton(new Rect(sponsor.x() + sponsor.width() - 168, y, 146, buttonHeight), "button.adaptivecapes.open_site", "tooltip.adaptivecapes.sponsor", ButtonAction.OPEN_SPONSOR, 8, true));
        buttons.add(new UiButton(new Rect(saveX, y, saveWidth, buttonHeight), "button.adaptivecapes.save", "tooltip.adaptivecapes.save", ButtonAction.SAVE, 9, true));
        buttons.add(new UiButton(new Rect(doneX, y, doneWidth, buttonHeight), "button.adaptivecapes.done", "tooltip.adaptivecapes.done", ButtonAction.DONE, 10, true));
        return buttons;
    }

    private Rect nickFieldRect(Layout layout) {
        Rect copy = copySectionRect(layout);
        // Placed 32 px into the left column's copy section and inset 14 px on each side.
        return new Rect(copy.x() + 14, copy.y() + 32, copy.width() - 28, 24);
    }

    private Rect aiPromptRect(Layout layout) {
        return new Rect(layout.centerX() + 24, layout.contentY() + 90, layout.centerWidth() - 48, 24);
    }

    private Rect copyNickFieldRect(Layout layout) {
        int contentWidth = layout.centerWidth() - 48;
        // The field leaves room for the search button (118 to 166 px) plus a 10 px gap; a centre
        // width of 500 gives 452 - 118 - 10 = 324.
        int buttonWidth = Math.min(166, Math.max(118, contentWidth / 4));
        int fieldWidth = Math.max(140, contentWidth - buttonWidth - 10);
        return new Rect(layout.centerX() + 24, layout.contentY() + (compactContent(layout) ? 74 : 86), fieldWidth, 24);
    }

    private Rect copySectionRect(Layout layout) {
        int x = layout.leftX() + 24;
        int maxBottom = layout.contentY() + layout.contentHeight() - 16;
        // The section starts below the lowest left-column button plus 16 px and is bottom-aligned
        // when there is room; if nothing fits, its height is 0.
        int minY = leftButtons(layout).stream().mapToInt(button -> button.rect().y() + button.rect().height()).max().orElse(layout.contentY() + 38) + PANEL_PAD + 2;
        int preferredHeight = 132;
        int y = Math.max(minY, maxBottom - preferredHeight);
        int height = maxBottom <= y ? 0 : Math.min(preferredHeight, maxBottom - y);
        return new Rect(x, y, layout.leftWidth() - 48, height);
    }

    private Rect copyHintRect(Layout layout) {
        Rect field = nickFieldRect(layout);
        return new Rect(field.x(), field.y() + 86, field.width(), Math.max(42, layout.contentY() + layout.contentHeight() - field.y() - 104));
    }

    private Rect previewArea(Layout layout) {
        // The preview ends 58 px above the content bottom, 4 px above the zoom bar, and is never
        // shorter than 88 px.
        return new Rect(layout.centerX() + 18, layout.contentY() + 58, layout.centerWidth() - 36, Math.max(88, layout.contentHeight() - 116));
    }

    private Rect centerContentRect(Layout layout) {
        return new Rect(layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight());
    }

    private Rect zoomBarRect(Layout layout) {
        // A 38 px strip that starts 54 px above the content bottom.
        return new Rect(layout.centerX() + 18, layout.contentY() + layout.contentHeight() - 54, layout.centerWidth() - 36, 38);
    }

    private Rect sponsorCard(Layout layout) {
        int doneWidth = Math.min(180, Math.max(118, layout.panelWidth() / 7));
        int doneX = layout.panelX() + layout.panelWidth() - PANEL_PAD - doneWidth;
        int saveX = doneX - 16 - doneWidth;
        // The card fills the space left of the save button minus a 24 px gap, up to 520 px.
        int available = Math.max(0, saveX - (layout.panelX() + PANEL_PAD) - 24);
        int width = Math.min(520, available);
        return new Rect(layout.panelX() + PANEL_PAD, layout.footerY() + 18, width, 58);
    }

    private boolean copySectionReady(Layout layout) {
        return copySectionRect(layout).height() >= 96;
    }

    private int visibleRowCount(Layout layout, int startY) {
        // Rows use a 50 px pitch; the +8 lets the last 42 px row fit without its trailing gap; 200
        // px of room gives 208 / 50 = 4 rows.
        int bottom = layout.contentY() + layout.contentHeight() - 18;
        return Math.max(0, (bottom - startY + 8) / 50);
    }

    private int leftButtonStep(Layout layout) {
        // Shorter content bands pack the left buttons 4 px tighter.
        return layout.contentHeight() < 360 ? 40 : 44;
    }

    private void drawButton(GuiGraphics context, UiButton button, int mouseX, int mouseY, boolean primary) {
        Rect rect = button.rect();
        boolean hover = button.active() && rect.contains(mouseX, mouseY);
        // Style precedence is inactive, then primary, then hover, then idle; hover is ignored for
        // inactive buttons.
        int fill = !button.active() ? 0x66101820 : primary ? 0xCC027F9B : hover ? 0xBB1B3644 : 0x99152029;
        int border = !button.active() ? 0x445A6A76 : primary ? CYAN : hover ? 0xDD25D8FF : 0x775A6A76;
        this.drawRoundedRect(context, rect.x(), rect.y(), rect.width(), rect.height(), 5, fill);
        this.drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), border);
        // A thin divider at x + 40 separates the icon area from the label.
        context.fill(rect.x() + 40, rect.y() + 1, rect.x() + 41, rect.y() + rect.height() - 1, 0x224A6676);

        // Desenha PNG se disponível, senão fallback para ícone vetorial
        ResourceLocation icon = iconTextureFor(button.action());
        if (icon != null) {
            int size = 20;
            int cx = rect.x() + 20;
            int cy = rect.y() + rect.height() / 2;
            // Set.add returns true only the first time, so each action is logged once per process.
            if (ICON_DEBUG_LOGGED.add(button.action())) {
                AdaptiveCapes.LOGGER.info(
                        "[AdaptiveCapes][ICON DEBUG] action={}, icon={}, rect=({},{},{},{}), blitXY=({},{}), size={}",
                        button.action(), icon,
                        rect.x(), rect.y(), rect.width(), rect.height(),
                        cx - size / 2, cy - size / 2, size
                );
            }
            context.blit(RenderType::guiTextured, icon, cx - size / 2, cy - size / 2, 0, 0, size, size, 64, 64, 64, 64);
        } else {
            // Actions without a PNG fall back to the vector shape chosen by the button's icon
            // index.
            this.drawActionIcon(context, rect.x() + 20, rect.y() + rect.height() / 2, button.icon(), button.active() ? 0xFFE9F9FF : 0xFF7A858C);
        }

        int color = button.active() ? 0xFFF4F8FB : 0xFF8A949C;
        this.drawTextClamped(context, Component.translatable(button.labelKey()), rect.x() + 54, rect.y() + rect.height() / 2 - 4, rect.width() - 64, color);
    }

    /**
     * Shared across instances and thread-safe, so the debug log stays once per action even across
     * reopenings.
     */
    private static final Set<ButtonAction> ICON_DEBUG_LOGGED = ConcurrentHashMap.newKeySet();

    private static final ResourceLocation ICON_IMPORT = ResourceLocation.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/import.png");
    private static final ResourceLocation ICON_HIDE_SHOW = ResourceLocation.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/hide_show.png");
    private static final ResourceLocation ICON_HIDE_SHOW_OFF = ResourceLocation.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/hide_show_off.png");
    private static final ResourceLocation ICON_EDIT = ResourceLocation.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/edit.png");
    private static final ResourceLocation ICON_RELOAD = ResourceLocation.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/reload.png");
    private static final ResourceLocation ICON_HIDE_OTHERS = ResourceLocation.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/hide_others.png");
    private static final ResourceLocation ICON_CLOUD = ResourceLocation.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/cloud.png");

    private ResourceLocation iconTextureFor(ButtonAction action) {
        return switch (action) {
            case IMPORT -> ICON_IMPORT;
            // The visibility button shows a different texture depending on the current config
            // flag.
            case TOGGLE_VISIBILITY -> config.capeVisible() ? ICON_HIDE_SHOW : ICON_HIDE_SHOW_OFF;
            case TOGGLE_OTHERS_VISIBILITY -> ICON_HIDE_OTHERS;
            case EDIT -> ICON_EDIT;
            case RELOAD -> ICON_RELOAD;
            default -> null;
        };
    }

    private void drawTabButton(GuiGraphics context, UiButton button) {
        Rect rect = button.rect();
        // A tab is highlighted when its action matches the active tab.
        boolean selected = switch (button.action()) {
            case TAB_CAPE -> this.activeTab == ActiveTab.CAPE;
            case TAB_AI -> this.activeTab == ActiveTab.AI;
            case TAB_FAVORITES -> this.activeTab == ActiveTab.FAVORITES;
            case TAB_SLOTS -> this.activeTab == ActiveTab.SLOTS;
            default -> false;
        };
        this.drawRoundedRect(context, rect.x(), rect.y(), rect.width(), rect.height(), 4, selected ? 0xCC0A7890 : 0x66101820);
        this.drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), selected ? CYAN : 0x445A6A76);
        this.drawTextClamped(context, Component.translatable(button.labelKey()), rect.x() + 8, rect.y() + 6, rect.width() - 16, selected ? 0xFFFFFFFF : 0xFFBFD8E8);
    }

    private void drawIconOnlyButton(GuiGraphics context, UiButton button, int mouseX, int mouseY) {
        Rect rect = button.rect();
        boolean hover = rect.contains(mouseX, mouseY);
        this.drawRoundedRect(context, rect.x(), rect.y(), rect.width(), rect.height(), 5, hover ? 0xBB143646 : 0x99101820);
        this.drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), hover ? 0xDD25D8FF : 0x665A6A76);
        this.drawActionIcon(context, rect.x() + rect.width() / 2, rect.y() + rect.height() / 2, button.icon(), 0xFF86EEFF);
    }

    private void renderHoveredTooltip(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        // The first hovered button supplies the tooltip; the sponsor card is checked only
        // afterwards, so its site button's tooltip wins inside the card.
        for (UiButton button : this.buttons(layout)) {
            if (button.rect().contains(mouseX, mouseY)) {
                context.renderTooltip(this.font, Component.translatable(button.tooltipKey()), mouseX, mouseY);
                return;
            }
        }
        if (this.sponsorCard(layout).contains(mouseX, mouseY)) {
            context.renderTooltip(this.font, Component.translatable("tooltip.adaptivecapes.sponsor"), mouseX, mouseY);
        }
    }

    private void drawPreviewDepth(GuiGraphics context, Rect area) {
        context.fillGradient(area.x(), area.y(), area.x() + area.width(), area.y() + area.height(), 0x77050A0F, 0xAA09131A);
        // A floor grid in the bottom 72 px, with vertical lines every 22 px and horizontal lines
        // every 12 px, kept 12 px from the sides.
        int horizon = area.y() + area.height() - 72;
        for (int x = area.x() + 12; x < area.x() + area.width() - 12; x += 22) {
            context.fill(x, horizon, x + 1, area.y() + area.height() - 18, 0x1225D8FF);
        }
        for (int y = horizon; y < area.y() + area.height() - 18; y += 12) {
            context.fill(area.x() + 12, y, area.x() + area.width() - 12, y + 1, 0x1225D8FF);
        }
    }

    private void drawPreviewPlatform(GuiGraphics context, Rect area) {
        int cx = area.x() + area.width() / 2;
        int baseY = area.y() + area.height() - 54;
        // The platform line spans half the area width, at most 300 px, and is centred.
        int half = Math.min(150, area.width() / 4);
        context.fill(cx - half, baseY, cx + half, baseY + 1, 0xAA25D8FF);
        context.fill(cx - half + 16, baseY + 8, cx + half - 16, baseY + 10, 0x333BD617);
        context.fill(cx - 1, baseY - 54, cx + 1, baseY + 26, 0x2225D8FF);
    }

    private void drawSubtleGrid(GuiGraphics context, int x, int y, int width, int height) {
        // Faint lines every 64 px across the whole panel, starting 24 px in.
        for (int lineX = x + 24; lineX < x + width; lineX += 64) {
            context.fill(lineX, y + 1, lineX + 1, y + height - 1, 0x0500D7FF);
        }
        for (int lineY = y + 24; lineY < y + height; lineY += 64) {
            context.fill(x + 1, lineY, x + width - 1, lineY + 1, 0x0500D7FF);
        }
    }

    private void drawCard(GuiGraphics context, int x, int y, int width, int height, String titleKey, int accentColor) {
        this.drawRoundedRect(context, x, y, width, height, 7, 0xCC0D141B);
        // A 4 px accent bar on the left edge and a thin highlight line across the top.
        context.fill(x + 1, y + 6, x + 5, y + height - 6, accentColor);
        context.fill(x + 5, y + 1, x + width - 6, y + 2, 0x223BD9FF);
        this.drawBorder(context, x, y, width, height, 0x665A6A76);
        this.drawTextClamped(context, Component.translatable(titleKey), x + 22, y + 16, width - 44, 0xFFFFFFFF);
    }

    private void drawTextClamped(GuiGraphics context, Component text, int x, int y, int maxWidth, int color) {
        // The component is flattened to plain text and ellipsized, so only its text and the given
        // colour are drawn.
        context.drawString(this.font, Component.literal(ellipsis(text.getString(), maxWidth)), x, y, color);
    }

    private int drawWrappedText(GuiGraphics context, Component text, int x, int y, int maxWidth, int color, int maxLines) {
        // Greedy wrapping on single spaces with 11 px line spacing; a word wider than maxWidth on
        // an empty line stays on it and is ellipsized.
        String[] words = text.getString().split(" ");
        StringBuilder line = new StringBuilder();
        int lineIndex = 0;
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (this.font.width(candidate) > maxWidth && !line.isEmpty()) {
                drawTextClamped(context, Component.literal(line.toString()), x, y + lineIndex * 11, maxWidth, color);
                line.setLength(0);
                line.append(word);
                lineIndex++;
                // Once maxLines lines are drawn the rest is dropped; with maxLines 2 and three
                // lines of text, two are drawn and 2 is returned.
                if (lineIndex >= maxLines) {
                    return maxLines;
                }
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (!line.isEmpty() && lineIndex < maxLines) {
            drawTextClamped(context, Component.literal(line.toString()), x, y + lineIndex * 11, maxWidth, color);
            lineIndex++;
        }
        // Returns at least 1, even for empty text, so callers always reserve one line.
        return Math.max(1, lineIndex);
    }

    private Rect fitImageRect(BufferedImage image, Rect bounds) {
        int imageWidth = Math.max(1, image.getWidth());
        int imageHeight = Math.max(1, image.getHeight());
        // Uniform scale, centred; a 64x32 image in a 200x150 box scales by min(3.125, 4.6875) =
        // 3.125 to 200x100, starting 25 px down.
        double scale = Math.min(bounds.width() / (double) imageWidth, bounds.height() / (double) imageHeight);
        int width = Math.max(1, (int) Math.round(imageWidth * scale));
        int height = Math.max(1, (int) Math.round(imageHeight * scale));
        return new Rect(bounds.x() + (bounds.width() - width) / 2, bounds.y() + (bounds.height() - height) / 2, width, height);
    }

    private void drawSampledImage(GuiGraphics context, BufferedImage image, Rect rect) {
        // At most a 64x64 grid of source pixels is sampled, one fill per cell; a 128x64 image
        // reads every second column.
        int sampleWidth = Math.min(64, Math.max(1, image.getWidth()));
        int sampleHeight = Math.min(64, Math.max(1, image.getHeight()));
        for (int y = 0; y < sampleHeight; y++) {
            int y1 = rect.y() + y * rect.height() / sampleHeight;
            int y2 = rect.y() + (y + 1) * rect.height() / sampleHeight;
            int sourceY = y * image.getHeight() / sampleHeight;
            for (int x = 0; x < sampleWidth; x++) {
                int color = image.getRGB(x * image.getWidth() / sampleWidth, sourceY);
                // getRGB returns ARGB, so a zero top byte marks a fully transparent pixel, which
                // is skipped.
                if ((color >>> 24) == 0) {
                    continue;
                }
                int x1 = rect.x() + x * rect.width() / sampleWidth;
                int x2 = rect.x() + (x + 1) * rect.width() / sampleWidth;
                // Cells are at least 1 px, so small targets still show something.
                context.fill(x1, y1, Math.max(x1 + 1, x2), Math.max(y1 + 1, y2), color);
            }
        }
    }

    private void drawSoftShadow(GuiGraphics context, int centerX, int centerY, int radius) {
        // Three stacked bands, each narrower and taller than the last, build a soft shadow.
        context.fill(centerX - radius, centerY - 2, centerX + radius, centerY + 2, 0x44000000);
        context.fill(centerX - radius * 3 / 4, centerY - 5, centerX + radius * 3 / 4, centerY + 5, 0x33000000);
        context.fill(centerX - radius / 2, centerY - 8, centerX + radius / 2, centerY + 8, 0x22000000);
    }

    private String ellipsis(String text, int maxWidth) {
        String safe = text == null ? "" : text;
        // Text that fits is returned unchanged; null is treated as empty.
        if (this.font.width(safe) <= maxWidth) {
            return safe;
        }

        String suffix = "...";
        int suffixWidth = this.font.width(suffix);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < safe.length(); index++) {
            char character = safe.charAt(index);
            // Characters are added until the next one plus "..." would exceed maxWidth; if even
            // "..." alone is too wide, the result is just "...".
            if (this.font.width(builder.toString() + character) + suffixWidth > maxWidth) {
                break;
            }
            builder.append(character);
        }
        return builder + suffix;
    }

    private void drawActionIcon(GuiGraphics context, int cx, int cy, int icon, int color) {
        // The icon index comes from UiButton.icon; indexes above 9, such as 11 or 12, use the
        // default shape.
        switch (icon) {
            case 0 -> {
                drawBorder(context, cx - 9, cy - 8, 18, 16, color);
                context.fill(cx - 6, cy + 3, cx + 6, cy + 5, color);
                context.fill(cx - 4, cy - 2, cx - 1, cy + 1, color);
                context.fill(cx + 2, cy - 5, cx + 6, cy + 1, color);
            }
            case 1 -> {
                drawBorder(context, cx - 10, cy - 4, 20, 8, color);
                context.fill(cx - 2, cy - 2, cx + 3, cy + 3, color);
            }
            case 2 -> {
                context.fill(cx - 8, cy + 6, cx + 7, cy + 8, color);
                context.fill(cx + 5, cy - 8, cx + 8, cy - 5, color);
                context.fill(cx - 5, cy + 3, cx + 5, cy + 5, color);
                context.fill(cx - 2, cy, cx + 2, cy + 2, color);
            }
            case 3 -> {
                drawBorder(context, cx - 8, cy - 8, 16, 16, color);
                context.fill(cx + 4, cy - 10, cx + 8, cy - 5, color);
                context.fill(cx - 9, cy + 4, cx - 5, cy + 9, color);
            }
            case 4 -> {
                drawBorder(context, cx - 8, cy - 8, 13, 13, color);
                context.fill(cx + 4, cy + 4, cx + 10, cy + 7, color);
            }
            case 5 -> {
                drawBorder(context, cx - 9, cy - 9, 18, 18, color);
                context.fill(cx - 1, cy - 6, cx + 1, cy + 7, color);
                context.fill(cx - 6, cy - 1, cx + 7, cy + 1, color);
            }
            case 6 -> {
                drawBorder(context, cx - 8, cy - 8, 16, 16, color);
                context.fill(cx - 8, cy - 2, cx - 4, cy + 2, color);
                context.fill(cx + 4, cy - 2, cx + 8, cy + 2, color);
            }
            case 7 -> {
                drawBorder(context, cx - 7, cy - 7, 14, 14, color);
                context.fill(cx - 8, cy - 8, cx - 4, cy - 4, color);
                context.fill(cx - 3, cy - 3, cx + 1, cy + 1, color);
                context.fill(cx + 2, cy + 2, cx + 6, cy + 6, color);
                context.fill(cx + 5, cy + 5, cx + 9, cy + 9, color);
            }
            case 8 -> {
                drawBorder(context, cx - 8, cy - 8, 14, 14, color);
                context.fill(cx + 3, cy - 6, cx + 10, cy - 4, color);
                context.fill(cx + 8, cy - 6, cx + 10, cy + 1, color);
            }
            case 9 -> {
                drawBorder(context, cx - 8, cy - 8, 16, 16, color);
                context.fill(cx - 5, cy - 5, cx + 5, cy - 2, color);
                context.fill(cx - 4, cy + 3, cx + 4, cy + 6, color);
            }
            default -> {
                context.fill(cx - 8, cy - 2, cx - 2, cy + 4, color);
                context.fill(cx - 2, cy + 3, cx + 9, cy - 8, color);
            }
        }
    }

    private void drawInfoIcon(GuiGraphics context, int x, int y, int icon) {
        int color = 0xFFE9F9FF;
        int cx = x + 8;
        // Icons 5 and 6 share the cloud shape; 0 and unknown indexes use the default shape.
        switch (icon) {
            case 1 -> {
                drawBorder(context, cx - 7, y - 7, 14, 14, color);
                context.fill(cx - 4, y - 3, cx + 5, y - 1, color);
                context.fill(cx - 4, y + 3, cx + 5, y + 5, color);
            }
            case 2 -> {
                context.fill(cx - 8, y - 5, cx + 8, y - 3, color);
                context.fill(cx - 6, y, cx + 6, y + 2, color);
                context.fill(cx - 4, y + 5, cx + 4, y + 7, color);
            }
            case 3 -> {
                drawBorder(context, cx - 8, y - 8, 16, 16, color);
                context.fill(cx - 1, y - 6, cx + 1, y - 0, color);
                context.fill(cx + 2, y - 1, cx + 6, y + 2, color);
            }
            case 4 -> {
                context.fill(cx - 8, y - 2, cx - 0, y + 7, color);
                context.fill(cx, y - 2, cx + 8, y + 7, color);
                context.fill(cx - 5, y - 7, cx + 5, y - 2, color);
            }
            case 5, 6 -> drawCloudIcon(context, cx, y, color);
            case 7 -> {
                drawBorder(context, cx - 8, y - 6, 8, 9, color);
                drawBorder(context, cx + 2, y - 6, 8, 9, color);
                context.fill(cx - 5, y + 6, cx + 7, y + 8, color);
            }
            default -> {
                drawBorder(context, cx - 10, y - 4, 20, 8, color);
                context.fill(cx - 2, y - 2, cx + 3, y + 3, color);
            }
        }
    }

    private void drawCloudIcon(GuiGraphics context, int cx, int cy, int color) {
        context.fill(cx - 11, cy + 0, cx + 11, cy + 5, color);
        context.fill(cx - 7, cy - 5, cx + 7, cy + 0, color);
        context.fill(cx - 3, cy - 9, cx + 4, cy - 5, color);
    }

    private void drawSmallInfoIcon(GuiGraphics context, int cx, int cy, int color) {
        drawBorder(context, cx - 7, cy - 7, 14, 14, color);
        context.fill(cx, cy - 4, cx + 2, cy - 2, color);
        context.fill(cx, cy - 0, cx + 2, cy + 5, color);
    }

    private void drawPauseIcon(GuiGraphics context, int cx, int cy, int color) {
        context.fill(cx - 6, cy - 8, cx - 2, cy + 8, color);
        context.fill(cx + 2, cy - 8, cx + 6, cy + 8, color);
    }

    private void drawRoundedRect(GuiGraphics context, int x, int y, int width, int height, int radius, int color) {
        // Two overlapping rectangles form a cross, and four squares inset 2 px fill the corners,
        // which leaves small notched corners.
        context.fill(x + radius, y, x + width - radius, y + height, color);
        context.fill(x, y + radius, x + width, y + height - radius, color);
        context.fill(x + 2, y + 2, x + radius, y + radius, color);
        context.fill(x + width - radius, y + 2, x + width - 2, y + radius, color);
        context.fill(x + 2, y + height - radius, x + radius, y + height - 2, color);
        context.fill(x + width - radius, y + height - radius, x + width - 2, y + height - 2, color);
    }

    private static void drawBorder(GuiGraphics context, int x, int y, int width, int height, int color) {
        // A 1 px outline drawn inside the given bounds.
        context.fill(x, y, x + width, y + 1, color);
        context.fill(x, y + height - 1, x + width, y + height, color);
        context.fill(x, y, x + 1, y + height, color);
        context.fill(x + width - 1, y, x + width, y + height, color);
    }

    private void previewCapeByNick() {
        Minecraft client = Minecraft.getInstance();
        // The name comes from the live field, or the stored text when the field is absent.
        String username = this.playerNameField == null ? this.playerNameText : this.playerNameField.getValue();
        this.libraryService.rememberNick(username);
        // Any old preview is cleared before the request, so a failed lookup cannot leave the
        // previous player's cape on show.
        this.clearCopyPreviewImage();
        this.copyPreview = null;
        // The service returns an immediate message and later delivers a result through
        // setCopyPreview and messages through showStatus.
        this.statusMessage = this.cloudSyncService.previewCapeByPlayerName(username, client, this::setCopyPreview, this::showStatus);
        this.statusType = StatusType.LOADING;
        this.showOverlay(this.statusMessage);
    }

    private void setCopyPreview(CapeCloudSyncService.CopyCapePreview preview) {
        // The previous image is flushed before it is replaced.
        this.clearCopyPreviewImage();
        this.copyPreview = preview;
        this.copyPreviewImage = decodeCopyPreview(preview);
    }

    private BufferedImage decodeCopyPreview(CapeCloudSyncService.CopyCapePreview preview) {
        // Original bytes, when present, are decoded by the texture manager; otherwise the rendered
        // bytes go through ImageIO.
        if (preview.originalBytes() != null && preview.originalBytes().length > 0) {
            return this.capeTextureManager.decodeCloudOriginalPreview(preview.originalBytes(), preview.originalFileName());
        }
        byte[] bytes = preview.renderBytes();
        try {
            // ImageIO.read returns null for an unrecognized format, and null bytes throw inside
            // the stream constructor, which the catch turns into null.
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    private void applyCopyPreview() {
        // With no preview, only the empty-preview message is shown.
        if (this.copyPreview == null) {
            this.showStatus(tr("label.adaptivecapes.copy_preview_empty"));
            return;
        }
        this.showStatus(this.cloudSyncService.applyCopyCapePreview(this.copyPreview, Minecraft.getInstance()));
    }

    private void clearCopyPreview() {
        this.copyPreview = null;
        this.clearCopyPreviewImage();
        this.showStatus(tr("message.adaptivecapes.ready"));
    }

    private void clearCopyPreviewImage() {
        if (this.copyPreviewImage != null) {
            this.copyPreviewImage.flush();
            this.copyPreviewImage = null;
        }
    }

    private void generateAiCape() {
        Minecraft client = Minecraft.getInstance();
        String prompt = this.aiPromptField == null ? this.aiPromptText : this.aiPromptField.getValue();
        this.statusMessage = this.libraryService.generateAiCape(prompt, client, this::showStatus);
        this.statusType = StatusType.LOADING;
        this.showOverlay(this.statusMessage);
    }

    private void applyFavorite(int index) {
        List<CapeLibraryService.LibraryEntry> entries = this.libraryService.favorites();
        // Lists are fetched at click time; an index past the end, because the list shrank, shows
        // the empty-library message.
        if (index >= entries.size()) {
            this.showStatus(tr("message.adaptivecapes.library_empty"));
            return;
        }
        this.showStatus(this.libraryService.applyEntry(entries.get(index).id, Minecraft.getInstance()));
    }

    private void deleteFavorite(int index) {
        List<CapeLibraryService.LibraryEntry> entries = this.libraryService.favorites();
        if (index >= entries.size()) {
            this.showStatus(tr("message.adaptivecapes.library_empty"));
            return;
        }
        this.showStatus(this.libraryService.deleteEntry(entries.get(index).id));
    }

    private void applyAiHistory(int index) {
        List<CapeLibraryService.LibraryEntry> entries = this.libraryService.aiHistory();
        if (index >= entries.size()) {
            this.showStatus(tr("message.adaptivecapes.library_empty"));
            return;
        }
        this.showStatus(this.libraryService.applyEntry(entries.get(index).id, Minecraft.getInstance()));
    }

    private void applySlot(int slot) {
        this.showStatus(this.libraryService.applySlot(slot, Minecraft.getInstance()));
    }

    private void saveSlot(int slot) {
        this.showStatus(this.libraryService.saveCurrentToSlot(slot, Minecraft.getInstance()));
    }

    private void switchTab(ActiveTab tab) {
        // Re-selecting the current tab does nothing, so init() is not run without need.
        if (this.activeTab == tab) {
            return;
        }
        // Text is captured before init() discards the current fields.
        this.captureFieldTexts();
        this.activeTab = tab;
        this.init();
    }

    private void captureFieldTexts() {
        if (this.playerNameField != null) {
            this.playerNameText = this.playerNameField.getValue();
        }
        if (this.aiPromptField != null) {
            this.aiPromptText = this.aiPromptField.getValue();
        }
    }

    private EditBox activeTextField() {
        // The AI tab uses the prompt field; every other tab uses the name field, which is null
        // except on the favorites tab.
        return this.activeTab == ActiveTab.AI ? this.aiPromptField : this.playerNameField;
    }

    private boolean isTextFieldClick(int mouseX, int mouseY) {
        EditBox field = this.activeTextField();
        // Bounds are inclusive and in screen coordinates, matching where init() placed the field.
        return field != null
                && mouseX >= field.getX() && mouseX <= field.getX() + field.getWidth()
                && mouseY >= field.getY() && mouseY <= field.getY() + field.getHeight();
    }

    private void resetPreview() {
        this.previewRotation = 180.0F;
        this.previewPitch = 0.0F;
        this.previewZoom = 1.0F;
    }

    private int displayFps() {
        CapeTextureManager.CapeInfo info = this.capeTextureManager.localCapeInfo();
        // Static capes report 0; animated ones report at least 1.
        return info.animated() ? Math.max(1, info.animationFps()) : 0;
    }

    private boolean isInsidePreview(int mouseX, int mouseY, Layout layout) {
        return previewArea(layout).contains(mouseX, mouseY);
    }

    private void updatePreviewZoomFromMouse(Layout layout, int mouseX) {
        Rect zoom = zoomBarRect(layout);
        int lineX = zoom.x() + 145;
        int lineWidth = Math.max(70, zoom.width() - 238);
        // The inverse of the knob mapping in renderPreviewPanel; with lineX 300 and width 200,
        // mouse x 350 gives 0.25, so zoom 0.975.
        float normalized = clamp((mouseX - lineX) / (float) Math.max(1, lineWidth), 0.0F, 1.0F);
        this.previewZoom = 0.85F + normalized * 0.50F;
    }

    private String cloudStatus() {
        // A pending local network sync takes precedence over the service's own status;
        // cloudStatusColor checks the same order.
        if (this.capeTextureManager.hasNetworkSyncPending()) {
            return tr("value.adaptivecapes.cloud_pending");
        }
        return switch (this.cloudSyncService.syncStatus()) {
            case OK -> tr("value.adaptivecapes.cloud_synced");
            case PENDING -> tr("value.adaptivecapes.cloud_pending");
            case ERROR -> tr("value.adaptivecapes.cloud_error");
            case SUSPENDED -> tr("value.adaptivecapes.cloud_suspended");
            case OFFLINE -> tr("value.adaptivecapes.cloud_offline");
        };
    }

    private int cloudStatusColor() {
        if (this.capeTextureManager.hasNetworkSyncPending()) {
            return 0xFFFFD166;
        }
        return switch (this.cloudSyncService.syncStatus()) {
            case OK -> GREEN;
            case PENDING -> 0xFFFFD166;
            case ERROR -> 0xFFFF6B6B;
            case SUSPENDED -> 0xFFFFA94D;
            case OFFLINE -> 0xFF9AA7B2;
        };
    }

    private String lastSyncText() {
        long seconds = this.cloudSyncService.secondsSinceLastSync();
        // A negative count means no sync yet.
        if (seconds < 0L) {
            return tr("value.adaptivecapes.never");
        }
        if (seconds < 60L) {
            return Component.translatable("value.adaptivecapes.seconds_ago", seconds).getString();
        }
        // Whole minutes, rounded down with a minimum of 1; 125 seconds shows 2 minutes.
        return Component.translatable("value.adaptivecapes.minutes_ago", Math.max(1L, seconds / 60L)).getString();
    }

    private static String localizedQuality(String quality) {
        // Checked in order: "Pixel Art", then a size such as "64x32" passed through, then "Alta";
        // anything else, null included, maps to standard.
        if ("Pixel Art".equalsIgnoreCase(quality)) {
            return tr("value.adaptivecapes.quality_pixel_art");
        }
        if (quality != null && quality.matches("\\d+x\\d+")) {
            return quality;
        }
        if ("Alta".equalsIgnoreCase(quality)) {
            return tr("value.adaptivecapes.quality_high");
        }
        return tr("value.adaptivecapes.quality_standard");
    }

    private static String displayType(CapeTextureManager.CapeInfo info) {
        if (info.animated()) {
            return tr("value.adaptivecapes.type_gif");
        }
        return tr("value.adaptivecapes.type_static");
    }

    private boolean compactContent(Layout layout) {
        // Below 340 px of content height, several panels pick tighter offsets and scales.
        return layout.contentHeight() < 340;
    }

    private void showStatus(String message) {
        // A null or blank message becomes the translated ready text before its type is inferred.
        this.statusMessage = message == null || message.isBlank() ? tr("message.adaptivecapes.ready") : message;
        this.statusType = statusTypeFor(this.statusMessage);
        this.showOverlay(this.statusMessage);
    }

    private static StatusType statusTypeFor(String message) {
        // The type is guessed from Portuguese and English keywords in the lower-cased text; errors
        // are checked before loading and loading before success, so "error while importing" is
        // ERROR.
        String normalized = message == null ? "" : message.toLowerCase(Locale.ROOT);
        if (
                normalized.contains("erro")
                        || normalized.contains("error")
                        || normalized.contains("falha")
                        || normalized.contains("inválid")
                        || normalized.contains("invalid")
                        || normalized.contains("não foi possível")
                        || normalized.contains("could not")
        ) {
            return StatusType.ERROR;
        }
        if (
                normalized.contains("aguard")
                        || normalized.contains("buscando")
                        || normalized.contains("gerando")
                        || normalized.contains("importando")
                        || normalized.contains("baixando")
                        || normalized.contains("waiting")
                        || normalized.contains("loading")
                        || normalized.contains("generating")
                        || normalized.contains("importing")
                        || normalized.contains("downloading")
        ) {
            return StatusType.LOADING;
        }
        if (
                normalized.contains("salv")
                        || normalized.contains("sucesso")
                        || normalized.contains("ativad")
                        || normalized.contains("desativad")
                        || normalized.contains("aplicad")
                        || normalized.contains("importad")
                        || normalized.contains("saved")
                        || normalized.contains("success")
                        || normalized.contains("enabled")
                        || normalized.contains("disabled")
                        || normalized.contains("applied")
                        || normalized.contains("imported")
        ) {
            return StatusType.SUCCESS;
        }
        return StatusType.INFO;
    }

    private void showOverlay(String message) {
        Minecraft client = Minecraft.getInstance();
        // Also shown as the in-game overlay message, with a fixed prefix, when the HUD exists.
        if (client.gui != null) {
            client.gui.setOverlayMessage(Component.literal("AdaptiveCaps: " + message), false);
        }
    }

    private void save() {
        this.config.save();
    }

    private void saveAndReturn() {
        this.save();
        Minecraft.getInstance().setScreen(this.parent);
    }

    private void renderActualBackground(GuiGraphics context) {
        // Covers the whole screen in screen coordinates, before any UI scale is pushed.
        context.fillGradient(0, 0, this.width, this.height, 0xE0070B10, 0xF00E1820);
        context.fill(0, 0, this.width, this.height, 0x55000000);
    }

    private Layout layout() {
        // Recomputed on every call, so drawing and input handling agree as long as the window size
        // has not changed in between.
        UiScale uiScale = uiScale();
        return calculateResponsiveLayout(uiScale.virtualWidth(), uiScale.virtualHeight());
    }

    private UiScale uiScale() {
        Window window = Minecraft.getInstance().getWindow();
        float guiFactor = Math.max(1.0F, (float) window.getGuiScale());
        // Scale relates the window to the 960x540 reference, divided by the GUI scale; a 1920x1080
        // window at GUI scale 3 gives 2 / 3, which the clamp raises to 0.75.
        float scale = Math.min(window.getWidth() / (float) TARGET_UI_WIDTH, window.getHeight() / (float) TARGET_UI_HEIGHT) / guiFactor;
        if (scale <= 0.0F || !Float.isFinite(scale)) {
            scale = 1.0F;
        }
        scale = clamp(scale, 0.75F, 2.0F);
        // Virtual size is the screen size divided by scale; continuing the example, 640x360
        // becomes 853x480, and offsetX = (640 - 639.75) / 2 = 0.125 centres the rounding leftover.
        int virtualWidth = Math.max(1, Math.round(this.width / scale));
        int virtualHeight = Math.max(1, Math.round(this.height / scale));
        float offsetX = (this.width - virtualWidth * scale) / 2.0F;
        float offsetY = (this.height - virtualHeight * scale) / 2.0F;
        return new UiScale(scale, offsetX, offsetY, virtualWidth, virtualHeight);
    }

    private Rect toScreenRect(Rect rect, UiScale scale) {
        // The inverse of UiScale.toVirtualX/Y, with width and height kept at least 1 px.
        return new Rect(
            Math.round(rect.x() * scale.scale() + scale.offsetX()),
            Math.round(rect.y() * scale.scale() + scale.offsetY()),
            Math.max(1, Math.round(rect.width() * scale.scale())),
            Math.max(1, Math.round(rect.height() * scale.scale()))
        );
    }

    private boolean pushUiScale(GuiGraphics context, UiScale uiScale) {
        PoseStack matrices = context.pose();
        try {
            matrices.pushPose();
            // Translate, then scale, so a virtual point x lands at offsetX + x × scale, the same
            // mapping toScreenRect uses.
            matrices.translate(uiScale.offsetX(), uiScale.offsetY(), 0.0F);
            matrices.scale(uiScale.scale(), uiScale.scale(), 1.0F);
            return true;
        } catch (RuntimeException exception) {
            if (MATRIX_SCALE_WARNING_LOGGED.compareAndSet(false, true)) {
                AdaptiveCapes.LOGGER.warn("[AdaptiveCapes] Falha ao aplicar escala UI compativel; escala ignorada neste frame.", exception);
            }
            return false;
        }
    }

    private void popUiScale(GuiGraphics context) {
        try {
            // Failures are swallowed after one warning, so a bad pose stack does not stop the
            // frame.
            context.pose().popPose();
        } catch (RuntimeException exception) {
            if (MATRIX_SCALE_WARNING_LOGGED.compareAndSet(false, true)) {
                AdaptiveCapes.LOGGER.warn("[AdaptiveCapes] Falha ao restaurar matriz da escala UI.", exception);
            }
        }
    }

    private Layout calculateResponsiveLayout(int screenWidth, int screenHeight) {
        // The panel takes the full space inside the safe margins; the clamps only keep the minimum
        // from exceeding what is available.
        int availableWidth = Math.max(1, screenWidth - (SAFE_SIDE_MARGIN * 2));
        int minPanelWidth = Math.min(MIN_PANEL_WIDTH, availableWidth);
        int panelWidth = clampInt(availableWidth, minPanelWidth, Math.max(minPanelWidth, Math.min(MAX_PANEL_WIDTH, availableWidth)));
        int availableHeight = Math.max(1, screenHeight - SAFE_TOP_MARGIN - SAFE_BOTTOM_MARGIN);
        int minPanelHeight = Math.min(MIN_PANEL_HEIGHT, availableHeight);
        int panelHeight = clampInt(availableHeight, minPanelHeight, availableHeight);
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = SAFE_TOP_MARGIN + Math.max(0, (availableHeight - panelHeight) / 2);
        int contentY = panelY + HEADER_HEIGHT;
        int footerY = panelY + panelHeight - FOOTER_HEIGHT;
        // For an 853x480 virtual screen: panel 837x450 at (8, 6), contentY 102, footerY 364,
        // contentHeight max(220, 252) = 252.
        int contentHeight = Math.max(MIN_CONTENT_HEIGHT, footerY - contentY - 10);
        // If the 220 floor would reach into the 10 px gap above the footer, the content is shrunk
        // to fit, but not below 80.
        if (contentY + contentHeight > footerY - 10) {
            contentHeight = Math.max(80, footerY - contentY - 10);
        }

        int contentX = panelX + PANEL_PAD;
        int contentWidth = panelWidth - PANEL_PAD * 2;
        // Modo compacto: painel ainda se abre inteiro, mas colunas precisam respeitar o espaço real.
        if (contentWidth < 720) {
            // Compact mode gives the left column a third of the width (170 to 310), and the right
            // column gets width 0; a content width of 600 gives left 200, centre 386.
            int leftWidth = Math.min(LEFT_WIDTH, Math.max(170, contentWidth / 3));
            int centerWidth = contentWidth - leftWidth - GAP;
            // If the centre would fall under 220, it is widened to at least 180 and the left
            // column takes whatever remains, down to 96.
            if (centerWidth < 220) {
                centerWidth = Math.max(180, contentWidth - 170 - GAP);
                leftWidth = Math.max(96, contentWidth - centerWidth - GAP);
            }
            int leftX = contentX;
            int centerX = leftX + leftWidth + GAP;
            int rightX = panelX + panelWidth - PANEL_PAD;
            return new Layout(panelX, panelY, panelWidth, panelHeight, contentY, contentHeight, footerY, leftX, leftWidth, centerX, centerWidth, rightX, 0);
        }

        // Wide mode gives each side 18% of the width within its bounds; a content width of 809
        // gives left 210, right 220, centreX 246 and centre width 351.
        int leftWidth = clampInt(Math.round(contentWidth * 0.18F), 210, LEFT_WIDTH);
        int rightWidth = clampInt(Math.round(contentWidth * 0.18F), 220, RIGHT_WIDTH);
        int leftX = contentX;
        int centerX = leftX + leftWidth + GAP;
        int rightX = contentX + contentWidth - rightWidth;
        int centerWidth = rightX - GAP - centerX;
        // A centre under 300 borrows the deficit from the sides, left first with the rounded-up
        // half, but never shrinking left below 170 or right below 180.
        if (centerWidth < 300) {
            int deficit = 300 - centerWidth;
            int leftReduction = Math.min((deficit + 1) / 2, Math.max(0, leftWidth - 170));
            int rightReduction = Math.min(deficit - leftReduction, Math.max(0, rightWidth - 180));
            leftWidth -= leftReduction;
            rightWidth -= rightReduction;
            centerX = leftX + leftWidth + GAP;
            rightX = contentX + contentWidth - rightWidth;
            centerWidth = Math.max(1, rightX - GAP - centerX);
        }
        return new Layout(panelX, panelY, panelWidth, panelHeight, contentY, contentHeight, footerY, leftX, leftWidth, centerX, centerWidth, rightX, rightWidth);
    }

    private static float normalizeRotation(float value) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up; -30 becomes
        // 330 and 370 becomes 10.
        float normalized = value % 360.0F;
        return normalized < 0.0F ? normalized + 360.0F : normalized;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    /**
     * Colour used for the footer status text, chosen by statusTypeFor.
     */
    private enum StatusType {
        SUCCESS(0xFFD4F7D9),
        ERROR(0xFFFF7070),
        LOADING(0xFFFFD166),
        INFO(0xFFBFD8E8);

        private final int color;

        StatusType(int color) {
            this.color = color;
        }
    }

    /**
     * icon is the index given to drawActionIcon; active gates both click dispatch and the dimmed
     * style.
     */
    private record UiButton(Rect rect, String labelKey, String tooltipKey, ButtonAction action, int icon, boolean active) {
    }

    private record Rect(int x, int y, int width, int height) {
        boolean contains(int mouseX, int mouseY) {
            // Inclusive on all edges, so x + width still counts as inside, one pixel past what a
            // fill of the same rect covers.
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }
    }

    /**
     * Maps screen positions to virtual ones by undoing the offset-then-scale transform of
     * pushUiScale.
     */
    private record UiScale(float scale, float offsetX, float offsetY, int virtualWidth, int virtualHeight) {
        int toVirtualX(double x) {
            return Math.round(((float) x - this.offsetX) / this.scale);
        }

        int toVirtualY(double y) {
            return Math.round(((float) y - this.offsetY) / this.scale);
        }
    }

    /**
     * All values are in virtual units; rightWidth is 0 in the compact layout, which hides the
     * right panel.
     */
    private record Layout(
            int panelX,
            int panelY,
            int panelWidth,
            int panelHeight,
            int contentY,
            int contentHeight,
            int footerY,
            int leftX,
            int leftWidth,
            int centerX,
            int centerWidth,
            int rightX,
            int rightWidth
    ) {
    }

    /**
     * The FAVORITES tab shows the copy-by-nick panel and the only nick text field.
     */
    private enum ActiveTab {
        CAPE,
        AI,
        FAVORITES,
        SLOTS
    }

    /**
     * Every clickable area maps to one action; numbered variants carry the row or slot that
     * handleAction forwards.
     */
    private enum ButtonAction {
        TAB_CAPE,
        TAB_AI,
        TAB_FAVORITES,
        TAB_SLOTS,
        IMPORT,
        TOGGLE_VISIBILITY,
        TOGGLE_OTHERS_VISIBILITY,
        EDIT,
        RELOAD,
        SEARCH,
        APPLY_COPY_PREVIEW,
        CLEAR_COPY_PREVIEW,
        AI_GENERATE,
        FAVORITE_CURRENT,
        APPLY_FAVORITE_1,
        APPLY_FAVORITE_2,
        APPLY_FAVORITE_3,
        DELETE_FAVORITE_1,
        DELETE_FAVORITE_2,
        DELETE_FAVORITE_3,
        APPLY_AI_1,
        APPLY_AI_2,
        APPLY_AI_3,
        SLOT_APPLY_1,
        SLOT_APPLY_2,
        SLOT_APPLY_3,
        SLOT_APPLY_4,
        SLOT_APPLY_5,
        SLOT_SAVE_1,
        SLOT_SAVE_2,
        SLOT_SAVE_3,
        SLOT_SAVE_4,
        SLOT_SAVE_5,
        RESET_VIEW,
        CENTER_VIEW,
        OPEN_SPONSOR,
        SAVE,
        DONE
    }
}
