/*
 * Takes the sound entry of the menu through off and on. It checks the title tune in slot 0, the
 * flag byte saved in settings record 1, and that loadSettings reads the flag back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class MusicTest
{
    private static int titleTune() throws Exception
    {
        return ((Sound[]) Phone.get(MusicPlayer.class, "tunes"))[0].getState();
    }

    private static int savedSoundOff() throws Exception
    {
        RecordStore settings = RecordStore.openRecordStore("Cfg", false);
        // Byte 4 of the settings record is the saved sound-off flag.
        byte soundOff = settings.getRecord(1)[4];
        settings.closeRecordStore();
        return soundOff;
    }

    @Test
    public void theSoundEntryStopsAndStartsTheTitleTuneAndIsSaved() throws Exception
    {
        Phone.startToMenu();
        Phone.waitFor("the title tune", () -> titleTune() == Sound.SOUND_PLAYING);
        Phone.press('6');
        Phone.press('6');
        assertEquals("Sound: on", Phone.get(GameCanvas.class, "menuLabel"));
        Phone.press('5');
        assertEquals("Sound: off", Phone.get(GameCanvas.class, "menuLabel"));
        assertEquals(Sound.SOUND_STOPPED, titleTune());
        assertEquals(1, savedSoundOff());
        // What the next start reads.
        Phone.set(GameCanvas.class, "soundOff", (byte) 0);
        Phone.call(GameCanvas.class, "loadSettings", new Class[0]);
        assertEquals((byte) 1, Phone.get(GameCanvas.class, "soundOff"));
        // Moving up and back down to the entry must not restart the tune while sound is off.
        Phone.press('2');
        Phone.press('8');
        assertEquals(Sound.SOUND_STOPPED, titleTune());
        Phone.press('5');
        assertEquals("Sound: on", Phone.get(GameCanvas.class, "menuLabel"));
        // Turning sound on stores 0 and starts the title tune again.
        assertEquals(0, savedSoundOff());
        Phone.waitFor("the title tune", () -> titleTune() == Sound.SOUND_PLAYING);
    }
}
