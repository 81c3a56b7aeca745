import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
* Runs the MIDlet in MicroEmulator, in this JVM, and works it as a player does.
*/
final class Phone
{
    static GameCanvas canvas;

    /**
    * Start Init, with an in-memory record store, as MicroEmulator runs it, on the default device
    * or the one that the emulator's arguments give.
    */
    static void start(String... device) throws Exception
    {
        List<String> args = new ArrayList<>(Arrays.asList(device));
        Collections.addAll(args, "--rms", "memory", "--appclassloader", "system", "Init");
        Headless.main(args.toArray(new String[0]));
        waitFor("the canvas", () -> GameCanvas.midlet != null && Canvas.class.isInstance(currentDisplayable()));
        canvas = (GameCanvas) currentDisplayable();
    }

    static void startToMenu() throws Exception
    {
        start();
        waitFor("the menu", () -> state() == 3);
        frames(2);
    }

    private static Object currentDisplayable()
    {
        return javax.microedition.lcdui.Display.getDisplay(GameCanvas.midlet).getCurrent();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(10))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
    }

    /**
    * Press and release a key, once the game has handled it.
    */
    static void press(int key) throws Exception
    {
        canvas.keyPressed(key);
        waitFor("the key", () -> ((Integer) get(GameCanvas.class, "lastKey")) == 0);
        canvas.keyReleased(key);
        frames(2);
    }

    static void frames(int n) throws Exception
    {
        Thread.sleep(n * 80L);
    }

    static int state() throws Exception
    {
        return (Integer) get(GameCanvas.class, "screenState");
    }

    /**
    * Back to the menu from wherever the test left the game.
    */
    static void toMenu() throws Exception
    {
        canvas.selectSlot(false, 0);
        waitFor("the menu", () -> state() == 3);
        frames(2);
    }

    static Object get(Class owner, String name) throws Exception
    {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class owner, String name, Object value) throws Exception
    {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
    * Call a method of the canvas, or a static one.
    */
    static Object call(Class owner, String name, Class[] types, Object... args) throws Exception
    {
        Method m = owner.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    /**
    * The colour of a pixel of the phone's screen; -1 before the first paint.
    */
    static int pixel(int x, int y)
    {
        J2SEMutableImage screen = (J2SEMutableImage)
            ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    static int countPixels(int x, int y, int width, int height, int color)
    {
        int n = 0;
        for (int j = y; j < y + height; j++)
            for (int i = x; i < x + width; i++)
                if (pixel(i, j) == color)
                    n++;
        return n;
    }
}
