/*
 * Keeps a console's scrollback as numbered lines, each optionally colored, and draws one line at a
 * time with a horizontal scroll offset. Lines are stored as bytes in the default charset and
 * decoded again whenever they are drawn or measured.
 */
package debug;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;
import java.util.TreeMap;

public class RTF {
    private final Color defaultColor = Color.GREEN;
    /**
     * Baseline y of the line being drawn; processLine sets it before the inner classes draw.
     */
    private int rowPosition;
    /**
     * Number of characters hidden at the left of every line by horizontal scrolling.
     */
    public int displayStartH;

    private class RTFDATA{
        final byte[] data;
        RTFDATA(final byte[] data){
            this.data=data;
        }

        void processLine(final Graphics g) {
            String out=new String(data);
            // Only reached when the line is longer than the offset, so the substring stays in
            // range.
            if(displayStartH>0)out=out.substring(displayStartH);
            g.drawString(out, 0, rowPosition);
        }
    }

    private class RTFFORMATED extends RTFDATA{
        final Color color;
        RTFFORMATED(final byte[] data, final Color color){
            super(data);
            this.color=color;
        }
        @Override
        void processLine(final Graphics g) {
            // Green is restored afterwards so that later plain lines are not drawn in this color.
            g.setColor(color);
            super.processLine(g);
            g.setColor(defaultColor);
        }
    }

    /**
     * Keys are rows.size() at write time, giving 0, 1, 2 and so on while lines are only appended.
     */
    final Map<Integer, RTFDATA> rows=new TreeMap<>();

    public void write(final String text){
        rows.put(rows.size(), new RTFDATA(text.getBytes()));
    }

    public void write(final String text, final Color color){
        rows.put(rows.size(), new RTFFORMATED(text.getBytes(), color));
    }

    /**
     * Returns the characters left visible after the offset, 0 when the line is scrolled fully out
     * of view, and -1 when no line has this number; a 10-character line with displayStartH 4
     * returns 6.
     */
    public int processLine(final Graphics g, final int rowPosition, final int pos) {
        this.rowPosition = rowPosition;
        if(rows.containsKey(pos)){
            // Scrolling and the visible length count characters, not the bytes they are kept in.
            final int length=getLineLength(pos);
            if (length > displayStartH) {
                rows.get(pos).processLine(g);
                return(length-displayStartH);
            }else return(0);
        }
        return(-1);
    }

    public String getLineText(final int line){
        if(rows.containsKey(line)) {
            return(new String(rows.get(line).data));
        }
        return("");
    }

    public int getLineLength(final int line) {
        if(rows.containsKey(line))
            return getLineText(line).length();
        return 0;
    }
}
