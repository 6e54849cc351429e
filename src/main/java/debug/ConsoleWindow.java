/*
 * Implements a scrolling text console in Swing: a custom-painted component draws output rows from
 * rtf followed by an editable command line, with mouse selection, Ctrl+C copy and command history.
 * Enter echoes the line, records it and dispatches the built-ins cd, cls, dir and ls, passing any
 * other command to the subclass through command(). Key, mouse and scroll handlers only change
 * shared state and set updateRequired. A background blinker thread, started with startBlinker,
 * repaints, flashes the cursor and auto-scrolls while a selection is dragged past an edge. The
 * window's font must be set before use, since its metrics define the character grid.
 */
package debug;

import app.Application;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public abstract class ConsoleWindow
    {
    /**
     * The directory that cd and dir work in, starting at Application.jarDir; currentFiles is its
     * listing, read again only when cd changes the directory, so dir shows the listing as of that
     * moment.
     */
    private File
        currentDir,
        currentFiles[];
    /**
     * Text after the prompt of the last non-empty line entered; it survives an Enter on a bare
     * prompt, so that line dispatches the previous command again.
     */
    String
        command = "";
    /**
     * True when, after Enter, historyPosition still points inside history because a recalled entry
     * was re-run, so the next Down loads historyPosition itself instead of the one after it; any
     * history load clears it.
     */
    private boolean
        historyON;
    /**
     * Set by key, mouse, scroll and write paths on whatever thread they run; the blinker loop
     * clears it and repaints, so nothing is redrawn through this flag unless startBlinker has run.
     */
    private volatile boolean
        updateRequired;
    /**
     * Widest written text length plus one, in columns; it is the maximum of the horizontal scroll
     * bar and only grows until cls resets it to the prompt length.
     */
    private int
        horizontal;
    /**
     * Keeps the blinker loop going; stopBlinker clears it and the loop exits after its current 20
     * ms sleep.
     */
    private volatile boolean
        isRunning = false;
    /**
     * Set while a drag point lies above or below the text area, so the blinker keeps scrolling by
     * dragValue rows per tick until the mouse is released.
     */
    private boolean
        dragUP,
        dragDown;
    /**
     * visible and visibleH are recomputed on each resize from the window size and font metrics;
     * dragValue is how many rows past the top (negative) or bottom (positive) edge the drag point
     * lies.
     */
    private int
        visible,  // number of fullfilled lines
        visibleH,  // number of visible columns
        dragValue;
    /**
     * Index of the document row shown at the top; it is set by the vertical scroll bar's
     * adjustment listener and reset to 0 by cls.
     */
    private int
        displayStart = 0;
    private String
        commandString = "> ";
    /**
     * Length of the prompt inside commandBuffer; Left and Backspace never move the cursor below
     * it, so the prompt can't be edited.
     */
    private int
        startCommandPos = commandString.length();
    /**
     * When insert is true a typed character replaces the one under the cursor and the cursor is
     * drawn full height; blink toggles cursor visibility.
     */
    private boolean
        insert,
        blink;
    /**
     * Cached by the window's setFont; they are zero until a font is set, and fontWidth and
     * debugWindowRowHeight divide pixel positions in the mouse and resize handlers.
     */
    private int
        fontLead,
        fontWidth,
        fontPadding,  // descent
    // row height
        debugWindowRowHeight;
    /**
     * Prompt followed by the line being typed; it is drawn as the last row and reset to just the
     * prompt after Enter or a history load.
     */
    private final StringBuilder
        commandBuffer = new StringBuilder(commandString);
    /**
     * Cursor index into commandBuffer, prompt included, kept between startCommandPos and
     * commandBuffer.length().
     */
    private int
        position = commandString.length();
    /**
     * The panel to embed: the painted component in the center, the vertical bar east and the
     * horizontal bar south.
     */
    public final JPanel
        consoleWindow;
    private final JScrollBar
        scrollBar = new JScrollBar(JScrollBar.VERTICAL),
        scrollBarH = new JScrollBar(JScrollBar.HORIZONTAL);
    /**
     * Holds and draws the output rows; rows is keyed by document row index, and displayStartH is
     * the horizontal scroll offset in columns.
     */
    RTF
        rtf = new RTF();
    // command history
    private final Map<Integer, String>
        history = new TreeMap<>();
    /**
     * Index of the history entry shown on the command line; history.size() means a fresh empty
     * line.
     */
    private int
        historyPosition = 0;
    public final JComponent
        window;
    private final Runnable
        blinker;
    private final KeyAdapter
        keyHandler;
    private final MouseAdapter
        mouseHandler;
    /**
     * Selection endpoints as document column and row; startX of -1 means no selection, and endX is
     * inclusive.
     */
    private int
        startX, startY,endX ,endY;

    /**
     * Lists the start directory, builds the painted component, blinker, key and mouse handlers,
     * then lays them out and wires them up; the blinker thread is not started here.
     */
    public ConsoleWindow()
        {
        currentDir = new File(Application.jarDir);
        currentFiles = currentDir.listFiles();

        // panel
        window = new JComponent()
            {
            @Override
            protected void paintComponent(Graphics g)
                {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Color.GREEN);

                // correct and adjust select in current page
                int sy, ey, sx, ex;
                // Order the endpoints so sy is the upper row; columns become screen columns by
                // subtracting the horizontal offset, and ex is one past the last selected column.
                // Example: start (2,5) and end (4,7) with no offset give sy 5, ey 7, sx 2, ex 5.
                if (startY <= endY)
                    {
                    sy = startY;
                    ey = endY;
                    // On a single row dragged leftward the columns are swapped so the range still
                    // runs left to right.
                    if (sy == ey && startX > endX)
                        {
                        sx = endX - rtf.displayStartH;
                        ex = startX + 1 - rtf.displayStartH;
                        }
                    else
                        {
                        sx = startX - rtf.displayStartH;
                        ex = endX + 1 - rtf.displayStartH;
                        }
                    }
                else
                    {
                    sy = endY;
                    ey = startY;
                    sx = endX - rtf.displayStartH;
                    ex = startX + 1 - rtf.displayStartH;
                    }
                int pos = displayStart;
                // Highlighting is already on if the selection starts above the first shown row and
                // reaches it.
                boolean highlight = startX >= 0 && pos > sy && pos <= ey;
                // When the selection starts above the screen, the first shown row is highlighted
                // from column 0.
                if (sy < pos || sx < 0)
                    {
                    sx = 0; // top-left corner of screen
                    }
                // print page
                int yPos = -fontPadding;
                // Draw one row per row height until the window is full or rtf reports no more
                // rows; the command line is drawn right after the last row, then the loop stops.
                for (int i = 0; i * debugWindowRowHeight < getHeight(); i++)
                    {
                    yPos += debugWindowRowHeight;
                    int rowLength = rtf.processLine(g, yPos, pos);
                    // regular row; a negative length marks the end of rows
                    if (rowLength >= 0)
                        {
                        highlight |= pos == sy && startX >= 0;
                        if (highlight && rowLength > 0)
                            {
                            // Rows before ey are highlighted to their end and keep highlight on;
                            // row ey stops at ex and turns it off. Continuing the example: row 5
                            // covers column 2 to its end, row 6 the whole row, row 7 columns 0 to
                            // 4.
                            int width = (highlight = pos < ey) ? rowLength : ex;
                            // last row
                            width -= sx;
                            if (width > 0)
                                {
                                // Clamp to the drawn row length so the highlight never extends
                                // past the text.
                                if (width > rowLength)
                                    {
                                    width = rowLength;
                                    }
                                g.setColor(Color.BLUE);
                                // XOR lets the blue box show the text underneath; paint mode and
                                // green are restored for the rows that follow.
                                g.setXORMode(Color.BLACK);
                                g.fillRect(sx * fontWidth,
                                    yPos + fontPadding - debugWindowRowHeight,
                                    width * fontWidth, debugWindowRowHeight);
                                g.setPaintMode();
                                g.setColor(Color.GREEN);
                                }
                            // Rows after the first selected one are highlighted from the left
                            // edge.
                            sx = 0; // left edge of screen
                            }
                        pos++;
                        }// command line
                    else
                        {
                        // print comandline
                        g.setColor(Color.CYAN);
                        g.drawString(commandBuffer.toString(), 0, yPos);
                        if (blink)
                            {
                            // print cursor
                            int cursorSize =
                                insert ? debugWindowRowHeight - fontPadding
                                    : fontPadding;
                            g.setXORMode(Color.BLACK);
                            g.fillRect(position * fontWidth - fontLead,
                                yPos + fontPadding - cursorSize, fontWidth,
                                cursorSize);
                            }
                        break;
                        }
                    }
                }

            // Caches the metrics used as the character grid; every column is the width of 'W', so
            // layout and hit testing treat each character as that wide.
            @Override
            public void setFont(Font font)
                {
                super.setFont(font);
                FontMetrics fm = getFontMetrics(font);
                fontLead = fm.getLeading();
                fontWidth = fm.charWidth('W');
                fontPadding = fm.getMaxDescent();
                debugWindowRowHeight = fm.getHeight();
                }

            // Preferred and minimum size are both 80 columns by 25 rows of the current font.
            @Override
            public Dimension getPreferredSize()
                {
                return getMinimumSize();
                }

            @Override
            public Dimension getMinimumSize()
                {
                return new Dimension(fontWidth * 80, debugWindowRowHeight * 25);
                }
            };

        // Runs on its own thread, ticking every 20 ms: it performs drag auto-scroll, toggles the
        // cursor every 15 ticks (about 300 ms), and repaints only when updateRequired was set.
        blinker = new Runnable()
            {
            int
                blinkCount;

            @Override
            public void run()
                {
                isRunning = true;
                while (isRunning)
                    {
                    // scroll up or down
                    if (dragUP)
                        {
                        // Scroll up by dragValue (negative) and pin the selection end to the new
                        // top row; already at the top, the selection is extended to column 0
                        // instead.
                        if (displayStart > 0)
                            {
                            scrollBar.setValue(displayStart + dragValue);
                            endY = displayStart;
                            }
                        else
                            {
                            endX = 0;
                            }
                        }
                    else if (dragDown)
                        {
                        // Scroll down only while rows remain below the page, pinning the selection
                        // end to the last visible row.
                        if (displayStart + visible < rtf.rows.size())
                            {
                            scrollBar.setValue(displayStart + dragValue);
                            endY = displayStart + visible - 1;
                            }
                        }
                    if (++blinkCount >= 15)
                        {// blink cursor
                        blinkCount = 0;
                        blink = !blink;
                        updateRequired = true;
                        }
                    if (updateRequired)
                        {
                        updateRequired = false;
                        window.repaint();
                        }
                    // An interrupt only prints a trace; the loop continues until isRunning is
                    // cleared.
                    try
                        {
                        Thread.sleep(20);
                        }
                    catch (InterruptedException ex)
                        {
                        ex.printStackTrace();
                        }
                    }
                }
            };

        keyHandler = new KeyAdapter()
            {

            // Handles non-character keys: cursor movement limited to the editable part of the
            // line, history browsing and the overwrite toggle.
            @Override
            public void keyPressed(KeyEvent e)
                {
                int key = e.getKeyCode();
                switch (key)
                    {
                    case KeyEvent.VK_LEFT:
                        // don't go under command string
                        if (position > startCommandPos)
                            {
                            position--;
                            updateRequired = true;
                            }
                        break;
                    // Up loads the entry before historyPosition; Down loads the one after, or
                    // historyPosition itself when historyON. Example: after running a then b, Up
                    // twice shows a at position 0; Enter re-runs it as entry 2 with position 1 and
                    // historyON true, so Down shows b.
                    case KeyEvent.VK_UP:
                        if (historyPosition > 0)
                            {
                            // get previous history command
                            updateCMD(--historyPosition);
                            }
                        break;
                    case KeyEvent.VK_RIGHT:
                        // don't go beyond the edge of the line
                        if (position < commandBuffer.length())
                            {
                            position++;
                            updateRequired = true;
                            }
                        break;
                    case KeyEvent.VK_DOWN:
                        if (historyPosition < history.size())
                            {
                            updateCMD(historyPosition + (historyON ? 0 : 1));
                            }
                        break;
                    case KeyEvent.VK_INSERT:
                        insert = !insert;
                        updateRequired = true;
                        break;
                    }
                }

            // Typed characters arrive here; Backspace, Enter and Escape are matched through their
            // key-code constants, which equal their character codes.
            @Override
            public void keyTyped(KeyEvent e)
                {
                char key = e.getKeyChar();
                switch (key)
                    {
                    // Deletes the character before the cursor, never one of the prompt.
                    case KeyEvent.VK_BACK_SPACE:
                        if (position > startCommandPos)
                            {
                            position--;
                            commandBuffer.deleteCharAt(position);
                            updateRequired = true;
                            }
                        break;
                    // The whole line, prompt included, is taken and the command line reset to the
                    // prompt before processing, so output from the command is written above a
                    // fresh prompt.
                    case KeyEvent.VK_ENTER:
                        String out = commandBuffer.toString();
                        commandBuffer.setLength(0);
                        commandBuffer.append(commandString);
                        position = commandBuffer.length();
                        processRow(out);
                        updateRequired = true;
                        break;
                    // Escape discards any recalled entry by moving to the empty line past the end
                    // of history.
                    case KeyEvent.VK_ESCAPE:
                        if (historyPosition != history.size())
                            {
                            updateCMD(history.size());
                            }
                        break;
                    // Control+C and Control+A arrive as character codes 3 and 1, which is what the
                    // letter's key code masked to its low five bits gives.
                    case KeyEvent.VK_C & 0x1F:
                        copy();
                        break;
                    case KeyEvent.VK_A & 0x1F:
                        // select all
                        if (rtf.rows.size() > 0)
                            {
                            // Selects from column 0 of row 0 to the end of the last row.
                            endY = rtf.rows.size() - 1; // last line
                            // last char in line
                            endX = rtf.getLineLength(endY);
                            startX = startY = 0;
                            updateRequired = true;
                            }
                        break;
                    default:
                        // Other control characters are inserted in caret notation, e.g. code 2
                        // becomes "^B".
                        if (key < 0x20)
                            {
                            insert("^" + (char) (key + 0x40));
                            }
                        else
                            {
                            insert(key);
                            }
                            updateRequired = true;
                        break;
                    }
                }

            /**
             * get command from history
             *
             * @param pos history position
             */
            private void updateCMD(int pos)
                {
                historyPosition = pos;
                commandBuffer.setLength(0);
                commandBuffer.append(commandString);
                // A position with no entry, such as history.size(), leaves just the prompt; either
                // way the cursor moves to the end.
                if (history.containsKey(pos))
                    {
                    commandBuffer.append(history.get(pos));
                    }
                position = commandBuffer.length();
                updateRequired = true;
                historyON = false;
                }
            };

        mouseHandler = new MouseAdapter()
            {

            // Focus is requested so key events reach keyHandler. A right click clears the
            // selection; a left press maps the pixel point to a document column and row and starts
            // a new selection there.
            @Override
            public void mousePressed(MouseEvent e)
                {
                JComponent
                    comp = (JComponent) e.getSource();
                comp.requestFocusInWindow();
                if (SwingUtilities.isRightMouseButton(e))
                    {
                    startX = -1;
                    }
                else
                    {
                    // start selecting X
                    startX = e.getX() / fontWidth + rtf.displayStartH;
                    if (startX < 0)
                        {
                        startX = 0;
                        }
                    endX = startX;
                    // start selecting Y
                    startY = e.getY() / debugWindowRowHeight;
                    if (startY < 0)
                        {
                        endY = startY = 0;
                        }
                    // Screen row to document row: y of 50 px with row height 16 and displayStart
                    // 10 gives row 13.
                    startY = startY + displayStart;
                    // outside the edge of the rows
                    if (startY > rtf.rows.size() - 1)
                        {
                        startY = startX = -1;
                        }
                    // Only a press on an existing row is checked against that row's length, and a
                    // press past its text leaves no selection; in every other case startX becomes
                    // 0.
                    if (startX >= 0 && rtf.rows.containsKey(startY))
                        {
                        int x = rtf.getLineLength(startY);
                        if (startX > x)
                            {
                            // outside the edge of the letters
                            startX = -1;
                            }
                        }
                    else
                        {
                        startX = 0;
                        }
                    endY = startY;
                    }

                updateRequired = true;
                }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e)
                {
                // Each wheel notch scrolls five rows; the scroll bar's listener then moves
                // displayStart.
                scrollBar.setValue(scrollBar.getValue()
                    + e.getWheelRotation() * 5);
                }

            @Override
            public void mouseReleased(MouseEvent e)
                {
                super.mouseReleased(e);
                // Releasing stops any auto-scroll started by dragging past an edge.
                dragUP = dragDown = false;
                }

            @Override
            public void mouseDragged(MouseEvent e)
                {
                super.mouseDragged(e);
                // Moves the selection end with the pointer; leaving the text area vertically arms
                // auto-scroll for the blinker.
                endX = e.getX() / fontWidth + rtf.displayStartH;
                if (endX < 0)
                    {
                    endX = 0;
                    }
                int newY = e.getY() / debugWindowRowHeight;
                // Row handling runs only when the pointer's document row has changed.
                if (newY + displayStart != endY)
                    {
                    endY = newY;
                    // slide up?
                    if (dragUP = endY < 0)
                        {
                        dragValue = endY;
                        endY = 0;
                        if (displayStart == 0)
                            {
                            endX = 0;
                            }
                        }
                    // slide down?
                    if (dragDown = endY > visible)
                        {
                        dragValue = endY - visible;
                        endY = visible;
                        }
                    endY = endY + displayStart;
                    int lastRow = rtf.rows.size() - 1;
                    // Past the last document row, the end clamps to that row and its last column.
                    if (endY > lastRow)
                        {
                        endY = lastRow;
                        if (rtf.rows.containsKey(lastRow))
                            {
                            endX = rtf.getLineLength(lastRow);
                            }
                        }
                    scrollBarH.setValue(0);
                    }
                // endX is kept within the end row's text; if the row is absent or endX is negative
                // it becomes 0.
                if (endX >= 0 && rtf.rows.containsKey(endY))
                    {
                    int x = rtf.getLineLength(endY);
                    if (endX > x)
                        {
                        // outside the edge of the letters
                        endX = x;
                        }
                    }
                else
                    {
                    endX = 0;
                    }
                updateRequired = true;
                }
            };

        consoleWindow = new JPanel(new BorderLayout());
        consoleWindow.add(window, BorderLayout.CENTER);
        consoleWindow.add(scrollBar, BorderLayout.EAST);
        consoleWindow.add(scrollBarH, BorderLayout.SOUTH);
        consoleWindow.addComponentListener(new ComponentAdapter()
            {

            // Recompute how many rows and columns fit. If the content plus the command line would
            // end above the window's bottom, scroll back so the last page fills the window;
            // setting the value fires the adjustment listener, which updates displayStart.
            @Override
            public void componentResized(ComponentEvent e)
                {
                super.componentResized(e);
                visible = window.getHeight() / debugWindowRowHeight;
                visibleH = window.getWidth() / fontWidth;
                /*
                 * the page is displayed until the end and the window is
                 * increased
                 */
                if (visible + displayStart > rtf.rows.size() + 1)
                    {
                    scrollBar.setValue(rtf.rows.size() + 1 - visible);
                    }
                else// otherwise update the scrollbar directly
                    {
                    updateScrollbar();
                    }
                // The same correction horizontally, so no blank columns show past the widest line.
                if (visibleH + scrollBarH.getValue() > horizontal + 1)
                    {
                    scrollBarH.setValue(horizontal + 1 - visibleH);
                    }
                updateScrollbarH();
                }
            });

        // Scroll bar values drive displayStart and rtf.displayStartH, and each change schedules a
        // repaint.
        scrollBar.addAdjustmentListener(e ->
            {
            displayStart = scrollBar.getValue();
            updateRequired = true;
            });
        scrollBarH.addAdjustmentListener(e ->
            {
            rtf.displayStartH = scrollBarH.getValue();
            updateRequired = true;
            });

        // The vertical bar shares the wheel handler, so wheeling over it scrolls the same five
        // rows per notch.
        scrollBar.addMouseWheelListener(mouseHandler);

        // Key and mouse input go to the painted component, which gets key events once it has
        // focus, requested on mouse press.
        window.addKeyListener(keyHandler);
        window.addMouseListener(mouseHandler);
        window.addMouseMotionListener(mouseHandler);
        window.addMouseWheelListener(mouseHandler);
        startX = startY = -1; // no selection
        }

    /**
     * set current console command string ">"
     *
     * @param text the commandString to set
     */
    public void setCommandString(String text)
        {
        // Replaces the prompt and discards any text being typed; the new prompt length becomes the
        // left limit for the cursor and Backspace.
        commandString = text;
        commandBuffer.setLength(0);
        commandBuffer.append(text);
        startCommandPos = position = commandBuffer.length();
        if (horizontal < commandString.length())
            {
            horizontal = commandString.length();
            }
        }

    /**
     * write text to command buffer end position
     *
     * @param text
     *
     */
    public void writeCommand(String text)
        {
        // Appends to the command line without processing it; the cursor moves to the end.
        commandBuffer.append(text);
        position = commandBuffer.length();
        updateRequired = true;
        }

    /**
     * copy selected text top clipboard
     */
    private void copy()
        {
        // Nothing happens without a selection. The first row is taken from its start column,
        // middle rows whole, and the last row up to endX inclusive, clamped to its length.
        // Example: rows "hello" and "world" selected from (3,0) to (1,1) copy "lo\nwo".
        if (startX != -1)
            {
            StringBuilder s = new StringBuilder();
            // order selection start and end
            int sy, ey, sx, ex;
            if (startY <= endY)
                {
                sy = startY;
                ey = endY;
                sx = startX;
                ex = endX;
                }
            else
                {
                sy = endY;
                ey = startY;
                sx = endX;
                ex = startX;
                }
            if (sy != ey)
                {
                String text = rtf.getLineText(sy).substring(sx);
                s.append(text).append("\n");
                while (++sy != ey)
                    {
                    s.append(rtf.getLineText(sy)).append("\n");
                    }
                text = rtf.getLineText(sy);
                ex++;
                if (ex > text.length())
                    {
                    // last row
                    ex = text.length();
                    }
                text = text.substring(0, ex);
                s.append(text);
                }
            else
                {
                // On one row the columns are ordered before cutting the inclusive range.
                if (startX > endX)
                    {
                    sx = endX;
                    ex = startX;
                    }
                ex++;
                String text = rtf.getLineText(sy);
                if (ex > text.length())
                    {
                    ex = text.length();
                    }
                text = text.substring(sx, ex);
                s.append(text);
                }
            StringSelection
                stringSelection = new StringSelection(s.toString());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
            }
        }

    /**
     * start Blinker
     */
    public void startBlinker()
        {
        // A new thread is started only while isRunning is false; the loop sets it once it begins.
        if (!isRunning)
            {
            new Thread(blinker, "Machine Monitor").start();
            }
        }

    /**
     * stop Blinker
     */
    public void stopBlinker()
        {
        // The thread notices on its next tick and ends.
        isRunning = false;
        }

    /**
     * insert character in cursor position
     *
     * @param text
     */
    private void insert(char text)
        {
        // Typing first scrolls so the command line is visible with horizontal scroll at 0, then
        // inserts or overwrites at the cursor and clears the selection.
        showCursor();
        // In overwrite mode the character under the cursor is replaced; at the end of the line the
        // character is appended.
        if (insert && position < commandBuffer.length())
            {
            commandBuffer.deleteCharAt(position);
            }
        commandBuffer.insert(position, text);
        position++;
        startX = -1; // delete selection
        }

    /**
     * show cursor scrolling
     */
    private void showCursor()
        {
        // When content plus the command line exceed the visible rows, scroll to the last page;
        // e.g. 50 rows with 20 visible sets the bar to 31, showing rows 31 to 49 and then the
        // command line.
        if (visible < rtf.rows.size() + 1)
            {
            int
                to = rtf.rows.size() + 1 - visible;
            if (displayStart != to)
                {
                scrollBar.setValue(to);
                }
            }
        scrollBarH.setValue(0);
        }

    /**
     * insert string into cursor position
     *
     * @param text String to insert
     */
    void insert(String text)
        {
        // Each character goes through the single-character insert, so control characters in the
        // string are inserted as they are, not in caret notation.
        for (char c : text.toCharArray())
            {
            insert(c);
            }
        }

    /**
     * write string
     *
     * @param text String to write
     */
    public void write(String text)
        {
        // horizontal grows to the longest text written plus one column, so the horizontal scroll
        // bar can reach its end.
        rtf.write(text);
        if (horizontal < text.length() + 1)
            {
            horizontal = text.length() + 1;
            }
        }

    /**
     * write line
     *
     * @param text String to write
     *
     */
    public void writeln(String text)
        {
        // Each newline-separated piece is written separately; a leading newline gives an empty
        // first piece, as with the results of cd, while split drops trailing empty pieces.
        for (String line : text.split("\n"))
            {
            write(line);
            }
        }

    /**
     * Refreshes both scroll bar ranges and scrolls to the command line; processRow calls it after
     * every Enter.
     */
    public void update()
        {
        updateScrollbar();
        updateScrollbarH();
        showCursor();
        }

    /**
     * write colored string
     *
     * @param text text to write
     * @param color color
     */
    public void write(String text, Color color)
        {
        // Same width tracking as the plain write.
        rtf.write(text, color);
        if (horizontal < text.length() + 1)
            {
            horizontal = text.length() + 1;
            }
        }

    private void updateScrollbarH()
        {
        // The bar is shown only when the widest line needs at least the window's width; its range
        // is horizontal columns, with a window's worth of columns visible.
        scrollBarH.setVisible(horizontal * fontWidth >= window.getWidth());
        scrollBarH.setMaximum(horizontal);
        scrollBarH.setVisibleAmount(window.getWidth() / fontWidth);
        }

    private void updateScrollbar()
        {
        // Shown once the rows fill the window; the maximum counts one extra row for the command
        // line.
        scrollBar.setVisible(
            rtf.rows.size() * debugWindowRowHeight >= window.getHeight());
        scrollBar.setMaximum(rtf.rows.size() + 1);
        scrollBar.setVisibleAmount(window.getHeight() / debugWindowRowHeight);
        }

    /**
     * run loaded command
     *
     * @param text command string
     */
    private void processRow(String text)
        {
        // Echoes the entered line in cyan, records it, then dispatches on its first word,
        // lowercased; the words go to command() in their original case.
        write(text, Color.CYAN);
        // Only text beyond the prompt is recorded, keyed by the current size. historyON becomes
        // true only when the line was recalled from earlier history, since historyPosition then
        // stays below the new size.
        if (text.length() > startCommandPos)
            {
            // strip command string ">" to save in history
            command = text.substring(startCommandPos);
            history.put(history.size(), command);
            historyPosition++;
            historyON = historyPosition < history.size();
            }
        if (command.length() > 0)
            {
            // command processing
            String[]
                arg = command.split("\\s+");
            switch (arg[0].toLowerCase())
                {
                case "cd":
                case "cd..":
                    writeln(cd(arg));
                    break;
                // Clears all output, shrinks the horizontal range back to the prompt and returns
                // to the top.
                case "cls":
                    rtf.rows.clear();
                    updateScrollbar();
                    horizontal = commandString.length();
                    updateScrollbarH();
                    displayStart = 0;
                    break;
                case "dir":
                case "ls":
                    directory();
                    break;
                default:
                    // Anything else goes to the subclass.
                    command(arg);
                    break;
                }
            }
        update();
        }

    /**
     * Change current path directory
     *
     * @param arg arguments
     * @return path
     */
    private String cd(String[] arg)
        {
        // Returns newline-prefixed text for writeln: the current path for a bare cd, the new path
        // after a change, or an error line. "cd.." and "cd .." go to the parent, staying put at a
        // root; otherwise the argument is tried under currentDir first and then as a path on its
        // own.
        File new_file;
        String
            cd;
        // "cd" alone shows the current directory.
        if (arg.length < 2 && arg[0].equalsIgnoreCase("cd"))
            {
            return "\n" + currentDir.getAbsolutePath();
            }
        // For "cd.." the arg[1] test is never reached, so the one-word form needs no second
        // argument.
        if (!arg[0].equalsIgnoreCase("cd..") && !arg[1].equals(".."))
            {
            // change to new "sub"directory.
            // if not a directory test as a path of its own
            if ((new_file = new File(currentDir.getAbsoluteFile() + "/" + arg[1])).isDirectory()
                || (new_file = new File(arg[1])).isDirectory())
                {
                // change current directory
                currentDir = new_file;
                currentFiles = currentDir.listFiles();
                }
            }
        else
            {
            // goto parent directory test
            File
                parentDirectory = currentDir.getParentFile();
            // don't go above drive root
            new_file = parentDirectory == null ? currentDir : parentDirectory;
            // change current directory
            currentDir = new_file;
            currentFiles = currentDir.listFiles();
            }

        // If neither candidate is a directory, currentDir is unchanged and an error line is
        // returned; both results begin with a newline.
        if (!new_file.isDirectory())
            {
            cd = "\nThe system cannot find the path specified";
            }
        else
            {
            cd = "\n" + currentDir.getAbsolutePath();
            }
        return cd;
        }

    /**
     * list current directory
     * display directory
     */
    private void directory()
        {
        // Writes a header, one line per cached entry with directories marked, then right-aligned
        // file and directory counts.
        String
            prefix;
        int
            file_count = 0,
            dir_count = 0;
        write("");
        write("Directory of " + currentDir.getAbsolutePath());
        write("");
        // Uses the listing cached at the last directory change, not a fresh read of the directory.
        for (File file : currentFiles)
            {
            if (file.isDirectory())
                {
                prefix = " <DIR> ";
                dir_count++;
                }
            else
                {
                prefix = "       ";
                file_count++;
                }
            write(prefix + file.getName());
            }
        write(padded(file_count + "") + " File(s)");
        write(padded(dir_count + "") + " Dir(s)");
        write("");
        }

    /**
     * Right-aligns in five characters, e.g. "12" becomes three spaces followed by 12; longer
     * strings come back unchanged.
     */
    private String padded(String s)
        {
        StringBuilder paddedString = new StringBuilder(5);
        int length = 5 - s.length();
        for (int i = 0; i < length; i++)
            {
            paddedString.append(' ');
            }
        paddedString.append(s);
        return paddedString.toString();
        }

    /**
     * leads other command and parse parameters
     *
     * @param args
     */
    protected abstract void command(String[] args);

    }
