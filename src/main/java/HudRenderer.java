import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* The game: the sister, the monsters and the dream bubble in the current
* level, their rules, and the HUD line above the level view.
*/
public final class HudRenderer
{
    /**
     * Milliseconds a game frame.
     */
    public static int frameTime = 60;
    private static final int LEVELS = 2;
    private static final int WALK_SPEED = 3;
    private static final int JUMP_SPEED = 7;
    /**
     * Frames the jump key keeps her rising at full speed; held all through, she jumps about
     * three tiles.
     */
    private static final int JUMP_HOLD = 4;
    private static final int MAX_FALL = 7;
    private static final int BUBBLE_SPEED = 6;
    /**
     * Frames the clock and the drop last.
     */
    private static final int EFFECT_TIME = 100;
    /**
     * Held key bits of the jump keys: up or 2, 1, and 3.
     */
    private static final int JUMP_KEYS = 0x01 | 0x80 | 0x200;
    private static final int DIAMOND_POINTS = 100;
    private static final int STONE_POINTS = 10;
    private static final int MONSTER_POINTS = 50;
    private static final int LEVEL_POINTS = 1000;
    private static GameCanvas canvas;
    private static BackgroundRenderer level = new BackgroundRenderer();
    private static Image spriteImage;
    private static Sprite player = new Sprite();
    private static Sprite bubble = new Sprite();
    /**
     * The level's monsters; a removed one is null.
     */
    private static Sprite[] monsters = new Sprite[0];
    private static int[] monsterDirs;
    private static int levelNumber;
    private static int sister;
    private static int score;
    private static int lives;
    private static boolean paused;
    private static boolean onGround;
    private static boolean punk;
    private static boolean canShoot;
    /**
     * The tile kind of the held clock, bomb or drop; 0 for none.
     */
    private static int heldItem;
    private static int facing = 1;
    private static int vy;
    private static int jumpHold;
    private static int jumpDir;
    private static int bubbleDir;
    private static int freezeTime;
    private static int shieldTime;

    public HudRenderer(GameCanvas canvas)
    {
        HudRenderer.canvas = canvas;
    }

    /**
    * Load the images and level 1, the menu's backdrop.
    */
    public final void init()
    {
        BackgroundRenderer.tiles = GameCanvas.resources.loadImage("/tiles.png");
        spriteImage = GameCanvas.resources.loadImage("/sprites.png");
        loadLevel(1);
    }

    /**
    * Fill the high score table with n default entries and write it.
    */
    public static final void reset(int n)
    {
        for (int i = 0; i < n; i++)
            GameCanvas.highScores.update(
                GameCanvas.characterNames[i % 2].toUpperCase(), (n - i) * 1000);
        GameCanvas.highScores.flush(true);
    }

    /**
    * A new game as that sister.
    */
    public static final void startLevel(int sister)
    {
        HudRenderer.sister = sister;
        score = 0;
        lives = 3;
        punk = false;
        canShoot = false;
        heldItem = 0;
        paused = false;
        loadLevel(1);
    }

    /**
    * Start a level from its start, with the tiles and monsters as the level file has them.
    */
    private static final void loadLevel(int number)
    {
        levelNumber = number;
        TileLayer layer = new TileLayer(GameCanvas.resources.readResource(
            "/l" + number + ".txt"));
        BackgroundRenderer.layer = layer;
        // Four frames: facing right and left, then the same as punk.
        player.initTiles(spriteImage, 0, sister * 32, 16, 16, 4);
        player.container = level;
        player.setBounds(2, 0, 12, 16);
        player.setPosition(layer.startX, layer.startY);
        monsters = new Sprite[layer.monsterStarts.length / 2];
        monsterDirs = new int[monsters.length];
        for (int i = 0; i < monsters.length; i++)
        {
            monsters[i] = new Sprite();
            monsters[i].initTiles(spriteImage, 0, 64, 16, 16, 2);
            monsters[i].container = level;
            monsters[i].setPosition(layer.monsterStarts[2 * i], layer.monsterStarts[2 * i + 1]);
            monsterDirs[i] = -1;
        }
        bubble.initTiles(spriteImage, 0, 80, 16, 16, 1);
        bubble.container = level;
        bubble.setBounds(4, 4, 8, 8);
        bubbleDir = 0;
        facing = 1;
        vy = 0;
        jumpHold = 0;
        jumpDir = 0;
        onGround = false;
        freezeTime = 0;
        shieldTime = 0;
    }

    public static final void pause()
    {
        paused = true;
    }

    public static final void start()
    {
        paused = false;
    }

