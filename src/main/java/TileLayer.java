/**
* A level map: a grid of 16 x 16 tiles read from a level file, one line a row
* and one character a tile.
*/
public final class TileLayer
{
    public static final int SOLID = 0x01;
    public static final int BREAKABLE = 0x02;
    public static final int DIAMOND = 0x04;
    public static final int ITEM = 0x08;
    public static final int DEADLY = 0x10;
    public static final int EXIT = 0x20;
    public static final int TILE_SIZE = 16;
    /**
     * The level file's characters; a tile's kind is its index here, and 0 is empty.
     */
    public static final String LEGEND = " #B*FLCOD~X";
    // Kinds that the game refers to by name, as indexes into LEGEND.
    public static final int FIRE_BALL = 4;
    public static final int FLASH = 5;
    public static final int CLOCK = 6;
    public static final int BOMB = 7;
    public static final int DROP = 8;
    private static final int[] BITS = {
        0, SOLID, SOLID | BREAKABLE, DIAMOND, ITEM, ITEM, ITEM, ITEM, ITEM, DEADLY, EXIT
    };

    public int columns;
    public int rows;
    private byte[] tiles;
    public int startX;
    public int startY;
    /**
     * The monsters' starts in pixels, x and y in turn.
     */
    public int[] monsterStarts = new int[0];

    /**
    * Read a level; 'S' marks the sister's start and 'E' a monster's, both
    * empty tiles.
    * @param data the level file
    */
    public TileLayer(byte[] data)
    {
        String level = new String(data);
        int lineStart = 0;
        // First pass for the size, second for the tiles.
        for (int i = 0; i <= level.length(); i++)
            if (i == level.length() || level.charAt(i) == '\n')
            {
                if (i - lineStart > columns)
                    columns = i - lineStart;
                if (i < level.length() || i > lineStart)
                    rows++;
                lineStart = i + 1;
            }
        tiles = new byte[columns * rows];
        int row = 0, column = 0;
        for (int i = 0; i < level.length() && row < rows; i++)
        {
            char c = level.charAt(i);
            if (c == '\n')
            {
                row++;
                column = 0;
                continue;
            }
            if (c == 'S')
            {
                startX = column * TILE_SIZE;
                startY = row * TILE_SIZE;
            }
            else if (c == 'E')
            {
                int[] starts = new int[monsterStarts.length + 2];
                System.arraycopy(monsterStarts, 0, starts, 0, monsterStarts.length);
                starts[monsterStarts.length] = column * TILE_SIZE;
                starts[monsterStarts.length + 1] = row * TILE_SIZE;
                monsterStarts = starts;
            }
            else if (LEGEND.indexOf(c) > 0)
            {
                tiles[row * columns + column] = (byte) LEGEND.indexOf(c);
            }
            column++;
        }
    }

    /**
    * @return the kind of the tile, 0 outside the map
    */
    public final int getTile(int column, int row)
    {
        if (column < 0 || row < 0 || column >= columns || row >= rows)
            return 0;
        return tiles[row * columns + column];
    }

    public final int getBits(int column, int row)
    {
        return BITS[getTile(column, row)];
    }

    public final void setTile(int column, int row, int kind)
    {
        tiles[row * columns + column] = (byte) kind;
    }
}
