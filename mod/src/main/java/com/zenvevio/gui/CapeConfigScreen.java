package com.zenvevio.gui;

import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Only user state lives across frames (tab, preview pose, field texts, copy preview, scroll
 * offset); no rectangle is stored, since every position is rebuilt from the current Layout each
 * time it is needed, so a resize takes effect on the next frame or event.
 */
public final class CapeConfigScreen extends Screen {
    /**
     * Design resolution used by uiScale(): the scale is the smaller of window width / 960 and
     * height / 540, divided by the GUI scale, so a 1920×1080 framebuffer at GUI scale 2 gives
     * exactly 1.0.
     */
    private static final int TARGET_UI_WIDTH = 960;
    private static final int TARGET_UI_HEIGHT = 540;
    /**
     * Upper bound on the panel width; below it the panel fills the virtual width minus
     * SAFE_SIDE_MARGIN on each side.
     */
    private static final int MAX_PANEL_WIDTH = 4096;
    /**
     * These minimums are lowered to the available space in calculateResponsiveLayout, so on a
     * small virtual screen the panel shrinks to fit instead of going past the edges.
     */
    private static final int MIN_PANEL_WIDTH = 760;
    private static final int MIN_PANEL_HEIGHT = 560;
    private static final int PANEL_PAD = 14;
    /**
     * HEADER_HEIGHT is the band above contentY holding title, subtitle and tab row; FOOTER_HEIGHT
     * is the band reserved at the panel bottom for the status line, footer cards and the Save and
     * Done buttons.
     */
    private static final int HEADER_HEIGHT = 96;
    private static final int FOOTER_HEIGHT = 92;
    private static final int SAFE_SIDE_MARGIN = 8;
    /**
     * Virtual pixels kept clear around the panel; the bottom margin is four times the top one, and
     * both are subtracted before the panel height is chosen.
     */
    private static final int SAFE_TOP_MARGIN = 6;
    private static final int SAFE_BOTTOM_MARGIN = 24;
    /**
     * Preferred lower bound for the content height; calculateResponsiveLayout drops below it (to a
     * floor of 80) when keeping it would run into the footer.
     */
    private static final int MIN_CONTENT_HEIGHT = 220;

    private static final int GAP = 14;
    /**
     * Upper bounds for the two side columns in the wide layout; the narrow layout uses only
     * LEFT_WIDTH and gives the right column zero width.
     */
    private static final int LEFT_WIDTH = 310;
    private static final int RIGHT_WIDTH = 330;

    /**
     * Height shared by most action buttons, the copy preview buttons, the AI buttons and the Save
     * and Done pair.
     */
    private static final int ACTION_HEIGHT = 38;

    private static final int GREEN = 0xFF55F071;


    private static final int CYAN = 0xFF25D8FF;
    private static final String ADAPTIVECAPS_HOMEPAGE_URL = "https://mod-homepage.example/";
    /**
     * The two footer cards share at most 560 pixels with a 12 pixel gap between them; when less
     * than 420 is available only the sponsor card is laid out.
     */
    private static final int FOOTER_CARD_GAP = 12;
    private static final int FOOTER_CARD_MAX_TOTAL_WIDTH = 560;
    private static final int FOOTER_CARD_MIN_SPLIT_WIDTH = 420;

    /**
     * Values passed to generateAiCape; the matching index fields cycle through these, and each
     * value is shown through the key value.adaptivecapes.ai_style.<value> (and the color and
     * quality equivalents).
     */
    private static final String[] AI_STYLES = {"anime", "pixel_art", "fantasy", "cyber"};
    private static final String[] AI_COLORS = {"purple", "blue", "red", "green", "black", "white"};
    private static final String[] AI_QUALITIES = {"standard", "high", "draft"};

    /**
     * Lazy reflective lookups shared by every instance of the screen: null means the search has
     * not run yet, an empty Optional means it ran and found nothing, so a failed search is not
     * repeated on later frames.
     */
    private static final AtomicReference<Optional<Method>> CACHED_STATE_METHOD = new AtomicReference<>();
    private static final AtomicReference<Optional<Method>> CACHED_QUATERNION_METHOD = new AtomicReference<>();

    /**
     * Screen restored by saveAndReturn, both on close and on the Done button.
     */
    private final Screen parent;
    /**
     * Config object read for toggles and cloud settings and written to disk by save().
     */
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final CapeCloudSyncService cloudSyncService;
    private final CapeLibraryService libraryService;

    /**
     * Exactly one of these exists at a time, and only on the tab that uses it; init sets both to
     * null first, which is why readers fall back to playerNameText and aiPromptText.
     */
    private EditBox playerNameField;
    private EditBox aiPromptField;

    private ActiveTab activeTab = ActiveTab.CAPE;
    /**
     * Copies of the field texts taken by captureFieldTexts, so the text survives init throwing the
     * EditBoxes away on a tab switch.
     */
    private String playerNameText = "";
    private String aiPromptText = "";
    /**
     * Footer status line; statusType picks its colour and is either forced to LOADING when an
     * asynchronous job starts or derived from the text by statusTypeFor.
     */
    private String statusMessage = "";
    private StatusType statusType = StatusType.INFO;
    /**
     * Indices into AI_STYLES, AI_COLORS and AI_QUALITIES; handleAction advances each by one with
     * wrap-around, and the current* getters read them through floorMod.
     */
    private int aiStyleIndex;
    private int aiColorIndex;
    private int aiQualityIndex;
    /**
     * Yaw in degrees, kept in [0, 360) by normalizeRotation; 180 is both the start value and the
     * value restored by the two reset actions.
     */
    private float previewRotation = 180.0f;
    /**
     * Pitch in degrees, clamped to ±35 while dragging and used both in bodyRotation and as the
     * separate pitch rotation passed to the renderer.
     */
    private float previewPitch;
    /**
     * Zoom factor kept in [0.85, 1.35] by the wheel and the zoom bar, multiplied into the preview
     * scale after its fit clamp.
     */
    private float previewZoom = 1.0f;
    /**
     * Drag flags set on a left press in the zoom bar or preview and cleared on left release; while
     * one is set, mouseDragged consumes the drag instead of passing it to the superclass.
     */
    private boolean draggingZoom;
    private boolean draggingPreview;
    /**
     * Index of the first quick slot shown; clamped against the current slot count every time slot
     * rows are drawn, listed or scrolled, so a shrinking list cannot leave it out of range.
     */
    private int slotScrollOffset;
    /**
     * Result of the last nick lookup, null until setCopyPreview stores one and again after
     * clearCopyPreview; copyPreviewImage holds its decoded still image.
     */
    private CapeCloudSyncService.CopyCapePreview copyPreview;
    private BufferedImage copyPreviewImage;
    /**
     * Decoded animation frames of the copy preview; empty for a still preview, in which case
     * renderCopyPreview draws copyPreviewImage instead.
     */
    private List<CapeTextureManager.CloudPreviewFrame> copyPreviewFrames = List.of();
    private int copyPreviewFrameIndex;
    /**
     * Wall-clock time in milliseconds at which renderCopyPreview moves to the next frame.
     */
    private long nextCopyPreviewFrameAtMillis;
    /**
     * Vertical space between the favourites area top and its first row, holding the section title
     * and the favourite-current button.
     */
    private static final int FAVORITES_HEADER_HEIGHT = 30;
    /**
     * Pitch between suggestion rows; each row rectangle is 14 pixels tall, leaving a 2 pixel gap.
     */
    private static final int SUGGESTION_ROW_HEIGHT = 16;

    /**
     * Only stores the collaborators; widgets are created in init and all geometry is computed per
     * frame.
     */
    public CapeConfigScreen(
            final Screen parent,
            final CapeConfig config,
            final CapeTextureManager capeTextureManager,
            final CapeCloudSyncService cloudSyncService,
            final CapeLibraryService libraryService
    ) {
        super(Component.translatable("screen.adaptivecapes.config.title"));
        this.parent = parent;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        this.cloudSyncService = cloudSyncService;
        this.libraryService = libraryService;
    }

    /**
     * Rebuilds the single EditBox the active tab needs from the current layout, converting its
     * virtual rectangle to screen pixels because widgets are drawn after the virtual transform is
     * popped. switchTab calls this again, so each tab change discards the old widget and restores
     * the text from the saved string.
     */
    @Override
    protected void init() {
        // Without clearing, the previous tab's EditBox would stay registered and keep drawing and
        // taking input on the new tab.
        this.clearWidgets();
        UiScale uiScale = this.uiScale();
        Layout layout = this.layout();
        this.playerNameField = null;
        this.aiPromptField = null;

        if (this.activeTab == ActiveTab.FAVORITES) {
            // toScreenRect applies scale then offset: at scale 0.75 with offset 0.125, a field at
            // virtual x 270 lands at screen x round(202.625) = 203.
            Rect field = toScreenRect(this.copyNickFieldRect(layout), uiScale);
            this.playerNameField = new EditBox(
                    this.font,
                    field.x(),
                    field.y(),
                    field.width(),
                    field.height(),
                    Component.translatable("field.adaptivecapes.player_name")
            );
            // Sixteen characters is the longest player name the game allows.
            this.playerNameField.setMaxLength(16);
            // Restores text typed before the last rebuild; the field starts empty on first open
            // because playerNameText starts empty.
            this.playerNameField.setValue(this.playerNameText);
            this.addRenderableWidget(this.playerNameField);
        } else if (this.activeTab == ActiveTab.AI) {
            Rect field = toScreenRect(this.aiPromptRect(layout), uiScale);
            this.aiPromptField = new EditBox(
                    this.font,
                    field.x(),
                    field.y(),
                    field.width(),
                    field.height(),
                    Component.translatable("field.adaptivecapes.ai_prompt")
            );
            // The prompt is capped at 96 characters before it reaches the library service.
            this.aiPromptField.setMaxLength(96);
            this.aiPromptField.setValue(this.aiPromptText);
            this.addRenderableWidget(this.aiPromptField);
        }
    }

    /**
     * Draws everything except the EditBoxes inside one pushed pose that maps virtual to screen
     * coordinates, then pops it before the superclass renders the widgets in screen space.
     */
    @Override
    public void extractRenderState(
            final GuiGraphicsExtractor context,
            final int mouseX,
            final int mouseY,
            final float delta
    ) {
        // Called on every frame before anything is drawn, ahead of combinedNickSuggestions reading
        // knownUsernames later in the same frame.
        this.cloudSyncService.refreshKnownUsernamesIfNeeded();
        // The background covers the whole screen in screen pixels, so it is drawn before the
        // virtual transform is pushed.
        this.renderActualBackground(context);
        UiScale uiScale = this.uiScale();
        // Converted once here and handed to every panel, so hover highlights use the same virtual
        // coordinates as the rectangles.
        int scaledMouseX = uiScale.toVirtualX(mouseX);
        int scaledMouseY = uiScale.toVirtualY(mouseY);
        context.pose().pushMatrix();
        // Translate then scale means a virtual point v lands at offset + v × scale, the same
        // formula toScreenRect and renderPlayerPreview apply by hand.
        context.pose().translate(uiScale.offsetX(), uiScale.offsetY());
        context.pose().scale(uiScale.scale(), uiScale.scale());
        // The finally keeps push and pop balanced if any draw method throws; renderPlayerPreview
        // depends on this being the only pushed matrix when it pops and pushes again.
        try {
            Layout layout = this.layout();
            drawRoundedRect(
                    context,
                    layout.panelX(),
                    layout.panelY(),
                    layout.panelWidth(),
                    layout.panelHeight(),
                    10,
                    0xE8070C11
            );
            this.drawSubtleGrid(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight());
            drawBorder(
                    context,
                    layout.panelX(),
                    layout.panelY(),
                    layout.panelWidth(),
                    layout.panelHeight(),
                    0xAA19C7EA
            );

            // Painted back to front, so later calls draw over earlier ones; the tooltip request
            // comes last, after every panel.
            this.renderHeader(context, layout);
            this.renderLeftPanel(context, layout, scaledMouseX, scaledMouseY);
            this.renderPreviewPanel(context, layout, scaledMouseX, scaledMouseY);
            this.renderRightPanel(context, layout);
            this.renderFooter(context, layout, scaledMouseX, scaledMouseY);
            this.renderHoveredTooltip(context, layout, scaledMouseX, scaledMouseY);
        } finally {
            context.pose().popMatrix();
        }
        // Widgets drawn by the superclass are positioned in screen pixels, so this must run after
        // the pop.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
        // All rectangles below are virtual, built from a fresh layout, so a window resize between
        // frames still hit-tests against what is now on screen.
        MouseButtonEvent scaledClick = this.scaleClick(click);
        Layout layout = this.layout();
        int mouseX = (int) scaledClick.x();
        int mouseY = (int) scaledClick.y();
        // The order of the hit tests matters. The text field comes first, then suggestion rows,
        // then buttons, then the footer cards, then the zoom bar, then the preview. Suggestion
        // rows are drawn over the buttons beneath the field, so a row there takes the click
        // first.
        if (scaledClick.button() == 0) {
            // Text fields live in screen space, so they are hit-tested with the unscaled click.
            if (this.isTextFieldClick((int) click.x(), (int) click.y())) {
                return super.mouseClicked(click, doubled);
            }
            // Suggestion rows react only while the nick field has focus, the same condition
            // drawNickSuggestions uses to show them.
            if (this.activeTab == ActiveTab.FAVORITES && this.suggestionsVisible()) {
                List<String> suggestions = this.combinedNickSuggestions(this.currentNickFieldText());
                int suggestionLimit = this.suggestionVisibleCount(layout, suggestions.size());
                // The list is rebuilt from the current field text, so row i here matches row i as
                // drawn in the last frame unless the underlying name sources changed in between.
                for (int index = 0; index < suggestionLimit; index++) {
                    if (this.suggestionRowRect(layout, index).contains(mouseX, mouseY)) {
                        String chosen = suggestions.get(index);
                        this.playerNameText = chosen;
                        if (this.playerNameField != null) {
                            this.playerNameField.setValue(chosen);
                        }
                        // Choosing a suggestion both fills the field and starts the lookup at
                        // once, without a separate search click.
                        this.previewCapeByNick();
                        return true;
                    }
                }
            }
            for (UiButton button : this.buttons(layout)) {
                if (button.rect().contains(mouseX, mouseY)) {
                    // An inactive button still consumes the click, so nothing beneath it reacts.
                    if (button.active()) {
                        // Field texts are saved first because several actions call init, which
                        // replaces the EditBoxes and would otherwise lose unsaved typing.
                        this.captureFieldTexts();
                        this.handleAction(button.action());
                    }
                    return true;
                }
            }
            // The footer cards are outside the buttons() list, so they are tested separately after
            // it.
            if (this.sponsorCard(layout).contains(mouseX, mouseY)) {
                this.handleAction(ButtonAction.OPEN_SPONSOR);
                return true;
            }
            if (this.footerHasHomepageCard(layout) && this.homepageCard(layout).contains(mouseX, mouseY)) {
                this.handleAction(ButtonAction.OPEN_HOMEPAGE);
                return true;
            }
            // The zoom bar and the preview are drawn on the cape tab only.
            if (this.activeTab == ActiveTab.CAPE && this.zoomBarRect(layout).contains(mouseX, mouseY)) {
                this.draggingZoom = true;
                this.updatePreviewZoomFromMouse(layout, mouseX);
                return true;
            }
            if (this.activeTab == ActiveTab.CAPE && this.isInsidePreview(mouseX, mouseY, layout)) {
                // A double click resets yaw, pitch and zoom and still starts a drag, so the same
                // press can begin rotating from the reset pose.
                if (doubled) {
                    this.resetPreview();
                }
                this.draggingPreview = true;
                return true;
            }
        }
        // This falls through to the default handling with the raw click, as the child widgets
        // live in screen space.
        return super.mouseClicked(click, doubled);
    }

    /**
     * Keys reach the focused field of the active tab before the screen's own handling; when the
     * field consumes one, its text is copied into the saved string at once.
     */
    @Override
    public boolean keyPressed(final KeyEvent input) {
        EditBox field = this.activeTextField();
        if (field != null && field.isFocused() && field.keyPressed(input)) {
            this.captureFieldTexts();
            return true;
        }
        return super.keyPressed(input);
    }

    /**
     * Typed characters follow the same route as keys: focused field first, saved text updated only
     * if the field took the character.
     */
    @Override
    public boolean charTyped(final CharacterEvent input) {
        EditBox field = this.activeTextField();
        if (field != null && field.isFocused() && field.charTyped(input)) {
            this.captureFieldTexts();
            return true;
        }
        return super.charTyped(input);
    }