    /**
    * A key pressed in the game; walking reads the held keys in resume.
    */
    public static final void handleKey(int k)
    {
        if (paused)
            return;
        if (KeyCodes.isKeyFire(k))
        {
            if (canShoot && bubbleDir == 0)
            {
                bubble.setPosition(player.x + facing * 8, player.y);
                bubbleDir = facing;
            }
        }
        else if (k == Canvas.KEY_NUM0)
        {
            useItem();
        }
        else if (onGround && (KeyCodes.isKeyUp(k) || k == Canvas.KEY_NUM1 || k == Canvas.KEY_NUM3))
        {
            vy = -JUMP_SPEED;
            jumpHold = JUMP_HOLD;
            jumpDir = k == Canvas.KEY_NUM1 ? -1 : k == Canvas.KEY_NUM3 ? 1 : 0;
            onGround = false;
        }
    }

    private static final void useItem()
    {
        if (heldItem == TileLayer.CLOCK)
            freezeTime = EFFECT_TIME;
        else if (heldItem == TileLayer.DROP)
            shieldTime = EFFECT_TIME;
        else if (heldItem == TileLayer.BOMB)
            for (int i = 0; i < monsters.length; i++)
                if (monsters[i] != null && monsters[i].isVisible())
                    removeMonster(i);
        heldItem = 0;
    }

    private static final void removeMonster(int i)
    {
        monsters[i] = null;
        score += MONSTER_POINTS;
    }

    /**
    * Move a sprite pixel by pixel, along one axis, until a solid tile or the
    * level's side stops it.
    * @return false if it was stopped
    */
    private static final boolean move(Sprite s, int dx, int dy)
    {
        TileLayer layer = BackgroundRenderer.layer;
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        for (int n = Math.abs(dx + dy); n > 0; n--)
        {
            s.setPosition(s.x + stepX, s.y + stepY);
            if (s.hitTestLayer(layer, TileLayer.SOLID, 0) > 0 || s.x + s.offsetX < 0
                || s.x + s.offsetX + s.width > layer.columns * TileLayer.TILE_SIZE)
            {
                s.setPosition(s.x - stepX, s.y - stepY);
                return false;
            }
        }
        return true;
    }

    /**
    * One step of the game, unless paused.
    */
    public static final void resume()
    {
        if (paused)
            return;
        TileLayer layer = BackgroundRenderer.layer;
        int size = TileLayer.TILE_SIZE;
        int keys = KeyCodes.keyState;
        int dx = 0;
        if ((keys & 0x08) != 0)
            dx = -WALK_SPEED;
        else if ((keys & 0x10) != 0)
            dx = WALK_SPEED;
        else if (!onGround)
            dx = jumpDir * WALK_SPEED;
        if (dx != 0)
            facing = dx > 0 ? 1 : -1;
        move(player, dx, 0);
        // Gravity waits while the jump key is held early in a jump.
        if (jumpHold > 0 && (keys & JUMP_KEYS) != 0)
            jumpHold--;
        else
        {
            jumpHold = 0;
            if (vy < MAX_FALL)
                vy++;
        }
        onGround = false;
        if (!move(player, 0, vy))
        {
            if (vy < 0 && punk)
            {
                // A punk breaks the stones just above her head.
                int row = (player.y + player.offsetY - 1) / size;
                for (int column = (player.x + player.offsetX) / size;
                    column * size < player.x + player.offsetX + player.width; column++)
                    if ((layer.getBits(column, row) & TileLayer.BREAKABLE) != 0)
                    {
                        layer.setTile(column, row, 0);
                        score += STONE_POINTS;
                    }
            }
            if (vy > 0)
            {
                onGround = true;
                jumpDir = 0;
            }
            vy = 0;
            jumpHold = 0;
        }
        player.setFrame((punk ? 2 : 0) + (facing < 0 ? 1 : 0));
        // Take what lies under her.
        for (int row = player.y / size; row * size < player.y + player.height; row++)
            for (int column = (player.x + player.offsetX) / size;
                column * size < player.x + player.offsetX + player.width; column++)
            {
                int kind = layer.getTile(column, row), bits = layer.getBits(column, row);
                if ((bits & TileLayer.DIAMOND) != 0)
                    score += DIAMOND_POINTS;
                else if (kind == TileLayer.FIRE_BALL)
                    punk = true;
                else if (kind == TileLayer.FLASH)
                    canShoot = true;
                else if ((bits & TileLayer.ITEM) != 0)
                    heldItem = kind;
                else
                    continue;
                layer.setTile(column, row, 0);
            }
        if (player.hitTestLayer(layer, TileLayer.DEADLY, 0) > 0
            || player.y >= layer.rows * size)
        {
            loseLife();
            return;
        }
        if (player.hitTestLayer(layer, TileLayer.EXIT, 0) > 0)
        {
            score += LEVEL_POINTS;
            if (levelNumber == LEVELS)
                endGame();
            else
                loadLevel(levelNumber + 1);
            return;
        }
        for (int i = 0; i < monsters.length; i++)
        {
            Sprite m = monsters[i];
            if (m == null)
                continue;
            if (freezeTime == 0)
            {
                // Turn at a wall, or where the ground ahead ends.
                int ahead = monsterDirs[i] > 0 ? m.x + m.offsetX + m.width : m.x + m.offsetX - 1;
                if (!move(m, monsterDirs[i], 0) || BackgroundRenderer.countTileHits(layer,
                    ahead, m.y + m.offsetY + m.height, 1, 1, TileLayer.SOLID, 0) == 0)
                    monsterDirs[i] = -monsterDirs[i];
                m.setFrame(monsterDirs[i] > 0 ? 0 : 1);
            }
            if (shieldTime == 0 && m.overlaps(player))
            {
                loseLife();
                return;
            }
        }
        if (bubbleDir != 0)
        {
            bubble.setPosition(bubble.x + bubbleDir * BUBBLE_SPEED, bubble.y);
            if (bubble.hitTestLayer(layer, TileLayer.SOLID, 0) > 0 || !bubble.isVisible())
                bubbleDir = 0;
            for (int i = 0; i < monsters.length && bubbleDir != 0; i++)
                if (monsters[i] != null && monsters[i].overlaps(bubble))
                {
                    removeMonster(i);
                    bubbleDir = 0;
                }
        }
        if (freezeTime > 0)
            freezeTime--;
        if (shieldTime > 0)
            shieldTime--;
    }

