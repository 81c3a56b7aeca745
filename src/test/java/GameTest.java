/*
 * Drives the game two ways: through Phone, pressing keys on the running canvas and waiting on the
 * game thread, and directly, by calling HudRenderer on an off-screen image with KeyCodes.keyState
 * set for each frame. The helpers read HudRenderer's private statics (player, monsters, counters,
 * power flags) by reflection, so the tests depend on those field names. The class setup leaves the
 * MIDlet in the menu. Each rule test begins with startLevel(0), so the shared statics start from a
 * known level. Tests that end a game go back to the menu, where later tests expect it. Positions
 * given as column and row are 16-pixel tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
* A game through Init and the keys, then the rules, with HudRenderer stepped
* frame by frame while the MIDlet waits in the menu.
*/
public class GameTest
{
    /**
     * Bits written into KeyCodes.keyState by step, as the keys held for each frame.
     */
    private static final int UP = 0x01, LEFT = 0x08, RIGHT = 0x10;
    /**
     * One 176 by 220 target shared by all the direct steps; playerColor reads pixels back from it.
     */
    private static Image frame;

    @BeforeClass
    public static void start() throws Exception
    {
        // Waits for state 3 and two more frame periods, so the game thread sits in the menu before
        // any test steps HudRenderer itself.
        Phone.startToMenu();
        frame = Image.createImage(176, 220);
    }

    private static Sprite player() throws Exception
    {
        return (Sprite) Phone.get(HudRenderer.class, "player");
    }

    private static Sprite[] monsters() throws Exception
    {
        return (Sprite[]) Phone.get(HudRenderer.class, "monsters");
    }

    /**
     * Reads an int static of HudRenderer by name; a field of another type fails with a
     * ClassCastException, not an assertion.
     */
    private static int hud(String name) throws Exception
    {
        return ((Integer) Phone.get(HudRenderer.class, name)).intValue();
    }

    private static boolean power(String name) throws Exception
    {
        return ((Boolean) Phone.get(HudRenderer.class, name)).booleanValue();
    }

    /**
    * Game frames as GameCanvas runs them, with the keys held.
    */
    private static Graphics step(int keys, int frames)
    {
        Graphics g = frame.getGraphics();
        for (int i = 0; i < frames; i++)
        {
            // Set again on every frame, before resume and draw, in the order the game loop would
            // see it.
            KeyCodes.keyState = keys;
            HudRenderer.resume();
            HudRenderer.draw(g, false);
        }
        // Cleared afterwards, so nothing after the call still sees the keys held.
        KeyCodes.keyState = 0;
        return g;
    }

    /**
    * Stand her on the tile at column, row.
    */
    private static void put(int column, int row) throws Exception
    {
        // Tile to pixels: put(2, 9) stands her at (32, 144).
        player().setPosition(column * 16, row * 16);
        // Two frames with no keys let the game react to the tile she stands on; the pickups in
        // later tests depend on this.
        step(0, 2);
    }

    private static void level(int number) throws Exception
    {
        // Reached by reflection. The lives test relies on the lives count carrying across this
        // call.
        Phone.call(HudRenderer.class, "loadLevel", new Class[] {int.class}, number);
    }

    /**
    * The colour in the middle of her on the screen, facing right.
    */
    private static int playerColor() throws Exception
    {
        // One frame facing right, so the right-facing image is the one drawn.
        step(RIGHT, 1);
        int[] rgb = new int[1];
        // World to screen: clip origin plus her position plus 8, the middle of a 16-pixel cell,
        // minus the view offset. For example, x 32, viewX 0 and clipX 0 give column 40.
        frame.getRGB(rgb, 0, 1, BackgroundRenderer.clipX + player().x + 8 - BackgroundRenderer.viewX,
            BackgroundRenderer.clipY + player().y + 8 - BackgroundRenderer.viewY, 1, 1);
        // Drops the alpha byte so it compares with plain RGB values.
        return rgb[0] & 0xffffff;
    }

    private static int tile(int column, int row)
    {
        return BackgroundRenderer.layer.getTile(column, row);
    }

