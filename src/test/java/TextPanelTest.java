/*
 * Tests TextPanel's layout, bold markers and scrolling, both on the live help and score code
 * screens and on off-screen images. TextPanel keeps its lines and position in statics shared with
 * the running MIDlet. The draw helper therefore resets it before each layout, and the screen tests
 * go back to the menu when they finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPanelTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.startToMenu();
    }

    private static Vector lines() throws Exception
    {
        return (Vector) Phone.get(TextPanel.class, "lines");
    }

    private static boolean helpShows() throws Exception
    {
        Vector lines = lines();
        // State 4 with the bold "Navigation" heading as the first line marks the help screen.
        return Phone.state() == 4 && lines != null && lines.size() > 0
            && "%bNavigation%b".equals(lines.elementAt(0));
    }

    @Test
    public void helpScrollsWithinTheTextAndStartsAtTheTop() throws Exception
    {
        Phone.press('6');
        Phone.press('5');
        Phone.waitFor("the help text", TextPanelTest::helpShows);
        Phone.frames(2);
        // Text in white on blue, none of it in the margins.
        assertTrue(Phone.countPixels(8, 8, 160, 204, 0xffffff) > 500);
        assertEquals(7 * 220, Phone.countPixels(0, 0, 7, 220, 0x6688dd));
        assertEquals(7 * 176, Phone.countPixels(0, 213, 176, 7, 0x6688dd));
        Phone.press('8');
        // '8' scrolls one line down; '2' scrolls up, but not past 0.
        assertEquals(1, TextPanel.getPosition());
        Phone.press('2');
        Phone.press('2');
        assertEquals(0, TextPanel.getPosition());
        // A page is the number of whole lines that fit in 204 pixels.
        int page = 204 / ((Font) Phone.get(GameCanvas.class, "bodyFont")).getHeight();
        for (int i = 0; i < 3; i++)
            Phone.press('6');
        int end = TextPanel.getPosition();
        // Paging stops at the last full page, lines - page, and '8' goes no further.
        assertEquals(lines().size() - page, end);
        Phone.press('8');
        assertEquals(end, TextPanel.getPosition());
        Phone.press('4');
        assertEquals(Math.max(0, end - page), TextPanel.getPosition());
        Phone.press('1');
        assertEquals(3, Phone.state());
        Phone.press('5');
        Phone.waitFor("the help text", TextPanelTest::helpShows);
        // Leaving with '1' and opening the help again starts at the top.
        assertEquals(0, TextPanel.getPosition());
        Phone.toMenu();
    }

    @Test
    public void scoreCodeScreenShowsTheInvitationAndTheCodeBelow() throws Exception
    {
        Phone.set(GameCanvas.class, "finalScore", 5500);
        // Opens the code screen directly for a score of 5500.
        Phone.call(GameCanvas.class, "setScreen", new Class[] {int.class}, 9);
        // The game thread fills the lines one by one; the code is the last.
        Phone.waitFor("the code screen", () -> {
            Vector l = lines();
            // The code line is "%b" followed by twelve letters from A to P.
            return l != null && l.size() > 0 && ((String) l.lastElement()).matches("%b[A-P]{12}");
        });
        Vector lines = lines();
        assertTrue(lines.contains("%bwww.jumpgame.example%b"));
        String code = (String) lines.lastElement();
        // Letters G to P stand for the digits; the score is the first two bytes, low first.
        StringBuffer hex = new StringBuffer();
        // Skips "%b". Letters G to P map to the digits 0 to 9, and A to F stay as hex letters.
        for (int i = 2; i < 14; i++)
        {
            char c = code.charAt(i);
            hex.append(c >= 'G' ? (char) (c - 'G' + '0') : Character.toLowerCase(c));
        }
        int[] bytes = new int[6];
        byte[] order = {4, 1, 5, 0, 3, 2};
        for (int i = 0; i < 6; i++)
            bytes[order[i]] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // 5500 is 0x157C: byte 0 is 0x7C and byte 1 is 0x15.
        assertEquals(5500, bytes[0] | bytes[1] << 8);
        Phone.press('1');
        assertEquals(7, Phone.state());
        Phone.toMenu();
    }

    /**
    * Lays out and draws text in white on black; returns the image.
    */
    private static Image draw(Font font, int width, int height, String[] paragraphs)
    {
        // Clears earlier text and position; each setText call adds a paragraph.
        TextPanel.reset();
        for (int i = 0; i < paragraphs.length; i++)
            GameCanvas.textPanel.setText(paragraphs[i]);
        GameCanvas.textPanel.setBounds(0, 0, width, height, 0);
        Image image = Image.createImage(width + 8, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width + 8, height);
        // White text on black, so whitePixels counts only the drawn glyphs.
        g.setColor(0xffffff);
        g.setFont(font);
        TextPanel.draw(g, false, false);
        return image;
    }

    private static int whitePixels(Image image)
    {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xffffff) == 0xffffff)
                n++;
        return n;
    }

    @Test
    public void wrapsWordsAndKeepsLinesAndParagraphs() throws Exception
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // The width fits "aaa bbb" exactly, so "ccc" wraps. The newline and the next paragraph
        // each start a new line.
        draw(font, font.stringWidth("aaa bbb"), 100, new String[] {"aaa bbb ccc\ndd", "ee"});
        Vector expected = new Vector();
        String[] lines = {"aaa bbb", "ccc", "dd", "ee"};
        for (int i = 0; i < lines.length; i++)
            expected.addElement(lines[i]);
        assertEquals(expected, lines());
    }

    @Test
    public void boldMarkersSwitchToTheBoldFontAndAreNotShown() throws Exception
    {
        Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int plainPixels = whitePixels(draw(plain, 100, 20, new String[] {"MMMM"}));
        int boldPixels = whitePixels(draw(bold, 100, 20, new String[] {"MMMM"}));
        assertTrue(boldPixels > plainPixels);
        // Plain text between markers draws as many white pixels as the bold font does, so the
        // markers are not drawn.
        assertEquals(boldPixels, whitePixels(draw(plain, 100, 20, new String[] {"%bMMMM%b"})));
        // Bold goes on across lines until turned off.
        assertEquals(2 * boldPixels, whitePixels(draw(plain, 100, 40, new String[] {"%bMMMM\nMMMM%b"})));
    }

    @Test
    public void scrollingStaysWithinTheText() throws Exception
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Ten lines, three of which fit.
        draw(font, 100, 3 * font.getHeight(), new String[] {"1\n2\n3\n4\n5\n6\n7\n8\n9\n10"});
        // Scrolling before 0 clamps to 0.
        TextPanel.scroll(-1);
        assertEquals(0, TextPanel.getPosition());
        TextPanel.nextPage();
        assertEquals(3, TextPanel.getPosition());
        TextPanel.scroll(100);
        // Ten lines with three visible end at 7, so scroll(100) and a further nextPage both stop
        // there.
        assertEquals(7, TextPanel.getPosition());
        TextPanel.nextPage();
        assertEquals(7, TextPanel.getPosition());
        TextPanel.prevPage();
        // prevPage steps back three lines, from 7 to 4.
        assertEquals(4, TextPanel.getPosition());
        TextPanel.reset();
        assertEquals(0, TextPanel.getPosition());
    }
}
