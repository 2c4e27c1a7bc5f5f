package com.zenvevio.cape;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Estado base da capa: uma grade 128x64 em ARGB.
 *
 * <p>O painel de pintura trabalha numa projecao portrait 64x128, mas o estado canonico guardado
 * aqui continua sendo a surface retangular da capa do Minecraft. Esse contrato e importante porque
 * o mesmo buffer precisa:
 *
 * <ul>
 *   <li>renderizar no jogador;
 *   <li>ser exportado para UI;
 *   <li>ser transformado em textura vanilla quadrada (1024 padrao, 512 como tamanho legado);
 *   <li>ser sincronizado para o relay.
 * </ul>
 *
 * <p>Se esse contrato mudar aqui sem ajustar renderer, UI e sync, a capa inteira “desloca” mesmo
 * que o problema pareca ser localmente da tela.
 */
public final class CapeData {
  /**
   * The array is indexed pixels[x][y], so WIDTH is the first dimension; anything reading this grid
   * must keep that order.
   */
  public static final int WIDTH = 128;
  public static final int HEIGHT = 64;

  /** Dimensoes do painel retrato usado na GUI: 64x128, 1:2. */
  public static final int PORTRAIT_WIDTH = WIDTH / 2;

  /**
   * Portrait maps 1 portrait column to 2 data columns and 2 portrait rows to 1 data row, e.g.
   * portrait (10, 40) reads data (20, 20).
   */
  public static final int PORTRAIT_HEIGHT = HEIGHT * 2;
  /** Preview recomendado para o painel autenticado: mesma razao 1:2. */
  public static final int ART_PREVIEW_WIDTH = 768;

  public static final int ART_PREVIEW_HEIGHT = 1536;

  /** Maior arte esperada para pintura propria/importada: 2160x4320, mesma razao. */
  public static final int MAX_ART_WIDTH = 2160;

  public static final int MAX_ART_HEIGHT = 4320;

  /** Tamanho minimo da textura vanilla gerada. */
  public static final int VANILLA_BASE_TEXTURE_SIZE = 64;

  /** Tamanho padrao da textura vanilla da capa. */
  public static final int VANILLA_CAPE_TEXTURE_SIZE = 1024;

  /** Tamanho seguro legado da textura da capa. */
  public static final int SAFE_LEGACY_CAPE_TEXTURE_SIZE = 512;

  /** Textura interna usada pelo nosso render override. */
  public static final int RENDER_TEXTURE_SIZE = 1024;

  /** Tamanho quadrado usado para envio/cache/comparacao no sync (uniforme e estavel). */
  public static final int SYNC_TEXTURE_SIZE = 1024;

  /**
   * Face positions and sizes are in grid units where x is 1/128 and y is 1/64 of the square
   * texture size (see scaleX/scaleY).
   */
  private static final int VANILLA_FACE_Y = 2;
  private static final int VANILLA_FRONT_FACE_X = 2;
  private static final int VANILLA_BACK_FACE_X = 24;
  private static final int VANILLA_FACE_WIDTH = 20;
  private static final int VANILLA_FACE_HEIGHT = 32;

  private final int[][] pixels = new int[WIDTH][HEIGHT];

  public CapeData() {
    // Clearing first guarantees every cell is defined before the default gradient overwrites it.
    clear(0x00000000);
    drawDefaultCape();
  }

  /**
   * Out-of-range reads return 0 (fully transparent) instead of throwing; writes out of range are
   * ignored.
   */
  public int getPixel(int x, int y) {
    if (!contains(x, y)) {
      return 0;
    }
    return pixels[x][y];
  }

  public void setPixel(int x, int y, int color) {
    if (contains(x, y)) {
      pixels[x][y] = color;
    }
  }

  /**
   * Leitura em coordenadas da projeção portrait (64x128), usada pelo canvas da GUI.
   *
   * <p>Nota operacional:
   *
   * <ul>
   *   <li>a capa pintada aqui continua sendo armazenada na mesma surface canônica 128x64;
   *   <li>a GUI usa esta projeção apenas porque a superfície visível é portrait;
   *   <li>flood fill e amostragem de cor precisam usar este mapeamento para não produzir ilhas
   *       fora do contorno visível.
   * </ul>
   */
  public int getPortraitPixel(int portraitX, int portraitY) {
    if (!containsPortrait(portraitX, portraitY)) {
      return 0;
    }
    return getPixel(toDataX(portraitX), toDataY(portraitY));
  }

