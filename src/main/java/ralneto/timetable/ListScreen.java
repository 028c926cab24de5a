/*
 * Draws a scrolling list of entries supplied by an Index model, with a bold wrapped title at the
 * top and a highlighted selected row. refreshRows turns model entries from scrollOffset onward
 * into wrapped rows until the screen height is filled, and paint draws those rows plus arrow icons
 * and a scroll bar. Keys, pointer drags and selectMatching set selectedIndex, then set
 * scrollOffset to it, rebuild the rows and repaint. After such changes, the selected entry is
 * drawn as the first list row. Confirming a flagged entry forwards selectCommand to the registered
 * listener.
 */
package ralneto.timetable;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ralneto.calendar.CzechText;
import ralneto.support.JRMIDlet;
import ralneto.support.ProgramException;
import ralneto.support.StopTime;

public final class ListScreen extends Canvas
{
  /**
   * Reuses the standard List select command, so listeners can recognise a choice from this canvas
   * the same way as from a List.
   */
  public static final Command selectCommand = List.SELECT_COMMAND;

  private Index model;
  private Font fontBold;
  private Font fontPlain;
  /**
   * Y coordinate where list rows start, just below the wrapped title.
   */
  private int firstRowY;

  private int backgroundColor;
  private int textColor;
  /**
   * selectedTextColor is drawn on top of the highlight box. The grey textColor serves as the
   * highlight for unflagged entries and as the scroll track.
   */
  private int selectedTextColor;

  private int selectedIndex;
  /**
   * Model index of the entry drawn in the first visible row.
   */
  private int scrollOffset;
  private WrappedText titleRow;
  private WrappedText[] visibleRows;
  /**
   * Keypad digits typed since the last UP or DOWN. Used only when typeAhead is on, and passed
   * whole to model.findIndex.
   */
  private byte[] typedKeys;
  private CommandListener commandListener;
  private Image upIcon;
  private Image downIcon;
  private boolean typeAhead;

  private int pointerStartY;
  private int pointerStartIndex;

  /**
   * fontSize is passed to Font.getFont as the size for both fonts. Icon load failures become
   * ProgramException.
   */
  public ListScreen(Index model, int fontSize, boolean typeAhead)
  {
    this.model = model;

    backgroundColor = 0xffffff;
    textColor = 0x909090;
    selectedTextColor = 0xffffff;

    fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
    fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);

    titleRow = new WrappedText(model.getName(), fontBold, 1, 1, getWidth() - 2);
    firstRowY = 1 + titleRow.getHeight();

    this.typeAhead = typeAhead;

    try {
      upIcon = Image.createImage("/up.png");
      downIcon = Image.createImage("/down.png");
    }
    catch (IOException ex) {
      throw new ProgramException("Chyba pri nacitani obrazku.\n" + ex.toString());
    }

    // Zoznam sa zobrazuje od prveho riadku.
    scrollOffset = 0;

    typedKeys = new byte[0]; // potential keypad entries

