/*
 * Shows a scrollable window onto an image that may be larger than the screen. The right and bottom
 * 5-pixel strips are reserved for scroll indicators and arrow icons, so each method takes the
 * visible area as the canvas size minus 5. Key presses, key repeats and pointer drags all change
 * the shared offsetX/offsetY pair, clamp it and request a repaint. paint then draws the image
 * shifted by the negated offsets. loadImage swaps the picture while keeping the view centred on
 * the same relative point.
 */
package ralneto.timetable;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralneto.support.ProgramException;

public final class ImageViewer extends Canvas
{
  /**
   * Picture being shown. loadImage replaces it, and its size sets the upper bound for both
   * offsets.
   */
  private Image image;
  private Image upIcon;
  private Image downIcon;
  private Image leftIcon;
  private Image rightIcon;

  // Cast obrazku, zobrazena na obrazovke.
  private int offsetX;
  /**
   * Offsets stay between 0 and image size minus visible size; for example, a 400-pixel-tall image
   * on a 205-pixel canvas allows offsetY from 0 to 200.
   */
  private int offsetY;

  // Pre drag&drop
  private int pointerX;
  private int pointerY;
  /**
   * Offsets captured at pointer press. Each drag computes new offsets from these rather than
   * adding increments, so every drag event is independent of earlier ones.
   */
  private int startOffsetX;
  private int startOffsetY;

  /**
   * Loads the main image from the given resource name, plus the four arrow icons. Any read failure
   * is rethrown as ProgramException carrying the I/O message.
   */
  public ImageViewer(String filename)
  {
    try {
      image = Image.createImage(filename);
      leftIcon = Image.createImage("/left.png");
      rightIcon = Image.createImage("/right.png");
      upIcon = Image.createImage("/up.png");
      downIcon = Image.createImage("/down.png");
    }
    catch (IOException ex) {
      throw new ProgramException("Chyba pri nacitani obrazku.\n" + ex.toString());
    }
  }

  protected final void paint(Graphics g)
  {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());

    int imageHeight = getHeight() - 5;
    int imageWidth = getWidth() - 5;

    // Drawing at negative offsets shifts the image up and left, so the pixel at (offsetX, offsetY)
    // lands at the canvas origin.
    g.drawImage(image, -offsetX, -offsetY, 0);

    // ukaznovatel polohy ciary
    if (offsetY > 0 || offsetY < image.getHeight() - imageHeight) {
      // The vertical bar is shown while more image lies above or below. It first blanks the right
      // strip, painting over image pixels drawn there.
      g.setColor(0xffffff);
      g.fillRect(getWidth() - 5, 0, 5, getHeight());

      // Thumb ends scale the visible range onto a track of canvas height minus 15, starting 5
      // pixels down. With height 205, image height 400 and offsetY 100: a = 100*190/400 = 47 and b
      // = 300*190/400 = 142, so the black thumb runs from y 52 to 147 over the grey track.
      int a = offsetY * (getHeight() - 10 - 5) / image.getHeight();
      int b = (offsetY + imageHeight) * (getHeight() - 10 - 5) / image.getHeight();
      g.setColor(0xc0c0c0);
      g.drawLine(getWidth() - 3, 5, getWidth() - 3, getHeight() - 10);
      g.setColor(0);
      g.drawLine(getWidth() - 3, 5 + a, getWidth() - 3, 5 + b);
    }

    // na koncovom kuse obrazka
    if (offsetY > 0)
      g.drawImage(upIcon, getWidth() - 5, 0, 0);
    // Arrows appear only on a side where further scrolling is possible.
    if (offsetY < image.getHeight() - imageHeight)
      g.drawImage(downIcon, getWidth() - 5, getHeight() - 5 - 5, 0);

