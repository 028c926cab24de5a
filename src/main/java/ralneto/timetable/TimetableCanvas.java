/*
 * Draws a DepartureTable as a grid with one row per hour and one column per slot, below wrapped
 * heading, caption and footer texts, with a cursor cell, arrows and scrollbars. Keys and pointer
 * drags move the cursor. Each move recomputes firstVisibleHour and firstVisibleColumn before
 * repainting so the cursor stays in view. FIRE on a filled cell sends List.SELECT_COMMAND to the
 * listener from setCommandListener, which can then call getSelectedDeparture. toggleView switches
 * to a grid-only view starting at the top edge.
 */
package ralneto.timetable;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ralneto.calendar.CzechDate;
import ralneto.support.JRMIDlet;
import ralneto.support.ProgramException;
import ralneto.support.StopTime;

public final class TimetableCanvas extends Canvas {

    private DepartureTable table;
    private int backgroundColor, lineColor, gridColor, cursorColor;
    /**
     * Cursor in table coordinates (hour 0 to 23, slot column), and the cell shown at the grid's
     * top-left.
     */
    private int selectedHour, selectedIndex, firstVisibleHour, firstVisibleColumn;
    private int visibleColumns, visibleRows, columnWidth, rowHeight, contentTop;
    private int timeColumnX;
    private WrappedText headingText, captionText, footerText;
    private Font bigFont, smallFont;
    private boolean showCaption, inTimetableView = false;

    private CommandListener commandListener;
    private Image upArrow, downArrow, leftArrow, rightArrow;

    /**
     * Pointer position and cursor at the moment of the press; drags are measured from these.
     */
    private int dragStartX, dragStartY, dragStartHour, dragStartIndex;

    public TimetableCanvas(DepartureTable table, int fontSize, boolean showCaption) {

        this.table = table;
        this.showCaption = showCaption;

        backgroundColor = 0xFFFFFF;
        lineColor = 0x909090;
        gridColor = 0x000000;
        cursorColor = 0xFFFFFF;

        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        // A cell fits two digits plus 2 pixels of gap.
        columnWidth = smallFont.stringWidth("00") + 2;
        rowHeight = smallFont.getHeight();

        headingText = new WrappedText(table.getHeading(), bigFont,
                1, 1, getWidth() - 2);

        timeColumnX = 1 + headingText.getWidth() + 5;
        contentTop = 1;
        // The caption sits right of the heading only while the heading takes at most a quarter of
        // the width. For example, width 176 and a 30 px heading give timeColumnX 36, under 44;
        // otherwise the heading gets its own lines and the content moves down.
        if (timeColumnX > getWidth() / 4) {
            timeColumnX = 1;
            contentTop += headingText.getHeight();
        }

        captionText = new WrappedText(table.getCaption(), smallFont,
                timeColumnX, contentTop, getWidth() - timeColumnX - 1);

        contentTop += captionText.getHeight();

        footerText = new WrappedText(table.getFooter(), smallFont,
                1, contentTop, getWidth() - 2);

        contentTop += footerText.getHeight();

        // Leaves one small-font line for the selected departure's description, which paint draws
        // with its bottom at contentTop - 1.
        if (this.showCaption) {
            contentTop += smallFont.getHeight();
        }


        // From here on, timeColumnX is the right edge of the right-aligned bold hour labels and
        // the left edge of the first minute column.
        timeColumnX = 1 + bigFont.stringWidth("00") + 2;

        // Counts whole cells only: height 208, contentTop 60 and rowHeight 14 give (208 - 1 - 60)
        // / 14 = 10 rows.
        visibleRows = (getHeight() - 1 - contentTop) / rowHeight;
        visibleColumns = (getWidth() - 1 - timeColumnX) / columnWidth;

        try {
            leftArrow = Image.createImage("/left.png");
            rightArrow = Image.createImage("/right.png");
            upArrow = Image.createImage("/up.png");
            downArrow = Image.createImage("/down.png");
        } catch (IOException e) {
            throw new ProgramException("Chyba pri nacitani obrazku.\n" +
                    e.toString());
        }

        selectedHour = CzechDate.currentHour();

        // The selected hour goes to the top row unless that would show rows past 23, in which case
        // the last row is pinned to 23. For example, hour 20 with 10 rows gives first hour 14;
        // more than 24 rows clamp it to 0.
        if (selectedHour + visibleRows < 24) {
            firstVisibleHour = selectedHour;
        } else {
            firstVisibleHour = 24 - visibleRows;
            if (firstVisibleHour < 0) {
                firstVisibleHour = 0;
            }
        }
    }

