import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* An animated sprite whose frames are cut from a single image.
*/
public final class Sprite 
{

    private short[] xs;
    private short[] ys;
    public Image image;
    private short frameCount;
    public BackgroundRenderer container;

    private byte[] defaultOrder;
    private byte[] frameOrder;


    public byte frameIndex;

    public short cellWidth;
    public short cellHeight;
    public short x;
    public short y;
    private short scrollX;
    private short scrollY;

    public short offsetX;
    public short offsetY;
    public short width;
    public short height;

    /**
     * Frames are cells of one image, located by xs/ys and played in the order given by frameOrder.
     */
    public Sprite()
    {
        reset();
    }

    public final void reset()
    {
        xs = null;
        ys = null;
        image = null;
        defaultOrder = null;
        frameOrder = null;
        frameCount = 0;
        frameIndex = 0;
        container = null;
    }

     /**
    * Initialise the animation cell frames.
    * @param image the image from which to extract the cells
    * @param x the initial X coordinate from which to extract the cells
    * @param y the initial Y coordinate from which to extract the cells
    * @param width the width of a single cell to extract
    * @param height the height of a single cell to extract
    * @param frameCount how many frames to extract; if this value is zero,
    * then the number of frames will be automatically set to a value depending
    * on the number of cells that can be extracted from the image.
    */
    public final void initTiles(Image image,
        int x, int y, int width, int height, int frameCount)
    {
        // Invalid arguments leave the sprite unchanged.
        if (x < 0 || y < 0 || frameCount < 0 || width <= 0 || height <= 0 || image == null)
            return;
        this.image = image;
        cellWidth = (short) width;
        cellHeight = (short) height;
        int frameX, frameY;
        int index = 0;
        int xPos;
        // With no count given, count the cells: the first row starts at x, later rows at 0. For a
        // 100x40 image with 32x20 cells this gives 3 per row times 2 rows, so 6.
        if (frameCount == 0)
        {
            for (frameY = y;
                frameY < image.getHeight(); frameY += height)
            {
                if (frameY == y)
                    xPos = x;
                else
                    xPos = 0;
                for (frameX = xPos;
                    frameX + width <= image.getWidth();
                        frameX += width)
                {
                    frameCount++;
                }
            }
        }
        this.frameCount = (short) frameCount;
        // If the previous frame count is lower than the current frame count,
        // then update the arrays
        if (xs == null || xs.length < this.frameCount)
        {
            xs = new short[this.frameCount];
            ys = new short[this.frameCount];
            // The old default order is too short for the new frames, so it is not kept.
            if (frameOrder == defaultOrder)
                frameOrder = null;
            defaultOrder = new byte[this.frameCount];
        }
        index = 0;
        // When the arrays are longer than the frame count, stale entries past frameCount stay in
        // defaultOrder; paint skips any index at or above frameCount.
        if (this.frameCount < xs.length)
        {
            frameOrder = defaultOrder;
            frameIndex = 0;
        }
        // A custom order that was set earlier is kept.
        if (frameOrder == null)
            frameOrder = defaultOrder;
        for (frameY = y;
            frameY < image.getHeight() && index < frameCount; frameY += height)
        {
            if (frameY == y)
                xPos = x;
            else
                xPos = 0;
            for (frameX = xPos;
                frameX + width <= image.getWidth() && index < frameCount;
                    frameX += width)
            {
                xs[index] = (short) frameX;
                ys[index] = (short) frameY;
                // Post-increment stores the current index before advancing it; the byte cast
                // limits usable frames to 127.
                defaultOrder[index] = (byte) index++;
            }
        }
        // The hit bounds reset to the full cell, and the position resets to the origin.
        offsetX = 0;
        offsetY = 0;
        this.width = cellWidth;
        this.height = cellHeight;
        this.scrollX = 0;
        this.scrollY = 0;
        this.x = 0;
        this.y = 0;
    }

    /**
    * Switch to the next frame.
    */
    public final void nextFrame()
    {
        if (frameOrder != null)
        {
            // frameIndex is a byte, so entries past 127 in an order cannot be reached.
            frameIndex++;
            if (frameIndex >= frameOrder.length)
                frameIndex = 0;
        }
    }

    /**
    * Switch to the previous frame.
    */
    public final void previousFrame()
    {
        if (frameOrder != null)
        {
            frameIndex--;
            if (frameIndex < 0)
                frameIndex = (byte) (frameOrder.length - 1);
        }
    }

    /**
    * Set the frame order.
    * @param order an array of byte keys containing the order in which to
    * go through the frames. If null is passed, then a default
    * order will be set.
    */
    public final void setFrameOrder(byte[] order)
    {
        if (order == null)
            this.frameOrder = this.defaultOrder;
        else
            this.frameOrder = order;
        frameIndex = 0;
    }