  /**
   * Escrita no plano portrait.
   *
   * <p>Quando a projeção portrait é menor que a surface canônica, uma célula visível da GUI pode
   * representar mais de um pixel do dado base. Esse método preenche esse intervalo para manter o
   * clique visual, preview, exportação e sync no mesmo contrato estrutural.
   */
  public void setPortraitPixel(int portraitX, int portraitY, int color) {
    if (!containsPortrait(portraitX, portraitY)) {
      return;
    }

    int startX = toDataX(portraitX);
    // One portrait column spans two data columns, e.g. portraitX 10 writes data x 20..21 and the
    // last column 63 writes 126..127.
    int endX = (portraitX + 1) * WIDTH / PORTRAIT_WIDTH - 1;
    int startY = toDataY(portraitY);
    int endY = Math.max(startY, toDataY(Math.min(PORTRAIT_HEIGHT - 1, portraitY + 1)) - 1);

    for (int x = startX; x <= Math.min(WIDTH - 1, endX); x++) {
      for (int y = startY; y <= Math.min(HEIGHT - 1, endY); y++) {
        setPixel(x, y, color);
      }
    }
  }

  public void clear(int color) {
    for (int x = 0; x < WIDTH; x++) {
      Arrays.fill(pixels[x], color);
    }
  }

  /**
   * Reads only the top-left 128x64 region; the image must be at least that large or getRGB throws.
   */
  public void loadFrom(BufferedImage image) {
    for (int x = 0; x < WIDTH; x++) {
      for (int y = 0; y < HEIGHT; y++) {
        setPixel(x, y, image.getRGB(x, y));
      }
    }
  }

  public void floodFill(int startX, int startY, int newColor) {
    if (!contains(startX, startY)) {
      return;
    }

    int originalColor = getPixel(startX, startY);
    // Required for termination: without a visited set, the loop stops only because recolored
    // pixels no longer match originalColor.
    if (originalColor == newColor) {
      return;
    }

    ArrayDeque<Integer> queue = new ArrayDeque<>();
    queue.add(pack(startX, startY));

    while (!queue.isEmpty()) {
      int encoded = queue.remove();
      // Negative neighbours survive packing as large values (x -1 unpacks to 65535, y -1 to
      // 65535), which contains() then rejects.
      int x = encoded >>> 16;
      int y = encoded & 0xFFFF;

      if (!contains(x, y) || getPixel(x, y) != originalColor) {
        continue;
      }

      setPixel(x, y, newColor);
      queue.add(pack(x + 1, y));
      queue.add(pack(x - 1, y));
      queue.add(pack(x, y + 1));
      queue.add(pack(x, y - 1));
    }
  }

  /**
   * Variante do flood fill trabalhando direto na projeção portrait visível da GUI.
   *
   * <p>Isso evita ilhas internas quando a área visível já foi redesenhada no plano portrait e a
   * leitura direta 128x64 ficaria enganosa.
   */
  public void floodFillPortrait(int startX, int startY, int newColor) {
    if (!containsPortrait(startX, startY)) {
      return;
    }

    int originalColor = getPortraitPixel(startX, startY);
    if (originalColor == newColor) {
      return;
    }

    // A visited set is needed here because several portrait cells read the same data pixel, so a
    // repainted cell can still compare equal to originalColor through a neighbour.
    boolean[][] visited = new boolean[PORTRAIT_WIDTH][PORTRAIT_HEIGHT];
    ArrayDeque<Integer> queue = new ArrayDeque<>();
    queue.add(pack(startX, startY));

    while (!queue.isEmpty()) {
      int encoded = queue.remove();
      int x = encoded >>> 16;
      int y = encoded & 0xFFFF;

      if (!containsPortrait(x, y) || visited[x][y] || getPortraitPixel(x, y) != originalColor) {
        continue;
      }

      visited[x][y] = true;
      setPortraitPixel(x, y, newColor);
      queue.add(pack(x + 1, y));
      queue.add(pack(x - 1, y));
      queue.add(pack(x, y + 1));
      queue.add(pack(x, y - 1));
    }
  }

