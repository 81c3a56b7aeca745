import com.nokia.mid.sound.Sound;

/**
* Plays the game's tunes through the phone's tone player.
*/
public final class MusicPlayer
{
    private static Sound[] tunes = new Sound[0];
    private static int tuneCount;
    private static boolean soundOff;

    /**
    * @param capacity how many tunes can be loaded
    */
    public MusicPlayer(int capacity)
    {
        tunes = new Sound[capacity];
        tuneCount = 0;
    }

    /**
    * Load an OTT tune into the next free slot.
    * @param name the resource name
    * @return the slot, or -1 if the resource is missing or no slot is free
    */
    public static final int load(String name)
    {
        if (tuneCount >= tunes.length)
            return -1;
        byte[] data = GameCanvas.resources.readResource(name);
        if (data == null)
            return -1;
        tunes[tuneCount] = new Sound(data, Sound.FORMAT_TONE);
        return tuneCount++;
    }

    /**
    * Play a tune, stopping any other first.
    * @param id the slot returned by load
    * @param loops how many times, 0 meaning endlessly
    */
    public static final void play(int id, int loops)
    {
        if (soundOff || id < 0 || id >= tuneCount)
            return;
        for (int i = 0; i < tuneCount; i++)
            if (i != id)
                stop(i);
        tunes[id].play(loops);
    }

    public static final void playSound(int id)
    {
        play(id, 1);
    }

    public static final void stop(int id)
    {
        if (id >= 0 && id < tuneCount
            && tunes[id].getState() == Sound.SOUND_PLAYING)
            tunes[id].stop();
    }

    /**
    * @param off true turns the sound off and stops what plays
    */
    public static final void setSound(boolean off)
    {
        soundOff = off;
        if (off)
            for (int i = 0; i < tuneCount; i++)
                stop(i);
    }
}