    // Builds the initial rows so paint can run before any input.
    refreshRows();
  }

  protected final void paint(Graphics g)
  {
    try {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0);
      titleRow.drawText(g);
  
      if (visibleRows == null) // empty list
        return;
  
      for (int i = 0; i < visibleRows.length; i++) {
        // The selected row gets a filled box, black when the model flags the entry and grey
        // otherwise. Its text is then drawn white on top.
        if (i + scrollOffset == selectedIndex) {
          if (model.isFlagged(i + scrollOffset))
            g.setColor(0);
          else
            g.setColor(textColor);
          visibleRows[i].fillBox(g);
          g.setColor(selectedTextColor);
        }
        else
          g.setColor(0);
        visibleRows[i].drawText(g);
      }
  
      if (scrollOffset > 0)
        g.drawImage(upIcon, getWidth() - 5, firstRowY, 0);
      if (scrollOffset + visibleRows.length < model.getCount())
        g.drawImage(downIcon, getWidth() - 5, getHeight() - 5, 0);
      // Scroll bar example: with 50 entries, 10 visible rows, scrollOffset 20 and barHeight 100,
      // relStart is 40 and relEnd 60. The black thumb then covers y firstRowY+45 to firstRowY+65.
      if (scrollOffset > 0 || scrollOffset + visibleRows.length < model.getCount()) {
        int barHeight = getHeight() - firstRowY - 11;
        int relStart = scrollOffset * barHeight / model.getCount();
        int relEnd = (scrollOffset + visibleRows.length) * barHeight / model.getCount();
        g.setColor(textColor);
        g.drawLine(getWidth() - 3, firstRowY + 5, getWidth() - 3, firstRowY + 5 + barHeight);
        g.setColor(0);
        g.drawLine(getWidth() - 3, firstRowY + 5 + relStart, getWidth() - 3, firstRowY + 5 + relEnd);
      }
    }
    catch (RuntimeException ex) {
      // Chyba pri kresleni sa ignoruje.
    }
  }

  public final void setCommandListener(CommandListener cl)
  {
    super.setCommandListener(cl);
    // Canvas offers no getter for its listener, so a copy is kept for keyPressed to call directly.
    this.commandListener = cl;
  }

  protected final void keyRepeated(int keyCode)
  {
    // Repeats behave exactly like fresh presses, including appending another digit in type-ahead
    // mode.
    keyPressed(keyCode);
  }

  protected final void keyPressed(int keyCode)
  {
    try {
    int keyChar = -1;
    // Only positive codes are characters. Negative ones are device-specific keys, so they skip
    // digit mapping and go straight to game actions.
    if (keyCode > 0)
      keyChar = CzechText.keypadDigit((char) keyCode);
    if (keyChar < 0) {
      int keyAction = 0;
      try {
        keyAction = getGameAction(keyCode);
      }
      catch (IllegalArgumentException ex) {
        keyAction = 0;
      }

      switch (keyAction) {
        case Canvas.UP:
          if (selectedIndex > 0)
            selectedIndex--;
          // Moving manually ends the current type-ahead sequence.
          typedKeys = new byte[0]; // clear buffer
          break;
        case Canvas.DOWN:
          if (selectedIndex < model.getCount() - 1)
            selectedIndex++;
          typedKeys = new byte[0]; // clear buffer
          break;
        case Canvas.FIRE:
        case Canvas.RIGHT:
          // Only flagged entries can be chosen; on other entries FIRE and RIGHT do nothing.
          if (model.isFlagged(selectedIndex))
            commandListener.commandAction(selectCommand, this);
          break;
        case Canvas.LEFT:
        case Canvas.GAME_A:
        case Canvas.GAME_B:
        case Canvas.GAME_C:
        case Canvas.GAME_D:
          // nothing jet
          break;
      }
    }
    else {
      if (typeAhead) {
        // The array is grown by copying, one byte per digit, and the whole sequence is then looked
        // up again.
        byte[] a = new byte[typedKeys.length + 1];
        for (int i = 0; i < typedKeys.length; i++)
          a[i] = typedKeys[i];
        a[a.length - 1] = (byte) keyChar;
        typedKeys = a;
        selectedIndex = model.findIndex(typedKeys);
      }
    }

    // Pinning the selection to the top row keeps it visible without tracking page bounds.
    scrollOffset = selectedIndex; // scroll to the last selected
    refreshRows();
    repaint();
    }
    catch (Throwable t) {
      // Any failure, including one from the model or the listener, goes to the MIDlet's fatal
      // error handler instead of escaping the event callback.
      JRMIDlet.handleFatalError(t);
    }
  }

  private void refreshRows()
  {
    // Rows are laid out from scrollOffset until y reaches the canvas height or the entries run
    // out, so the last row may be only partly visible. The width minus 6 leaves room for the icons
    // and the bar.
    int index = scrollOffset;
    int y = firstRowY;
    Vector v = new Vector();

    while (y < getHeight() && index < model.getCount()) {
      WrappedText row = new WrappedText(model.getEntry(index), fontPlain, 1, y, getWidth() - 6);
      y += row.getHeight();
      index++;
      v.addElement(row);
    }

    if (v.size() <= 0) {
      // null marks an empty list, which paint checks before drawing rows.
      visibleRows = null;
      return;
    }
    visibleRows = new WrappedText[v.size()];
    for (int i = 0; i < visibleRows.length; i++)
      visibleRows[i] = (WrappedText) v.elementAt(i);
  }

  public final int getSelectedIndex()
  {
    return selectedIndex;
  }

  public final StopTime getSelectedDeparture()
  {
    if (model instanceof ConnectionList)
      return ((ConnectionList) model).getDeparture(selectedIndex);
    // Other models have no departures.
    return null;
  }

  public final void showNextDeparture()
  {
    if (model instanceof ConnectionList)
      ((ConnectionList) model).findNextDeparture(selectedIndex);
    // Rows are rebuilt even for other models, so the display reflects the model's current entries.
    refreshRows();
    repaint();
  }

  public final String getItemText(int index)
  {
    return model.getEntry(index);
  }

  public final void close()
  {
    model.close();
  }

  protected final void pointerPressed(int x, int y)
  {
    pointerStartY = y;
    pointerStartIndex = selectedIndex;
  }

  // Tahanie posuva vyber o jeden riadok na kazdych 10 bodov.
  protected final void pointerDragged(int x, int y)
  {
    int deltaY = y - pointerStartY;
    // Dragging down lowers the index: from start index 5, a 25-pixel downward drag gives 5 - 25/10
    // = 3.
    int index = pointerStartIndex - deltaY / 10;
    if (index != selectedIndex) {
      if (index < 0)
        index = 0;
      if (index > model.getCount() - 1)
        index = model.getCount() - 1;
      // Checked again after clamping, because dragging past either end can clamp back to the
      // current selection.
      if (index != selectedIndex) {
        selectedIndex = index;
        scrollOffset = selectedIndex;
        refreshRows();
        repaint();
      }
    }
  }

  public final void selectMatching(String prefix)
  {
    // Each prefix character is mapped through CzechText.keypadDigit, so the lookup uses the same
    // digit form as type-ahead input.
    byte[] a = new byte[prefix.length()];
    for (int i = 0; i < prefix.length(); i++)
      a[i] = (byte) CzechText.keypadDigit(prefix.charAt(i));
    selectedIndex = model.findIndex(a);
    scrollOffset = selectedIndex;
    refreshRows();
    repaint();
  }
}
