package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
* Stand-in for the Nokia phone's FullCanvas, which no registry serves: a Canvas
* shown in full-screen mode. A phone supplies the real one.
*/
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