    protected final void paint(Graphics gc) {
        try {
            gc.setColor(backgroundColor);
            gc.fillRect(0, 0, getWidth(), getHeight());
            gc.setColor(gridColor);

            int j, m, drawRows, drawColumns, top;

            if (inTimetableView) {
                top = 1;
            } else {
                headingText.drawText(gc);
                captionText.drawText(gc);
                footerText.drawText(gc);

                // describeDeparture reads minutes[h][col], which has no columns when the table has
                // no slots, so this line is drawn only when at least one slot exists.
                if (showCaption && table.getSlotCount() > 0) {
                    gc.drawString(
                            table.describeDeparture(selectedHour, selectedIndex),
                            1,
                            contentTop - 1,
                            Graphics.BOTTOM | Graphics.LEFT);
                }

                top = contentTop;
            }

            gc.setFont(bigFont);
            drawRows = visibleRows;
            if (24 < visibleRows) {
                drawRows = 24;
            }
            for (j = 0; j < drawRows; j++) {
                m = j + firstVisibleHour;
                gc.drawString("" + m, timeColumnX,
                        top + j * rowHeight,
                        Graphics.TOP | Graphics.RIGHT);
            }

            gc.setFont(smallFont);
            drawColumns = visibleColumns;
            if (table.getSlotCount() < visibleColumns) {
                drawColumns = table.getSlotCount();
            }
            for (j = 0; j < drawRows; j++) {
                for (int k = 0; k < drawColumns; k++) {
                    // The cursor cell is filled dark when it holds a departure and grey when
                    // empty, and its minute is then written on top in cursorColor.
                    if ((j + firstVisibleHour == selectedHour) &&
                            (k + firstVisibleColumn == selectedIndex)) {
                        if (table.hasDeparture(j + firstVisibleHour,
                                k + firstVisibleColumn)) {
                            gc.setColor(gridColor);
                        } else {
                            gc.setColor(lineColor);
                        }

                        gc.fillRect(timeColumnX + (k) * columnWidth,
                                top + j * rowHeight - 1,
                                columnWidth + 1, rowHeight + 1);
                        gc.setColor(cursorColor);
                    } else {
                        gc.setColor(gridColor);
                    }
                    // Minutes are right-aligned at the right edge of column k. Empty cells format
                    // as an empty string and show nothing.
                    gc.drawString(table.formatMinute(j + firstVisibleHour, k + firstVisibleColumn),
                            timeColumnX + (k + 1) * columnWidth,
                            top + j * rowHeight,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }

            if (firstVisibleHour > 0) {
                gc.drawImage(upArrow, getWidth() - 5, top, 0);
            }
            if (firstVisibleHour + visibleRows < 24) {
                gc.drawImage(downArrow, getWidth() - 5, getHeight() - 10,
                        0);
            }


            // The vertical scrollbar is a grey track m pixels long with a dark thumb scaled to 24
            // hours. For example, m 120, first hour 14 and 10 rows give a thumb from 70 to 120.
            if (firstVisibleHour > 0 || firstVisibleHour + visibleRows < 24) {

                m = getHeight() - top - 16;
                int start = firstVisibleHour * m / 24;
                int end = (firstVisibleHour + visibleRows) * m / 24;

                gc.setColor(lineColor);
                gc.drawLine(getWidth() - 3, top + 5,
                        getWidth() - 3, top + 5 + m);
                gc.setColor(gridColor);
                gc.drawLine(getWidth() - 3, top + 5 + start,
                        getWidth() - 3, top + 5 + end);
            }


            if (firstVisibleColumn > 0) {
                gc.drawImage(leftArrow, timeColumnX, getHeight() - 5,
                        0);
            }
            if (firstVisibleColumn + visibleColumns < table.getSlotCount()) {
                gc.drawImage(rightArrow, getWidth() - 10, getHeight() - 5,
                        0);
            }

            // The horizontal bar works the same way, scaled to the table's slot count.
            if (firstVisibleColumn > 0 ||
                    firstVisibleColumn + visibleColumns < table.getSlotCount()) {

                m = getWidth() - timeColumnX - 16;
                int start = firstVisibleColumn * m / table.getSlotCount();
                int end = (firstVisibleColumn + visibleColumns) * m / table.getSlotCount();

                gc.setColor(lineColor);
                gc.drawLine(timeColumnX + 5, getHeight() - 3,
                        timeColumnX + 5 + m, getHeight() - 3);
                gc.setColor(gridColor);
                gc.drawLine(timeColumnX + 5 + start, getHeight() - 3,
                        timeColumnX + 5 + end, getHeight() - 3);
            }

        } catch (Throwable e) {
            // Any failure while painting goes to the program's fatal-error handler instead of
            // escaping.
            JRMIDlet.handleFatalError(e);
        }
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        try {
            int action;

            try {
                // getGameAction throws IllegalArgumentException for an invalid key code, which is
                // treated here as no action.
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                action = 0;
            }

            switch (action) {
                case UP:
                    if (selectedHour > 0) {
                        selectedHour--;
                    }
                    break;

                case LEFT:
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                    break;

                case RIGHT:
                    if (selectedIndex < table.getSlotCount() - 1) {
                        selectedIndex++;
                    }
                    break;

                case DOWN:
                    if (selectedHour < 23) {
                        selectedHour++;
                    }
                    break;

                // Acts only on a filled cell of a table with columns, so getSelectedDeparture has
                // a departure to look up. The listener must already be set by then.
                case FIRE:
                    if (table.getSlotCount() != 0 &&
                            table.hasDeparture(selectedHour, selectedIndex)) {
                        commandListener.commandAction(List.SELECT_COMMAND, this);
                    }
                    break;
            }

            // Applies the constructor's viewport rule after every key.
            if (selectedHour + visibleRows < 24) {
                firstVisibleHour = selectedHour;
            } else {
                firstVisibleHour = 24 - visibleRows;
            }

            if (firstVisibleHour < 0) {
                firstVisibleHour = 0;
            }


            // Columns follow the same rule. For example, 12 slots, 5 visible and cursor 9 give 14,
            // not under 12, so the first column is 7 and columns 7 to 11 show.
            if (selectedIndex + visibleColumns < table.getSlotCount()) {
                firstVisibleColumn = selectedIndex;
            } else {
                firstVisibleColumn = table.getSlotCount() - visibleColumns;
            }

            if (firstVisibleColumn < 0) {
                firstVisibleColumn = 0;
            }

            repaint();
        } catch (Throwable e) {
            JRMIDlet.handleFatalError(e);
        }
    }

    public final void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        // Kept so that keyPressed can send SELECT_COMMAND directly.
        commandListener = l;
    }

    /**
     * Null when the selected cell is empty.
     */
    public final StopTime getSelectedDeparture() {
        return table.getDeparture(selectedHour, selectedIndex);
    }

    public final void toggleView() {
        inTimetableView = !inTimetableView;

        int top;

        if (inTimetableView) {
            top = 1;
        } else {
            top = contentTop;
        }

        // Only the row count depends on the view; the column count and contentTop stay as the
        // constructor set them.
        visibleRows = (getHeight() - 1 - top) / rowHeight;

        if (selectedHour + visibleRows < 24) {
            firstVisibleHour = selectedHour;
        } else {
            firstVisibleHour = 24 - visibleRows;
        }

        if (firstVisibleHour < 0) {
            firstVisibleHour = 0;
        }

        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        dragStartX = x;
        dragStartY = y;
        dragStartHour = selectedHour;
        dragStartIndex = selectedIndex;
    }

    protected final void pointerDragged(int x, int y) {
        int moveY = y - dragStartY;
        int moveX = x - dragStartX;
        int column, hour;
        boolean changed = false;

        // Every 10 pixels of drag move the cursor one step against the drag, so the grid follows
        // the finger. A 35 px upward drag gives -35 / 10 = -3, since integer division truncates,
        // so the hour rises by 3 before clamping to 0 to 23.
        hour = dragStartHour - moveY / 10;
        column = dragStartIndex - moveX / 10;

        if (hour != selectedHour) {
            if (hour < 0) {
                hour = 0;
            }
            if (hour > 23) {
                hour = 23;
            }
            if (hour != selectedHour) {
                selectedHour = hour;
                changed = true;

                if (selectedHour + visibleRows < 24) {
                    firstVisibleHour = selectedHour;
                } else {
                    firstVisibleHour = 24 - visibleRows;
                }

                if (firstVisibleHour < 0) {
                    firstVisibleHour = 0;
                }
            }
        }

        // Clamped at 0 and then at the last slot, with the viewport updated as in keyPressed.
        if (column != selectedIndex) {
            if (column < 0) {
                column = 0;
            }
            if (column > table.getSlotCount() - 1) {
                column = table.getSlotCount() - 1;
            }
            if (column != selectedIndex) {
                selectedIndex = column;
                changed = true;


                if (selectedIndex + visibleColumns < table.getSlotCount()) {
                    firstVisibleColumn = selectedIndex;
                } else {
                    firstVisibleColumn = table.getSlotCount() - visibleColumns;
                }

                if (firstVisibleColumn < 0) {
                    firstVisibleColumn = 0;
                }
            }
        }

        // Repaints only when the cursor actually moved.
        if (changed) repaint();
    }
}
