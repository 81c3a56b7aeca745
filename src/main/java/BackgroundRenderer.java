import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Draws the part of the current level that is in view. An instance is the
* container of the sprites that live in the level.
*/
public final class BackgroundRenderer
{
    /**
     * The part of the level shown, in level pixels.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Where the view sits on the screen.
     */
    public static int clipX;
    public static int clipY;
    public static TileLayer layer;
    /**
     * One row of 16 x 16 cells, one for each tile kind but the empty one.
     */
    public static Image tiles;

    /**
    * Draw the current level's tiles in the view, on black.
    */
    public static final void draw(Graphics g)
    {
        g.setClip(clipX, clipY, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, viewWidth, viewHeight);
        if (layer == null || tiles == null)
            return;
        int size = TileLayer.TILE_SIZE;
        for (int row = viewY / size; row * size < viewY + viewHeight; row++)
            for (int column = viewX / size; column * size < viewX + viewWidth; column++)
            {
                int kind = layer.getTile(column, row);
                if (kind == 0)
                    continue;
                int x = clipX + column * size - viewX;
                int y = clipY + row * size - viewY;
                g.setClip(clipX, clipY, viewWidth, viewHeight);
                drawTile(g, kind, x, y);
            }
        g.setClip(clipX, clipY, viewWidth, viewHeight);
    }

    /**
    * Draw a tile of that kind at x, y, within g's clip.
    */
    public static final void drawTile(Graphics g, int kind, int x, int y)
    {
        int size = TileLayer.TILE_SIZE;
        g.clipRect(x, y, size, size);
        g.drawImage(tiles, x - (kind - 1) * size, y, 0);
    }

    /**
    * Count the tiles under a rectangle that have every bit of present and none
    * of absent.
    */
    public static final int countTileHits(TileLayer layer, int x, int y,
        int width, int height, int present, int absent)
    {
        int hits = 0, size = TileLayer.TILE_SIZE;
        for (int row = y / size; row * size < y + height; row++)
            for (int column = x / size; column * size < x + width; column++)
            {
                int bits = layer.getBits(column, row);
                if ((bits & present) == present && (bits & absent) == 0)
                    hits++;
            }
        return hits;
    }
}