    @Test
    public void aGameWalksTakesAndPausesThroughTheMenu() throws Exception
    {
        // The first two presses of '5' pass the "Giana" entry and enter state 5, with the MIDlet
        // running the game itself.
        Phone.press('5');
        assertEquals("Giana", Phone.get(GameCanvas.class, "menuLabel"));
        Phone.press('5');
        assertEquals(5, Phone.state());
        // Slot 0 holds the title tune. It stays stopped during play and plays again in the menu.
        Sound tune = ((Sound[]) Phone.get(MusicPlayer.class, "tunes"))[0];
        assertEquals(Sound.SOUND_STOPPED, tune.getState());
        // Past the fire ball to the diamond, the view following her.
        Phone.canvas.keyPressed('6');
        // Polls for up to ten seconds until the diamond's 100 points arrive.
        Phone.waitFor("the diamond", () -> hud("score") == 100);
        Phone.canvas.keyReleased('6');
        assertTrue(power("punk"));
        assertTrue(BackgroundRenderer.viewX > 0);
        // Two frame periods let her come to rest before her x is taken.
        Phone.frames(2);
        int x = player().x;
        Phone.press(-7);
        assertEquals(3, Phone.state());
        assertEquals("Continue", Phone.get(GameCanvas.class, "menuLabel"));
        Phone.waitFor("the title tune", () -> tune.getState() == Sound.SOUND_PLAYING);
        // Three frames in the menu must leave her x unchanged, so the game does not advance behind
        // the menu.
        Phone.frames(3);
        assertEquals(x, player().x);
        Phone.press('5');
        assertEquals(5, Phone.state());
        Phone.canvas.keyPressed('4');
        Phone.waitFor("her walk on", () -> player().x < x);
        Phone.canvas.keyReleased('4');
        // Leaves the MIDlet in the menu, as the other tests of this class expect while they step
        // HudRenderer directly.
        Phone.press(-7);
    }

    /**
     * Presses the key once and then holds `held` for 40 frames. It tracks the smallest y, since up
     * is smaller y, and asserts she is back on the ground by the end. It returns the peak height
     * in pixels.
     */
    private static int jump(int key, int held) throws Exception
    {
        put(2, 9);
        int ground = player().y, top = ground;
        HudRenderer.handleKey(key);
        for (int i = 0; i < 40; i++)
        {
            step(held, 1);
            top = Math.min(top, player().y);
        }
        assertEquals(ground, player().y);
        return ground - top;
    }

    @Test
    public void sheWalksJumpsAndLandsAsTheKeysSay() throws Exception
    {
        HudRenderer.startLevel(0);
        put(2, 9);
        step(RIGHT, 10);
        // Starting at 32, ten frames to the right reach 62, so she moves 3 pixels a frame.
        assertEquals(62, player().x);
        step(LEFT, 30);
        // Thirty frames left from 62 would reach -28, but she stops at -2 at the level's left
        // edge.
        assertEquals(-2, player().x);
        // A wall stops her.
        put(22, 9);
        step(RIGHT, 20);
        // From 352, twenty frames to the right would reach 412. She stops at 370, with her left
        // edge 14 pixels short of the wall at column 24.
        assertEquals(24 * 16 - 14, player().x);
        int jump = jump('2', 0);
        // A tap rises between one and two tiles; holding UP lifts her 40 to 56 pixels.
        assertTrue(jump > 16 && jump < 32);
        jump = jump('2', UP);
        assertTrue(jump > 40 && jump < 56);
        // The diagonal keys carry her more than two tiles right for '3' and left for '1'.
        jump('3', 0);
        assertTrue(player().x > 2 * 16 + 32);
        jump('1', 0);
        assertTrue(player().x < 2 * 16 - 32);
        // No step while paused.
        int x = player().x;
        HudRenderer.pause();
        step(RIGHT, 5);
        assertEquals(x, player().x);
        // Paused steps leave her still until start is called. The resume inside step does not undo
        // pause.
        HudRenderer.start();
        // The second sister looks different.
        assertEquals(0xff88aa, playerColor());
        HudRenderer.startLevel(1);
        assertEquals(0x88ff88, playerColor());
    }

    @Test
    public void diamondsScoreAndOnlyAPunkBreaksStones() throws Exception
    {
        HudRenderer.startLevel(0);
        put(11, 9);
        // From x 176, four frames to the right reach the diamond at (12, 9). The diamond scores
        // 100 and its tile becomes 0.
        step(RIGHT, 4);
        assertEquals(100, hud("score"));
        assertEquals(0, tile(12, 9));
        // Under the stones, a long jump.
        put(10, 9);
        HudRenderer.handleKey('2');
        step(UP, 20);
        // Without the punk power, the stone at (10, 6) stays as tile 2 after she jumps into it.
        assertEquals(2, tile(10, 6));
        put(7, 9);
        assertTrue(power("punk"));
        assertEquals(0, tile(7, 9));
        put(10, 9);
        HudRenderer.handleKey('2');
        step(UP, 20);
        // With the power, only the stone above her breaks: (10, 6) becomes 0 and (11, 6) stays 2.
        // The break adds 10 points.
        assertEquals(0, tile(10, 6));
        assertEquals(2, tile(11, 6));
        assertEquals(110, hud("score"));
    }

    @Test
    public void aSpriteGivenMoreFramesReachesTheNewOnes() throws Exception
    {
        Sprite sprite = new Sprite();
        Image cells = Image.createImage(32, 16);
        // The 32 by 16 image holds two 16 by 16 cells. Calling initTiles again with two frames
        // must make frame 1 paintable. The test passes when paint throws nothing.
        sprite.initTiles(cells, 0, 0, 16, 16, 1);
        sprite.initTiles(cells, 0, 0, 16, 16, 2);
        sprite.setFrame(1);
        sprite.paint(frame.getGraphics());
    }

