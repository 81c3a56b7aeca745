package com.nokia.mid.sound;

/**
* Stand-in for the Nokia phone's tone player, which no registry serves: it keeps
* a tune's data and whether it plays, and makes no sound. A phone supplies the
* real one.
*/
public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
        if (data == null || type != FORMAT_TONE)
            throw new IllegalArgumentException();
        this.data = data;
    }

    /**
    * @param loop how many times to play, 0 meaning endlessly
    */
    public void play(int loop)
    {
        if (loop < 0)
            throw new IllegalArgumentException();
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
