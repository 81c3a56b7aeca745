/*
 * Tracks which keys are held as a bitmask in the shared static keyState. Building a KeyCodes with
 * a non-null canvas fills in the soft key and direction codes; until then they stay zero. pressKey
 * sets bits and releaseKey clears them, and each returns the whole mask. Directions and fire also
 * match keypad digits 2, 8, 4, 6 and 5.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyCodes
{
    public static int softKeyLeft = 0;
    public static int softKeyRight = 0;
    public static int keyUp = 0;
    public static int keyDown = 0;
    public static int keyLeft = 0;
    public static int keyRight = 0;
    public static int keyFire = 0;
    public static int keyState = 0;

    public KeyCodes(Canvas canvas)
        throws IllegalArgumentException
    {
        if (canvas == null)
        {
            throw new IllegalArgumentException("n");
        }

        softKeyLeft = -6;
        softKeyRight = -7;
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyFire = -5;
    }

    public static final boolean isKeyUp(int keyCode)
    {
        // The zero test stops a zero key code from matching keyUp while keyUp is still zero before
        // construction. The other isKey methods use the same guard.
        if(keyCode != 0 && (keyCode == keyUp || keyCode == Canvas.KEY_NUM2))
        {
            return true;
        }
        
        return false;
    }

    public static final boolean isKeyDown(int keyCode)
    {
        if(keyCode != 0 && (keyCode == keyDown || keyCode == Canvas.KEY_NUM8))
        {
            return true;
        }

        return false;
    }

    public static final boolean isKeyLeft(int keyCode)
    {
        if(keyCode != 0 && (keyCode == keyLeft || keyCode == Canvas.KEY_NUM4))
        {
            return true;
        }

        return false;
    }

    public static final boolean isKeyRight(int keyCode)
    {
        if(keyCode != 0 && (keyCode == keyRight || keyCode == Canvas.KEY_NUM6))
        {
            return true;
        }

        return false;
    }

    public static final boolean isKeyFire(int keyCode)
    {
        if(keyCode != 0 && (keyCode == keyFire || keyCode == Canvas.KEY_NUM5))
        {
            return true;
        }

        return false;
    }

    public final static int pressKey(int keyCode)
    {
        // Digit keys map to bits 6 to 15: KEY_NUM0 gives 2 << 5 = 0x40, and KEY_NUM9 gives 2 << 14
        // = 0x8000. Star, pound and the two soft keys take 0x10000 to 0x80000.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            keyState |= 2 << (5 + keyCode - Canvas.KEY_NUM0);
        else if (keyCode == Canvas.KEY_STAR)
            keyState |= 0x10000;
        else if (keyCode == Canvas.KEY_POUND)
            keyState |= 0x20000;
        else if (keyCode == softKeyLeft)
            keyState |= 0x40000;
        else if (keyCode == softKeyRight)
            keyState |= 0x80000;

        // This chain is separate from the one above, so a digit can set two bits. For example,
        // KEY_NUM2 sets 0x100 and the up bit 0x01, giving 0x101.
        if (isKeyFire(keyCode))
            keyState |= 0x20;
        else if (isKeyLeft(keyCode))
            keyState |= 0x08;
        else if (isKeyRight(keyCode))
            keyState |= 0x10;
        else if (isKeyUp(keyCode))
            keyState |= 0x01;
        else if (isKeyDown(keyCode))
            keyState |= 0x02;

        return keyState;
    }

    public final static int releaseKey(int keyCode)
    {
        // Clears exactly the bits that pressKey sets for the same key code.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            keyState &= ~(2 << (5 + keyCode - Canvas.KEY_NUM0));
        else if (keyCode == Canvas.KEY_STAR)
            keyState &= ~0x10000;
        else if (keyCode == Canvas.KEY_POUND)
            keyState &= ~0x20000;
        else if (keyCode == softKeyLeft)
            keyState &= ~0x40000;
        else if (keyCode == softKeyRight)
            keyState &= ~0x80000;

        if (isKeyFire(keyCode))
            keyState &= ~0x20;
        else if (isKeyLeft(keyCode))
            keyState &= ~0x08;
        else if (isKeyRight(keyCode))
            keyState &= ~0x10;
        else if (isKeyUp(keyCode))
            keyState &= ~0x01;
        else if (isKeyDown(keyCode))
            keyState &= ~0x02;

        return keyState;
    }
}