     /**
    * Set the sprite frame.
    * @param frame the frame to set
    */
    public final void setFrame(int frame)
    {
        // No range check; paint indexes frameOrder with this value.
        frameIndex = (byte) frame;
    }

    /**
    * Set the sprite position.
    * @param x the X coordinate for the sprite
    * @param y the Y coordinate for the sprite
    */
    public final void setPosition(int x, int y)
    {
        this.x = (short) x;
        this.y = (short) y;
    }

    /**
    * Set the sprite hit detection bounds, relative to its position.
    * @param x the offset X coordinate for the sprite
    * @param y the offset Y coordinate for the sprite
    */
    public final void setBounds(int x, int y, int width, int height)
    {
        this.offsetX = (short) x;
        this.offsetY = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }


    /**
    * See how many tiles are 'hit' by this sprite in a tiled layer.
    * @param layer the tiled layer to check against
    * @param present the bits you are testing to see exist on the tiles
    * @param absent the bits you are testing that do not exist on the tiles
    * @return how many tiles were hit
    */
    public final int hitTestLayer(TileLayer layer, int present, int absent)
    {
        return BackgroundRenderer.countTileHits(layer, x + offsetX, y + offsetY,
            width, height, present, absent);
    }

    /**
    * See if this sprite and another overlap in any way.
    * @param sprite the sprite to test again
    * @return a boolean representation of whether or not both overlap
    */
    public final boolean overlaps(Sprite sprite)
    {
        // Use local coordinates
        int x0, y0, x1, y1, u0, v0, u1, v1;

        x0 = this.x + this.offsetX;
        y0 = this.y + this.offsetY;
        x1 = x0 + this.width;
        y1 = y0 + this.height;

        u0 = sprite.x + sprite.offsetX;
        v0 = sprite.y + sprite.offsetY;
        u1 = u0 + sprite.width;
        v1 = v0 + sprite.height;

        // Intervals overlap if the other box's start or end lies inside this one, or it spans this
        // one. Boxes that only touch do not: with this box at 0..10, neither -10..0 nor 10..20.
        if ((
            u0 >= x0 && u0 < x1
                || u1 > x0 && u1 <= x1
                || u0 < x0 && u1 >= x1

            ) &&
            (
                v0 >= y0 && v0 < y1
                    || v1 > y0 && v1 <= y1
                    || v0 < y0 && v1 >= y1
            )
        )
            return true;
        return false;
    }

    public final boolean isVisible()
    {
        // If it is not part of a container, then it is always visible
        if (container == null)
            return true;
        int localX, localY;
        localX = x - scrollX;
        localY = y - scrollY;

        if (localX + cellWidth >= BackgroundRenderer.viewX &&
            localY + cellHeight >= BackgroundRenderer.viewY &&
            localX <= BackgroundRenderer.viewX + BackgroundRenderer.viewWidth &&
            localY <= BackgroundRenderer.viewY + BackgroundRenderer.viewHeight)
            return true;
        return false;
    }

    public final void paint(Graphics g)
    {
        if (image == null)
            return;
        // Store the original clipping values
        int ox, oy, ow, oh;
        // The caller's clip is saved here and restored after drawing.
        ox = g.getClipX();
        oy = g.getClipY();
        ow = g.getClipWidth();
        oh = g.getClipHeight();

        byte index;
        // frameOrder is set together with image in initTiles.
        if ((index = frameOrder[frameIndex]) >= frameCount)
            return;
        int localX, localY;


        localX = x - scrollX;
        localY = y - scrollY;


        if (container != null)
        {
            if (localX > BackgroundRenderer.viewX
                + BackgroundRenderer.viewWidth)
                return;
            if (localY > BackgroundRenderer.viewY
                + BackgroundRenderer.viewHeight)
                return;
            if (localX + cellWidth < BackgroundRenderer.viewX)
                return;
            if (localY + cellHeight < BackgroundRenderer.viewY)
                return;
            // Converts view coordinates to screen coordinates, e.g. viewX 100, clipX 8 and x 150
            // draw at 58.
            localX += BackgroundRenderer.clipX - BackgroundRenderer.viewX;
            localY += BackgroundRenderer.clipY - BackgroundRenderer.viewY;
            g.clipRect(BackgroundRenderer.clipX, BackgroundRenderer.clipY,
                BackgroundRenderer.viewWidth, BackgroundRenderer.viewHeight);
        }
        // clipRect intersects with the current clip, so only this cell is shown.
        g.clipRect(localX, localY, cellWidth, cellHeight);
        // Offsetting by the cell's origin places that cell at localX, localY; a cell at (32,0)
        // drawn at (50,10) puts the image at (18,10).
        g.drawImage(image,
            localX - xs[index], localY - ys[index], 0);
        g.setClip(ox, oy, ow, oh);
    }
}
