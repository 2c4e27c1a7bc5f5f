/*
 * Four-step tutorial screen. The step field selects which translation keys are shown and which
 * buttons init builds; the back and next buttons change step through goToStep, which rebuilds the
 * widgets. Rendering draws the panel, an optional step subtitle and up to eight wrapped lines read
 * from the step's keys. Finishing, or any close, marks the tutorial as seen and opens the main
 * config screen with the original parent.
 */
package com.zenvevio.gui;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.config.CapeConfig;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Tutorial guiado (4 etapas)
 *
 * Fechar ou concluir a etapa 4 abre o painel principal e marca
 * hasSeenTutorial = true.
 */
public final class TutorialScreen extends Screen {

    /**
     * Drives the last-step test, the clamp in goToStep, the "n/4" indicator and the step1..step4
     * key prefixes.
     */
    private static final int TOTAL_STEPS = 4;
    private static final int PANEL_WIDTH = 440;
    private static final int PANEL_HEIGHT = 260;
    private static final int CYAN          = 0xFF25D8FF;
    /**
     * Total budget of wrapped lines per step; with 11 px per line, eight lines fill 88 px below
     * the first text line.
     */
    private static final int MAX_LINES_PER_STEP = 8;
    private static final String ADAPTIVECAPS_HOMEPAGE_URL = "https://homepage.example/";

    private final Screen parent;
    /**
     * Zero-based; key prefixes and the indicator use step + 1.
     */
    private int step;

