import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
* A scrolling panel of word-wrapped text. '\n' starts a new line and "%b" turns
* bold on or off.
*/
public final class TextPanel
{
    private static String text = "";
    private static int left;
    private static int top;
    private static int right;
    private static int bottom;
    private static int anchor;
    private static int position;
    /**
     * The laid out lines, each still holding its %b markers; null until draw lays them out.
     */
    private static Vector lines;
    /**
     * Whether each line starts in bold.
     */
    private static Vector lineBold;
    private static Font layoutFont;
    private static Font boldFont;

    /**
    * Add a paragraph after the text already held.
    */
    public final void setText(String paragraph)
    {
        text = text.length() == 0 ? paragraph : text + "\n" + paragraph;
        lines = null;
    }

    /**
    * Set the edges of the text area and the anchor the lines are drawn with.
    */
    public final void setBounds(int left, int top, int right, int bottom, int anchor)
    {
        TextPanel.left = left;
        TextPanel.top = top;
        TextPanel.right = right;
        TextPanel.bottom = bottom;
        TextPanel.anchor = anchor;
        lines = null;
    }

    public static final void reset()
    {
        text = "";
        lines = null;
        position = 0;
    }

    public static final int getPosition()
    {
        return position;
    }

    /**
    * Move the first visible line by n, within the text.
    */
    public static final void scroll(int n)
    {
        position += n;
        int last = lines == null ? 0 : lines.size() - visibleLines();
        if (position > last)
            position = last;
        if (position < 0)
            position = 0;
    }

    public static final void prevPage()
    {
        scroll(-visibleLines());
    }

    public static final void nextPage()
    {
        scroll(visibleLines());
    }

    private static final int visibleLines()
    {
        if (layoutFont == null)
            return 1;
        int n = (bottom - top) / layoutFont.getHeight();
        return n > 0 ? n : 1;
    }

    /**
    * Width of a string whose %b markers switch between the two fonts.
    */
    private static final int width(String s, boolean bold)
    {
        int w = 0, start = 0, end;
        while ((end = s.indexOf("%b", start)) >= 0)
        {
            w += (bold ? boldFont : layoutFont).substringWidth(s, start, end - start);
            bold = !bold;
            start = end + 2;
        }
        return w + (bold ? boldFont : layoutFont).substringWidth(s, start, s.length() - start);
    }

    /**
    * Whether bold is on after a string that starts with the given state.
    */
    private static final boolean boldAfter(String s, boolean bold)
    {
        for (int i = s.indexOf("%b"); i >= 0; i = s.indexOf("%b", i + 2))
            bold = !bold;
        return bold;
    }

    private static final void addLine(String s, boolean bold)
    {
        lines.addElement(s);
        lineBold.addElement(bold ? Boolean.TRUE : Boolean.FALSE);
    }

    private static final void layout(Font font)
    {
        layoutFont = font;
        boldFont = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());
        lines = new Vector();
        lineBold = new Vector();
        boolean bold = false;
        int start = 0, end;
        do
        {
            end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            start = end + 1;
            String line = "";
            int wordStart = 0, wordEnd;
            do
            {
                wordEnd = paragraph.indexOf(' ', wordStart);
                String word = paragraph.substring(wordStart, wordEnd < 0 ? paragraph.length() : wordEnd);
                wordStart = wordEnd + 1;
                String longer = line.length() == 0 ? word : line + " " + word;
                if (line.length() != 0 && width(longer, bold) > right - left)
                {
                    addLine(line, bold);
                    bold = boldAfter(line, bold);
                    line = word;
                }
                else
                {
                    line = longer;
                }
            }
            while (wordEnd >= 0);
            addLine(line, bold);
            bold = boldAfter(line, bold);
        }
        while (end >= 0);
        scroll(0);
    }

    /**
    * Draw the lines that fit in the area, in g's font.
    * @param shadow draw each line with a shadow
    * @param markers mark the right edge where more lines lie above or below
    */
    public static final void draw(Graphics g, boolean shadow, boolean markers)
    {
        Font font = g.getFont();
        if (lines == null || font != layoutFont)
            layout(font);
        int lineHeight = font.getHeight();
        int count = visibleLines();
        for (int i = 0; i < count && position + i < lines.size(); i++)
        {
            String s = (String) lines.elementAt(position + i);
            boolean bold = ((Boolean) lineBold.elementAt(position + i)).booleanValue();
            int x = left, y = top + i * lineHeight, start = 0, end;
            // Each run between %b markers is drawn in its own font.
            do
            {
                end = s.indexOf("%b", start);
                String run = s.substring(start, end < 0 ? s.length() : end);
                g.setFont(bold ? boldFont : layoutFont);
                if (shadow)
                    GameCanvas.drawShadowText(g, run, x, y, 0);
                else
                    g.drawString(run, x, y, anchor);
                x += g.getFont().stringWidth(run);
                bold = !bold;
                start = end + 2;
            }
            while (end >= 0);
        }
        g.setFont(font);
        if (markers)
        {
            // Small triangles in the right margin.
            if (position > 0)
                g.fillTriangle(right + 4, top, right + 1, top + 4, right + 7, top + 4);
            if (position + count < lines.size())
                g.fillTriangle(right + 4, bottom, right + 1, bottom - 4, right + 7, bottom - 4);
        }
    }
}
