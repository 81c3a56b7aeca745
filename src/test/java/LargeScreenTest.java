import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
* The start on a screen larger than 230 pixels each way.
*/
public class LargeScreenTest
{
    @Test
    public void startsToTheMenu() throws Exception
    {
        Phone.start("--resizableDevice", "240", "320");
        Phone.waitFor("the menu", () -> Phone.state() == 3);
        assertEquals(240, Phone.canvas.getWidth());
        Phone.press('6');
        assertEquals("Help", Phone.get(GameCanvas.class, "menuLabel"));
    }
}