    @Test
    public void aBubbleRemovesTheFirstMonsterAndEndsAtAWallOrTheViewsEdge() throws Exception
    {
        HudRenderer.startLevel(0);
        put(26, 9);
        HudRenderer.handleKey('5');
        // Before the power is picked up at (17, 9), '5' fires nothing and bubbleDir stays 0.
        assertEquals(0, hud("bubbleDir"));
        put(17, 9);
        assertTrue(power("canShoot"));
        put(26, 9);
        // One frame to the right turns her toward the monster before she fires.
        step(RIGHT, 1);
        HudRenderer.handleKey('5');
        step(0, 20);
        assertNull(monsters()[0]);
        // The bubble removes monster 0 and scores 50; bubbleDir back at 0 marks the bubble as
        // ended.
        assertEquals(50, hud("score"));
        assertEquals(0, hud("bubbleDir"));
        step(LEFT, 1);
        HudRenderer.handleKey('5');
        // Fired left at the nearby wall, the bubble ends within three frames.
        step(0, 3);
        assertEquals(0, hud("bubbleDir"));
        // In the open, up to the right edge of the view.
        put(2, 9);
        step(RIGHT, 1);
        HudRenderer.handleKey('5');
        // Steps until the bubble ends, at most 40 frames.
        for (int i = 0; i < 40 && hud("bubbleDir") != 0; i++)
            step(0, 1);
        Sprite bubble = (Sprite) Phone.get(HudRenderer.class, "bubble");
        assertEquals(0, hud("bubbleDir"));
        // It ended past viewX + 160 and before the wall at column 24, so the view's right edge
        // stopped it.
        assertTrue(bubble.x > BackgroundRenderer.viewX + 176 - 16 && bubble.x < 24 * 16);
    }

    @Test
    public void theClockBombAndDropAreHeldOneAtATime() throws Exception
    {
        HudRenderer.startLevel(0);
        put(21, 9);
        // Tile (21, 9) gives the clock. Using it with '0' empties the slot and holds monster 0
        // still for 20 frames.
        assertEquals(TileLayer.CLOCK, hud("heldItem"));
        HudRenderer.handleKey('0');
        assertEquals(0, hud("heldItem"));
        int x = monsters()[0].x;
        step(0, 20);
        assertEquals(x, monsters()[0].x);

        level(2);
        put(4, 9);
        assertEquals(TileLayer.BOMB, hud("heldItem"));
        // Only the monster in view goes.
        put(13, 9);
        HudRenderer.handleKey('0');
        assertNull(monsters()[0]);
        assertNotNull(monsters()[1]);
        step(0, 1);
        assertEquals(0, hud("heldItem"));

        put(8, 9);
        assertEquals(TileLayer.DROP, hud("heldItem"));
        HudRenderer.handleKey('0');
        Sprite monster = monsters()[1];
        player().setPosition(monster.x, monster.y);
        // Ten frames on the monster cost no life while the drop acts. After 90 more frames, one
        // touch costs a life, 3 down to 2.
        step(0, 10);
        assertEquals(3, hud("lives"));
        step(0, 90);
        player().setPosition(monster.x, monster.y);
        step(0, 1);
        assertEquals(2, hud("lives"));
    }

    @Test
    public void livesGoToMonstersWaterAndFallsThenTheGameEnds() throws Exception
    {
        HudRenderer.startLevel(0);
        put(7, 9);
        put(17, 9);
        Sprite monster = monsters()[0];
        player().setPosition(monster.x, monster.y);
        step(0, 1);
        // A touch costs a life and both powers. The punk pickup returns to (7, 9) as tile 4, and
        // she goes back to x 16.
        assertEquals(2, hud("lives"));
        assertFalse(power("punk"));
        assertFalse(power("canShoot"));
        assertEquals(4, tile(7, 9));
        assertEquals(16, player().x);
        put(43, 9);
        // Ten frames at (43, 9) cost the second life.
        step(0, 10);
        assertEquals(1, hud("lives"));
        level(2);
        put(41, 9);
        step(0, 10);
        assertEquals(0, hud("lives"));
        // The last life lost at (41, 9) on the next level ends the game in state 7.
        assertEquals(7, Phone.state());
        Phone.toMenu();
    }

    @Test
    public void theExitLeadsToTheNextLevelAndTheLastEndsTheGame() throws Exception
    {
        HudRenderer.startLevel(0);
        put(47, 9);
        // Walking into the exit from (47, 9) gives 1000 points and sets levelNumber to 2.
        step(RIGHT, 6);
        assertEquals(2, hud("levelNumber"));
        assertEquals(1000, hud("score"));
        put(45, 9);
        step(RIGHT, 6);
        assertEquals(2000, hud("score"));
        // The exit of the next level adds another 1000 and ends the game in name entry.
        Phone.waitFor("name entry", () -> Phone.state() == 6);
        Phone.toMenu();
    }
}