    /**
     * Converts both the position and the deltas into virtual units, so a 30 screen-pixel drag at
     * scale 0.75 counts as 40 virtual pixels and turns the preview by 60 degrees.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        click = this.scaleClick(click);
        UiScale uiScale = this.uiScale();
        offsetX /= uiScale.scale();
        offsetY /= uiScale.scale();
        if (click.button() == 0 && this.draggingZoom) {
            this.updatePreviewZoomFromMouse(this.layout(), (int) click.x());
            return true;
        }
        if (click.button() == 0 && this.draggingPreview) {
            // 1.5 degrees per virtual pixel, wrapped into [0, 360): from 10 a drag of −20 gives 10
            // − 30 = −20, which normalizeRotation turns into 340.
            this.previewRotation = normalizeRotation(this.previewRotation + (float) offsetX * 1.5f);
            // 0.8 degrees per virtual pixel vertically, clamped to ±35; a long drag stops at the
            // limit instead of flipping the model.
            this.previewPitch = clamp(this.previewPitch + (float) offsetY * 0.8f, -35.0f, 35.0f);
            return true;
        }
        return super.mouseDragged(click, offsetX, offsetY);
    }

    /**
     * Ends whichever drag the press began; the press sets at most one of the two flags, so only
     * one branch applies.
     */
    @Override
    public boolean mouseReleased(final MouseButtonEvent click) {
        MouseButtonEvent scaledClick = this.scaleClick(click);
        if (scaledClick.button() == 0 && this.draggingZoom) {
            this.draggingZoom = false;
            return true;
        }
        if (scaledClick.button() == 0 && this.draggingPreview) {
            this.draggingPreview = false;
            return true;
        }
        // Any other release goes to the superclass with the raw screen coordinates, which is where
        // the widgets live.
        return super.mouseReleased(click);
    }

    /**
     * Wheel input scrolls the slot list in the slots tab and zooms the preview in the cape tab;
     * anything else is passed on.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, final double horizontalAmount, final double verticalAmount) {
        UiScale uiScale = this.uiScale();
        int scaledMouseX = uiScale.toVirtualX(mouseX);
        int scaledMouseY = uiScale.toVirtualY(mouseY);
        Layout layout = this.layout();
        if (this.activeTab == ActiveTab.SLOTS
                && this.centerContentRect(layout).contains(scaledMouseX, scaledMouseY)) {
            // 82 matches the first row offset in renderSlotsPanel: with contentY 102 and
            // contentHeight 312, (396 − 184 + 8) / 50 = 4 rows fit, so five slots give a maximum
            // offset of 1.
            int visibleRows = this.visibleRowCount(layout, layout.contentY() + 82);
            int maxOffset = Math.max(0, this.libraryService.quickSlots().size() - visibleRows);
            // Only the sign is used: each event moves one row, wheel down (negative amount)
            // towards later slots, whatever the amount's size.
            int direction = verticalAmount < 0.0 ? 1 : -1;
            this.slotScrollOffset = clampInt(this.slotScrollOffset + direction, 0, maxOffset);
            return true;
        }
        if (this.activeTab != ActiveTab.CAPE || (!this.isInsidePreview(scaledMouseX, scaledMouseY, layout)
                && !this.zoomBarRect(layout).contains(scaledMouseX, scaledMouseY))) {
            // Off the cape tab, or outside the preview and the zoom bar, the event is passed on
            // with virtual coordinates.
            return super.mouseScrolled(scaledMouseX, scaledMouseY, horizontalAmount, verticalAmount);
        }
        // Each wheel unit changes zoom by 0.08: from 1.0, four notches up give 1.32 and the fifth
        // stops at the 1.35 limit.
        this.previewZoom = clamp(this.previewZoom + (float) verticalAmount * 0.08f, 0.85f, 1.35f);
        return true;
    }

    /**
     * Frees the preview images before leaving, then saves the config and shows the parent screen.
     */
    @Override
    public void onClose() {
        this.clearCopyPreviewImage();
        this.saveAndReturn();
    }

