/*
 * Exercises MusicPlayer's static slots. The constructor sets how many tunes fit, and load takes
 * the next free slot or returns -1. play, playSound, stop and setSound decide which Sound plays.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class MusicPlayerTest
{
    private static int state(int id) throws Exception
    {
        return ((Sound[]) Phone.get(MusicPlayer.class, "tunes"))[id].getState();
    }

    @Test
    public void loadsIntoFreeSlotsOnly()
    {
        new MusicPlayer(2);
        // A missing resource returns -1 and takes no slot. With both slots filled, a third load
        // gets -1.
        assertEquals(-1, MusicPlayer.load("/missing.ott"));
        assertEquals(0, MusicPlayer.load("/ti.ott"));
        assertEquals(1, MusicPlayer.load("/ti.ott"));
        assertEquals(-1, MusicPlayer.load("/ti.ott"));
    }

    @Test
    public void playsOneTuneAtATimeAndNoneWhileTheSoundIsOff() throws Exception
    {
        new MusicPlayer(2);
        MusicPlayer.load("/ti.ott");
        MusicPlayer.load("/ti.ott");
        MusicPlayer.play(0, 0);
        MusicPlayer.playSound(1);
        // playSound stops the tune already playing.
        assertEquals(Sound.SOUND_STOPPED, state(0));
        assertEquals(Sound.SOUND_PLAYING, state(1));
        // setSound(true) stops what plays and keeps play silent until setSound(false).
        MusicPlayer.setSound(true);
        assertEquals(Sound.SOUND_STOPPED, state(1));
        MusicPlayer.play(0, 0);
        assertEquals(Sound.SOUND_STOPPED, state(0));
        MusicPlayer.setSound(false);
        MusicPlayer.play(0, 0);
        assertEquals(Sound.SOUND_PLAYING, state(0));
        MusicPlayer.stop(0);
        assertEquals(Sound.SOUND_STOPPED, state(0));
    }
}
