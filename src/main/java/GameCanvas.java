/*
 * Runs a full-screen MIDP game shell. A dedicated thread loads resources behind a splash screen
 * with a progress bar, then loops at a fixed frame delay: it hands the newest key press to the
 * handler for the current screen and repaints. All state is static, and screenState selects both
 * the key handler and the paint routine: 0 splash, 3 menu, 4 help, 5 gameplay (drawn by
 * HudRenderer), 6 name entry, 7 scrolling high scores, 8 exit, 9 score code. Settings persist as
 * one record in the "Cfg" record store, and scores go through HighScoreTable. The painting and
 * busy flags keep key handling and painting from overlapping between the game thread and system
 * paint calls, and every screen change goes through setScreen so that music, labels and frame
 * delay are set up.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Both the canvas and the Runnable for the game thread; a single instance is expected, since the
 * constructor stores itself in static state and starts the loop.
 */
public final class GameCanvas extends FullCanvas
        implements Runnable {

    /**
     * Kept so the loop can call destroyApp once the exit screen has been painted.
     */
    public static Init midlet;
    public static ResourceLoader resources = new ResourceLoader();
    private static HudRenderer hud;
    private static Random random = new Random();
    /**
     * Written by keyPressed on the event thread and consumed by handleKeys on the game thread;
     * only the most recent non-zero key survives until the next frame.
     */
    private static int lastKey;
    public static Thread gameThread;
    /**
     * Indexed by subMenuIndex 0 and 1 in the character submenu; index 2 of that submenu is "Back".
     */
    static final String[] characterNames = {
        "Giana", "Maria"
    };
    private static Font bodyFont;
    public static Font menuFont;
    public static int lineHeight;
    public static int spaceWidth;
    public static int menuLabelWidth;
    private static int okWidth;
    private static int cancelWidth;
    public static KeyCodes keys;
    public static HighScoreTable highScores;
    public static MusicPlayer music;
    public static TextPanel textPanel = new TextPanel();
    private static Display display;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Target length of one loop iteration in milliseconds; setScreen sets it from
     * HudRenderer.frameTime during gameplay and to 80 on every other screen.
     */
    private static int frameDelay = 75;
    /**
     * Highest percentage reported so far; setLoadProgress only moves it upward.
     */
    private static int loadProgress;
    private static String loadingText;
    /**
     * Sixteen colours cycled by index to make selectors, cursors and score lines pulse; code that
     * walks it wraps at palette.length.
     */
    public static int palette[] = {
        0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0,
        0xf0f0f0, 0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0, 0xa0a0a0, 0x808080,
        0x606060, 0x404040
    };
    public static int savedInt;
    /**
     * TextPanel position at the last draw, or -1 to force the next text screen draw.
     */
    private static int lastTextPos = -1;
    /**
     * Lets drawHelp show its wait message on one paint and build the text on the next.
     */
    private static byte waitFlag;
    /**
     * Handle returned by MusicPlayer.load for the title tune, played on menu, name entry and score
     * screens.
     */
    private static int musicId = -1;
    /**
     * 0 for the main menu, whose entries are menuIndex 0 to 5; 1 for the character submenu, whose
     * entries are subMenuIndex 0 to 2.
     */
    private static int menuLevel = 0;
    private static int menuIndex = 1;
    private static int subMenuIndex;
    private static String menuLabel;
    private static int menuY;
    public static String menuTitle;
    private static String okLabel;
    private static String cancelLabel;
    private static int arrowWidth;
    private static int arrowCount;
    private static int arrowOffset;
    private static int selectX;
    private static int selectY;
    private static int paletteIndex;
    private static String selectedText;
    /**
     * Selects both the paint routine and the key handler; change it only through setScreen.
     */
    private static int screenState = 0;
    private static byte initialized;
    /**
     * Set for the length of paint; the game loop yields while it is 1, and handleKeys refuses to
     * run during a paint.
     */
    private static byte painting;
    /**
     * Set when gameplay is interrupted or paused by the system; a paint of the game screen while
     * it is set switches to the menu.
     */
    private static byte hiddenFlag;
    private static byte soundOff;
    private static byte savedFlag;
    /**
     * Set once a game has started, which makes the "Continue" menu entry reachable.
     */
    private static byte hasSavedGame;
    private static byte recordLoaded;
    /**
     * Set by every setScreen change; the help and info screens use it to rebuild their text once
     * per visit.
     */
    private static byte redrawNeeded = 1;
    /**
     * True until run has read the screen size, and again while handleKeys runs; paint returns
     * immediately while it is true.
     */
    public static boolean busy = true;
    /**
     * Requests a full redraw; each screen clears it after drawing its background.
     */
    public static boolean dirty = true;
    private static byte menuDirty = 1;
    private static Image logoImage;
    private static Image loadBarImage;
    private static long startTime;
    private static int pendingSound = -1;
    private static Font scoreFont;
    private static String scoresTitle;
    private static StringBuffer scoreLines[];
    private static int scoresX;
    private static int scoresY;
    private static int colorIndex;
    private static int scoreWidth;
    private static int scrollHeight;
    /**
     * Vertical shift of the score list relative to scoreTop; scrollDir 0 moves it up and 1 moves
     * it down.
     */
    private static int scrollOffset = -1;
    private static int scrollDir;
    private static int scoreLineSpacing;
    private static int scoreX;
    private static int scoreTop;
    private static int scoreViewHeight;
    private static int lineLength;
    private static int scoreLength;
    /**
     * Name-entry save runs over two paints: saveRequested shows the wait message, and
     * nameConfirmed then does the storage work.
     */
    private static byte saveRequested;
    private static byte nameConfirmed;
    private static String alphabet;
    private static String highScoreTitle;
    private static String positionText;
    private static String playerName = "GIANA";
    private static Font nameFont;
    private static int highScoreTitleX;
    private static int positionTextX;
    private static int highScoreTitleY;
    private static int positionTextY;
    private static int finalScore;
    private static int charIndex;
    private static int charPos;
    private static int charCellWidth;
    private static int nameHeight;
    private static int charSpacing;
    private static int nameStartX;
    private static int nameY;
    private static int arrowSize;
    private static int arrowAnim;
    /**
     * Five editable characters of the player name; handleNameKey keeps charIndex within 0 to 4.
     */
    private static char nameChars[];
    private static byte needsMusic;
    public static int menuLabelX;
    public static int menuLabelY;
    public static boolean frameReady;
    private static byte exitRequested;
    private static Graphics currentGraphics;
    private static byte textChanged = 1;
    /**
     * Output order of the six code bytes when the info screen builds its hex string.
     */
    private static final byte hexOrder[] = {
        4, 1, 5, 0, 3, 2
    };

    /**
     * Shows the canvas at once so the splash can paint, loads the two splash images before any
     * other work, and starts the game thread last, after hud exists.
     */
    public GameCanvas(Init init, Display display) {
        midlet = init;
        GameCanvas.display = display;
        display.setCurrent(this);
        resources.setResourcePath("/dat.bin");
        logoImage = resources.loadImage("/de1.png");
        loadBarImage = resources.loadImage("/de2.png");
        nameChars = new char[5];
        hud = new HudRenderer(this);
        System.gc();
        (gameThread = new Thread(this)).start();
    }

    /**
     * Main loop of the game thread; it ends when exitRequested is set, and the MIDlet is then
     * destroyed from this thread.
     */
    public final void run() {
        // busy is still true here, so this paint returns without drawing; getWidth and getHeight
        // are read after the canvas has been shown.
        repaint();
        serviceRepaints();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Must be cleared before initialize, because its progress updates repaint the splash and
        // paint ignores calls while busy is set.
        busy = false;
        initialize();
        menuLabelX = screenWidth;
        menuLabelY = screenHeight;
        while (exitRequested == 0) {
            long timeMs = System.currentTimeMillis();
            // Waits for any system-driven paint in progress so key handling never changes state
            // mid-draw.
            while (painting == 1) {
                Thread.yield();
            }
            handleKeys();
            // Resumes the HUD on every gameplay frame unless the game has been hidden or paused
            // through hiddenFlag.
            if (screenState == 5 && hiddenFlag == 0) {
                HudRenderer.resume();
            }
            repaint();
            serviceRepaints();
            // Sleeps only for what is left of the frame: with frameDelay 80 and 30 ms of work the
            // thread sleeps 50 ms; an overlong frame does not sleep at all.
            long elapsed = System.currentTimeMillis() - timeMs;
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception ex) {
                }
            }
        }

        if (music != null) {
            MusicPlayer.stop(0);
        }
        midlet.destroyApp(false);
    }

    /**
     * One-time setup of fonts, settings, sound, keys, scores and music, reporting progress to the
     * splash; later calls return immediately.
     */
    private final void initialize() {
        if (initialized == 1) {
            return;
        }
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        spaceWidth = menuFont.charWidth(' ');
        lineHeight = menuFont.getHeight();
        // Screens larger than 120 pixels in both directions get the bold, larger fonts; smaller
        // screens get the plain, smaller ones.
        if (screenHeight > 120 && screenWidth > 120) {
            bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            nameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else {
            bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            nameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        setLoadProgress(0, "[init Menu]");
        recordLoaded = loadSettings();
        setLoadProgress(5, null);
        music = new MusicPlayer(15);
        // Applies the stored sound preference only when a settings record was read; setSound
        // receives true when soundOff is 1, the same value the menu toggle passes.
        if (recordLoaded == 1 && soundOff == 1) {
            MusicPlayer.setSound(true);
        }
        setLoadProgress(10, null);
        setLoadProgress(10, "[init Device]");
        setLoadProgress(14, null);
        setLoadProgress(17, null);
        keys = new KeyCodes(this);
        setLoadProgress(21, "[reading Scores]");
        highScores = new HighScoreTable("HiS", 20);
        setLoadProgress(28, null);
        // An empty score table is handed to HudRenderer.reset with the same size of 20 that the
        // table was opened with.
        if (highScores.count() == 0) {
            setLoadProgress(35, null);
            HudRenderer.reset(20);
        }
        setLoadProgress(42, "[loading Language]");
        setLoadProgress(56, "[loading Images]");
        setLoadProgress(63, null);
        setLoadProgress(70, null);
        setLoadProgress(56, "[loading Music]");
        musicId = MusicPlayer.load("/ti.ott");
        hud.init();
        arrowWidth = bodyFont.charWidth('>');
        setLoadProgress(100, "");
        System.gc();
        // Setting startTime is what lets drawSplash leave the splash one second later; it stays 0
        // until initialization finishes.
        startTime = System.currentTimeMillis();
        initialized = 1;
    }

    /**
     * Returns 1 only when record 1 of "Cfg" was fully read in the order int, byte, byte, UTF
     * string, which is the layout saveSettings writes; a missing store, an empty store or a read
     * error returns 0, and fields read before a failure keep their new values.
     */
    private static final byte loadSettings() {
        RecordStore preferences = null;
        int records = 0;
        byte success = 0;
        try {
            // The second argument creates the store when it does not exist, so a first run sees
            // zero records rather than an exception.
            preferences = RecordStore.openRecordStore("Cfg", true);
            records = preferences.getNumRecords();
        } catch (Exception ex) {
            return 0;
        }
        if (records != 0) {
            try {
                ByteArrayInputStream input =
                        new ByteArrayInputStream(preferences.getRecord(1));
                DataInputStream dataInput = new DataInputStream(input);
                savedInt = dataInput.readInt();
                soundOff = dataInput.readByte();
                savedFlag = dataInput.readByte();
                playerName = dataInput.readUTF();
                success = 1;
                input.close();
                dataInput.close();
            } catch (Exception ex) {
            }
        }
        try {
            preferences.closeRecordStore();
        } catch (Exception ex) {
        }
        return success;
    }

    /**
     * Rewrites the whole settings store by deleting and recreating it, so the single record it
     * adds is again record 1, which loadSettings reads. If serialization fails, the store is left
     * empty.
     */
    private static final void saveSettings() {
        ByteArrayOutputStream output = null;
        DataOutputStream dos = null;
        RecordStore store = null;
        byte failed = 0;
        try {
            RecordStore.deleteRecordStore("Cfg");
        } catch (Exception ex) {
        }
        try {
            store = RecordStore.openRecordStore("Cfg", true);
        } catch (Exception ex) {
            return;
        }
        output = new ByteArrayOutputStream();
        dos = new DataOutputStream(output);
        try {
            dos.writeInt(savedInt);
            dos.writeByte(soundOff);
            dos.writeByte(savedFlag);
            dos.writeUTF(playerName);
        } catch (Exception ex) {
            failed = 1;
        }
        if (failed == 0) {
            byte data[] = output.toByteArray();
            try {
                store.addRecord(data, 0, data.length);
            } catch (Exception ex) {
            }
        }
        try {
            output.close();
            dos.close();
        } catch (Exception ex) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        // Marks the settings as present even when the write itself failed.
        recordLoaded = 1;
    }

    /**
     * Ignores any call whose percent is not above the current value, including its stage text;
     * values above 100 are clamped, and a null stage keeps the previous text. Each accepted update
     * repaints synchronously.
     */
    public final void setLoadProgress(int percent, String stage) {
        if (percent <= loadProgress) {
            return;
        }
        if (percent > 100) {
            percent = 100;
        }
        loadProgress = percent;
        if (stage != null) {
            loadingText = stage;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Starts the level for the chosen character index and switches to gameplay; hasSavedGame makes
     * "Continue" available from then on.
     */
    public final void startGame() {
        HudRenderer.startLevel(subMenuIndex);
        setScreen(5);
        hiddenFlag = 0;
        hasSavedGame = 1;
    }

    public final void selectSlot(boolean showScores, int score) {
        hasSavedGame = 0;
        // With showScores, a score that makes the table goes to name entry and one that does not
        // goes to the score list; without it, back to the menu.
        if (showScores) {
            if (highScores.getRank(score) != 0) {
                charIndex = 0;
                alphabet = null;
                nameConfirmed = 0;
                saveRequested = 0;
                finalScore = score;
                setScreen(6);
            } else {
                setScreen(7);
            }
        } else {
            setScreen(3);
        }
    }

    /**
     * Switches screens and performs the per-screen setup; a request for the current screen does
     * nothing, so the setup, the dirty flag and the frame delay are not touched.
     */
    private final void setScreen(int num) {
        if (screenState == num) {
            return;
        }
        redrawNeeded = 1;
        if (num == 5) {
            MusicPlayer.stop(0);
            menuTitle = "Menu";
            menuLabelWidth = menuFont.stringWidth(menuTitle);
            // Places the "Menu" label one space-width from the right edge on the bottom text line.
            menuLabelX = screenWidth - menuLabelWidth - spaceWidth;
            menuLabelY = screenHeight - lineHeight;
        }
        if (num == 6) {
            okLabel = "ok";
            cancelLabel = "cancel";
            okWidth = menuFont.stringWidth(okLabel);
            cancelWidth = menuFont.stringWidth(cancelLabel);
        }
        if (num == 3) {
            // Restarts the tune when returning from gameplay or when leaving the splash before
            // menuY has been set; on those paths the music was stopped or has not yet started.
            if (screenState == 5 || screenState < 3 && menuY == 0) {
                needsMusic = 1;
            }
            menuDirty = 1;
        }
        if (num == 7) {
            // The tune is restarted unless coming from name entry, the info screen or the menu.
            if (screenState != 6 && screenState != 9 && screenState != 3) {
                needsMusic = 1;
            }
            // Forces drawHighScores to rebuild its lines and layout, so scores added by name entry
            // show up.
            scoreLines = null;
        }
        if (num == 6) {
            needsMusic = 1;
        }
        screenState = num;
        dirty = true;
        if (screenState == 5) {
            frameDelay = HudRenderer.frameTime;
        } else {
            frameDelay = 80;
        }
        // Screen switches drop per-screen buffers, so the collector is run to reclaim them at
        // once.
        System.gc();
    }

    /**
     * On loss of visibility, active gameplay is paused once, held keys are cleared so none remain
     * stuck, and music stops.
     */
    public final void hideNotify() {
        if (screenState == 5 && hiddenFlag == 0) {
            if (hud != null) {
                HudRenderer.pause();
            }
            hiddenFlag = 1;
        }
        if (keys != null) {
            KeyCodes.keyState = 0;
        }
        MusicPlayer.stop(0);
    }

    /**
     * Returning to view always forces a full redraw and a music restart. Gameplay is never resumed
     * directly; the game is paused if needed and the menu is shown.
     */
    public final void showNotify() {
        dirty = true;
        needsMusic = 1;
        if (screenState == 5) {
            if (hiddenFlag == 0) {
                if (hud != null) {
                    HudRenderer.pause();
                }
                hiddenFlag = 1;
            }
            setScreen(3);
        }
        if (keys != null) {
            KeyCodes.keyState = 0;
        }
    }

    /**
     * Clears frameReady so other code can detect when a new frame has been prepared.
     */
    public static final void resetFrameFlag() {
        frameReady = false;
    }

    /**
     * Dispatches drawing by screenState; the painting flag blocks re-entry and tells the game loop
     * to wait, and busy skips the frame while keys are being handled.
     */
    public final void paint(Graphics g) {
        if (painting == 1 || busy) {
            return;
        }
        painting = 1;
        currentGraphics = g;
        if (bodyFont != null) {
            currentGraphics.setFont(bodyFont);
        }
        // Resets any clip left by the previous frame so each screen starts from the full screen.
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        switch (screenState) {
            default:
                break;

            case 0:
                drawSplash(currentGraphics);
                break;

            case 3:
                drawMenu(currentGraphics);
                break;

            case 4:
                drawHelp(currentGraphics);
                break;

            case 5:
                if (hiddenFlag == 0) {
                    drawGameScreen(currentGraphics);
                } else {
                    setScreen(3);
                }
                break;

            case 6:
                drawNameEntry(currentGraphics);
                drawSoftKeys(currentGraphics);
                break;

            case 7:
                drawHighScores(currentGraphics);
                break;

            case 8:
                // The exit screen blanks the display once and sets the flag that ends the run loop
                // after this frame.
                if (dirty) {
                    currentGraphics.setColor(0, 0, 0);
                    currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                exitRequested = 1;
                break;

            case 9:
                drawInfoScreen(currentGraphics);
                break;
        }
        painting = 0;
    }

    /**
     * Draws both buttons at the same width, the wider label plus one space: with ok 12, cancel 30
     * and space 3 each button is 33 pixels wide, "ok" on the left and "cancel" on the right, each
     * centred in its button.
     */
    private static final void drawSoftKeys(Graphics g) {
        if (screenState != 6) {
            return;
        }
        int buttonWidth;
        if (cancelWidth > okWidth) {
            buttonWidth = cancelWidth + spaceWidth;
        } else {
            buttonWidth = okWidth + spaceWidth;
        }
        g.setFont(menuFont);
        g.setColor(0xff0000);
        g.fillRoundRect(screenWidth - buttonWidth, screenHeight - lineHeight,
                buttonWidth, lineHeight, 5, 5);
        g.setColor(0xffffff);
        g.drawString(cancelLabel, screenWidth - buttonWidth + (buttonWidth - cancelWidth) / 2,
                2 + screenHeight - lineHeight, 0);
        g.setColor(0xff0000);
        g.fillRoundRect(0, screenHeight - lineHeight, buttonWidth, lineHeight, 5, 5);
        g.setColor(0xffffff);
        g.drawString(okLabel, (buttonWidth - okWidth) / 2,
                2 + screenHeight - lineHeight, 0);
    }

    /**
     * HudRenderer decides how much to redraw from dirty; afterwards dirty is cleared and the frame
     * delay is reread, so the HUD can change the game speed on any frame.
     */
    private static final void drawGameScreen(Graphics g) {
        HudRenderer.draw(g, dirty);
        if (screenState == 5) {
            dirty = false;
            frameDelay = HudRenderer.frameTime;
        }
    }

    /**
     * Shows the logo with a progress bar, and leaves for the menu once initialization has finished
     * and one more second has passed.
     */
    private final void drawSplash(Graphics g) {
        if (startTime != 0L && startTime + 1000L < System.currentTimeMillis()) {
            finishSplash();
            return;
        }
        if (dirty) {
            dirty = false;
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (logoImage != null) {
            // The logo and bar, with a 3-pixel gap between them, are centred as one block.
            g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
                    (screenHeight
                    - (logoImage.getHeight() + loadBarImage.getHeight()
                    + 3)) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (loadBarImage != null && loadProgress != 0) {
            // Reveals the bar in proportion to progress by clipping: a 100-pixel bar at 42 percent
            // shows its middle 42 pixels, since the clip is centred like the bar.
            int barWidth = loadBarImage.getWidth() * loadProgress / 100;
            g.setClip((screenWidth - barWidth) / 2,
                    (screenHeight
                    - (logoImage.getHeight()
                    + loadBarImage.getHeight() + 3)) / 2 + logoImage.getHeight() + 3,
                    barWidth, loadBarImage.getHeight());
            g.drawImage(loadBarImage, (screenWidth - loadBarImage.getWidth()) / 2,
                    (screenHeight
                    - (logoImage.getHeight()
                    + loadBarImage.getHeight() + 3)) / 2 + logoImage.getHeight() + 3,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The stage text sits on a white strip 10 pixels above the bottom edge, in a small font
        // set here rather than bodyFont.
        if (loadingText != null) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xffffff);
            g.fillRect(0, screenHeight - g.getFont().getHeight() - 10,
                    screenWidth, g.getFont().getHeight());
            g.setColor(0);
            g.drawString(loadingText, (screenWidth
                    - g.getFont().stringWidth(loadingText)) / 2,
                    screenHeight - g.getFont().getHeight() - 10, 0);
        }
    }

    /**
     * Sets menuLabel for the current selection and flags textChanged so drawMenu recomputes the
     * label geometry.
     */
    private static final void updateMenuText() {
        textChanged = 1;
        if (menuLevel == 0) {
            switch (menuIndex) {
                case 0:
                    // Without a started game, index 0 is not valid; it is moved to 1 and falls
                    // through to "New Game".
                    if (hasSavedGame == 1) {
                        menuLabel = "Continue";
                        break;
                    }
                    menuIndex = 1;
                // fall through

                case 1:
                    menuLabel = "New Game";
                    break;

                case 2:
                    menuLabel = "Help";
                    break;

                case 3:
                    menuLabel = "Sound: " + (soundOff == 1 ? "off" : "on");
                    break;

                case 4:
                    menuLabel = "High Scores";
                    break;

                case 5:
                    menuLabel = "Exit Game";
                    break;
            }
        } else if (menuLevel == 1) {
            if (subMenuIndex < 2) {
                menuLabel = characterNames[subMenuIndex];
            } else {
                menuLabel = "Back";
            }
        }
    }

    /**
     * Draws selectedText at selectX/selectY with a row of moving, colour-cycled arrow characters
     * on each side. paletteIndex and arrowOffset persist between frames, so each call advances the
     * colour by one step and the arrows by one pixel.
     */
    private static final void drawAnimatedSelector(Graphics g, int colors[], int color, int shadowColor, boolean scrollRight) {
        int tmpPaletteIndex = paletteIndex;
        // Starts the left row far enough left that its arrowCount arrows end half an arrow before
        // the text.
        int xOffset = (selectX - arrowWidth - arrowWidth / 2) - arrowCount * arrowWidth;
        if (++paletteIndex >= colors.length) {
            paletteIndex = 0;
        }
        if (scrollRight) {
            // The offset wraps within one arrow width, so the rows appear to scroll without gaps.
            if (++arrowOffset >= arrowWidth) {
                arrowOffset = 0;
            }
        } else if (--arrowOffset < 0) {
            arrowOffset = arrowWidth - 1;
        }
        // The left arrows step through the colours in the opposite direction to the right arrows,
        // so a colour band seems to flow through both rows.
        for (int i = 0; i < arrowCount; i++) {
            if (scrollRight) {
                if (--tmpPaletteIndex < 0) {
                    tmpPaletteIndex = colors.length - 1;
                }
                g.setColor(colors[tmpPaletteIndex]);
                g.drawChar('>', xOffset + i * arrowWidth + arrowOffset,
                        selectY, 0);
                continue;
            }
            if (++tmpPaletteIndex >= colors.length) {
                tmpPaletteIndex = 0;
            }
            g.setColor(colors[tmpPaletteIndex]);
            g.drawChar('<', xOffset + i * arrowWidth + arrowOffset,
                    selectY, 0);
        }

        // A shadowColor of -1 skips the shadow, which is drawn one pixel up and left of the label.
        if (shadowColor != -1) {
            g.setColor(shadowColor);
            g.drawString(selectedText, selectX - 1, selectY - 1, 0);
        }
        // A color of -1 draws the text in the colour reached after the left arrows.
        if (color != -1) {
            g.setColor(color);
        } else {
            g.setColor(colors[tmpPaletteIndex]);
        }
        g.drawString(selectedText, selectX, selectY, 0);
        xOffset = screenWidth - selectX + arrowWidth + arrowWidth / 2;
        for (int j = 0; j < arrowCount; j++) {
            if (scrollRight) {
                g.setColor(colors[tmpPaletteIndex]);
                g.drawChar('<', xOffset + j * arrowWidth - arrowOffset,
                        selectY, 0);
                if (++tmpPaletteIndex >= colors.length) {
                    tmpPaletteIndex = 0;
                }
            } else {
                g.setColor(colors[tmpPaletteIndex]);
                g.drawChar('>', xOffset + j * arrowWidth - arrowOffset,
                        selectY, 0);
                if (--tmpPaletteIndex < 0) {
                    tmpPaletteIndex = colors.length - 1;
                }
            }
        }

    }

    /**
     * Draws the single-line menu near the bottom over the HUD row, with the animated selector
     * around the current label.
     */
    private static final void drawMenu(Graphics g) {
        if (needsMusic == 1) {
            needsMusic = 0;
            MusicPlayer.play(musicId, 0);
        }
        if (menuDirty == 1 || dirty || menuLabel == null) {
            if (redrawNeeded == 1) {
                redrawNeeded = 0;
            }
            updateMenuText();
            dirty = true;
            menuDirty = 0;
            // The menu line is placed once, on the last text line of the screen, and is kept for
            // later visits.
            if (menuY == 0) {
                menuY = screenHeight - g.getFont().getHeight();
                if (menuY + g.getFont().getHeight() > screenHeight) {
                    menuY = screenHeight - g.getFont().getHeight();
                }
            }
        }
        if (textChanged == 1) {
            textChanged = 0;
            selectX = (screenWidth - g.getFont().stringWidth(menuLabel)) / 2;
            selectY = menuY;
            // Enough arrows to fill the margin: with selectX 40 and arrowWidth 6, 40/6+1 gives 7
            // arrows.
            arrowCount = selectX / arrowWidth + 1;
            selectedText = menuLabel;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // drawRow is forced to redraw in full after the screen has been cleared, and returns
            // the y to use for the selector.
            selectY = HudRenderer.drawRow(g, true, selectY);
        } else {
            selectY = HudRenderer.drawRow(g, dirty, selectY);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        dirty = false;
        drawAnimatedSelector(g, palette, 0xffffff, 0x606060, true);
    }

    /**
     * The first paint after entering shows only a wait message; the following paint lays out the
     * help text, so the message is visible while the text is being set. After that the text is
     * redrawn only when dirty or scrolled.
     */
    private static final void drawHelp(Graphics g) {
        if (redrawNeeded == 1) {
            if (waitFlag == 0) {
                waitFlag = 1;
                g.setColor(0x6688dd);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                String s = "Please wait ...";
                g.drawString(s, (screenWidth - g.getFont().stringWidth(s)) / 2,
                        (screenHeight - g.getFont().getHeight()) / 2, 0);
                return;
            }
            waitFlag = 0;
            lastTextPos = -1;
            redrawNeeded = 0;
            TextPanel.reset();
            textPanel.setText("%bNavigation%b\n\nUse keys 4 and 6 to navigate Giana to the left or to the right. Press key 2 to jump and keys 1 or 3 to make her jump diagonally. The longer one of the jump keys is pressed, the higher she jumps! Giana can be steered to the left/right even during a jump. As soon as Giana has transformed into a punk by collecting the fire ball, she is able to crack stones with her spiky hair, just by jumping under them. By collecting a flash she learns to shoot dream bubbles (key 5). If Giana picks up an alarm clock, a bomb or a drop, she can use them with key 0.");
            textPanel.setBounds(8, 8, screenWidth - 8, screenHeight - 8, 0);
        }
        if (dirty || lastTextPos != TextPanel.getPosition()) {
            lastTextPos = TextPanel.getPosition();
            dirty = false;
            g.setColor(0x6688dd);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            TextPanel.draw(g, true, true);
        }
    }

    /**
     * Returns the alphabet position of c, or 0 when c is not in the alphabet, so an unknown name
     * character behaves as the first letter when cycled.
     */
    private static final int indexOfChar(char c) {
        for (int i = 0; i < alphabet.length(); i++) {
            if (alphabet.charAt(i) == c) {
                return i;
            }
        }

        return 0;
    }

    private static final void fillBackground(Graphics g) {
        g.setColor(0x6688dd);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static final void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        BackgroundRenderer.draw(g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * centre bit 1 centres x on the screen and bit 2 centres y; 3 centres both. The shadow is
     * drawn in grey one pixel up and left, then the text in the caller's colour.
     */
    public static final void drawShadowText(Graphics g, String s, int x, int y, int centre) {
        Font font = g.getFont();
        if ((centre & 1) != 0) {
            x = (screenWidth - font.stringWidth(s)) / 2;
        }
        if ((centre & 2) != 0) {
            y = (screenHeight - font.getHeight()) / 2;
        }
        int color = g.getColor();
        g.setColor(0x606060);
        g.drawString(s, x - 1, y - 1, 0);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    public static final void drawShadowChar(Graphics g, char c, int x, int y) {
        int color = g.getColor();
        g.setColor(0x606060);
        g.drawChar(c, x - 1, y - 1, 0);
        g.setColor(color);
        g.drawChar(c, x, y, 0);
    }

    /**
     * Draws the five-letter name editor for a new high score. Layout is computed once per entry,
     * because selectSlot resets alphabet to null. Saving takes two further paints, so that a wait
     * message appears before the storage work.
     */
    private final void drawNameEntry(Graphics g) {
        g.setFont(nameFont);
        if (alphabet == null) {
            alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,_+-#!?/\\()=\\s";
            highScoreTitle = "High Score";
            positionText = "Position: " + highScores.getRank(finalScore);
            int i;
            // Copies up to five characters of the stored name and pads the rest with the first
            // alphabet character.
            for (i = 0; i < nameChars.length && i < playerName.length(); i++) {
                nameChars[i] = playerName.charAt(i);
            }

            for (; i < nameChars.length; i++) {
                nameChars[i] = alphabet.charAt(0);
            }
            charPos = indexOfChar(nameChars[charIndex]);

            int widest = 0;
            for (int l = 0; l < alphabet.length(); l++) {
                int width = nameFont.charWidth(alphabet.charAt(l));
                if (width > widest) {
                    widest = width;
                }
            }

            // The cell width is the widest glyph, rounded up to even so that arrowSize halves
            // cleanly.
            charCellWidth = widest;
            if ((charCellWidth & 1) != 0) {
                charCellWidth++;
            }
            nameHeight = nameFont.getHeight();
            arrowSize = charCellWidth;
            arrowSize &= 0xfffffffe;
            // Spreads the width left after five cells and a one-cell margin each side over the
            // four gaps, at most one cell per gap: on a 128-pixel screen with 12-pixel cells,
            // 128-60-24 = 44, giving 11 per gap and nameStartX 12.
            charSpacing = screenWidth - charCellWidth * nameChars.length -
                    2 * charCellWidth;
            if (charSpacing > 0) {
                charSpacing /= nameChars.length - 1;
                if (charSpacing > charCellWidth) {
                    charSpacing = charCellWidth;
                }
            } else {
                charSpacing = 0;
            }
            nameStartX = (screenWidth - charCellWidth * nameChars.length -
                    charSpacing * (nameChars.length - 1)) / 2;
            highScoreTitleX = (screenWidth - bodyFont.stringWidth(highScoreTitle)) / 2;
            positionTextX = (screenWidth - bodyFont.stringWidth(positionText)) / 2;
            // The name row sits at two thirds of the screen height, and the title and rank lines
            // are spaced in the area above it.
            nameY = screenHeight * 2 / 3;
            highScoreTitleY = (nameY - 2 * nameHeight) / 2;
            positionTextY = (nameY - highScoreTitleY - nameHeight) / 2 + highScoreTitleY;
        }
        if (saveRequested == 1) {
            saveRequested = 0;
            nameConfirmed = 1;
            drawBackground(g);
            String s = "Please wait ...";
            g.setFont(bodyFont);
            g.setColor(0xffffff);
            drawShadowText(g, s, 0, 0, 3);
            return;
        }
        // Second stage of saving: the name is stored in settings and in the score table, the table
        // is flushed, and the info screen with the score code follows.
        if (nameConfirmed == 1) {
            nameConfirmed = 0;
            playerName = new String(nameChars);
            saveSettings();
            highScores.update(playerName.trim(), finalScore);
            highScores.flush(true);
            setScreen(9);
            return;
        }
        if (dirty) {
            if (needsMusic == 1) {
                needsMusic = 0;
                MusicPlayer.play(musicId, 0);
            }
            dirty = false;
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            g.setClip(nameStartX - charCellWidth, nameY - nameHeight,
                    charCellWidth * (nameChars.length + 2) +
                    (nameChars.length - 1) * charSpacing, 3 * nameFont.getHeight());
        }
        drawBackground(g);
        g.setColor(0xffffff);
        for (int k = 0; k < nameChars.length; k++) {
            int offset = 1 + (charCellWidth - nameFont.charWidth(nameChars[k])) / 2;
            g.setColor(0xffffff);
            drawShadowChar(g, nameChars[k], nameStartX + k * charCellWidth +
                    k * charSpacing + offset, nameY);
        }

        if (++colorIndex >= palette.length) {
            colorIndex = 0;
        }
        g.setFont(bodyFont);
        g.setColor(0xffffff);
        drawShadowText(g, highScoreTitle, highScoreTitleX, highScoreTitleY, 0);
        drawShadowText(g, positionText, positionTextX, positionTextY, 0);
        g.setFont(nameFont);
        g.setColor(palette[colorIndex]);
        // Moves the cursor arrows outward one pixel per frame from 2 to arrowSize/4+2, then jumps
        // back.
        if (arrowAnim++ >= arrowSize / 4 + 2) {
            arrowAnim = 2;
        }
        int cursorOffset = 1 + (charCellWidth - nameFont.charWidth(nameChars[charIndex])) / 2;
        int cursorX = nameStartX + charIndex * charCellWidth + charIndex * charSpacing;
        // three-pixel-wide arrows above and below the selected character
        for (int dx = -1; dx < 2; dx++) {
            g.drawLine(cursorX + dx, nameY - arrowAnim, cursorX + arrowSize / 2 +
                    dx, nameY - arrowAnim - arrowSize / 2);
            g.drawLine(cursorX + arrowSize / 2 + dx, nameY - arrowAnim -
                    arrowSize / 2, cursorX + arrowSize + dx, nameY - arrowAnim);
            g.drawLine(cursorX + dx, nameY + arrowAnim + nameHeight, cursorX +
                    arrowSize / 2 + dx, nameY + arrowAnim + nameHeight + arrowSize / 2);
            g.drawLine(cursorX + arrowSize / 2 + dx, nameY + arrowAnim +
                    nameHeight + arrowSize / 2, cursorX + arrowSize + dx, nameY +
                    arrowAnim + nameHeight);
        }

        // The selected character is drawn again over its white copy in the pulsing palette colour.
        g.setColor(palette[colorIndex]);
        drawShadowChar(g, nameChars[charIndex], cursorX + cursorOffset, nameY);
    }

    /**
     * Shows the score table as two columns inside a clipped window that bounces up and down. Lines
     * and layout are built on the first paint after scoreLines is cleared.
     */
    private static final void drawHighScores(Graphics g) {
        g.setFont(scoreFont);
        if (scoreLines == null) {
            int i = 0;
            StringBuffer nameBuffer = new StringBuffer(16);
            StringBuffer scoreBuffer = new StringBuffer(16);
            scoreLines = new StringBuffer[highScores.count()];
            for (i = 0; i < scoreLines.length; i++) {
                scoreLines[i] = new StringBuffer(20);
            }

            // Table positions are 1-based; each name is padded or cut to exactly 5 characters.
            for (i = 1; i <= highScores.count(); i++) {
                nameBuffer.setLength(0);
                nameBuffer.append(highScores.getName(i));
                for (int l = nameBuffer.length(); l < 5; l++) {
                    nameBuffer.append(' ');
                }

                nameBuffer.setLength(5);
                scoreBuffer.setLength(0);
                scoreBuffer.append(highScores.getScore(i));
                if (i == 1) {
                    scoreLength = scoreBuffer.length();
                } else {
                    for (int len = scoreBuffer.length(); len < scoreLength; len++) {
                        scoreBuffer.insert(0, ' ');
                    }

                }
                scoreLines[i - 1].append(nameBuffer);
                scoreLines[i - 1].append(scoreBuffer);
            }

            scoresTitle = "High Scores";
            scoresX = (screenWidth - scoreFont.stringWidth(scoresTitle)) / 2;
            scoreLineSpacing = scoreFont.getHeight();
            scoreWidth = screenWidth - 14;
            scoreX = (screenWidth - scoreWidth) / 2;
            lineLength = scoreLines[0].length();
            // The window starts three text lines down and leaves one line at the bottom; lines are
            // spaced 1.5 font heights apart.
            scoreTop = 3 * scoreLineSpacing;
            scoreViewHeight = screenHeight - scoreTop - scoreLineSpacing;
            scoreLineSpacing += scoreLineSpacing / 2;
            scrollHeight = scoreLines.length * scoreLineSpacing;
            // A list shorter than the window gets its spacing widened to fill it: with a view of
            // 100, 4 lines at 15 gives 60, so spacing grows by (100-60-1)/4 = 9 to 24.
            if (scrollHeight < scoreViewHeight) {
                scoreLineSpacing += (scoreViewHeight - scrollHeight - 1) / scoreLines.length;
                scrollHeight = scoreLines.length * scoreLineSpacing;
            }
            // Starts with the list just below the window, so it first scrolls up into view.
            scrollOffset = scoreViewHeight;
            scoresY = (scoreTop - scoreLineSpacing) / 2;
            if (scoresY <= 0) {
                scoresY = 1;
            }
        }
        if (dirty) {
            if (needsMusic == 1) {
                needsMusic = 0;
                MusicPlayer.play(musicId, 0);
            }
            dirty = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            fillBackground(g);
            g.setClip(0, scoreTop - 1, screenWidth, scoreViewHeight + 1);
        } else {
            g.setClip(0, scoreTop - 1, screenWidth, scoreViewHeight + 1);
            fillBackground(g);
        }
        if (++colorIndex >= palette.length) {
            colorIndex = 0;
        }
        // A list that fits scrolls up to offset 0 and stops there. A taller list bounces between 0
        // and viewHeight minus scrollHeight: with view 100 and list 150 it scrolls up past -50,
        // turns, and comes back down to 0.
        if (scrollDir == 0) {
            if (scoreViewHeight - scrollHeight > 0) {
                if (--scrollOffset <= 0) {
                    scrollDir ^= 1;
                }
            } else if (--scrollOffset < scoreViewHeight - scrollHeight) {
                scrollDir ^= 1;
            }
        } else if (scoreViewHeight - scrollHeight < 0 && ++scrollOffset >= 0) {
            scrollDir ^= 1;
        }
        int lineColor = colorIndex;
        for (int k = 0; k < scoreLines.length; k++) {
            int lineY = scrollOffset + scoreTop + k * scoreLineSpacing;
            // Only lines at least partly inside the window are drawn; each one steps the colour
            // index opposite to the scroll direction.
            if (scoreTop <= lineY + scoreLineSpacing &&
                    scoreTop + scoreViewHeight >= lineY) {
                String s = scoreLines[k].toString();
                if (scrollDir == 0) {
                    if (--lineColor < 0) {
                        lineColor = palette.length - 1;
                    }
                } else if (++lineColor >= palette.length) {
                    lineColor = 0;
                }
                int scoreStart;
                // Skips the padding spaces in front of the score so the digits can be
                // right-aligned at the window edge.
                for (scoreStart = lineLength - scoreLength; scoreStart < scoreLength &&
                        s.charAt(scoreStart) == ' '; scoreStart++) {
                }

                g.setColor(palette[lineColor]);
                g.drawSubstring(s, 0, 5, scoreX, lineY, 0);
                g.drawSubstring(s, scoreStart, lineLength - scoreStart, scoreX + scoreWidth -
                        scoreFont.substringWidth(s, scoreStart, lineLength - scoreStart), lineY, 0);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(palette[colorIndex]);
        drawShadowText(g, scoresTitle, scoresX, scoresY, 0);
    }

    /**
     * Key events update KeyCodes for held-key state at once, while the key itself waits in lastKey
     * for the game thread.
     */
    public final void keyPressed(int k) {
        if (keys != null) {
            KeyCodes.pressKey(k);
        }
        if (k != 0) {
            lastKey = k;
        }
    }

    /**
     * Passes the release to KeyCodes without checking keys, unlike keyPressed.
     */
    public final void keyReleased(int k) {
        KeyCodes.releaseKey(k);
    }

    /**
     * Takes the newest key once per frame and routes it by screenState; presses made between
     * frames except the last are dropped. busy makes paint skip while state changes.
     */
    private final void handleKeys() {
        if (lastKey == 0 || initialized == 0 || painting == 1 || busy) {
            return;
        }
        int k = lastKey;
        lastKey = 0;
        busy = true;
        switch (screenState) {
            default:
                break;

            case 0:
                handleSplashKey(k);
                break;

            case 3:
                handleMenuKey(k);
                break;

            case 4:
                handleHelpKey(k);
                break;

            case 5:
                handleGameKey(k);
                break;

            case 6:
                handleNameKey(k);
                break;

            case 7:
                handleScoresKey(k);
                break;

            case 8:
                exitRequested = 1;
                break;

            case 9:
                handleTextKey(k);
                break;
        }
        busy = false;
    }

    /**
     * Leaves the splash for the menu and releases the splash images; a pendingSound of 0 or more
     * is played as the menu opens.
     */
    private final void finishSplash() {
        setScreen(3);
        logoImage = null;
        loadBarImage = null;
        if (pendingSound >= 0) {
            MusicPlayer.playSound(pendingSound);
        }
        System.gc();
    }

    /**
     * A key skips the splash only after initialization has finished.
     */
    private final void handleSplashKey(int k) {
        if (initialized == 1) {
            finishSplash();
        }
    }

    /**
     * Up/left and down/right cycle the entries with wrap-around; entry 0 is skipped while no game
     * has started: with no game, down from 5 wraps to 0 and skips to 1, and up from 1 goes to 0
     * and skips to 5.
     */
    private final void handleMenuKey(int k) {
        if (KeyCodes.isKeyDown(k) || KeyCodes.isKeyRight(k)) {
            if (menuLevel == 0) {
                if (++menuIndex >= 6) {
                    menuIndex = 0;
                }
                if (menuIndex == 0 && hasSavedGame == 0 && ++menuIndex >= 6) {
                    menuIndex = 0;
                }
            } else if (menuLevel == 1 && ++subMenuIndex > 2) {
                subMenuIndex = 0;
            }
            updateMenuText();
        } else if (KeyCodes.isKeyUp(k) || KeyCodes.isKeyLeft(k)) {
            if (menuLevel == 0) {
                if (--menuIndex < 0) {
                    menuIndex = 5;
                }
                if (menuIndex == 0 && hasSavedGame == 0 && --menuIndex < 0) {
                    menuIndex = 5;
                }
            } else if (menuLevel == 1 && --subMenuIndex < 0) {
                subMenuIndex = 2;
            }
            updateMenuText();
        } else if (k == KeyCodes.softKeyLeft || KeyCodes.isKeyFire(k)) {
            if (menuLevel == 0) {
                switch (menuIndex) {
                    // "Continue" resumes the existing game through HudRenderer.start instead of
                    // starting a level.
                    case 0:
                        setScreen(5);
                        HudRenderer.start();
                        hiddenFlag = 0;
                        break;

                    case 1:
                        menuLevel = 1;
                        subMenuIndex = 0;
                        updateMenuText();
                        break;

                    case 2:
                        setScreen(4);
                        break;

                    // Toggles the sound flag, tells MusicPlayer, stores the setting at once and
                    // relabels the entry; turning sound on also queues the tune.
                    case 3:
                        if (soundOff == 1) {
                            soundOff = 0;
                            MusicPlayer.setSound(false);
                            needsMusic = 1;
                        } else {
                            soundOff = 1;
                            MusicPlayer.setSound(true);
                        }
                        saveSettings();
                        updateMenuText();
                        break;

                    case 4:
                        setScreen(7);
                        break;

                    case 5:
                        MusicPlayer.stop(0);
                        setScreen(8);
                        break;
                }
            } else if (menuLevel == 1) {
                // Choosing a character or "Back" returns to the top level at index 0. After
                // startGame that index shows "Continue"; after "Back" with no game it falls
                // through to "New Game".
                menuIndex = 0;
                menuLevel = 0;
                if (subMenuIndex < 2) {
                    startGame();
                } else {
                    updateMenuText();
                }
            }
        }
    }

    /**
     * Up/down scroll the help text and left/right change page; any other key resets the panel and
     * returns to the menu.
     */
    private final void handleHelpKey(int key) {
        if (KeyCodes.isKeyUp(key)) {
            TextPanel.scroll(-1);
        } else if (KeyCodes.isKeyDown(key)) {
            TextPanel.scroll(1);
        } else if (KeyCodes.isKeyLeft(key)) {
            TextPanel.prevPage();
        } else if (KeyCodes.isKeyRight(key)) {
            TextPanel.nextPage();
        } else {
            TextPanel.reset();
            setScreen(3);
        }
    }

    /**
     * Same navigation as the help screen, but leaving returns to the high score list.
     */
    private final void handleTextKey(int key) {
        if (KeyCodes.isKeyUp(key)) {
            TextPanel.scroll(-1);
        } else if (KeyCodes.isKeyDown(key)) {
            TextPanel.scroll(1);
        } else if (KeyCodes.isKeyLeft(key)) {
            TextPanel.prevPage();
        } else if (KeyCodes.isKeyRight(key)) {
            TextPanel.nextPage();
        } else {
            TextPanel.reset();
            setScreen(7);
        }
    }

    /**
     * On each visit, builds a text screen with a 12-character code made from finalScore, random
     * salt and a checksum, then redraws it when dirty or scrolled.
     */
    private static final void drawInfoScreen(Graphics g) {
        if (redrawNeeded == 1) {
            redrawNeeded = 0;
            lastTextPos = -1;
            TextPanel.reset();
            textPanel.setText("Want to compete with other Giana players on the Internet?\nGo to\n%bwww.jumpgame.example%b\nand enter the following code:");
            // score, random salt and a two-byte checksum
            byte code[] = new byte[6];
            // The code is six bytes: the 16-bit finalScore low byte first, 16 random bits, then
            // the low two bytes of ResourceLoader.crc32 over the first four bytes. A fresh salt is
            // drawn each time the screen is entered, so the same score gives a different code every
            // visit.
            code[0] = (byte) (finalScore & 0xff);
            code[1] = (byte) (finalScore >> 8 & 0xff);
            int salt = random.nextInt() & 0xffff;
            code[2] = (byte) (salt & 0xff);
            code[3] = (byte) (salt >> 8 & 0xff);
            long crc = ResourceLoader.crc32(code, 0, 4);
            code[4] = (byte) (crc & 0xff);
            code[5] = (byte) (crc >> 8 & 0xff);
            StringBuffer hex = new StringBuffer();
            // Each byte becomes two hex digits, with a leading zero for values below 16, so the
            // string is always 12 characters.
            for (int j = 0; j < hexOrder.length; j++) {
                if (code[hexOrder[j]] >= 0 && code[hexOrder[j]] < 16) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(code[hexOrder[j]] &
                        0xff));
            }

            String s = hex.toString();
            // digits 0-9 become the letters g-p
            for (int k = 0; k < 10; k++) {
                s = s.replace((char) ('0' + k), (char) ('g' + k));
            }

            // Hex letters a-f together with the remapped digits g-p make, after upper-casing, a
            // code that uses only the letters A to P.
            textPanel.setText("%b" + s.toUpperCase());
            textPanel.setBounds(8, 8, screenWidth - 8, screenHeight - 8, 0);
        }
        if (dirty || lastTextPos != TextPanel.getPosition()) {
            lastTextPos = TextPanel.getPosition();
            dirty = false;
            g.setColor(0x6688dd);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            TextPanel.draw(g, true, true);
        }
    }

    /**
     * The right soft key pauses the game and opens the menu; the left soft key acts as fire when a
     * fire key is defined; all other keys go to the HUD.
     */
    private final void handleGameKey(int k) {
        if (k == KeyCodes.softKeyRight) {
            HudRenderer.pause();
            setScreen(3);
            return;
        }
        if (k == KeyCodes.softKeyLeft && KeyCodes.keyFire != 0) {
            k = KeyCodes.keyFire;
        }
        HudRenderer.handleKey(k);
    }

    /**
     * The right soft key cancels without saving. Left/right move the cursor within the five
     * characters without wrapping, up/down cycle the current character through the alphabet with
     * wrap-around, and fire or the left soft key starts saving.
     */
    private final void handleNameKey(int key) {
        if (key == KeyCodes.softKeyRight) {
            setScreen(3);
            return;
        }
        if (KeyCodes.isKeyLeft(key)) {
            if (charIndex > 0) {
                charIndex--;
            }
            charPos = indexOfChar(nameChars[charIndex]);
        } else if (KeyCodes.isKeyRight(key)) {
            if (++charIndex >= 5) {
                charIndex = 4;
            }
            charPos = indexOfChar(nameChars[charIndex]);
        } else if (KeyCodes.isKeyDown(key)) {
            if (charPos > 0) {
                charPos--;
            } else {
                charPos = alphabet.length() - 1;
            }
            nameChars[charIndex] = alphabet.charAt(charPos);
        } else if (KeyCodes.isKeyUp(key)) {
            if (++charPos >= alphabet.length()) {
                charPos = 0;
            }
            nameChars[charIndex] = alphabet.charAt(charPos);
        } else if (key == KeyCodes.softKeyLeft || KeyCodes.isKeyFire(key)) {
            saveRequested = 1;
        }
    }

    /**
     * Soft keys or fire return to the menu; the lines are dropped so the next visit rebuilds them.
     */
    private final void handleScoresKey(int key) {
        if (key == KeyCodes.softKeyLeft || key == KeyCodes.softKeyRight ||
                KeyCodes.isKeyFire(key)) {
            setScreen(3);
            scoreLines = null;
            System.gc();
        }
    }
}