    public TutorialScreen(Screen parent) {
        super(Component.translatable("screen.adaptivecapes.tutorial.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on each step change, so old buttons must be removed or they would pile
        // up.
        clearWidgets();

        // Centers the panel vertically; with a height of 480, py = 240 - 130 = 110 and the buttons
        // sit at bottomY = 110 + 260 - 30 = 340.
        int cx = width / 2;
        int py = height / 2 - PANEL_HEIGHT / 2;
        int bw = 90;
        int bh = 20;
        int bottomY = py + PANEL_HEIGHT - 30;
        boolean last = step == TOTAL_STEPS - 1;

        // Botao Anterior
        if (step > 0) {
            // Omitted on step 0, so there is no way back from the first step.
            addRenderableWidget(Button.builder(
                    Component.translatable("button.adaptivecapes.tutorial_back"),
                    button -> goToStep(step - 1)
            ).bounds(cx - PANEL_WIDTH / 2 + 10, bottomY, bw, bh).build());
        }

        // On the last step the homepage button sits just left of center and the sponsor button
        // just right.
        if (last) {
            addRenderableWidget(Button.builder(
                    Component.translatable("text.adaptivecapes.homepage_title"),
                    button -> openLink(ADAPTIVECAPS_HOMEPAGE_URL)
            ).bounds(cx - bw - 15, bottomY, bw + 10, bh).build());

            // Read once while the buttons are built; when it is null, the sponsor button opens the
            // homepage instead.
            CapeConfig config = AdaptiveCapesMod.config();
            addRenderableWidget(Button.builder(
                    Component.translatable("text.adaptivecapes.sponsor_short"),
                    button -> openLink(config != null ? config.sponsorCreditUrl() : ADAPTIVECAPS_HOMEPAGE_URL)
            ).bounds(cx + 5, bottomY, bw + 10, bh).build());
        }

        // Botao Proximo / Abrir Painel (ultima etapa)
        Component nextLabel = Component.translatable(
                last
                        ? "button.adaptivecapes.tutorial_finish"
                        : "button.adaptivecapes.tutorial_next"
        );
        addRenderableWidget(Button.builder(
                nextLabel,
                button -> {
                    // last was captured when init ran, and init reruns on every step change, so it
                    // always matches the current step.
                    if (last) {
                        finish();
                    } else {
                        goToStep(step + 1);
                    }
                }
        ).bounds(cx + PANEL_WIDTH / 2 - bw - 10, bottomY, bw, bh).build());
    }

    private void openLink(String url) {
        // Shows the confirmation screen and returns to this one afterwards; URI.create throws
        // IllegalArgumentException on a malformed string.
        ConfirmLinkScreen.confirmLinkNow(this, URI.create(url));
    }

    private void goToStep(int newStep) {
        // Clamps into 0..3, so goToStep(4) stays on 3 and goToStep(-1) on 0, then rebuilds the
        // buttons for the new step.
        step = Math.max(0, Math.min(TOTAL_STEPS - 1, newStep));
        init();
    }

    private void finish() {
        // When config is null, the seen flag is not stored, but the screen still switches.
        CapeConfig config = AdaptiveCapesMod.config();
        if (config != null) {
            config.setHasSeenTutorial(true);
            config.save();
        }
        // Passes the original parent on, so leaving the config screen returns to whatever opened
        // the tutorial.
        Minecraft.getInstance().setScreen(AdaptiveCapesMod.createConfigScreen(parent));
    }

    @Override
    public void onClose() {
        // Routes every close path to finish, so closing counts as completing the tutorial.
        finish();
    }

    // Esc nao fecha o tutorial
    @Override
    public boolean shouldCloseOnEsc() {
        // Esc is ignored, so the player has to use the buttons, but a close triggered any other
        // way still runs finish.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float partialTick) {
        context.fillGradient(0, 0, width, height, 0xE0070B10, 0xF00E1820);

        int cx = width / 2;
        int px = cx - PANEL_WIDTH / 2;
        int py = height / 2 - PANEL_HEIGHT / 2;

        // Fundo do painel
        drawRoundedRect(context, px, py, PANEL_WIDTH, PANEL_HEIGHT, 8, 0xE8070C11);
        drawBorder(context, px, py, PANEL_WIDTH, PANEL_HEIGHT, 0xAA19C7EA);

        // Titulo fixo do tutorial
        drawCenteredText(context,
                Component.translatable("screen.adaptivecapes.tutorial.title"),
                cx, py + 14, CYAN);

        // Conteudo da etapa atual (limitado a MAX_LINES_PER_STEP linhas)
        String prefix = "screen.adaptivecapes.tutorial.step" + (step + 1);
        String titleKey = prefix + "_title";

        // Subtítulo da etapa
        String subtitle = Component.translatable(titleKey).getString();
        // translatable yields the key itself when no translation exists; that match hides the
        // subtitle instead of printing the raw key.
        if (!subtitle.equals(titleKey)) {
            drawCenteredText(context, Component.literal(subtitle), cx, py + 34, 0xFFFFFFFF);
        }

        // Linhas de conteudo
        int textX = px + 26;
        int textW = PANEL_WIDTH - 52;
        int lineY = py + 54;
        int linesDrawn = 0;
        // Reads at most six keys per step, skipping blank or untranslated ones, and stops once the
        // eight-line budget is used up.
        for (int i = 1; i <= 6 && linesDrawn < MAX_LINES_PER_STEP; i++) {
            String key = prefix + "_line" + i;
            String line = Component.translatable(key).getString();
            if (line.isBlank() || line.equals(key)) continue;
            // Quebra manual de texto longo
            int drawn = drawWrappedLine(context, line, textX, lineY, textW, 0xFFCCCCCC, MAX_LINES_PER_STEP - linesDrawn);
            linesDrawn += drawn;
            // Advances by 11 px per wrapped line actually drawn.
            lineY += drawn * 11;
        }

        // Indicador de etapa
        String stepIndicator = (step + 1) + "/" + TOTAL_STEPS;
        drawCenteredText(context, Component.literal(stepIndicator), cx, py + PANEL_HEIGHT - 46, 0xFF888888);

        super.extractRenderState(context, mouseX, mouseY, partialTick);
    }

    private void drawCenteredText(GuiGraphicsExtractor context, Component text, int cx, int y, int color) {
        // Centers by shifting left half the rendered text width.
        context.text(font, text, cx - font.width(text) / 2, y, color, true);
    }

    private int drawWrappedLine(GuiGraphicsExtractor context, String text, int x, int y, int maxW,
                                 int color, int maxLines) {
        // Greedy wrap on single spaces: words are added until the next one would exceed maxW. A
        // lone word wider than maxW is still placed on its own line because current is empty.
        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();
        int lines = 0;
        for (String word : words) {
            String next = current.isEmpty() ? word : current + " " + word;
            if (font.width(next) > maxW && !current.isEmpty()) {
                context.text(font, Component.literal(current.toString()), x, y + lines * 11, color, true);
                current = new StringBuilder(word);
                // Returns as soon as the budget is reached and drops any remaining words; with
                // maxLines 2 and text that needs three lines, two lines are drawn and 2 is
                // returned.
                if (++lines >= maxLines) return lines;
            } else {
                current = new StringBuilder(next);
            }
        }
        if (!current.isEmpty() && lines < maxLines) {
            context.text(font, Component.literal(current.toString()), x, y + lines * 11, color, true);
            lines++;
        }
        // Never returns 0, so even empty text moves the caller down one line.
        return Math.max(1, lines);
    }

    /**
     * Two overlapping cross-shaped fills cover all but the corners, and four fills inset 2 px
     * approximate the rounding; with radius 8 each corner keeps a 2 px notch.
     */
    private void drawRoundedRect(GuiGraphicsExtractor context, int x, int y, int width, int height, int radius, int color) {
        context.fill(x + radius, y, x + width - radius, y + height, color);
        context.fill(x, y + radius, x + width, y + height - radius, color);
        context.fill(x + 2, y + 2, x + radius, y + radius, color);
        context.fill(x + width - radius, y + 2, x + width - 2, y + radius, color);
        context.fill(x + 2, y + height - radius, x + radius, y + height - 2, color);
        context.fill(x + width - radius, y + height - radius, x + width - 2, y + height - 2, color);
    }

    /**
     * Four 1 px strips along the top, bottom, left and right edges of the rectangle.
     */
    private static void drawBorder(GuiGraphicsExtractor context, int x, int y, int width, int height, int color) {
        context.fill(x, y, x + width, y + 1, color);
        context.fill(x, y + height - 1, x + width, y + height, color);
        context.fill(x, y, x + 1, y + height, color);
        context.fill(x + width - 1, y, x + width, y + height, color);
    }
}