    /**
    * A life and her powers are lost; the level starts again, or the game ends.
    */
    private static final void loseLife()
    {
        punk = false;
        canShoot = false;
        heldItem = 0;
        if (--lives == 0)
            endGame();
        else
            loadLevel(levelNumber);
    }

    private static final void endGame()
    {
        paused = true;
        canvas.selectSlot(true, score);
    }

    /**
    * Place the view on the screen and centre it on her, within the level.
    */
    private static final void setView(int top, int height)
    {
        TileLayer layer = BackgroundRenderer.layer;
        BackgroundRenderer.clipX = 0;
        BackgroundRenderer.clipY = top;
        BackgroundRenderer.viewWidth = GameCanvas.screenWidth;
        BackgroundRenderer.viewHeight = height;
        int x = player.x + 8 - GameCanvas.screenWidth / 2;
        int y = player.y + 8 - height / 2;
        int maxX = layer.columns * TileLayer.TILE_SIZE - GameCanvas.screenWidth;
        int maxY = layer.rows * TileLayer.TILE_SIZE - height;
        BackgroundRenderer.viewX = x > maxX ? maxX : x;
        BackgroundRenderer.viewY = y > maxY ? maxY : y;
        if (BackgroundRenderer.viewX < 0)
            BackgroundRenderer.viewX = 0;
        if (BackgroundRenderer.viewY < 0)
            BackgroundRenderer.viewY = 0;
    }

    /**
    * Draw the level view, the sprites and the HUD line; on full, the whole screen.
    */
    public static final void draw(Graphics g, boolean full)
    {
        int width = GameCanvas.screenWidth, height = GameCanvas.screenHeight;
        // The HUD line is tall enough for the held item's tile.
        int top = GameCanvas.lineHeight > TileLayer.TILE_SIZE ? GameCanvas.lineHeight : TileLayer.TILE_SIZE;
        if (full)
        {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setFont(GameCanvas.menuFont);
            g.setColor(0xffffff);
            g.drawString(GameCanvas.menuTitle, GameCanvas.menuLabelX, GameCanvas.menuLabelY, 0);
        }
        setView(top, height - top - GameCanvas.lineHeight);
        BackgroundRenderer.draw(g);
        for (int i = 0; i < monsters.length; i++)
            if (monsters[i] != null)
                monsters[i].paint(g);
        if (bubbleDir != 0)
            bubble.paint(g);
        // She blinks while the drop protects her.
        if ((shieldTime & 2) == 0)
            player.paint(g);
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, top);
        g.setFont(GameCanvas.menuFont);
        g.setColor(0xffffff);
        g.drawString("Score " + score, 2, 0, 0);
        g.drawString("Lives " + lives, width / 2, 0, 0);
        if (heldItem != 0 && BackgroundRenderer.tiles != null)
        {
            BackgroundRenderer.drawTile(g, heldItem, width - TileLayer.TILE_SIZE, 0);
            g.setClip(0, 0, width, height);
        }
    }

    /**
    * The menu's backdrop: on full the level's tiles above the selector row;
    * every call clears the row.
    * @return y
    */
    public static final int drawRow(Graphics g, boolean full, int y)
    {
        int rowHeight = g.getFont().getHeight();
        if (full)
        {
            setView(0, y);
            BackgroundRenderer.draw(g);
        }
        g.setClip(0, y, GameCanvas.screenWidth, rowHeight);
        g.setColor(0);
        g.fillRect(0, y, GameCanvas.screenWidth, rowHeight);
        return y;
    }
}