  public BufferedImage toBufferedImage() {
    BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < WIDTH; x++) {
      for (int y = 0; y < HEIGHT; y++) {
        image.setRGB(x, y, getPixel(x, y));
      }
    }
    return image;
  }

  public BufferedImage toVanillaCapeTexture() {
    return toVanillaCapeTexture(toBufferedImage());
  }

  /**
   * Converte uma capa exportada em textura vanilla quadrada usando o tamanho recomendado.
   *
   * <p>A arte exportada e desenhada nas faces frontal e traseira; as bordas dessas faces sao
   * replicadas nas faixas laterais, superior e inferior.
   */
  public static BufferedImage toVanillaCapeTexture(BufferedImage exportedCape) {
    return toVanillaCapeTexture(exportedCape, VANILLA_CAPE_TEXTURE_SIZE);
  }

  public static BufferedImage toVanillaCapeTexture(BufferedImage exportedCape, int textureSize) {
    return toVanillaCapeTexture(exportedCape, textureSize, true);
  }

  public static BufferedImage toVanillaCapeTexture(
      BufferedImage exportedCape, int textureSize, boolean pixelPerfect) {
    // Sizes below 64 are raised to 64 so scaled face offsets stay at least one pixel.
    int safeTextureSize = Math.max(VANILLA_BASE_TEXTURE_SIZE, textureSize);
    BufferedImage texture =
        new BufferedImage(safeTextureSize, safeTextureSize, BufferedImage.TYPE_INT_ARGB);

    Graphics2D graphics = texture.createGraphics();
    try {
      graphics.setRenderingHint(
          RenderingHints.KEY_INTERPOLATION,
          pixelPerfect ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BICUBIC);

      graphics.setRenderingHint(
          RenderingHints.KEY_RENDERING,
          pixelPerfect ? RenderingHints.VALUE_RENDER_SPEED : RenderingHints.VALUE_RENDER_QUALITY);

      graphics.setRenderingHint(
          RenderingHints.KEY_ALPHA_INTERPOLATION,
          pixelPerfect ? RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED : RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

      // At size 1024 each face is drawn 160x512 pixels, front at (16, 32) and back at (192, 32);
      // the whole exported image is stretched into that box.
      drawCapeFace(graphics, exportedCape, VANILLA_FRONT_FACE_X, VANILLA_FACE_Y, safeTextureSize);
      drawCapeFace(graphics, exportedCape, VANILLA_BACK_FACE_X, VANILLA_FACE_Y, safeTextureSize);
    } finally {
      graphics.dispose();
    }

    // Runs after the graphics are disposed because it copies pixels already drawn into the
    // texture.
    fillSideStrips(texture, safeTextureSize);
    return texture;
  }

  private void drawDefaultCape() {
    for (int x = 0; x < WIDTH; x++) {
      for (int y = 0; y < HEIGHT; y++) {
        int alpha = 0xFF << 24;
        // Red is capped at 255 since 28 + 127*2 exceeds it; green peaks at 82 + 63 = 145 and blue
        // at 130 + 63 = 193, so neither needs a cap.
        int red = Math.min(255, 28 + x * 2);
        int green = 82 + y;
        int blue = Math.min(255, 130 + (x / 2));
        // Every default pixel is fully opaque.
        setPixel(x, y, alpha | (red << 16) | (green << 8) | blue);
      }
    }
  }

  private static boolean contains(int x, int y) {
    return x >= 0 && x < WIDTH && y >= 0 && y < HEIGHT;
  }

  private static boolean containsPortrait(int portraitX, int portraitY) {
    return portraitX >= 0 && portraitX < PORTRAIT_WIDTH && portraitY >= 0 && portraitY < PORTRAIT_HEIGHT;
  }

  private static int toDataX(int portraitX) {
    return Math.min(WIDTH - 1, Math.max(0, portraitX) * WIDTH / PORTRAIT_WIDTH);
  }

  private static int toDataY(int portraitY) {
    return Math.min(HEIGHT - 1, Math.max(0, portraitY) * HEIGHT / PORTRAIT_HEIGHT);
  }

  /**
   * Assumes 0 <= y < 65536; y is masked to 16 bits and x occupies the upper bits.
   */
  private static int pack(int x, int y) {
    return (x << 16) | (y & 0xFFFF);
  }

  private static void drawCapeFace(
      Graphics2D graphics, BufferedImage exportedCape, int x, int y, int textureWidth) {
    graphics.drawImage(
        exportedCape,
        scaleX(x, textureWidth),
        scaleY(y, textureWidth),
        scaleX(VANILLA_FACE_WIDTH, textureWidth),
        scaleY(VANILLA_FACE_HEIGHT, textureWidth),
        null);
  }

  /**
   * Each face edge column or row is repeated into a 2-unit strip beside it, so sides, top and
   * bottom match the nearest face border instead of staying transparent.
   */
  private static void fillSideStrips(BufferedImage texture, int textureWidth) {
    copyVerticalEdge(texture, VANILLA_FRONT_FACE_X, 0, 2, textureWidth);
    copyVerticalEdge(texture, VANILLA_FRONT_FACE_X + VANILLA_FACE_WIDTH - 1, 22, 2, textureWidth);
    copyVerticalEdge(texture, VANILLA_BACK_FACE_X, 22, 2, textureWidth);
    copyVerticalEdge(texture, VANILLA_BACK_FACE_X + VANILLA_FACE_WIDTH - 1, 44, 2, textureWidth);

    copyHorizontalEdge(texture, VANILLA_FRONT_FACE_X, VANILLA_FACE_Y, 0, 2, textureWidth);
    copyHorizontalEdge(texture, VANILLA_BACK_FACE_X, VANILLA_FACE_Y, 0, 2, textureWidth);
    copyHorizontalEdge(
        texture, VANILLA_FRONT_FACE_X, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT - 1, 34, 2, textureWidth);
    copyHorizontalEdge(
        texture, VANILLA_BACK_FACE_X, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT - 1, 34, 2, textureWidth);
  }

  private static void copyVerticalEdge(
      BufferedImage texture, int sourceX, int targetX, int width, int textureWidth) {
    int pixelSourceX = scaleX(sourceX, textureWidth);
    int pixelTargetX = scaleX(targetX, textureWidth);
    int pixelWidth = scaleX(width, textureWidth);
    int pixelY = scaleY(VANILLA_FACE_Y, textureWidth);
    int pixelHeight = scaleY(VANILLA_FACE_HEIGHT, textureWidth);

    for (int offsetX = 0; offsetX < pixelWidth; offsetX++) {
      int x = pixelTargetX + offsetX;
      // Target columns outside the texture are skipped; source coordinates are not checked and
      // must stay inside.
      if (x < 0 || x >= texture.getWidth()) {
        continue;
      }

      for (int offsetY = 0; offsetY < pixelHeight; offsetY++) {
        texture.setRGB(x, pixelY + offsetY, texture.getRGB(pixelSourceX, pixelY + offsetY));
      }
    }
  }

  private static void copyHorizontalEdge(
      BufferedImage texture,
      int sourceX,
      int sourceY,
      int targetY,
      int height,
      int textureWidth) {
    int pixelSourceX = scaleX(sourceX, textureWidth);
    int pixelSourceY = scaleY(sourceY, textureWidth);
    int pixelTargetY = scaleY(targetY, textureWidth);
    int pixelHeight = scaleY(height, textureWidth);
    int pixelWidth = scaleX(VANILLA_FACE_WIDTH, textureWidth);

    for (int offsetY = 0; offsetY < pixelHeight; offsetY++) {
      int y = pixelTargetY + offsetY;
      if (y < 0 || y >= texture.getHeight()) {
        continue;
      }

      for (int offsetX = 0; offsetX < pixelWidth; offsetX++) {
        texture.setRGB(pixelSourceX + offsetX, y, texture.getRGB(pixelSourceX + offsetX, pixelSourceY));
      }
    }
  }

  private static int scaleX(int value, int textureWidth) {
    // Example at size 1024: scaleX(2) = 16 and scaleY(2) = 32, because x units are size/128 and y
    // units size/64.
    return Math.round(value * (textureWidth / 128.0F));
  }

  private static int scaleY(int value, int textureWidth) {
    return Math.round(value * (textureWidth / 64.0F));
  }

}
