/*
 * Starts the MIDlet and waits through the splash to the menu. It walks every menu entry, wrapping
 * past the last, then exits and checks that the game thread ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughTheSplashToTheMenuAndExits() throws Exception
    {
        Phone.start();
        // White, with the logo and the loading bar below it.
        Phone.waitFor("the splash", () -> Phone.pixel(2, 2) == 0xffffff
            && Phone.pixel(88, 100) == 0xcc2244 && Phone.pixel(88, 135) == 0x2244cc);
        Phone.waitFor("the menu", () -> Phone.state() == 3);
        Phone.frames(2);
        // The menu paints the corner black, where the splash had white.
        assertEquals(0, Phone.pixel(2, 2));
        assertEquals("New Game", Phone.get(GameCanvas.class, "menuLabel"));
        // Five presses of '6' pass every entry and wrap from "Exit Game" back to "New Game".
        String[] labels = {"Help", "Sound: on", "High Scores", "Exit Game", "New Game"};
        for (int i = 0; i < labels.length; i++)
        {
            Phone.press('6');
            assertEquals(labels[i], Phone.get(GameCanvas.class, "menuLabel"));
        }
        Phone.press('2');
        assertEquals("Exit Game", Phone.get(GameCanvas.class, "menuLabel"));
        Phone.press('5');
        // Choosing Exit stops the game thread within five seconds and leaves state 8.
        GameCanvas.gameThread.join(5000);
        assertFalse(GameCanvas.gameThread.isAlive());
        assertEquals(8, Phone.state());
    }
}