    /**
     * Dispatches each ButtonAction to one operation. Service calls return a message for
     * showStatus. Import, nick lookup and AI generation start background work: their returned text
     * is shown as LOADING and the final result arrives later through the showStatus callback.
     */
    private void handleAction(final ButtonAction action) {
        switch (action) {
            case TAB_CAPE -> this.switchTab(ActiveTab.CAPE);
            case TAB_AI -> this.switchTab(ActiveTab.AI);
            case TAB_FAVORITES -> this.switchTab(ActiveTab.FAVORITES);
            case TAB_SLOTS -> this.switchTab(ActiveTab.SLOTS);
            case IMPORT -> {
                Minecraft client = Minecraft.getInstance();
                // The returned string is only the immediate status; the final message comes later
                // through the callback.
                this.statusMessage = this.capeTextureManager.importWithFileDialogAsync(
                        client,
                        this::showStatus
                );
                this.statusType = StatusType.LOADING;
                this.showOverlay(this.statusMessage);
            }
            case TOGGLE_VISIBILITY -> {
                // Flips the config value, mirrors it to the texture manager, saves, and then
                // reports; the message is chosen from the value after the flip.
                this.config.setCapeVisible(!this.config.capeVisible());
                this.capeTextureManager.setLocalVisible(this.config.capeVisible());
                this.save();
                this.showStatus(this.config.capeVisible()
                        ? tr("message.adaptivecapes.cape_enabled")
                        : tr("message.adaptivecapes.cape_disabled"));
            }
            case TOGGLE_OTHERS_VISIBILITY -> {
                this.config.setOtherCapesVisible(!this.config.otherCapesVisible());
                this.save();
                this.showStatus(this.config.otherCapesVisible()
                        ? tr("message.adaptivecapes.other_capes_enabled")
                        : tr("message.adaptivecapes.other_capes_disabled"));
            }
            // The editor receives this screen as its parent, so leaving it returns here with tab,
            // preview pose and texts intact.
            case EDIT -> Minecraft.getInstance().setScreen(new CapeEditorScreen(this, this.capeTextureManager));
            case RELOAD -> this.showStatus(this.capeTextureManager.reloadLocalCape(Minecraft.getInstance()));
            case SEARCH -> this.previewCapeByNick();
            case APPLY_COPY_PREVIEW -> this.applyCopyPreview();
            case CLEAR_COPY_PREVIEW -> this.clearCopyPreview();
            case AI_GENERATE -> this.generateAiCape();
            // The three AI options wrap after their last value: style index 3 becomes 0, colour
            // index 5 becomes 0.
            case AI_STYLE -> this.aiStyleIndex = (this.aiStyleIndex + 1) % AI_STYLES.length;
            case AI_COLOR -> this.aiColorIndex = (this.aiColorIndex + 1) % AI_COLORS.length;
            case AI_QUALITY -> this.aiQualityIndex = (this.aiQualityIndex + 1) % AI_QUALITIES.length;
            case AI_EDIT -> Minecraft.getInstance().setScreen(new CapeEditorScreen(this, this.capeTextureManager));
            case AI_REGENERATE -> this.generateAiCape();
            case FAVORITE_CURRENT -> this.showStatus(this.libraryService.favoriteCurrent(Minecraft.getInstance()));
            // The three favourite, three history and five slot actions each fix the index or slot
            // number passed on; favourites and history indices are 0-based, slot numbers 1-based.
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
            case RESET_VIEW -> this.resetPreviewRotation();
            case CENTER_VIEW -> this.centerPreview();
            // Both links go through a confirmation screen before opening; URI.create throws
            // IllegalArgumentException if the configured sponsor string is not a valid URI.
            case OPEN_SPONSOR -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(this.config.sponsorCreditUrl()));
            case OPEN_HOMEPAGE -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(ADAPTIVECAPS_HOMEPAGE_URL));
            // Saves the config, asks the texture manager to upload the local cape, then reports
            // saved.
            case SAVE -> {
                this.save();
                this.capeTextureManager.requestLocalUpload();
                this.showStatus(tr("message.adaptivecapes.saved"));
            }
            case DONE -> this.saveAndReturn();
        }
    }

    /**
     * Title and subtitle centred on the panel, then the tab row, then a thin divider 7 pixels
     * above contentY with a thicker accent over its middle third.
     */
    private void renderHeader(final GuiGraphicsExtractor context, final Layout layout) {
        int y = layout.panelY() + 16;
        int centerX = layout.panelX() + layout.panelWidth() / 2;
        drawCenteredText(context, Component.translatable("screen.adaptivecapes.config.title"), centerX, y, 0xFFFFFF);
        drawCenteredText(context, Component.translatable("screen.adaptivecapes.config.subtitle"), centerX, y + 20, CYAN);

        for (UiButton button : this.tabButtons(layout)) {
            this.drawTabButton(context, button);
        }
        context.fill(
                layout.panelX() + 1,
                layout.contentY() - 7,
                layout.panelX() + layout.panelWidth() - 1,
                layout.contentY() - 6,
                0x7725D8FF
        );
        // The accent covers the middle third of the panel: with panelX 8 and panelWidth 944 it
        // runs from x 322 to 637, integer division rounding both ends down.
        context.fill(
                layout.panelX() + layout.panelWidth() / 3,
                layout.contentY() - 8,
                layout.panelX() + layout.panelWidth() * 2 / 3,
                layout.contentY() - 6,
                CYAN
        );
    }

    /**
     * The action buttons come from leftButtons, the same list buttons() uses for clicks and
     * tooltips; only the import button is drawn in the primary style.
     */
    private void renderLeftPanel(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
        drawCard(
                context,
                layout.leftX(),
                layout.contentY(),
                layout.leftWidth(),
                layout.contentHeight(),
                "title.adaptivecapes.actions",
                CYAN
        );

        for (UiButton button : this.leftButtons(layout)) {
            this.drawButton(context, button, mouseX, mouseY, button.action() == ButtonAction.IMPORT);
        }
    }

    /**
     * Each tab other than the cape tab owns the centre column and returns early; the cape tab
     * draws the live player preview, its view buttons and the zoom bar.
     */
    private void renderPreviewPanel(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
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

        drawCard(
                context,
                layout.centerX(),
                layout.contentY(),
                layout.centerWidth(),
                layout.contentHeight(),
                "title.adaptivecapes.preview",
                CYAN
        );
        drawTextClamped(
                context,
                Component.translatable("label.adaptivecapes.preview_instruction"),
                layout.centerX() + 24,
                layout.contentY() + 38,
                layout.centerWidth() - 48,
                0xBFD8E8EF
        );

        Rect area = this.previewArea(layout);
        drawRoundedRect(context, area.x(), area.y(), area.width(), area.height(), 6, 0x66050A0F);
        this.drawPreviewDepth(context, area);
        this.drawPreviewPlatform(context, area);

        PreviewCompatibility.Tuning tuning = PreviewCompatibility.tuning();
        // With the wide example layout the preview area is 422×196, so these are 162 and 386 and
        // fitScale = min(162/190, 386/150) ≈ 0.853, height bound.
        int previewHeight = Math.max(90, area.height() - 34);
        int previewWidth = Math.max(90, area.width() - 36);
        float fitScale = Math.min(previewHeight / 190.0f, previewWidth / 150.0f);
        // The fit is clamped to [0.72 or 0.92, 1.65] depending on compact content, then multiplied
        // by the tuning factor and by zoom, so the final scale can fall outside the clamp range.
        float scale = clamp(fitScale, compactContent(layout) ? 0.72f : 0.92f, 1.65f) * tuning.scaleMultiplier() * this.previewZoom;
        // A gentle bob of at most 2 pixels up or down, one cycle every 2π × 520 ≈ 3.3 seconds of
        // wall time.
        int bob = Math.round((float) Math.sin(System.currentTimeMillis() / 520.0) * 2.0f);
        int centerX = area.x() + area.width() / 2 + tuning.offsetX();
        int baseY = area.y() + area.height() - tuning.baseInset() + tuning.offsetY();
        // Shadow radius is a fifth of the area width capped at 132, times the tuning factor: 422 /
        // 5 = 84 with a factor of 1.
        this.drawSoftShadow(context, centerX, area.y() + area.height() - 56, Math.round(Math.min(132, area.width() / 5) * tuning.shadowMultiplier()));
        // The preview pops and re-pushes the UI transform internally, so nothing may push another
        // matrix between here and the caller's pop.
        this.renderPlayerPreview(context, centerX, baseY + bob, scale, uiScale());

        for (UiButton button : this.previewButtons(layout)) {
            this.drawIconOnlyButton(context, button, mouseX, mouseY);
        }

        Rect zoom = this.zoomBarRect(layout);
        drawRoundedRect(context, zoom.x(), zoom.y(), zoom.width(), zoom.height(), 4, 0x88101820);
        drawBorder(context, zoom.x(), zoom.y(), zoom.width(), zoom.height(), 0x334A6676);
        // The pause mark and FPS text are drawn only; the zoom bar as a whole is the click target
        // in mouseClicked and mouseScrolled.
        drawPauseIcon(context, zoom.x() + 22, zoom.y() + 18, 0xFF86EEFF);
        drawTextClamped(
                context,
                Component.literal("FPS: " + this.displayFps()),
                zoom.x() + 56,
                zoom.y() + 14,
                90,
                CYAN
        );
        // The slider line starts 145 pixels into the bar and spans the bar width minus 238 (at
        // least 70); updatePreviewZoomFromMouse uses the same two numbers, and both must change
        // together or the knob and the mouse will disagree.
        int lineX = zoom.x() + 145;
        int lineY = zoom.y() + 20;
        int lineW = Math.max(70, zoom.width() - 238);
        context.fill(lineX, lineY, lineX + lineW, lineY + 2, 0x554A6676);
        // The knob sits at the zoom's fraction of the 0.85–1.35 range: zoom 1.10 on a 184 pixel
        // line puts it 92 pixels in.
        int knobX = lineX + Math.round(((this.previewZoom - 0.85f) / 0.50f) * lineW);
        drawRoundedRect(context, knobX - 5, lineY - 5, 10, 12, 3, CYAN);
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale.
        String zoomLabel = String.format(java.util.Locale.ROOT, "%.1fx", this.previewZoom);
        drawTextClamped(context, Component.literal(zoomLabel), zoom.x() + zoom.width() - 56, zoom.y() + 14, 46, 0xFF86EEFF);
        if (area.contains(mouseX, mouseY)) {
            drawBorder(context, area.x(), area.y(), area.width(), area.height(), 0xAA25D8FF);
        }
    }

    /**
     * AI tab: description and warning, a frame around the prompt EditBox, the three option buttons
     * with their current values, four action buttons and up to three history rows. Every position
     * is an offset from aiPromptRect, which buttons() also uses for clicks.
     */
    private void renderAiPanel(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
        drawCard(context, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "tab.adaptivecapes.ai", CYAN);
        drawWrappedText(context, Component.translatable("label.adaptivecapes.ai_description"), layout.centerX() + 24, layout.contentY() + 42, layout.centerWidth() - 48, 0xBFD8E8EF, 2);
        drawWrappedText(context, Component.translatable("label.adaptivecapes.ai_experimental_warning"), layout.centerX() + 24, layout.contentY() + 66, layout.centerWidth() - 48, 0xFFFFD166, 2);

        Rect field = this.aiPromptRect(layout);
        drawRoundedRect(context, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, 4, 0xAA050A0E);
        // Only the frame is drawn here; the EditBox itself is drawn later by the superclass in
        // screen space, and the frame turns cyan while it has focus.
        drawBorder(context, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, this.aiPromptField != null && this.aiPromptField.isFocused() ? 0xDD25D8FF : 0x665A6A76);

        for (UiButton button : this.aiOptionButtons(layout)) {
            this.drawButton(context, button, mouseX, mouseY, false);
        }
        this.drawAiOptionValues(context, layout);
        this.drawButton(context, this.aiGenerateButton(layout), mouseX, mouseY, true);
        this.drawButton(context, this.aiRegenerateButton(layout), mouseX, mouseY, true);
        this.drawButton(context, this.aiEditButton(layout), mouseX, mouseY, false);
        this.drawButton(context, this.aiFavoriteButton(layout), mouseX, mouseY, false);

        // The history label stays at least 74 pixels above the content bottom, leaving space for
        // rows below it.
        drawTextClamped(context, Component.translatable("label.adaptivecapes.ai_history"), layout.centerX() + 24, this.aiHistoryLabelY(layout), layout.centerWidth() - 48, 0xFFFFFFFF);
        this.drawLibraryRows(context, layout, this.libraryService.aiHistory(), this.aiHistoryRowsY(layout), ActiveTab.AI, mouseX, mouseY);
    }

        /**
         * Nick tab: field frame, search and preview buttons, the copy preview box, the favourites
         * section, and the suggestion dropdown last so it covers whatever lies under it.
         */
        private void renderCopyNickPanel(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
        drawCard(context, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "tab.adaptivecapes.copy_nick", CYAN);
        drawWrappedText(context, Component.translatable("label.adaptivecapes.copy_nick_description"), layout.centerX() + 24, layout.contentY() + 42, layout.centerWidth() - 48, 0xBFD8E8EF, 2);

        Rect field = this.copyNickFieldRect(layout);
        drawRoundedRect(context, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, 4, 0xAA050A0E);
        drawBorder(context, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, this.playerNameField != null && this.playerNameField.isFocused() ? 0xDD25D8FF : 0x665A6A76);
        this.drawButton(context, this.searchButton(layout), mouseX, mouseY, true);
        // Apply and clear use the primary style only while a preview is loaded, matching the
        // active flag their builders set.
        this.drawButton(context, this.applyCopyPreviewButton(layout), mouseX, mouseY, this.copyPreview != null);
        this.drawButton(context, this.clearCopyPreviewButton(layout), mouseX, mouseY, this.copyPreview != null);
        this.renderCopyPreview(context, layout);
        this.renderFavoritesSection(context, layout, mouseX, mouseY);

        this.drawNickSuggestions(context, layout, mouseX, mouseY);
    }

        /**
         * Up to three favourite rows in the area right of the copy preview; nothing is drawn when
         * the area is smaller than 210×66, the same test that makes favoriteVisibleRows return
         * zero.
         */
        private void renderFavoritesSection(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
        Rect area = this.favoritesAreaRect(layout);
        if (area.width() < 210 || area.height() < 66) {
            return;
        }
        drawTextClamped(context, Component.translatable("tab.adaptivecapes.favorites"), area.x() + 2, area.y() + 8, Math.max(40, area.width() - 150), 0xFFFFFFFF);
        this.drawButton(context, this.favoriteCurrentButton(layout), mouseX, mouseY, true);

        List<CapeLibraryService.LibraryEntry> entries = this.libraryService.favorites();
        int rowsY = area.y() + FAVORITES_HEADER_HEIGHT;
        // Limited by both the rows that fit and the entries available; zero draws the empty label
        // instead of rows.
        int limit = Math.min(this.favoriteVisibleRows(layout), entries.size());
        if (limit == 0) {
            drawTextClamped(context, Component.translatable("label.adaptivecapes.library_empty"), area.x() + 2, rowsY + 8, area.width() - 4, 0xFFBFD8E8);
            return;
        }
        for (int index = 0; index < limit; index++) {
            CapeLibraryService.LibraryEntry entry = entries.get(index);
            // Rows are 42 pixels tall at a 50 pixel pitch, the same layout favoriteRowButtons uses
            // for their buttons.
            Rect row = new Rect(area.x(), rowsY + index * 50, area.width(), 42);
            drawRoundedRect(context, row.x(), row.y(), row.width(), row.height(), 5, row.contains(mouseX, mouseY) ? 0xAA122A36 : 0x77101820);
            drawBorder(context, row.x(), row.y(), row.width(), row.height(), 0x445A6A76);
            // 196 pixels are kept free on the right for the apply button (starting at row width −
            // 182) and the delete button (starting at row width − 90).
            drawTextClamped(context, Component.literal(entry.name), row.x() + 10, row.y() + 8, Math.max(40, row.width() - 196), 0xFFF4F8FB);
            drawTextClamped(context, Component.literal(entry.type + (entry.animated ? " GIF" : "")), row.x() + 10, row.y() + 23, Math.max(40, row.width() - 196), CYAN);
            this.drawButton(context, this.favoriteApplyButton(index, row), mouseX, mouseY, true);
            this.drawButton(context, this.favoriteDeleteButton(index, row), mouseX, mouseY, false);
        }
    }


    /**
     * Region below the nick controls, right of the preview box. With the wide example (field y
     * 176, centre x 246 and width 458) the top is 272, bottom 396, preview width 193, x 475 and
     * width 205, which is under 210, so no favourites are shown there.
     */
    private Rect favoritesAreaRect(final Layout layout) {
        Rect field = this.copyNickFieldRect(layout);
        int top = field.y() + 96;
        int bottom = layout.contentY() + layout.contentHeight() - 18;
        // Same width formula as renderCopyPreview's preview box, so this area begins 12 pixels to
        // its right.
        int previewWidth = Math.min(260, Math.max(132, (layout.centerWidth() - 72) / 2));
        int x = layout.centerX() + 24 + previewWidth + 12;
        int width = layout.centerX() + layout.centerWidth() - 24 - x;
        return new Rect(x, top, Math.max(0, width), Math.max(0, bottom - top));
    }

    /**
     * Right-aligned in the favourites header, 2 pixels above the area top; its width is half the
     * area clamped to 90–140.
     */
    private UiButton favoriteCurrentButton(final Layout layout) {
        Rect area = this.favoritesAreaRect(layout);
        int width = Math.min(140, Math.max(90, area.width() / 2));
        Rect rect = new Rect(area.x() + area.width() - width, area.y() - 2, width, 24);
        return new UiButton(rect, "button.adaptivecapes.favorite_current", "tooltip.adaptivecapes.favorite_current", ButtonAction.FAVORITE_CURRENT, 11, true);
    }

    /**
     * Rows that fit below the header, capped at 3: an area 124 tall gives (124 − 30 + 8) / 50 = 2.
     */
    private int favoriteVisibleRows(final Layout layout) {
        Rect area = this.favoritesAreaRect(layout);
        if (area.width() < 210 || area.height() < 66) {
            return 0;
        }
        return Math.min(3, Math.max(0, (area.height() - FAVORITES_HEADER_HEIGHT + 8) / 50));
    }


        /**
         * Quick slot rows from contentY + 82 down, starting at slotScrollOffset; the offset is
         * clamped first so a list that shrank since the last scroll never indexes past its end.
         */
        private void renderSlotsPanel(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
        drawCard(context, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "tab.adaptivecapes.slots", CYAN);
        drawTextClamped(context, Component.translatable("label.adaptivecapes.slots_description"), layout.centerX() + 24, layout.contentY() + 42, layout.centerWidth() - 48, 0xBFD8E8EF);

        int y = layout.contentY() + 82;
        List<CapeLibraryService.QuickSlot> slots = this.libraryService.quickSlots();
        int limit = Math.min(slots.size(), this.visibleRowCount(layout, y));
        int maxOffset = Math.max(0, slots.size() - limit);
        this.slotScrollOffset = clampInt(this.slotScrollOffset, 0, maxOffset);
        for (int index = 0; index < limit; index++) {
            CapeLibraryService.QuickSlot slot = slots.get(index + this.slotScrollOffset);
            Rect row = new Rect(layout.centerX() + 24, y, layout.centerWidth() - 48, 42);
            drawRoundedRect(context, row.x(), row.y(), row.width(), row.height(), 5, row.contains(mouseX, mouseY) ? 0xAA122A36 : 0x77101820);
            drawBorder(context, row.x(), row.y(), row.width(), row.height(), 0x445A6A76);
            // An empty slot shows the localized empty label and "-" as its type; its apply button
            // uses the primary style only when the slot holds an entry.
            String name = slot.entry == null ? tr("value.adaptivecapes.slot_empty") : slot.entry.name;
            drawTextClamped(context, Component.translatable("label.adaptivecapes.slot_named", slot.slot, name), row.x() + 12, row.y() + 8, row.width() - 190, 0xFFF4F8FB);
            drawTextClamped(context, Component.literal(slot.entry == null ? "-" : slot.entry.type), row.x() + 12, row.y() + 23, row.width() - 190, CYAN);
            // Buttons are built from the slot number, not the row index, so scrolling keeps each
            // button bound to its own slot.
            this.drawButton(context, this.slotApplyButton(layout, slot.slot, row.y()), mouseX, mouseY, slot.entry != null);
            this.drawButton(context, this.slotSaveButton(layout, slot.slot, row.y()), mouseX, mouseY, false);
            // Each row advances 50 pixels: 42 for the row and 8 of gap.
            y += 50;
        }
    }

    /**
     * Rows for a library list from a given y: at most three entries and no more than fit above the
     * content bottom. Favourites rows keep 224 pixels for apply and delete on the right; other
     * lists keep 132 for apply alone.
     */
    private void drawLibraryRows(
            final GuiGraphicsExtractor context,
            final Layout layout,
            final List<CapeLibraryService.LibraryEntry> entries,
            final int startY,
            final ActiveTab tab,
            final int mouseX,
            final int mouseY
    ) {
        int limit = Math.min(Math.min(3, entries.size()), this.visibleRowCount(layout, startY));
        if (limit == 0) {
            drawTextClamped(context, Component.translatable("label.adaptivecapes.library_empty"), layout.centerX() + 24, startY + 8, layout.centerWidth() - 48, 0xFFBFD8E8);
            return;
        }
        for (int index = 0; index < limit; index++) {
            CapeLibraryService.LibraryEntry entry = entries.get(index);
            Rect row = new Rect(layout.centerX() + 24, startY + index * 50, layout.centerWidth() - 48, 42);
            drawRoundedRect(context, row.x(), row.y(), row.width(), row.height(), 5, row.contains(mouseX, mouseY) ? 0xAA122A36 : 0x77101820);
            drawBorder(context, row.x(), row.y(), row.width(), row.height(), 0x445A6A76);
            int actionWidth = tab == ActiveTab.FAVORITES ? 224 : 132;
            drawTextClamped(context, Component.literal(entry.name), row.x() + 12, row.y() + 8, row.width() - actionWidth, 0xFFF4F8FB);
            drawTextClamped(context, Component.literal(entry.type + (entry.animated ? " GIF" : "")), row.x() + 12, row.y() + 23, row.width() - actionWidth, CYAN);
            this.drawButton(context, this.libraryApplyButton(layout, tab, index, row.y()), mouseX, mouseY, true);
            if (tab == ActiveTab.FAVORITES) {
                this.drawButton(context, this.libraryDeleteButton(layout, index, row.y()), mouseX, mouseY, false);
            }
        }
    }

    /**
     * Merges known cloud usernames and remembered nicks whose lower-case form starts with the
     * prefix, sorted and de-duplicated ignoring case, capped at 8. Prefix "al" with Alice, then
     * alice, then Alan gives [Alan, Alice]: the later alice equals Alice ignoring case, so the
     * first spelling added stays.
     */
    private java.util.List<String> combinedNickSuggestions(final String prefix) {
        // A null, empty or all-space prefix matches every name.
        String normalized = prefix == null ? "" : prefix.trim().toLowerCase(java.util.Locale.ROOT);
        java.util.TreeSet<String> merged = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : this.cloudSyncService.knownUsernames()) {
            if (normalized.isEmpty() || name.toLowerCase(java.util.Locale.ROOT).startsWith(normalized)) {
                merged.add(name);
            }
        }
        // The library service receives the raw prefix, and its results are filtered again here
        // with the normalized one.
        for (String name : this.libraryService.nickSuggestions(prefix)) {
            if (normalized.isEmpty() || name.toLowerCase(java.util.Locale.ROOT).startsWith(normalized)) {
                merged.add(name);
            }
        }
        java.util.List<String> result = new java.util.ArrayList<>(merged);
        // subList returns a view of result; suggestionVisibleCount later trims the list further to
        // the rows that fit, at most 6.
        return result.size() > 8 ? result.subList(0, 8) : result;
    }

    /**
     * Prefers the live field text; falls back to the saved text when no nick field exists on the
     * current tab.
     */
    private String currentNickFieldText() {
        return this.playerNameField == null ? this.playerNameText : this.playerNameField.getValue();
    }

    /**
     * On the favourites tab the dropdown hangs under the copy nick field; on other tabs it uses
     * nickFieldRect in the left column.
     */
    private Rect suggestionsFieldRect(final Layout layout) {
        return this.activeTab == ActiveTab.FAVORITES ? this.copyNickFieldRect(layout) : this.nickFieldRect(layout);
    }

    /**
     * Row i starts 78 + 16 × i pixels below the field top, over the buttons beneath the field:
     * with the field at y 176 rows start at 254, 270, 286 and so on.
     */
    private Rect suggestionRowRect(final Layout layout, final int index) {
        Rect field = this.suggestionsFieldRect(layout);
        int y = field.y() + 78 + index * SUGGESTION_ROW_HEIGHT;
        return new Rect(field.x(), y, field.width(), 14);
    }

    /**
     * At most 6 rows, fewer when they would run within 12 pixels of the content bottom: field y
     * 176 and content bottom 414 give (414 − 12 − 254) / 16 = 9 rows of room, so 6.
     */
    private int suggestionVisibleCount(final Layout layout, final int total) {
        Rect field = this.suggestionsFieldRect(layout);
        int y = field.y() + 78;
        int available = Math.max(0, layout.contentY() + layout.contentHeight() - 12 - y);
        int maxRows = Math.max(0, available / SUGGESTION_ROW_HEIGHT);
        return Math.min(total, Math.min(6, maxRows));
    }

    /**
     * Suggestions show only while the nick field exists and holds focus; this same check gates
     * both drawing and clicking.
     */
    private boolean suggestionsVisible() {
        return this.playerNameField != null && this.playerNameField.isFocused();
    }

    /**
     * Draws a backing panel from 4 pixels above the first row to 4 below the last visible row,
     * then each row, highlighting the one under the mouse.
     */
    private void drawNickSuggestions(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
        if (!this.suggestionsVisible()) {
            return;
        }
        java.util.List<String> suggestions = this.combinedNickSuggestions(this.currentNickFieldText());
        int limit = this.suggestionVisibleCount(layout, suggestions.size());
        if (limit == 0) {
            return;
        }

        Rect field = this.suggestionsFieldRect(layout);
        Rect firstRow = this.suggestionRowRect(layout, 0);
        Rect lastRow = this.suggestionRowRect(layout, limit - 1);
        int panelTop = firstRow.y() - 4;
        int panelBottom = lastRow.y() + lastRow.height() + 4;
        drawRoundedRect(context, field.x(), panelTop, field.width(), panelBottom - panelTop, 5, 0xFA0B1319);
        drawBorder(context, field.x(), panelTop, field.width(), panelBottom - panelTop, 0xAA25D8FF);

        for (int index = 0; index < limit; index++) {
            Rect row = this.suggestionRowRect(layout, index);
            boolean hover = row.contains(mouseX, mouseY);
            if (hover) {
                drawRoundedRect(context, row.x() + 2, row.y(), row.width() - 4, row.height(), 3, 0xAA122A36);
            }
            drawTextClamped(context, Component.literal(suggestions.get(index)), row.x() + 10, row.y() + 4, row.width() - 20, hover ? 0xFFE9F9FF : 0xFF86EEFF);
        }
    }


    /**
     * Copy preview box at the left of the area under the nick controls, width clamped to 132–260
     * and skipped when fewer than 58 pixels of height remain; the info text goes to its right only
     * if at least 120 pixels are left.
     */
    private void renderCopyPreview(final GuiGraphicsExtractor context, final Layout layout) {
        Rect field = this.copyNickFieldRect(layout);
        int top = field.y() + 96;
        int bottom = layout.contentY() + layout.contentHeight() - 18;
        if (bottom - top < 58) {
            return;
        }
        int previewWidth = Math.min(260, Math.max(132, (layout.centerWidth() - 72) / 2));
        Rect preview = new Rect(layout.centerX() + 24, top, previewWidth, bottom - top);
        drawRoundedRect(context, preview.x(), preview.y(), preview.width(), preview.height(), 6, 0x77070C11);
        drawBorder(context, preview.x(), preview.y(), preview.width(), preview.height(), 0x445A6A76);
        drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_title"), preview.x() + 12, preview.y() + 10, preview.width() - 24, CYAN);
        if (this.copyPreview == null || this.copyPreviewImage == null) {
            drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_empty"), preview.x() + 12, preview.y() + 34, preview.width() - 24, 0xFFBFD8E8);
            return;
        }

        BufferedImage currentPreviewImage = this.copyPreviewImage;
        // Advances at most one frame per render call, so a frame delay shorter than a rendered
        // frame slows the animation instead of skipping frames.
        if (!this.copyPreviewFrames.isEmpty()) {
            long now = System.currentTimeMillis();
            if (now >= this.nextCopyPreviewFrameAtMillis) {
                this.copyPreviewFrameIndex = (this.copyPreviewFrameIndex + 1) % this.copyPreviewFrames.size();
                // Each frame lasts at least 20 ms: frames with delays 0, 50 and 100 play for 20,
                // 50 and 100 ms.
                this.nextCopyPreviewFrameAtMillis = now + Math.max(20L, this.copyPreviewFrames.get(this.copyPreviewFrameIndex).delayMillis());
            }
            currentPreviewImage = this.copyPreviewFrames.get(this.copyPreviewFrameIndex).art();
        }
        // Fits the image inside the box with a 12 pixel side margin and 32 at the top for the
        // title, keeping the height at least 28.
        Rect imageRect = this.fitImageRect(currentPreviewImage, new Rect(preview.x() + 12, preview.y() + 32, preview.width() - 24, Math.max(28, preview.height() - 44)));
        this.drawSampledImage(context, currentPreviewImage, imageRect);
        drawBorder(context, imageRect.x(), imageRect.y(), imageRect.width(), imageRect.height(), 0xAA25D8FF);

        int infoX = preview.x() + preview.width() + 20;
        int infoWidth = layout.centerX() + layout.centerWidth() - 24 - infoX;
        // The username, type and counts need at least 120 pixels of width; on narrower cards only
        // the image is shown.
        if (infoWidth < 120) {
            return;
        }
        int infoY = top + 4;
        drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_ready"), infoX, infoY, infoWidth, 0xFFFFD166);
        drawTextClamped(context, Component.literal(this.copyPreview.username()), infoX, infoY + 18, infoWidth, 0xFFF4F8FB);
        drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_type").append(Component.literal(": " + this.copyPreview.typeLabel())), infoX, infoY + 38, infoWidth, 0xFFBFD8E8);
        if (this.copyPreview.animated()) {
            // A preview of the original carries no counts (0): the frames decoded for it, played
            // as renderCopyPreview plays them (20 ms floor), give them.
            long frameDelays = this.copyPreviewFrames.stream().mapToLong(frame -> Math.max(20L, frame.delayMillis())).sum();
            int frames = this.copyPreview.frameCount() > 0 ? this.copyPreview.frameCount() : this.copyPreviewFrames.size();
            // With the preview reporting 0 fps and ten frames of 100 ms each, frameDelays is 1000
            // and fps = round(1000 × 10 / 1000) = 10; with no frames decoded the reported 0 is
            // shown as is.
            long fps = this.copyPreview.fps() > 0 || frameDelays == 0 ? this.copyPreview.fps() : Math.round(1000.0D * this.copyPreviewFrames.size() / frameDelays);
            drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_frames").append(Component.literal(": " + frames)), infoX, infoY + 56, infoWidth, 0xFFBFD8E8);
            drawTextClamped(context, Component.translatable("label.adaptivecapes.copy_preview_fps").append(Component.literal(": " + fps)), infoX, infoY + 74, infoWidth, 0xFFBFD8E8);
        }
    }

    /**
     * Right column of info lines, skipped when narrower than 180 (the narrow layout gives it
     * zero). Each line returns the next y; once one does not fit, drawInfoLineIfFits returns y
     * unchanged, and every later line fails the same check, so nothing is drawn out of order.
     */
    private void renderRightPanel(final GuiGraphicsExtractor context, final Layout layout) {
        if (layout.rightWidth() < 180) {
            return;
        }
        drawCard(context, layout.rightX(), layout.contentY(), layout.rightWidth(), layout.contentHeight(), "title.adaptivecapes.info", CYAN);
        CapeTextureManager.CapeInfo info = this.capeTextureManager.localCapeInfo();

        int x = layout.rightX() + 26;
        int y = layout.contentY() + 50;
        int width = layout.rightWidth() - 48;
        int bottom = layout.contentY() + layout.contentHeight() - 20;
        y = drawInfoLineIfFits(context, x, y, width, bottom, 0, "label.adaptivecapes.info.visibility", this.config.capeVisible() ? tr("value.adaptivecapes.visible") : tr("value.adaptivecapes.hidden"), this.config.capeVisible() ? GREEN : 0xFFFFD166);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 1, "label.adaptivecapes.info.type", displayType(info), 0xFFF4F8FB);
        // Frame count and animation FPS are shown only for animated capes; a still cape shows "-".
        y = drawInfoLineIfFits(context, x, y, width, bottom, 2, "label.adaptivecapes.info.frames", info.animated() ? Integer.toString(info.frameCount()) : "-", 0xFFF4F8FB);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 3, "label.adaptivecapes.info.animation_fps", info.animated() ? info.animationFps() + " FPS" : "-", 0xFFF4F8FB);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 4, "label.adaptivecapes.info.quality", localizedQuality(info.quality()), 0xFFF4F8FB);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 5, "label.adaptivecapes.info.last_sync", this.lastSyncText(), 0xFFF4F8FB);
        y = drawInfoLineIfFits(context, x, y, width, bottom, 6, "label.adaptivecapes.info.cloud", this.cloudStatus(), this.cloudStatusColor());
        y = drawInfoLineIfFits(context, x, y, width, bottom, 5, "label.adaptivecapes.info.backup", this.libraryService.backupStatus(), this.libraryService.backupPending() ? 0xFFFFD166 : GREEN);
        // The last call's return value is not needed, as nothing follows it.
        drawInfoLineIfFits(context, x, y, width, bottom, 7, "label.adaptivecapes.info.bulk", Integer.toString(this.cloudSyncService.detectedCapePlayers()), 0xFFF4F8FB);
    }

    /**
     * The two cards first, then the Save and Done buttons, then the status line at footerY + 4 in
     * the colour of its status type; a blank status draws nothing.
     */
    private void renderFooter(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
        this.drawFooterCard(context, mouseX, mouseY, this.sponsorCard(layout), "text.adaptivecapes.sponsor_short", "text.adaptivecapes.sponsor_short_subtitle");
        if (this.footerHasHomepageCard(layout)) {
            this.drawFooterCard(context, mouseX, mouseY, this.homepageCard(layout), "text.adaptivecapes.homepage_title", "text.adaptivecapes.homepage_short_subtitle");
        }

        for (UiButton button : this.footerButtons(layout)) {
            this.drawButton(context, button, mouseX, mouseY, button.action() == ButtonAction.DONE);
        }
        if (!this.statusMessage.isBlank()) {
            drawTextClamped(context, Component.literal(this.statusMessage), layout.panelX() + 20, layout.footerY() + 4, layout.panelWidth() - 40, this.statusType.color);
        }
    }

    /**
     * One footer card with a cloud icon, title and subtitle; cards narrower than 120 are not
     * drawn, matching sponsorCard returning zero width for them.
     */
    private void drawFooterCard(
            final GuiGraphicsExtractor context,
            final int mouseX,
            final int mouseY,
            final Rect card,
            final String titleKey,
            final String subtitleKey
    ) {
        if (card.width() < 120) {
            return;
        }
        boolean hover = card.contains(mouseX, mouseY);
        drawRoundedRect(context, card.x(), card.y(), card.width(), card.height(), 6, hover ? 0xAA102433 : 0x88101820);
        drawBorder(context, card.x(), card.y(), card.width(), card.height(), hover ? 0xAA25D8FF : 0x445A6A76);
        // The cloud texture is drawn 28×18 centred on (card.x + 26, card.y + 22), stretched over
        // the full 0–1 texture range.
        context.blit(ICON_CLOUD, card.x() + 26 - 14, card.y() + 22 - 9, 28, 18, 0f, 0f, 1f, 1f);
        int textWidth = Math.max(30, card.width() - 66);
        drawTextClamped(context, Component.translatable(titleKey), card.x() + 54, card.y() + 13, textWidth, 0xFFF4F8FB);
        drawTextClamped(context, Component.translatable(subtitleKey), card.x() + 54, card.y() + 27, textWidth, 0xFFBFD8E8);
    }

    private int drawInfoLine(final GuiGraphicsExtractor context, final int x, final int y, final int width, final int icon, final String labelKey, final String value, final int valueColor) {
        drawInfoIcon(context, x, y + 13, icon);
        int textX = x + 34;
        int textWidth = width - 34;
        int labelLines = drawWrappedText(
                context,
                Component.translatable(labelKey),
                textX,
                y,
                textWidth,
                CYAN,
                3
        );
        drawTextClamped(
                context,
                Component.literal(value == null || value.isBlank() ? "-" : value),
                textX,
                y + 11 * labelLines + 3,
                textWidth,
                valueColor
        );
        return y + 38 + (Math.max(0, labelLines - 1) * 11);
    }

    private int drawInfoLineIfFits(
            final GuiGraphicsExtractor context,
            final int x,
            final int y,
            final int width,
            final int bottom,
            final int icon,
            final String labelKey,
            final String value,
            final int valueColor
    ) {
        // A line needs 34 pixels above the bottom; when it lacks them, y comes back unchanged.
        if (y + 34 > bottom) {
            return y;
        }
        return drawInfoLine(context, x, y, width, icon, labelKey, value, valueColor);
    }


    /**
     * Draws the local player into the preview box by the first route that works: reflective render
     * state, reflective quaternion method, then the follow-mouse renderer. Inputs are virtual; the
     * s-prefixed values are the same points in screen pixels, since the entity is drawn with the
     * UI transform lifted.
     */
    private void renderPlayerPreview(
            final GuiGraphicsExtractor context,
            final int centerX,
            final int baseY,
            final float scale,
            final UiScale uiScale
    ) {
        Minecraft client = Minecraft.getInstance();
        // Without a loaded player there is nothing to draw, and the pose stack is left untouched.
        if (client.player == null) {
            return;
        }

        // The model box is 150×190 virtual units times scale, anchored with its bottom centre at
        // (centerX, baseY).
        int width = Math.round(150.0f * scale);
        int height = Math.round(190.0f * scale);
        int left = centerX - width / 2;
        int top = baseY - height;
        int size = Math.round(46.0f * scale);
        int sLeft = Math.round(left * uiScale.scale() + uiScale.offsetX());
        int sTop = Math.round(top * uiScale.scale() + uiScale.offsetY());
        int sRight = Math.round((left + width) * uiScale.scale() + uiScale.offsetX());
        int sBottom = Math.round((top + height) * uiScale.scale() + uiScale.offsetY());
        int sCenterX = Math.round(centerX * uiScale.scale() + uiScale.offsetX());
        int sBaseY = Math.round(baseY * uiScale.scale() + uiScale.offsetY());
        // Kept at least 1 so a tiny scale never passes zero as the entity size.
        int sSize = Math.max(1, Math.round(size * uiScale.scale()));
        // The entity is drawn in real screen coordinates, so the virtual UI transform is lifted and restored afterwards.
        context.pose().popMatrix();
        // Each successful route restores the same translate and scale before returning, so the
        // caller's finally pops a matrix that exists.
        if (this.renderPlayerPreviewWithState(context, sLeft, sTop, sRight, sBottom, sSize)) {
            context.pose().pushMatrix();
            context.pose().translate(uiScale.offsetX(), uiScale.offsetY());
            context.pose().scale(uiScale.scale(), uiScale.scale());
            return;
        }
        if (this.renderPlayerPreviewWithQuaternion(context, sCenterX, sBaseY, sLeft, sTop, sRight, sBottom, sSize)) {
            context.pose().pushMatrix();
            context.pose().translate(uiScale.offsetX(), uiScale.offsetY());
            context.pose().scale(uiScale.scale(), uiScale.scale());
            return;
        }

        // Fallback: emulate the rotation with a fake mouse position for the vanilla follow-mouse renderer.
        float yawOffset = (float) Math.sin(Math.toRadians(this.previewRotation - 90.0f)) * 260.0f;
        // Yaw is faked by moving the mouse sideways: at rotation 180 sin(90°) = 1, so the mouse
        // sits 260 × scale pixels right of centre; at rotation 90 it sits on the centre line.
        float syntheticMouseX = sCenterX + yawOffset * uiScale.scale();
        // 42% down the box, moved by the pitch value in pixels, sets the vertical gaze.
        float syntheticMouseY = sTop + (sBottom - sTop) * 0.42f + this.previewPitch;
        InventoryScreen.extractEntityInInventoryFollowsMouse(
                context,
                sLeft,
                sTop,
                sRight,
                sBottom,
                sSize,
                0.18f,
                syntheticMouseX,
                syntheticMouseY,
                client.player
        );
        // Restores the UI transform as the early returns do.
        context.pose().pushMatrix();
        context.pose().translate(uiScale.offsetX(), uiScale.offsetY());
        context.pose().scale(uiScale.scale(), uiScale.scale());
    }

    /**
     * Gets a render state for the player from a static InventoryScreen method found by shape,
     * clears its own rotations and scale, and draws it with this screen's rotations. Returns false
     * when no such method exists or any reflective or runtime error occurs, letting the caller try
     * the next route.
     */
    private boolean renderPlayerPreviewWithState(
            final GuiGraphicsExtractor context,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int size
    ) {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client.player == null) {
                return false;
            }

            Optional<Method> method = CACHED_STATE_METHOD.get();
            // First use per run performs the search; later calls reuse the cached result,
            // including an empty one.
            if (method == null) {
                method = Optional.ofNullable(findStateMethod(client.player.getClass()));
                // compareAndSet keeps whichever result was stored first if two callers race, and
                // re-reading makes both use that one.
                CACHED_STATE_METHOD.compareAndSet(null, method);
                method = CACHED_STATE_METHOD.get();
            }
            if (method.isEmpty()) {
                return false;
            }

            EntityRenderState state = (EntityRenderState) method.get().invoke(null, client.player);
            if (state instanceof LivingEntityRenderState livingState) {
                // Zeroed so the player's facing in the world does not add to the preview's yaw and
                // pitch.
                livingState.bodyRot = 0.0f;
                livingState.yRot = 0.0f;
                livingState.xRot = 0.0f;
                // Undoes the state's scale so the drawn size depends only on size: a box 3.6 tall
                // at scale 2 becomes 1.8 at scale 1. Skipped for scale 0 to avoid dividing by
                // zero.
                if (livingState.scale != 0.0f) {
                    livingState.boundingBoxWidth /= livingState.scale;
                    livingState.boundingBoxHeight /= livingState.scale;
                    livingState.scale = 1.0f;
                }
            }

            // Offsets the model by half its bounding box height.
            Vector3f translation = new Vector3f(0.0f, state.boundingBoxHeight / 2.0f, 0.0f);
            Quaternionf bodyRotation = this.bodyRotation();
            Quaternionf pitchRotation = new Quaternionf().rotateX((float) Math.toRadians(this.previewPitch));
            context.entity(state, size, translation, bodyRotation, pitchRotation, left, top, right, bottom);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Second route: a static void InventoryScreen method that takes the graphics context,
     * position, size, a translation vector, two quaternions and the player. Any failure, including
     * an argument mismatch, returns false.
     */
    private boolean renderPlayerPreviewWithQuaternion(
            final GuiGraphicsExtractor context,
            final int centerX,
            final int baseY,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int size
    ) {
        try {
            Optional<Method> method = CACHED_QUATERNION_METHOD.get();
            if (method == null) {
                method = Optional.ofNullable(findQuaternionMethod(Minecraft.getInstance().player));
                CACHED_QUATERNION_METHOD.compareAndSet(null, method);
                method = CACHED_QUATERNION_METHOD.get();
            }
            if (method.isEmpty()) {
                return false;
            }

            Method explicit = method.get();
            Quaternionf bodyRotation = this.bodyRotation();
            Quaternionf pitchRotation = new Quaternionf().rotateX((float) Math.toRadians(this.previewPitch));
            // No extra offset is applied on this route.
            org.joml.Vector3f translation = new org.joml.Vector3f(0.0f, 0.0f, 0.0f);
            // Two known signatures: centered (x, y, size) or bounded (left, top, right, bottom, size).
            if (explicit.getParameterCount() == 8) {
                // Eight parameters: context, centre x, base y, size, translation, body rotation,
                // pitch rotation and player.
                explicit.invoke(
                        null,
                        context,
                        (float) centerX,
                        (float) baseY,
                        (float) size,
                        translation,
                        bodyRotation,
                        pitchRotation,
                        Minecraft.getInstance().player
                );
            } else {
                // Ten arguments for the bounded form; a signature matched by findQuaternionMethod
                // with any other layout makes invoke throw, which the catch turns into false.
                explicit.invoke(
                        null,
                        context,
                        left,
                        top,
                        right,
                        bottom,
                        (float) size,
                        translation,
                        bodyRotation,
                        pitchRotation,
                        Minecraft.getInstance().player
                );
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * First static InventoryScreen method taking one parameter the player's class can be passed as
     * and returning an EntityRenderState subtype; getDeclaredMethods lists methods in no fixed
     * order, so with several matches any one may win. setAccessible lets a private match be
     * invoked.
     */
    private static Method findStateMethod(final Class<?> playerClass) {
        for (Method method : InventoryScreen.class.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers())
                    || !EntityRenderState.class.isAssignableFrom(method.getReturnType())
                    || params.length != 1
                    || !params[0].isAssignableFrom(playerClass)) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }
        return null;
    }

    /**
     * Matches a static void InventoryScreen method by its ends: a GuiGraphicsExtractor first,
     * then, counting back from the end, a parameter the player fits, two Quaternionf and a
     * Vector3f, with at least eight parameters in all.
     */
    private static Method findQuaternionMethod(final Object player) {
        if (player == null) {
            return null;
        }
        for (Method method : InventoryScreen.class.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers())
                    || method.getReturnType() != void.class
                    || params.length < 8
                    || params[0] != GuiGraphicsExtractor.class
                    || !params[params.length - 1].isInstance(player)
                    || params[params.length - 2] != Quaternionf.class
                    || params[params.length - 3] != Quaternionf.class
                    || params[params.length - 4] != org.joml.Vector3f.class) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }
        return null;
    }

    /**
     * Composed with JOML's post-multiplying rotate calls: a half turn about Z, then yaw, then
     * pitch. Both reflective routes also pass the same pitch separately as pitchRotation.
     */
    private Quaternionf bodyRotation() {
        return new Quaternionf()
                .rotateZ((float) Math.PI)
                .rotateY((float) Math.toRadians(this.previewRotation))
                .rotateX((float) Math.toRadians(this.previewPitch));
    }

    /**
     * Every clickable button for the active tab in hit-test order: tabs, left column, tab-specific
     * buttons, footer. mouseClicked and renderHoveredTooltip stop at the first rectangle
     * containing the point, so an earlier entry wins where two overlap.
     */
    private List<UiButton> buttons(final Layout layout) {
        List<UiButton> buttons = new ArrayList<>();
        buttons.addAll(this.tabButtons(layout));
        buttons.addAll(this.leftButtons(layout));
        if (this.activeTab == ActiveTab.CAPE) {
            buttons.addAll(this.previewButtons(layout));
        } else if (this.activeTab == ActiveTab.AI) {
            buttons.addAll(this.aiOptionButtons(layout));
            buttons.add(this.aiGenerateButton(layout));
            buttons.add(this.aiRegenerateButton(layout));
            buttons.add(this.aiEditButton(layout));
            buttons.add(this.aiFavoriteButton(layout));
            buttons.addAll(this.libraryApplyButtons(layout, ActiveTab.AI));
        } else if (this.activeTab == ActiveTab.FAVORITES) {
            buttons.add(this.searchButton(layout));
            buttons.add(this.applyCopyPreviewButton(layout));
            buttons.add(this.clearCopyPreviewButton(layout));
            buttons.add(this.favoriteCurrentButton(layout));
            buttons.addAll(this.favoriteRowButtons(layout));
        } else if (this.activeTab == ActiveTab.SLOTS) {
            // Repeats renderSlotsPanel's geometry and offset clamp, so the clickable rows match
            // the drawn rows even when the slot list changed after the last frame.
            int startY = layout.contentY() + 82;
            List<CapeLibraryService.QuickSlot> slots = this.libraryService.quickSlots();
            int limit = Math.min(slots.size(), this.visibleRowCount(layout, startY));
            int maxOffset = Math.max(0, slots.size() - limit);
            // This clamp writes the field, so building the button list can change
            // slotScrollOffset.
            this.slotScrollOffset = clampInt(this.slotScrollOffset, 0, maxOffset);
            for (int index = 0; index < limit; index++) {
                int slot = slots.get(index + this.slotScrollOffset).slot;
                buttons.add(this.slotApplyButton(layout, slot, startY + index * 50));
                buttons.add(this.slotSaveButton(layout, slot, startY + index * 50));
            }
        }
        buttons.addAll(this.footerButtons(layout));
        return buttons;
    }

    /**
     * Four equal tabs centred on the panel with 8 pixel gaps, 24 pixels tall at panelY + 62.
     */
    private List<UiButton> tabButtons(final Layout layout) {
        // Quarter of the panel minus margins, clamped to 104–160: panel 944 gives (944 − 52) / 4 =
        // 223, so 160, and the row starts at 8 + 472 − 332 = 148.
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

    /**
     * Import on top at 46 pixels tall, then four buttons 38 tall spaced by leftButtonStep. With
     * contentY 102 and step 40 the tops are 140, 194, 234, 274 and 314, so the last ends at 352.
     */
    private List<UiButton> leftButtons(final Layout layout) {
        int x = layout.leftX() + 28;
        int y = layout.contentY() + 38;
        int width = layout.leftWidth() - 56;
        int step = this.leftButtonStep(layout);
        List<UiButton> buttons = new ArrayList<>();
        int importHeight = 46;
        buttons.add(new UiButton(new Rect(x, y, width, importHeight), "button.adaptivecapes.import", "tooltip.adaptivecapes.import", ButtonAction.IMPORT, 0, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8, width, ACTION_HEIGHT), "button.adaptivecapes.hide_show_cape", "tooltip.adaptivecapes.toggle_cape", ButtonAction.TOGGLE_VISIBILITY, 1, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8 + step, width, ACTION_HEIGHT), "button.adaptivecapes.edit_cape", "tooltip.adaptivecapes.edit", ButtonAction.EDIT, 2, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8 + step * 2, width, ACTION_HEIGHT), "button.adaptivecapes.reload", "tooltip.adaptivecapes.reload", ButtonAction.RELOAD, 3, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8 + step * 3, width, ACTION_HEIGHT), "button.adaptivecapes.hide_others", "tooltip.adaptivecapes.toggle_others", ButtonAction.TOGGLE_OTHERS_VISIBILITY, 7, true));
        return buttons;
    }

    /**
     * On the favourites tab the button runs from 10 pixels right of the field to 24 inside the
     * centre card's right edge, at least 118 wide; otherwise it spans the width of nickFieldRect
     * 32 pixels below it. It is active only when cloud access is configured and downloads are
     * enabled.
     */
    private UiButton searchButton(final Layout layout) {
        Rect field = this.activeTab == ActiveTab.FAVORITES ? this.copyNickFieldRect(layout) : this.nickFieldRect(layout);
        if (this.activeTab == ActiveTab.FAVORITES) {
            int right = layout.centerX() + layout.centerWidth() - 24;
            int buttonX = field.x() + field.width() + 10;
            return new UiButton(new Rect(buttonX, field.y() - 1, Math.max(118, right - buttonX), ACTION_HEIGHT), "button.adaptivecapes.preview_copy_nick", "tooltip.adaptivecapes.preview_copy_nick", ButtonAction.SEARCH, 4, this.config.hasCloudConfigured() && this.config.cloudDownloadEnabled());
        }
        return new UiButton(new Rect(field.x(), field.y() + 32, field.width(), ACTION_HEIGHT), "button.adaptivecapes.search_use_cape", "tooltip.adaptivecapes.search_use_cape", ButtonAction.SEARCH, 4, this.config.hasCloudConfigured() && this.config.cloudDownloadEnabled());
    }

    /**
     * Apply and clear split the centre width minus 58 (24 margin each side and a 10 gap): centre
     * width 458 gives two buttons 200 wide, the second at centreX + 234.
     */
    private UiButton applyCopyPreviewButton(final Layout layout) {
        Rect field = this.copyNickFieldRect(layout);
        int width = (layout.centerWidth() - 58) / 2;
        return new UiButton(new Rect(layout.centerX() + 24, field.y() + 46, width, ACTION_HEIGHT), "button.adaptivecapes.apply_copy_preview", "tooltip.adaptivecapes.apply_copy_preview", ButtonAction.APPLY_COPY_PREVIEW, 9, this.copyPreview != null);
    }

    private UiButton clearCopyPreviewButton(final Layout layout) {
        Rect field = this.copyNickFieldRect(layout);
        int width = (layout.centerWidth() - 58) / 2;
        return new UiButton(new Rect(layout.centerX() + 34 + width, field.y() + 46, width, ACTION_HEIGHT), "button.adaptivecapes.clear_preview", "tooltip.adaptivecapes.clear_preview", ButtonAction.CLEAR_COPY_PREVIEW, 12, this.copyPreview != null);
    }

    /**
     * Generate and regenerate split the prompt width into two halves with an 8 pixel gap, at the
     * primary offset below the prompt.
     */
    private UiButton aiGenerateButton(final Layout layout) {
        Rect field = this.aiPromptRect(layout);
        int width = (field.width() - 8) / 2;
        return new UiButton(new Rect(field.x(), field.y() + this.aiPrimaryActionOffset(layout), width, ACTION_HEIGHT), "button.adaptivecapes.ai_generate", "tooltip.adaptivecapes.ai_generate", ButtonAction.AI_GENERATE, 5, true);
    }

    private UiButton aiRegenerateButton(final Layout layout) {
        Rect field = this.aiPromptRect(layout);
        int width = (field.width() - 8) / 2;
        return new UiButton(new Rect(field.x() + width + 8, field.y() + this.aiPrimaryActionOffset(layout), width, ACTION_HEIGHT), "button.adaptivecapes.ai_regenerate", "tooltip.adaptivecapes.ai_regenerate", ButtonAction.AI_REGENERATE, 3, true);
    }

    /**
     * Edit and favourite reuse the same halves one row lower, at the secondary offset.
     */
    private UiButton aiEditButton(final Layout layout) {
        Rect field = this.aiPromptRect(layout);
        int width = (field.width() - 8) / 2;
        return new UiButton(new Rect(field.x(), field.y() + this.aiSecondaryActionOffset(layout), width, ACTION_HEIGHT), "button.adaptivecapes.edit", "tooltip.adaptivecapes.edit", ButtonAction.AI_EDIT, 2, true);
    }

    private UiButton aiFavoriteButton(final Layout layout) {
        Rect field = this.aiPromptRect(layout);
        int width = (field.width() - 8) / 2;
        return new UiButton(new Rect(field.x() + width + 8, field.y() + this.aiSecondaryActionOffset(layout), width, ACTION_HEIGHT), "button.adaptivecapes.favorite_current", "tooltip.adaptivecapes.favorite_current", ButtonAction.FAVORITE_CURRENT, 11, true);
    }

    /**
     * Three option buttons across the prompt width, the third taking the remainder: width 410
     * gives 131, 131 and 132, ending at the field's right edge.
     */
    private List<UiButton> aiOptionButtons(final Layout layout) {
        Rect field = this.aiPromptRect(layout);
        int width = Math.max(96, (field.width() - 16) / 3);
        int y = field.y() + this.aiOptionOffset(layout);
        List<UiButton> buttons = new ArrayList<>();
        buttons.add(new UiButton(new Rect(field.x(), y, width, ACTION_HEIGHT), "button.adaptivecapes.ai_style", "tooltip.adaptivecapes.ai_style", ButtonAction.AI_STYLE, 5, true));
        buttons.add(new UiButton(new Rect(field.x() + width + 8, y, width, ACTION_HEIGHT), "button.adaptivecapes.ai_color", "tooltip.adaptivecapes.ai_color", ButtonAction.AI_COLOR, 6, true));
        buttons.add(new UiButton(new Rect(field.x() + (width + 8) * 2, y, Math.max(96, field.width() - (width + 8) * 2), ACTION_HEIGHT), "button.adaptivecapes.ai_quality", "tooltip.adaptivecapes.ai_quality", ButtonAction.AI_QUALITY, 9, true));
        return buttons;
    }

    /**
     * Writes each option's current value in the lower half of its button, 23 pixels below its top,
     * beside the icon area.
     */
    private void drawAiOptionValues(final GuiGraphicsExtractor context, final Layout layout) {
        for (UiButton button : this.aiOptionButtons(layout)) {
            String value = switch (button.action()) {
                case AI_STYLE -> this.aiStyleDisplay();
                case AI_COLOR -> this.aiColorDisplay();
                case AI_QUALITY -> this.aiQualityDisplay();
                default -> "";
            };
            if (!value.isBlank()) {
                drawTextClamped(context, Component.literal(value), button.rect().x() + 54, button.rect().y() + 23, button.rect().width() - 64, 0xFF86EEFF);
            }
        }
    }

    /**
     * Apply buttons for the first three entries in rows 50 apart; AI history starts at
     * aiHistoryRowsY, favourites at contentY + 116.
     */
    private List<UiButton> libraryApplyButtons(final Layout layout, final ActiveTab tab) {
        List<UiButton> buttons = new ArrayList<>();
        List<CapeLibraryService.LibraryEntry> entries = tab == ActiveTab.AI ? this.libraryService.aiHistory() : this.libraryService.favorites();
        int startY = tab == ActiveTab.AI ? this.aiHistoryRowsY(layout) : layout.contentY() + 116;
        int limit = Math.min(Math.min(3, entries.size()), this.visibleRowCount(layout, startY));
        for (int index = 0; index < limit; index++) {
            buttons.add(this.libraryApplyButton(layout, tab, index, startY + index * 50));
        }
        return buttons;
    }

    /**
     * Delete buttons for up to three favourites rows from contentY + 116, at the same pitch as the
     * apply buttons.
     */
    private List<UiButton> libraryDeleteButtons(final Layout layout) {
        List<UiButton> buttons = new ArrayList<>();
        List<CapeLibraryService.LibraryEntry> entries = this.libraryService.favorites();
        int startY = layout.contentY() + 116;
        int limit = Math.min(Math.min(3, entries.size()), this.visibleRowCount(layout, startY));
        for (int index = 0; index < limit; index++) {
            buttons.add(this.libraryDeleteButton(layout, index, startY + index * 50));
        }
        return buttons;
    }

    /**
     * Index 0 and 1 map to their own actions; any other index maps to the third. Favourites
     * buttons sit further left to leave room for delete.
     */
    private UiButton libraryApplyButton(final Layout layout, final ActiveTab tab, final int index, final int rowY) {
        ButtonAction action = tab == ActiveTab.AI
                ? (index == 0 ? ButtonAction.APPLY_AI_1 : index == 1 ? ButtonAction.APPLY_AI_2 : ButtonAction.APPLY_AI_3)
                : (index == 0 ? ButtonAction.APPLY_FAVORITE_1 : index == 1 ? ButtonAction.APPLY_FAVORITE_2 : ButtonAction.APPLY_FAVORITE_3);
        int x = tab == ActiveTab.FAVORITES ? layout.centerX() + layout.centerWidth() - 220 : layout.centerX() + layout.centerWidth() - 134;
        return new UiButton(new Rect(x, rowY + 7, 86, 28), "button.adaptivecapes.apply", "tooltip.adaptivecapes.apply_library", action, 9, true);
    }

    private UiButton libraryDeleteButton(final Layout layout, final int index, final int rowY) {
        // Index 0 and 1 map to their own delete actions; any other index maps to the third.
        ButtonAction action = index == 0 ? ButtonAction.DELETE_FAVORITE_1 : index == 1 ? ButtonAction.DELETE_FAVORITE_2 : ButtonAction.DELETE_FAVORITE_3;
        return new UiButton(new Rect(layout.centerX() + layout.centerWidth() - 126, rowY + 7, 88, 28), "button.adaptivecapes.delete", "tooltip.adaptivecapes.delete_favorite", action, 12, true);
    }


    /**
     * Both buttons are placed from the row's right edge, so they follow the favourites area
     * wherever it lands.
     */
    private UiButton favoriteApplyButton(final int index, final Rect row) {
        ButtonAction action = index == 0 ? ButtonAction.APPLY_FAVORITE_1 : index == 1 ? ButtonAction.APPLY_FAVORITE_2 : ButtonAction.APPLY_FAVORITE_3;
        return new UiButton(new Rect(row.x() + row.width() - 182, row.y() + 7, 86, 28), "button.adaptivecapes.apply", "tooltip.adaptivecapes.apply_library", action, 9, true);
    }

    private UiButton favoriteDeleteButton(final int index, final Rect row) {
        ButtonAction action = index == 0 ? ButtonAction.DELETE_FAVORITE_1 : index == 1 ? ButtonAction.DELETE_FAVORITE_2 : ButtonAction.DELETE_FAVORITE_3;
        return new UiButton(new Rect(row.x() + row.width() - 90, row.y() + 7, 88, 28), "button.adaptivecapes.delete", "tooltip.adaptivecapes.delete_favorite", action, 12, true);
    }

    /**
     * Repeats renderFavoritesSection's geometry (row y = area top + 30 + 50 × index) so the
     * clickable rows match the drawn ones.
     */
    private List<UiButton> favoriteRowButtons(final Layout layout) {
        List<UiButton> buttons = new ArrayList<>();
        Rect area = this.favoritesAreaRect(layout);
        int limit = Math.min(this.favoriteVisibleRows(layout), this.libraryService.favorites().size());
        int rowsY = area.y() + FAVORITES_HEADER_HEIGHT;
        for (int index = 0; index < limit; index++) {
            Rect row = new Rect(area.x(), rowsY + index * 50, area.width(), 42);
            buttons.add(this.favoriteApplyButton(index, row));
            buttons.add(this.favoriteDeleteButton(index, row));
        }
        return buttons;
    }

    /**
     * Slot numbers 1 to 4 map to their own action; any other number falls to slot 5.
     */
    private UiButton slotApplyButton(final Layout layout, final int slot, final int rowY) {
        ButtonAction action = switch (slot) {
            case 1 -> ButtonAction.SLOT_APPLY_1;
            case 2 -> ButtonAction.SLOT_APPLY_2;
            case 3 -> ButtonAction.SLOT_APPLY_3;
            case 4 -> ButtonAction.SLOT_APPLY_4;
            default -> ButtonAction.SLOT_APPLY_5;
        };
        return new UiButton(new Rect(layout.centerX() + layout.centerWidth() - 224, rowY + 7, 88, 28), "button.adaptivecapes.apply", "tooltip.adaptivecapes.apply_slot", action, 9, true);
    }

    private UiButton slotSaveButton(final Layout layout, final int slot, final int rowY) {
        ButtonAction action = switch (slot) {
            case 1 -> ButtonAction.SLOT_SAVE_1;
            case 2 -> ButtonAction.SLOT_SAVE_2;
            case 3 -> ButtonAction.SLOT_SAVE_3;
            case 4 -> ButtonAction.SLOT_SAVE_4;
            default -> ButtonAction.SLOT_SAVE_5;
        };
        return new UiButton(new Rect(layout.centerX() + layout.centerWidth() - 128, rowY + 7, 90, 28), "button.adaptivecapes.replace", "tooltip.adaptivecapes.save_slot", action, 3, true);
    }

    /**
     * Two icon buttons stacked 46 pixels apart at the preview area's top-left corner, inside the
     * area itself.
     */
    private List<UiButton> previewButtons(final Layout layout) {
        Rect area = this.previewArea(layout);
        int x = area.x() + 14;
        int y = area.y() + 18;
        List<UiButton> buttons = new ArrayList<>();
        buttons.add(new UiButton(new Rect(x, y, 38, 34), "button.adaptivecapes.center_view", "tooltip.adaptivecapes.center_view", ButtonAction.CENTER_VIEW, 5, true));
        buttons.add(new UiButton(new Rect(x, y + 46, 38, 34), "button.adaptivecapes.reset_view", "tooltip.adaptivecapes.reset_view", ButtonAction.RESET_VIEW, 6, true));
        return buttons;
    }

    /**
     * Done sits 14 pixels in from the panel's right edge and Save 16 pixels to its left, both a
     * seventh of the panel wide clamped to 118–180: panel 944 gives 134 each, Done at x 804 and
     * Save at 654.
     */
    private List<UiButton> footerButtons(final Layout layout) {
        int y = layout.footerY() + 26;
        int buttonHeight = ACTION_HEIGHT;
        int doneWidth = Math.min(180, Math.max(118, layout.panelWidth() / 7));
        int saveWidth = doneWidth;
        int doneX = layout.panelX() + layout.panelWidth() - PANEL_PAD - doneWidth;
        int saveX = doneX - 16 - saveWidth;

        List<UiButton> buttons = new ArrayList<>();
        buttons.add(new UiButton(new Rect(saveX, y, saveWidth, buttonHeight), "button.adaptivecapes.save", "tooltip.adaptivecapes.save", ButtonAction.SAVE, 9, true));
        buttons.add(new UiButton(new Rect(doneX, y, doneWidth, buttonHeight), "button.adaptivecapes.done", "tooltip.adaptivecapes.done", ButtonAction.DONE, 10, true));
        return buttons;
    }


    /**
     * Nick field inside the left column's copy section, 14 pixels in from each side and 32 below
     * its top.
     */
    private Rect nickFieldRect(final Layout layout) {
        Rect copy = copySectionRect(layout);
        return new Rect(copy.x() + 14, copy.y() + 32, copy.width() - 28, 24);
    }

    /**
     * Prompt field across the centre column, 78 below contentY when compact and 90 otherwise.
     */
    private Rect aiPromptRect(final Layout layout) {
        return new Rect(layout.centerX() + 24, layout.contentY() + (compactContent(layout) ? 78 : 90), layout.centerWidth() - 48, 24);
    }

    /**
     * Field narrowed to leave room for the search button on its right: centre width 458 gives
     * content 410, button 118 and field 282, at contentY + 74 when compact.
     */
    private Rect copyNickFieldRect(final Layout layout) {
        int contentWidth = layout.centerWidth() - 48;
        int buttonWidth = Math.min(166, Math.max(118, contentWidth / 4));
        int fieldWidth = Math.max(140, contentWidth - buttonWidth - 10);
        return new Rect(layout.centerX() + 24, layout.contentY() + (compactContent(layout) ? 74 : 86), fieldWidth, 24);
    }

    /**
     * Section under the left buttons, at most 132 tall and ending 16 above the content bottom.
     * With the last button ending at 352 and the content ending at 414, y is 368 and height only
     * 30.
     */
    private Rect copySectionRect(final Layout layout) {
        int x = layout.leftX() + 24;
        int maxBottom = layout.contentY() + layout.contentHeight() - 16;
        int minY = this.leftButtons(layout).stream()
                .mapToInt(button -> button.rect().y() + button.rect().height())
                .max()
                .orElse(layout.contentY() + 38) + 16;
        int preferredHeight = 132;
        int y = Math.max(minY, maxBottom - preferredHeight);
        // Zero height when the buttons already reach the bottom limit.
        int height = maxBottom <= y ? 0 : Math.min(preferredHeight, maxBottom - y);
        return new Rect(x, y, layout.leftWidth() - 48, height);
    }

    /**
     * Region 86 pixels below the nick field, at least 42 tall even when the content ends sooner.
     */
    private Rect copyHintRect(final Layout layout) {
        Rect field = this.nickFieldRect(layout);
        return new Rect(field.x(), field.y() + 86, field.width(), Math.max(42, layout.contentY() + layout.contentHeight() - field.y() - 104));
    }

    /**
     * A copy section shorter than 96 pixels counts as not ready.
     */
    private boolean copySectionReady(final Layout layout) {
        return copySectionRect(layout).height() >= 96;
    }

    /**
     * Preview box 18 pixels in from the centre card's sides and 58 below contentY, with 116
     * removed from the height for the header and zoom bar but never under 88: content height 312
     * gives 196.
     */
    private Rect previewArea(final Layout layout) {
        return new Rect(
                layout.centerX() + 18,
                layout.contentY() + 58,
                layout.centerWidth() - 36,
                Math.max(88, layout.contentHeight() - 116)
        );
    }

    /**
     * Bar 38 tall with its top 54 above the content bottom, 4 pixels below where previewArea ends
     * when that area is not held at its minimum.
     */
    private Rect zoomBarRect(final Layout layout) {
        return new Rect(layout.centerX() + 18, layout.contentY() + layout.contentHeight() - 54, layout.centerWidth() - 36, 38);
    }

    /**
     * The whole centre card; the slot list scrolls whenever the mouse is anywhere over it.
     */
    private Rect centerContentRect(final Layout layout) {
        return new Rect(layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight());
    }

    /**
     * Width left for the cards between the panel's left padding and the Save button, less 24,
     * capped at 560. Panel 944: Save at 654, available 654 − 22 − 24 = 608, so 560.
     */
    private int footerCardsTotalWidth(final Layout layout) {
        int doneWidth = Math.min(180, Math.max(118, layout.panelWidth() / 7));
        int doneX = layout.panelX() + layout.panelWidth() - PANEL_PAD - doneWidth;
        int saveX = doneX - 16 - doneWidth;
        int available = Math.max(0, saveX - (layout.panelX() + PANEL_PAD) - 24);
        return Math.min(FOOTER_CARD_MAX_TOTAL_WIDTH, available);
    }

    /**
     * 560 is at least 420, so the wide example shows both cards.
     */
    private boolean footerHasHomepageCard(final Layout layout) {
        return footerCardsTotalWidth(layout) >= FOOTER_CARD_MIN_SPLIT_WIDTH;
    }

    private Rect sponsorCard(final Layout layout) {
        int total = footerCardsTotalWidth(layout);
        // Two cards split the total minus the gap: (560 − 12) / 2 = 274 each.
        int width = footerHasHomepageCard(layout) ? (total - FOOTER_CARD_GAP) / 2 : total;
        // A card narrower than 120 pixels is not drawn, so it gets no area to click or hover.
        return new Rect(layout.panelX() + PANEL_PAD, layout.footerY() + 18, width < 120 ? 0 : width, 58);
    }

    /**
     * Without a homepage card this returns an empty rectangle at the sponsor card's right edge;
     * callers also check footerHasHomepageCard first.
     */
    private Rect homepageCard(final Layout layout) {
        Rect sponsor = sponsorCard(layout);
        if (!footerHasHomepageCard(layout)) {
            return new Rect(sponsor.x() + sponsor.width(), sponsor.y(), 0, 0);
        }
        return new Rect(sponsor.x() + sponsor.width() + FOOTER_CARD_GAP, sponsor.y(), sponsor.width(), sponsor.height());
    }

    /**
     * Content under 340 pixels tall switches to tighter vertical offsets in the AI and nick tabs
     * and a lower preview scale floor.
     */
    private boolean compactContent(final Layout layout) {
        return layout.contentHeight() < 340;
    }

    /**
     * Rows of 42 at a pitch of 50 need 50n − 8 pixels, hence the +8: from 184 to a bottom of 396
     * there is room for (212 + 8) / 50 = 4 rows.
     */
    private int visibleRowCount(final Layout layout, final int startY) {
        int bottom = layout.contentY() + layout.contentHeight() - 18;
        return Math.max(0, (bottom - startY + 8) / 50);
    }

    /**
     * Tighter spacing of the left buttons when content is under 360 tall.
     */
    private int leftButtonStep(final Layout layout) {
        return layout.contentHeight() < 360 ? 40 : 44;
    }

    /**
     * Vertical offsets from the prompt top for the option row, the generate row and the edit row,
     * each smaller in compact layouts.
     */
    private int aiOptionOffset(final Layout layout) {
        return compactContent(layout) ? 30 : 34;
    }

    private int aiPrimaryActionOffset(final Layout layout) {
        return compactContent(layout) ? 76 : 98;
    }

    private int aiSecondaryActionOffset(final Layout layout) {
        return compactContent(layout) ? 116 : 142;
    }

    /**
     * Label goes 16 below the edit row but never lower than 74 above the content bottom: compact,
     * with prompt y 180, 180 + 116 + 54 = 350 exceeds 414 − 74 = 340, so 340.
     */
    private int aiHistoryLabelY(final Layout layout) {
        Rect field = this.aiPromptRect(layout);
        int desired = field.y() + this.aiSecondaryActionOffset(layout) + ACTION_HEIGHT + 16;
        int max = layout.contentY() + layout.contentHeight() - 74;
        return Math.min(desired, max);
    }

    /**
     * History rows begin 24 below their label.
     */
    private int aiHistoryRowsY(final Layout layout) {
        return this.aiHistoryLabelY(layout) + 24;
    }

    /**
     * Standard button: background and border chosen with inactive first, then primary, then hover;
     * a thin divider at 40 pixels splits the icon area from the label at x + 54.
     */
    private void drawButton(
            final GuiGraphicsExtractor context,
            final UiButton button,
            final int mouseX,
            final int mouseY,
            final boolean primary
    ) {
        Rect rect = button.rect();
        // Hover never applies to an inactive button, so it keeps its dimmed look under the mouse.
        boolean hover = button.active() && rect.contains(mouseX, mouseY);
        int fill = !button.active() ? 0x66101820
                : primary ? 0xCC027F9B
                : hover ? 0xBB1B3644
                : 0x99152029;

        int border = !button.active() ? 0x445A6A76
                : primary ? CYAN
                : hover ? 0xDD25D8FF
                : 0x775A6A76;
        drawRoundedRect(context, rect.x(), rect.y(), rect.width(), rect.height(), 5, fill);
        drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), border);

        // Vertical divider 40 pixels from the left between icon and label.
        context.fill(rect.x() + 40, rect.y() + 1, rect.x() + 41, rect.y() + rect.height() - 1, 0x224A6676);

        // A texture icon replaces the drawn shape for the actions iconTextureFor knows.
        Identifier icon = this.iconTextureFor(button.action());
        if (icon != null) {
	            int size = 20;
	            int cx = rect.x() + 20;
	            int cy = rect.y() + rect.height() / 2;
	            // The set's add returns true only the first time for each action, so placement is
	            // logged once per action per run.
	            if (ICON_DEBUG_LOGGED.add(button.action())) {
                com.zenvevio.AdaptiveCapes.LOGGER.info(
                        "[AdaptiveCapes][ICON DEBUG] action={}, icon={}, rect=({},{},{},{}), blitXY=({},{}), size={}",
                        button.action(),
                        icon,
                        rect.x(),
                        rect.y(),
                        rect.width(),
                        rect.height(),
                        cx - size / 2,
                        cy - size / 2,
                        size
                );
	            }
	            // The texture is drawn 20×20 centred on (x + 20, vertical middle), stretched over
	            // its full 0–1 range.
	            context.blit(icon, cx - size / 2, cy - size / 2, size, size, 0f, 0f, 1f, 1f);
        } else {
            // No texture: a drawn shape picked by the button's icon number, dimmed when inactive.
            drawActionIcon(context, rect.x() + 20, rect.y() + rect.height() / 2, button.icon(), button.active() ? 0xFFE9F9FF : 0xFF7A858C);
        }
        int color = button.active() ? 0xFFF4F8FB : 0xFF8A949C;
        drawTextClamped(context, Component.translatable(button.labelKey()), rect.x() + 54, rect.y() + rect.height() / 2 - 4, rect.width() - 64, color);
	    }

				    /**
				     * Thread-safe set of actions whose icon placement has already been logged.
				     */
				    private static final java.util.Set<ButtonAction> ICON_DEBUG_LOGGED = java.util.concurrent.ConcurrentHashMap.newKeySet();

	    /**
	     * Textures in the mod's namespace under textures/gui/icons, looked up by iconTextureFor
	     * and drawFooterCard.
	     */
	    private static final Identifier ICON_IMPORT = Identifier.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/import.png");

	    private static final Identifier ICON_HIDE_SHOW = Identifier.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/hide_show.png");

	    private static final Identifier ICON_HIDE_SHOW_OFF = Identifier.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/hide_show_off.png");

	    private static final Identifier ICON_EDIT = Identifier.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/edit.png");

	    private static final Identifier ICON_RELOAD = Identifier.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/reload.png");

	    private static final Identifier ICON_HIDE_OTHERS = Identifier.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/hide_others.png");


	    private static final Identifier ICON_CLOUD = Identifier.fromNamespaceAndPath("adaptivecapes", "textures/gui/icons/cloud.png");


			    /**
			     * Five left-column actions have textures, the visibility toggle choosing between
			     * two by the current setting; all others get null and the drawn fallback.
			     */
			    private Identifier iconTextureFor(final ButtonAction action) {
				        return switch (action) {
					            case IMPORT -> ICON_IMPORT;
					            case TOGGLE_VISIBILITY -> this.config.capeVisible() ? ICON_HIDE_SHOW : ICON_HIDE_SHOW_OFF;
					            case TOGGLE_OTHERS_VISIBILITY -> ICON_HIDE_OTHERS;
					            case EDIT -> ICON_EDIT;
					            case RELOAD -> ICON_RELOAD;
					            default -> null;
					        };
					    }

			    /**
			     * A tab looks selected when its action matches activeTab; actions that are not
			     * tabs are never selected.
			     */
			    private void drawTabButton(final GuiGraphicsExtractor context, final UiButton button) {
        Rect rect = button.rect();
        boolean selected = switch (button.action()) {
            case TAB_CAPE -> this.activeTab == ActiveTab.CAPE;
            case TAB_AI -> this.activeTab == ActiveTab.AI;
            case TAB_FAVORITES -> this.activeTab == ActiveTab.FAVORITES;
            case TAB_SLOTS -> this.activeTab == ActiveTab.SLOTS;
            default -> false;
        };
        drawRoundedRect(context, rect.x(), rect.y(), rect.width(), rect.height(), 4, selected ? 0xCC0A7890 : 0x66101820);
        drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), selected ? CYAN : 0x445A6A76);
        drawTextClamped(context, Component.translatable(button.labelKey()), rect.x() + 8, rect.y() + 6, rect.width() - 16, selected ? 0xFFFFFFFF : 0xFFBFD8E8);
    }

    /**
     * Has no inactive style: hover alone changes colour, and the icon is centred in the button.
     */
    private void drawIconOnlyButton(final GuiGraphicsExtractor context, final UiButton button, final int mouseX, final int mouseY) {
        Rect rect = button.rect();
        boolean hover = rect.contains(mouseX, mouseY);
        drawRoundedRect(context, rect.x(), rect.y(), rect.width(), rect.height(), 5, hover ? 0xBB143646 : 0x99101820);
        drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), hover ? 0xDD25D8FF : 0x665A6A76);
        drawActionIcon(context, rect.x() + rect.width() / 2, rect.y() + rect.height() / 2, button.icon(), 0xFF86EEFF);
    }

    /**
     * Same priority as mouseClicked: the first button under the mouse, then the sponsor card, then
     * the homepage card when shown.
     */
    private void renderHoveredTooltip(final GuiGraphicsExtractor context, final Layout layout, final int mouseX, final int mouseY) {
        for (UiButton button : this.buttons(layout)) {
            if (button.rect().contains(mouseX, mouseY)) {
                context.setTooltipForNextFrame(
                        this.font,
                        Component.translatable(button.tooltipKey()),
                        mouseX,
                        mouseY
                );
                return;
            }
        }
        if (this.sponsorCard(layout).contains(mouseX, mouseY)) {
            context.setTooltipForNextFrame(this.font, Component.translatable("tooltip.adaptivecapes.sponsor"), mouseX, mouseY);
            return;
        }
        if (this.footerHasHomepageCard(layout) && this.homepageCard(layout).contains(mouseX, mouseY)) {
            context.setTooltipForNextFrame(this.font, Component.translatable("tooltip.adaptivecapes.homepage"), mouseX, mouseY);
        }
    }

    /**
     * Vertical gradient, then a faint floor grid from 72 to 18 pixels above the bottom, lines
     * every 22 pixels across and every 12 down, 12 in from each side.
     */
    private void drawPreviewDepth(final GuiGraphicsExtractor context, final Rect area) {
        context.fillGradient(area.x(), area.y(), area.x() + area.width(), area.y() + area.height(), 0x77050A0F, 0xAA09131A);
        int horizon = area.y() + area.height() - 72;
        for (int x = area.x() + 12; x < area.x() + area.width() - 12; x += 22) {
            context.fill(x, horizon, x + 1, area.y() + area.height() - 18, 0x1225D8FF);
        }
        for (int y = horizon; y < area.y() + area.height() - 18; y += 12) {
            context.fill(area.x() + 12, y, area.x() + area.width() - 12, y + 1, 0x1225D8FF);
        }
    }

    private void drawPreviewPlatform(final GuiGraphicsExtractor context, final Rect area) {
        int cx = area.x() + area.width() / 2;
        int baseY = area.y() + area.height() - 54;
        int half = Math.min(150, area.width() / 4);
        context.fill(cx - half, baseY, cx + half, baseY + 1, 0xAA25D8FF);
        context.fill(cx - half + 16, baseY + 8, cx + half - 16, baseY + 10, 0x333BD9FF);
        context.fill(cx - 1, baseY - 54, cx + 1, baseY + 26, 0x2225D8FF);
    }

    /**
     * Faint lines every 64 pixels starting 24 in from the panel's top-left.
     */
    private void drawSubtleGrid(final GuiGraphicsExtractor context, final int x, final int y, final int width, final int height) {
        for (int lineX = x + 24; lineX < x + width; lineX += 64) {
            context.fill(lineX, y + 1, lineX + 1, y + height - 1, 0x0500D7FF);
        }
        for (int lineY = y + 24; lineY < y + height; lineY += 64) {
            context.fill(x + 1, lineY, x + width - 1, lineY + 1, 0x0500D7FF);
        }
    }

    /**
     * Card background, a 4 pixel accent strip on the left, a highlight line along the top, border,
     * and the translated title at (x + 22, y + 16).
     */
    private void drawCard(
            final GuiGraphicsExtractor context,
            final int x,
            final int y,
            final int width,
            final int height,
            final String titleKey,
            final int accentColor
    ) {
        drawRoundedRect(context, x, y, width, height, 7, 0xCC0D141B);
        context.fill(x + 1, y + 6, x + 5, y + height - 6, accentColor);
        context.fill(x + 5, y + 1, x + width - 6, y + 2, 0x223BD9FF);
        drawBorder(context, x, y, width, height, 0x665A6A76);
        drawTextClamped(context, Component.translatable(titleKey), x + 22, y + 16, width - 44, 0xFFFFFFFF);
    }

    /**
     * Truncates the text's plain string to maxWidth with ellipsis and draws it with a shadow;
     * styling inside the component is lost because it is rebuilt as a literal.
     */
    private void drawTextClamped(
            final GuiGraphicsExtractor context,
            final Component text,
            final int x,
            final int y,
            final int maxWidth,
            final int color
    ) {
        context.text(this.font, Component.literal(this.ellipsis(text.getString(), maxWidth)), x, y, color, true);
	}

    /**
     * Centres by subtracting half the measured width from centerX.
     */
    private void drawCenteredText(final GuiGraphicsExtractor context, final Component text, final int centerX, final int y, final int color) {
        context.text(this.font, text, centerX - this.font.width(text) / 2, y, color, true);
    }

    /**
     * Greedy word wrap on single spaces, 11 pixels per line, stopping at maxLines and returning
     * the lines used (at least 1). A word too wide for a line is placed alone and cut by
     * drawTextClamped. With width 100, maxLines 2 and three words of 60 plus 4 per space, "a b"
     * (124) overflows, so "a" is drawn; "b c" overflows, so "b" is drawn, the limit is reached and
     * "c" is dropped.
     */
    private int drawWrappedText(
            final GuiGraphicsExtractor context,
            final Component text,
            final int x,
            final int y,
            final int maxWidth,
            final int color,
            final int maxLines
    ) {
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
        // Returns 1 even for empty text, so callers always step down at least one line.
        return Math.max(1, lineIndex);
    }

    /**
     * Largest size that keeps the aspect ratio, centred in bounds: 64×32 inside 169×80 scales by
     * min(2.64, 2.5) = 2.5 to 160×80 at x offset 4.
     */
    private Rect fitImageRect(final BufferedImage image, final Rect bounds) {
        int imageWidth = Math.max(1, image.getWidth());
        int imageHeight = Math.max(1, image.getHeight());
        double scale = Math.min((double) bounds.width() / imageWidth, (double) bounds.height() / imageHeight);
        int width = Math.max(1, (int) Math.round(imageWidth * scale));
        int height = Math.max(1, (int) Math.round(imageHeight * scale));
        return new Rect(
                bounds.x() + (bounds.width() - width) / 2,
                bounds.y() + (bounds.height() - height) / 2,
                width,
                height
        );
    }

    /**
     * Nearest-neighbour draw with one fill per sample, at most 160 samples per axis: a 512×256
     * image in a 160×80 rectangle reads every 3.2th source pixel, while a 64×32 image in the same
     * rectangle fills blocks about 2.5 pixels wide.
     */
    private void drawSampledImage(final GuiGraphicsExtractor context, final BufferedImage image, final Rect rect) {
        int sampleWidth = Math.max(1, Math.min(160, Math.min(image.getWidth(), rect.width())));
        int sampleHeight = Math.max(1, Math.min(160, Math.min(image.getHeight(), rect.height())));
        for (int y = 0; y < sampleHeight; y++) {
            int y1 = rect.y() + y * rect.height() / sampleHeight;
            int y2 = rect.y() + (y + 1) * rect.height() / sampleHeight;
            int sourceY = y * image.getHeight() / sampleHeight;
            for (int x = 0; x < sampleWidth; x++) {
                int color = image.getRGB(x * image.getWidth() / sampleWidth, sourceY);
                // Fully transparent pixels are skipped so the box background shows through.
                if ((color >>> 24) == 0) {
                    continue;
                }
                int x1 = rect.x() + x * rect.width() / sampleWidth;
                int x2 = rect.x() + (x + 1) * rect.width() / sampleWidth;
                // Each block is at least 1 pixel wide and tall even when the rectangle is smaller
                // than the sample grid.
                context.fill(x1, y1, Math.max(x1 + 1, x2), Math.max(y1 + 1, y2), color);
            }
        }
    }

    /**
     * Three overlapping translucent bands, wider and thinner to narrower and taller, which darken
     * towards the middle.
     */
    private void drawSoftShadow(final GuiGraphicsExtractor context, final int centerX, final int centerY, final int radius) {
        context.fill(centerX - radius, centerY - 2, centerX + radius, centerY + 2, 0x44000000);
        context.fill(centerX - radius * 3 / 4, centerY - 5, centerX + radius * 3 / 4, centerY + 5, 0x33000000);
        context.fill(centerX - radius / 2, centerY - 8, centerX + radius / 2, centerY + 8, 0x22000000);
    }

    /**
     * Cuts text one character at a time until the next character plus "..." would exceed maxWidth.
     * If "..." is 9 wide and letters 6, a 30 pixel limit keeps three letters (18 + 9 = 27; a
     * fourth makes 33); when even "..." alone is too wide, only "..." is returned. Null becomes
     * "".
     */
    private String ellipsis(final String text, final int maxWidth) {
        String safe = text == null ? "" : text;
        if (this.font.width(safe) <= maxWidth) {
            return safe;
        }
        String suffix = "...";
        int suffixWidth = this.font.width(suffix);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < safe.length(); index++) {
            char character = safe.charAt(index);
            if (this.font.width(builder.toString() + character) + suffixWidth > maxWidth) {
                break;
            }
            builder.append(character);
        }
        return builder + suffix;
    }

    /**
     * Small shapes centred on (cx, cy) built from fills and borders; icon numbers without a case,
     * such as 10, 11 and 12 used by some buttons, fall to the default shape.
     */
    private void drawActionIcon(final GuiGraphicsExtractor context, final int cx, final int cy, final int icon, final int color) {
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

    /**
     * Icons for the info column, drawn with a fixed colour 8 pixels right of x; 5 and 6 share the
     * cloud shape, and 0 with any unlisted number uses the default.
     */
    private void drawInfoIcon(final GuiGraphicsExtractor context, final int x, final int y, final int icon) {
        int color = 0xFFE9F9FF;
        int cx = x + 8;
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
                context.fill(cx - 1, y - 6, cx + 1, y, color);
                context.fill(cx + 2, y - 1, cx + 6, y + 2, color);
            }
            case 4 -> {
                context.fill(cx - 8, y - 2, cx, y + 7, color);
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

    /**
     * Three stacked fills, widest at the bottom, centred on (cx, cy).
     */
    private void drawCloudIcon(final GuiGraphicsExtractor context, final int cx, final int cy, final int color) {
        context.fill(cx - 11, cy, cx + 11, cy + 5, color);
        context.fill(cx - 7, cy - 5, cx + 7, cy, color);
        context.fill(cx - 3, cy - 9, cx + 4, cy - 5, color);
    }

    /**
     * Square outline with two short bars inside it, centred on (cx, cy).
     */
    private void drawSmallInfoIcon(final GuiGraphicsExtractor context, final int cx, final int cy, final int color) {
        drawBorder(context, cx - 7, cy - 7, 14, 14, color);
        context.fill(cx, cy - 4, cx + 2, cy - 2, color);
        context.fill(cx, cy, cx + 2, cy + 5, color);
    }

    /**
     * Two 4 pixel bars 16 tall either side of cx.
     */
    private void drawPauseIcon(final GuiGraphicsExtractor context, final int cx, final int cy, final int color) {
        context.fill(cx - 6, cy - 8, cx - 2, cy + 8, color);
        context.fill(cx + 2, cy - 8, cx + 6, cy + 8, color);
    }

    /**
     * A cross of two rectangles plus four corner squares inset by 2, which leaves a 2 pixel notch
     * along each corner's outer edges: for radius 5 at the origin, pixels x 0–1 at y 0–4 stay
     * empty. Translucent colours look darker where the pieces overlap.
     */
    private void drawRoundedRect(final GuiGraphicsExtractor context, final int x, final int y, final int width, final int height, final int radius, final int color) {
        context.fill(x + radius, y, x + width - radius, y + height, color);
        context.fill(x, y + radius, x + width, y + height - radius, color);
        context.fill(x + 2, y + 2, x + radius, y + radius, color);
        context.fill(x + width - radius, y + 2, x + width - 2, y + radius, color);
        context.fill(x + 2, y + height - radius, x + radius, y + height - 2, color);
        context.fill(x + width - radius, y + height - radius, x + width - 2, y + height - 2, color);
    }

    /**
     * One-pixel lines on all four edges inside the given rectangle; corners are filled twice.
     */
    private static void drawBorder(final GuiGraphicsExtractor context, final int x, final int y, final int width, final int height, final int color) {
        context.fill(x, y, x + width, y + 1, color);
        context.fill(x, y + height - 1, x + width, y + height, color);
        context.fill(x, y, x + 1, y + height, color);
        context.fill(x + width - 1, y, x + width, y + height, color);
	    }

			    /**
			     * Remembers the nick, drops any previous preview, and starts a lookup whose result
			     * arrives in setCopyPreview and whose messages go to showStatus; the returned text
			     * is shown as LOADING meanwhile.
			     */
			    private void previewCapeByNick() {
			        Minecraft client = Minecraft.getInstance();
			        String username = this.playerNameField == null ? this.playerNameText : this.playerNameField.getValue();
			        this.libraryService.rememberNick(username);
			        this.clearCopyPreviewImage();
			        this.copyPreview = null;
			        this.statusMessage = this.cloudSyncService.previewCapeByPlayerName(username, client, this::setCopyPreview, this::showStatus);
			        this.statusType = StatusType.LOADING;
		        this.showOverlay(this.statusMessage);
			    }

				    /**
				     * Results arriving after the user has left this screen are ignored. The old
				     * images are released before the new preview is stored; frames are decoded
				     * only for an animated preview with originalBytes present, otherwise the list
				     * stays empty from the clear.
				     */
				    private void setCopyPreview(final CapeCloudSyncService.CopyCapePreview preview) {
				        if (Minecraft.getInstance().screen != this) return;
				        this.clearCopyPreviewImage();
				        this.copyPreview = preview;
				        this.copyPreviewImage = this.decodeCopyPreview(preview);
				        if (preview.animated() && preview.originalBytes() != null && preview.originalBytes().length > 0) {
				            this.copyPreviewFrames = this.capeTextureManager.decodeCloudOriginalPreviewFrames(preview.originalBytes(), preview.originalFileName());
				        }
				        // Setting the next frame time to now makes the first render advance the
				        // frame index at once.
				        this.nextCopyPreviewFrameAtMillis = System.currentTimeMillis();
				    }

				    /**
				     * Decodes originalBytes when present and non-empty, otherwise renderBytes.
				     */
				    private BufferedImage decodeCopyPreview(final CapeCloudSyncService.CopyCapePreview preview) {
				        if (preview.originalBytes() != null && preview.originalBytes().length > 0) {
				            return this.capeTextureManager.decodeCloudOriginalPreview(preview.originalBytes(), preview.originalFileName());
				        }
				        return this.capeTextureManager.decodeCloudRenderPreview(preview.renderBytes());
				    }

				    /**
				     * With nothing loaded this only reports the empty-preview message; otherwise
				     * the cloud service applies the stored preview.
				     */
				    private void applyCopyPreview() {
				        if (this.copyPreview == null) {
				            this.showStatus(tr("label.adaptivecapes.copy_preview_empty"));
				            return;
				        }
				        this.showStatus(this.cloudSyncService.applyCopyCapePreview(this.copyPreview, Minecraft.getInstance()));
				    }

				    /**
				     * Releases the preview and its images and resets the status to ready.
				     */
				    private void clearCopyPreview() {
				        this.copyPreview = null;
				        this.clearCopyPreviewImage();
				        this.showStatus(tr("message.adaptivecapes.ready"));
				    }

				    /**
				     * flush releases resources held by each BufferedImage; the frame list is then
				     * replaced with an empty list and the index reset to 0.
				     */
				    private void clearCopyPreviewImage() {
				        if (this.copyPreviewImage != null) {
				            this.copyPreviewImage.flush();
				            this.copyPreviewImage = null;
				        }
				        for (CapeTextureManager.CloudPreviewFrame frame : this.copyPreviewFrames) {
				            frame.art().flush();
				        }
				        this.copyPreviewFrames = List.of();
				        this.copyPreviewFrameIndex = 0;
				    }

			    /**
			     * Reads the prompt from the live field when present, else the saved text, and
			     * starts generation with the current option values; the returned text is shown as
			     * LOADING until the callback reports.
			     */
			    private void generateAiCape() {
			        Minecraft client = Minecraft.getInstance();
			        String prompt = this.aiPromptField == null ? this.aiPromptText : this.aiPromptField.getValue();
			        this.statusMessage = this.libraryService.generateAiCape(prompt, this.currentAiStyle(), this.currentAiColor(), this.currentAiQuality(), client, this::showStatus);
			        this.statusType = StatusType.LOADING;
			        this.showOverlay(this.statusMessage);
			    }

			    /**
			     * floorMod keeps the index in range even if it were negative: −1 maps to the last
			     * style.
			     */
			    private String currentAiStyle() {
			        return AI_STYLES[Math.floorMod(this.aiStyleIndex, AI_STYLES.length)];
			    }

			    private String currentAiColor() {
			        return AI_COLORS[Math.floorMod(this.aiColorIndex, AI_COLORS.length)];
			    }

			    private String currentAiQuality() {
			        return AI_QUALITIES[Math.floorMod(this.aiQualityIndex, AI_QUALITIES.length)];
			    }

				    /**
				     * Display text from the translation key for the current option value.
				     */
				    private String aiStyleDisplay() {
				        return Component.translatable("value.adaptivecapes.ai_style." + this.currentAiStyle()).getString();
				    }

				    private String aiColorDisplay() {
				        return Component.translatable("value.adaptivecapes.ai_color." + this.currentAiColor()).getString();
				    }

				    private String aiQualityDisplay() {
				        return Component.translatable("value.adaptivecapes.ai_quality." + this.currentAiQuality()).getString();
				    }

			    /**
			     * Entries beyond the current list (it may have shrunk since the frame was drawn)
			     * only report an empty library.
			     */
			    private void applyFavorite(final int index) {
			        List<CapeLibraryService.LibraryEntry> entries = this.libraryService.favorites();
			        if (index >= entries.size()) {
			            this.showStatus(tr("message.adaptivecapes.library_empty"));
		            return;
		        }
			        this.showStatus(this.libraryService.applyEntry(entries.get(index).id, Minecraft.getInstance()));
			    }

			    /**
			     * Deletes by entry id, with the same out-of-range guard as apply.
			     */
			    private void deleteFavorite(final int index) {
			        List<CapeLibraryService.LibraryEntry> entries = this.libraryService.favorites();
			        if (index >= entries.size()) {
			            this.showStatus(tr("message.adaptivecapes.library_empty"));
		            return;
		        }
			        this.showStatus(this.libraryService.deleteEntry(entries.get(index).id));
			    }

			    /**
			     * Same as applyFavorite but over the AI history list.
			     */
			    private void applyAiHistory(final int index) {
			        List<CapeLibraryService.LibraryEntry> entries = this.libraryService.aiHistory();
			        if (index >= entries.size()) {
			            this.showStatus(tr("message.adaptivecapes.library_empty"));
		            return;
		        }
			        this.showStatus(this.libraryService.applyEntry(entries.get(index).id, Minecraft.getInstance()));
			    }

			    /**
			     * Slot numbers are 1-based, passed straight to the library service.
			     */
			    private void applySlot(final int slot) {
			        this.showStatus(this.libraryService.applySlot(slot, Minecraft.getInstance()));
			    }

			    private void saveSlot(final int slot) {
			        this.showStatus(this.libraryService.saveCurrentToSlot(slot, Minecraft.getInstance()));
			    }

			    /**
			     * Choosing the current tab does nothing, so its field keeps focus and text.
			     * Otherwise texts are saved before init replaces the widgets.
			     */
			    private void switchTab(final ActiveTab tab) {
			        if (this.activeTab == tab) {
			            return;
			        }
			        this.captureFieldTexts();
			        this.activeTab = tab;
		        this.init();
		    }

		    /**
		     * Copies text from whichever fields exist; a null field leaves its saved text
		     * unchanged.
		     */
		    private void captureFieldTexts() {
		        if (this.playerNameField != null) {
		            this.playerNameText = this.playerNameField.getValue();
		        }
		        if (this.aiPromptField != null) {
		            this.aiPromptText = this.aiPromptField.getValue();
		        }
		    }

			    /**
			     * On the AI tab the prompt field; on every other tab the nick field, which is null
			     * outside the favourites tab after init.
			     */
			    private EditBox activeTextField() {
			        return this.activeTab == ActiveTab.AI ? this.aiPromptField : this.playerNameField;
			    }

			    /**
			     * Tested in screen pixels with inclusive edges, because EditBox positions come
			     * from toScreenRect.
			     */
			    private boolean isTextFieldClick(final int mouseX, final int mouseY) {
			        EditBox field = this.activeTextField();
			        return field != null
			                && mouseX >= field.getX()
			                && mouseX <= field.getX() + field.getWidth()
			                && mouseY >= field.getY()
			                && mouseY <= field.getY() + field.getHeight();
				    }

    /**
     * Full reset used by a double click on the preview.
     */
    private void resetPreview() {
        this.previewRotation = 180.0f;
        this.previewPitch = 0.0f;
        this.previewZoom = 1.0f;
    }

    /**
     * Reset action: yaw only, leaving pitch and zoom.
     */
    private void resetPreviewRotation() {
        this.previewRotation = 180.0f;
    }

    /**
     * Centre action: pitch and zoom only, leaving yaw.
     */
    private void centerPreview() {
        this.previewPitch = 0.0f;
        this.previewZoom = 1.0f;
    }

    /**
     * 0 for still capes; animated capes show at least 1 even when the reported rate is 0.
     */
    private int displayFps() {
        CapeTextureManager.CapeInfo info = this.capeTextureManager.localCapeInfo();
        return info.animated() ? Math.max(1, info.animationFps()) : 0;
    }

    private boolean isInsidePreview(final int mouseX, final int mouseY, final Layout layout) {
        return this.previewArea(layout).contains(mouseX, mouseY);
    }

    private void updatePreviewZoomFromMouse(final Layout layout, final int mouseX) {
        Rect zoom = this.zoomBarRect(layout);
        int lineX = zoom.x() + 145;
        int lineWidth = Math.max(70, zoom.width() - 238);
        float normalized = clamp((float) (mouseX - lineX) / Math.max(1, lineWidth), 0.0f, 1.0f);
        this.previewZoom = 0.85f + normalized * 0.50f;
    }

    /**
     * A pending upload in the texture manager shows pending whatever the sync service reports.
     */
    private String cloudStatus() {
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

    /**
     * Colours follow the same precedence as cloudStatus, so text and colour always agree.
     */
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

    /**
     * Negative means no sync yet; under 60 shows seconds, else whole minutes rounded down: 125
     * seconds shows 2 minutes.
     */
    private String lastSyncText() {
        long seconds = this.cloudSyncService.secondsSinceLastSync();
        if (seconds < 0) {
            return tr("value.adaptivecapes.never");
        }
        if (seconds < 60) {
            return Component.translatable("value.adaptivecapes.seconds_ago", seconds).getString();
        }
        return Component.translatable("value.adaptivecapes.minutes_ago", Math.max(1, seconds / 60)).getString();
    }

    /**
     * "Pixel Art" and "Alta" (any case) map to their own keys, a size like "64x32" is shown as is,
     * and anything else, null included, shows standard.
     */
    private static String localizedQuality(final String quality) {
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

    private static String displayType(final CapeTextureManager.CapeInfo info) {
        return info.animated() ? tr("value.adaptivecapes.type_gif") : tr("value.adaptivecapes.type_static");
    }

    /**
     * Full-screen gradient darkened by a translucent black fill on top.
     */
    private void renderActualBackground(final GuiGraphicsExtractor context) {
        context.fillGradient(0, 0, this.width, this.height, 0xE0070B10, 0xF00E1820);
        context.fill(0, 0, this.width, this.height, 0x55000000);
    }

    /**
     * Rebuilt from the current virtual size on each call; nothing is cached, so every caller sees
     * the current window.
     */
    private Layout layout() {
        UiScale uiScale = this.uiScale();
        return calculateResponsiveLayout(uiScale.virtualWidth(), uiScale.virtualHeight());
    }

    /**
     * Fits the 960×540 design into the framebuffer and divides by the GUI scale, clamped to
     * 0.75–2.0. A 1280×720 framebuffer at GUI scale 2 gives 0.667, raised to 0.75; a 640×360
     * screen then has a virtual size of 853×480 and an offset of (640 − 639.75) / 2 = 0.125.
     */
    private UiScale uiScale() {
        Window window = Minecraft.getInstance().getWindow();
        float guiFactor = Math.max(1.0f, window.getGuiScale());
        float scale = Math.min((float) window.getWidth() / TARGET_UI_WIDTH, (float) window.getHeight() / TARGET_UI_HEIGHT) / guiFactor;
        // Falls back to 1.0 for zero, negative, infinite or NaN results, such as a minimised
        // window reporting zero size.
        if (scale <= 0.0f || !Float.isFinite(scale)) {
            scale = 1.0f;
        }
        scale = clamp(scale, 0.75f, 2.0f);
        // Virtual size is the screen size divided by the scale, at least 1 each way.
        int virtualWidth = Math.max(1, Math.round(this.width / scale));
        int virtualHeight = Math.max(1, Math.round(this.height / scale));
        // Centres the virtual area, making up for rounding in the virtual size.
        float offsetX = (this.width - virtualWidth * scale) / 2.0f;
        float offsetY = (this.height - virtualHeight * scale) / 2.0f;
        return new UiScale(scale, offsetX, offsetY, virtualWidth, virtualHeight);
    }

    /**
     * Virtual to screen: position × scale + offset, width and height × scale, each at least 1.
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
     * Same button info with virtual coordinates, rounded to whole virtual pixels.
     */
    private MouseButtonEvent scaleClick(final MouseButtonEvent click) {
        UiScale uiScale = this.uiScale();
        return new MouseButtonEvent(
                uiScale.toVirtualX(click.x()),
                uiScale.toVirtualY(click.y()),
                click.buttonInfo()
        );
    }

    /**
     * Centres the panel in the virtual screen and splits the content row into columns. Under 720
     * content width there are left and centre columns only and the right gets zero; otherwise
     * three columns, narrowing the sides to keep the centre at least 300 wide.
     */
    private Layout calculateResponsiveLayout(int screenWidth, int screenHeight) {
        int availableWidth = Math.max(1, screenWidth - SAFE_SIDE_MARGIN * 2);
        int minPanelWidth = Math.min(MIN_PANEL_WIDTH, availableWidth);
        // Panel fills the available width within the bounds: 944 available gives 944; when less
        // than 760 is available the minimum drops to it and the panel equals the available width.
        int panelWidth = clampInt(availableWidth, minPanelWidth, Math.max(minPanelWidth, Math.min(MAX_PANEL_WIDTH, availableWidth)));
        int availableHeight = Math.max(1, screenHeight - SAFE_TOP_MARGIN - SAFE_BOTTOM_MARGIN);
        int minPanelHeight = Math.min(MIN_PANEL_HEIGHT, availableHeight);
        // Both bounds follow the available height, so the panel always equals it: a 540 tall
        // virtual screen gives 510.
        int panelHeight = clampInt(availableHeight, minPanelHeight, availableHeight);
        int panelX = (screenWidth - panelWidth) / 2;
        // The centring term is 0 because panel height equals the available height, so the top
        // margin alone sets panelY.
        int panelY = SAFE_TOP_MARGIN + Math.max(0, (availableHeight - panelHeight) / 2);
        int contentY = panelY + HEADER_HEIGHT;
        int footerY = panelY + panelHeight - FOOTER_HEIGHT;
        // With contentY 102 and footerY 424 this is max(220, 312) = 312.
        int contentHeight = Math.max(MIN_CONTENT_HEIGHT, footerY - contentY - 10);
        // When the 220 minimum would cross the 10 pixel gap above the footer, the real space wins
        // with an 80 floor: 200 between contentY and footerY gives 190.
        if (contentY + contentHeight > footerY - 10) {
            contentHeight = Math.max(80, footerY - contentY - 10);
        }
        int contentX = panelX + PANEL_PAD;
        int contentWidth = panelWidth - PANEL_PAD * 2;
        // Narrow case, contentWidth 600: left = min(310, max(170, 200)) = 200, centre = 600 − 200
        // − 14 = 386.
        if (contentWidth < 720) {
            int leftWidth = Math.min(LEFT_WIDTH, Math.max(170, contentWidth / 3));
            int centerWidth = contentWidth - leftWidth - GAP;
            // A centre under 220 takes width from the left column: contentWidth 300 gives centre
            // 180 and left max(96, 300 − 180 − 14) = 106.
            if (centerWidth < 220) {
                centerWidth = Math.max(180, contentWidth - 170 - GAP);
                leftWidth = Math.max(96, contentWidth - centerWidth - GAP);
            }
            int leftX = contentX;
            int centerX = leftX + leftWidth + GAP;
            // The right column collapses to zero width at the panel's inner right edge, which
            // renderRightPanel treats as hidden.
            int rightX = panelX + panelWidth - PANEL_PAD;
            return new Layout(panelX, panelY, panelWidth, panelHeight, contentY, contentHeight, footerY, leftX, leftWidth, centerX, centerWidth, rightX, 0);
        }

        // An 18% share, clamped: contentWidth 916 gives 165, raised to 210 for the left and 220
        // for the right, leaving a centre of 458.
        int leftWidth = clampInt(Math.round(contentWidth * 0.18f), 210, LEFT_WIDTH);
        int rightWidth = clampInt(Math.round(contentWidth * 0.18f), 220, RIGHT_WIDTH);
        int leftX = contentX;
        int centerX = leftX + leftWidth + GAP;
        int rightX = contentX + contentWidth - rightWidth;
        int centerWidth = rightX - GAP - centerX;
        // Splits the deficit, rounding the left half up, each side shrinking no further than 170
        // and 180: contentWidth 740 starts at centre 282, so each side loses 9 and the centre
        // becomes 300.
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

    /**
     * Null or blank messages show ready; the type is inferred from the text, and the message is
     * also sent to the on-screen overlay.
     */
    private void showStatus(final String message) {
        this.statusMessage = message == null || message.isBlank() ? tr("message.adaptivecapes.ready") : message;
        this.statusType = statusTypeFor(this.statusMessage);
        this.showOverlay(this.statusMessage);
    }

    /**
     * Case-insensitive keyword matching in two languages, checked in order error, loading,
     * success, so the first group that matches wins: "Error while downloading" is ERROR, "Cape
     * saved" is SUCCESS, and text matching nothing is INFO.
     */
    private static StatusType statusTypeFor(final String message) {
        String normalized = message == null ? "" : message.toLowerCase(java.util.Locale.ROOT);
        if (normalized.contains("erro")
                || normalized.contains("error")
                || normalized.contains("falha")
                || normalized.contains("inválid")
                || normalized.contains("invalid")
                || normalized.contains("não foi possível")
                || normalized.contains("could not")) {
            return StatusType.ERROR;
        }
        if (normalized.contains("aguard")
                || normalized.contains("buscando")
                || normalized.contains("gerando")
                || normalized.contains("importando")
                || normalized.contains("baixando")
                || normalized.contains("waiting")
                || normalized.contains("loading")
                || normalized.contains("generating")
                || normalized.contains("importing")
                || normalized.contains("downloading")) {
            return StatusType.LOADING;
        }
        if (normalized.contains("salv")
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
                || normalized.contains("imported")) {
            return StatusType.SUCCESS;
        }
        return StatusType.INFO;
    }

    /**
     * Shows the message with a fixed prefix in the in-game overlay line; skipped when the GUI
     * object does not exist.
     */
    private void showOverlay(final String message) {
        Minecraft client = Minecraft.getInstance();
        if (client.gui != null) {
            client.gui.setOverlayMessage(Component.literal("AdaptiveCaps: " + message), false);
        }
    }

    /**
     * Writes the config; the screen does not track whether anything changed.
     */
    private void save() {
        this.config.save();
    }

    /**
     * Saves before switching screens, so the parent sees the stored values.
     */
    private void saveAndReturn() {
        this.save();
        Minecraft.getInstance().setScreen(this.parent);
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is moved up by 360: −20
     * gives 340 and 725 gives 5.
     */
    private static float normalizeRotation(final float value) {
        float normalized = value % 360.0f;
        return normalized < 0.0f ? normalized + 360.0f : normalized;
    }

    /**
     * Returns min when min exceeds max.
     */
    private static float clamp(final float value, final float min, final float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Resolves a translation key to plain text immediately.
     */
    private static String tr(final String key) {
        return Component.translatable(key).getString();
    }

    /**
     * Which centre panel and text field are shown; FAVORITES is the tab holding the nick lookup
     * and favourites.
     */
    private enum ActiveTab {
        CAPE,
        AI,
        FAVORITES,
        SLOTS
    }

    /**
     * Colour of the footer status line for each kind of message.
     */
    private enum StatusType {
        SUCCESS(0xFFD4F7D9),
        ERROR(0xFFFF7070),
        LOADING(0xFFFFD166),
        INFO(0xFFBFD8E8);

        private final int color;

        StatusType(final int color) {
            this.color = color;
        }
    }

    /**
     * Every click target's meaning; handleAction has one case per constant, and the numbered ones
     * carry their index or slot.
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
        AI_STYLE,
        AI_COLOR,
        AI_QUALITY,
        AI_EDIT,
        AI_REGENERATE,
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
        OPEN_HOMEPAGE,
        SAVE,
        DONE
    }

    /**
     * Axis-aligned box in virtual pixels; contains includes both far edges, so a box of width 0
     * still matches the single column at x.
     */
    private record Rect(int x, int y, int width, int height) {
        boolean contains(final int mouseX, final int mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }
    }

    /**
     * icon is the drawn-shape number for drawActionIcon, used when no texture is mapped; an
     * inactive button still blocks clicks but draws dimmed and never hovers.
     */
    private record UiButton(Rect rect, String labelKey, String tooltipKey, ButtonAction action, int icon, boolean active) {}

    /**
     * Scale and centring offset from screen to virtual pixels, plus the virtual size that
     * calculateResponsiveLayout lays out in.
     */
    private record UiScale(float scale, float offsetX, float offsetY, int virtualWidth, int virtualHeight) {
        /**
         * Inverse of the draw transform: (screen − offset) / scale, rounded to the nearest virtual
         * pixel.
         */
        int toVirtualX(final double x) {
            return Math.round(((float) x - this.offsetX) / this.scale);
        }

        int toVirtualY(final double y) {
            return Math.round(((float) y - this.offsetY) / this.scale);
        }
    }

    /**
     * Column and band positions in virtual pixels for one frame; a rightWidth of 0 means the
     * narrow layout without an info column.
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
    ) {}
}