    // The same scheme applies horizontally in the bottom strip, with the track running from x 5 to
    // width minus 10.
    if (offsetX > 0 || offsetX < image.getWidth() - imageWidth) {
      g.setColor(0xffffff);
      g.fillRect(0, getHeight() - 5, getWidth(), 5);

      int a = offsetX * (getWidth() - 10 - 5) / image.getWidth();
      int b = (offsetX + imageWidth) * (getWidth() - 10 - 5) / image.getWidth();
      g.setColor(0xc0c0c0);
      g.drawLine(5, getHeight() - 3, getWidth() - 10, getHeight() - 3);
      g.setColor(0);
      g.drawLine(5 + a, getHeight() - 3, 5 + b, getHeight() - 3);
    }
    if (offsetX > 0)
      g.drawImage(leftIcon, 0, getHeight() - 5, 0);
    if (offsetX < image.getWidth() - imageWidth)
      g.drawImage(rightIcon, getWidth() - 5 - 5, getHeight() - 5, 0);
  }

  /**
   * A single press moves by a tenth of the visible size, e.g. 20 pixels on a 205-pixel-tall
   * canvas.
   */
  protected final void keyPressed(int keyCode)
  {
    int imageHeight = getHeight() - 5;
    int imageWidth = getWidth() - 5;
    scrollByKey(keyCode, imageHeight / 10, imageWidth / 10);
  }

  /**
   * Held keys move by half the visible size per repeat, so long scrolls need fewer events.
   */
  protected final void keyRepeated(int keyCode)
  {
    int imageHeight = getHeight() - 5;
    int imageWidth = getWidth() - 5;
    scrollByKey(keyCode, imageHeight / 2, imageWidth / 2);
  }

  private void scrollByKey(int keyCode, int deltaY, int deltaX)
  {
    int imageHeight = getHeight() - 5;
    int imageWidth = getWidth() - 5;

    int keyAction = 0;
    // getGameAction throws IllegalArgumentException for codes that are not valid keys. Treating
    // those as 0 makes the switch ignore them.
    try {
      keyAction = getGameAction(keyCode);
    }
    catch (IllegalArgumentException ex) {
      keyAction = 0;
    }
    switch (keyAction) {
        case Canvas.UP:
          // Each direction clamps only the bound it moves toward.
          offsetY -= deltaY;
          if (offsetY < 0)
            offsetY = 0;
          break;
        case Canvas.DOWN:
          offsetY += deltaY;
          if (offsetY > image.getHeight() - imageHeight)
            offsetY = image.getHeight() - imageHeight;
          break;
        case Canvas.LEFT:
          offsetX -= deltaX;
          if (offsetX < 0)
            offsetX = 0;
          break;
        case Canvas.RIGHT:
          offsetX += deltaX;
          if (offsetX > image.getWidth() - imageWidth)
            offsetX = image.getWidth() - imageWidth;
          break;
        case Canvas.FIRE:
        case Canvas.GAME_A:
        case Canvas.GAME_B:
        case Canvas.GAME_C:
        case Canvas.GAME_D:
          // nothing jet
          break;
      }

    repaint();
  }

  protected final void pointerPressed(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    startOffsetX = offsetX;
    startOffsetY = offsetY;
  }

  /**
   * The new offset is the start offset minus the pointer movement, so content follows the finger:
   * dragging 30 pixels left raises offsetX by 30. The result is clamped to 0 first and to the
   * maximum second.
   */
  protected final void pointerDragged(int x, int y)
  {
    int imageHeight = getHeight() - 5;
    int imageWidth = getWidth() - 5;

    offsetX = startOffsetX - x + pointerX;
    offsetY = startOffsetY - y + pointerY;

    if (offsetX < 0)
      offsetX = 0;
    if (offsetX > image.getWidth() - imageWidth)
      offsetX = image.getWidth() - imageWidth;
    if (offsetY < 0)
      offsetY = 0;
    if (offsetY > image.getHeight() - imageHeight)
      offsetY = image.getHeight() - imageHeight;

    repaint();
  }

  // Nacitaj novy obrazok a zachovaj relativnu polohu stredu pohladu.
  public final void loadImage(String filename)
  {
    Image nextImage;

    try {
      nextImage = Image.createImage(filename);
    }
    catch (IOException ex) {
      throw new ProgramException("Chyba pri nacitani obrazku.\n" + ex.toString());
    }

    int imageHeight = getHeight() - 5;
    int imageWidth = getWidth() - 5;

    int centerX = offsetX + imageWidth / 2;
    int centerY = offsetY + imageHeight / 2;

    // The centre is rescaled by the ratio of new to old size. For example, visible width 200 and
    // offsetX 100 give centreX 200; going from 400 to 800 pixels wide makes it 400, and offsetX
    // becomes 300.
    centerX = centerX * nextImage.getWidth() / image.getWidth();
    centerY = centerY * nextImage.getHeight() / image.getHeight();

    offsetX = centerX - imageWidth / 2;
    offsetY = centerY - imageHeight / 2;

    // The image is replaced only after the rescale, because the ratio needs the old image's size.
    // The clamping below then uses the new size.
    image = nextImage;

    if (offsetX < 0)
      offsetX = 0;
    if (offsetX > image.getWidth() - imageWidth)
      offsetX = image.getWidth() - imageWidth;
    if (offsetY < 0)
      offsetY = 0;
    if (offsetY > image.getHeight() - imageHeight)
      offsetY = image.getHeight() - imageHeight;

    repaint();
  }
}
