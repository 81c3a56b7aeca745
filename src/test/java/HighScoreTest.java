/*
 * Checks HighScoreTable's ranking and its record-store persistence, both through the running
 * MIDlet and on tables built directly. The first test runs GameCanvas.highScores, stored as "HiS",
 * through name entry, the score code and the table screen. Its later assertions rest on the
 * changes its earlier steps made. The six-digit test swaps another table into
 * GameCanvas.highScores and puts the original back.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.startToMenu();
    }

    @Test
    public void nameEntryWritesTheScoreAndLeadsThroughTheCodeToTheTable() throws Exception
    {
        HighScoreTable table = GameCanvas.highScores;
        // The default table starts full, with 20000 at rank 1 down to 1000 at rank 20.
        assertEquals(20, table.count());
        assertEquals("GIANA", table.getName(1));
        assertEquals(20000, table.getScore(1));
        assertEquals("MARIA", table.getName(20));
        assertEquals(1000, table.getScore(20));

        // 5500 ranks 16, so name entry opens at that position.
        Phone.canvas.selectSlot(true, 5500);
        Phone.waitFor("name entry", () -> Phone.state() == 6);
        Phone.frames(2);
        assertEquals("Position: 16", Phone.get(GameCanvas.class, "positionText"));
        // G becomes H, the cursor moves right, I becomes H.
        Phone.press('2');
        Phone.press('6');
        Phone.press('8');
        Phone.press(-6);
        // The soft key ends the entry; the score code screen comes next, and '1' leaves it.
        Phone.waitFor("the score code", () -> Phone.state() == 9);
        Phone.press('1');
        assertEquals(7, Phone.state());
        assertEquals("HHANA", table.getName(16));
        assertEquals(5500, table.getScore(16));
        // The new entry pushes the lower ones down, and the former 1000 at rank 20 drops out.
        assertEquals(2000, table.getScore(20));
        HighScoreTable stored = new HighScoreTable("HiS", 20);
        assertEquals("HHANA", stored.getName(16));
        assertEquals(2000, stored.getScore(20));
        RecordStore settings = RecordStore.openRecordStore("Cfg", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings.getRecord(1)));
        // The entered name follows the first six bytes of settings record 1.
        in.skip(6);
        assertEquals("HHANA", in.readUTF());
        settings.closeRecordStore();
        Phone.press('5');
        assertEquals(3, Phone.state());

        // Cancel writes nothing; a score below the table goes straight to it.
        Phone.canvas.selectSlot(true, 7777);
        Phone.waitFor("name entry", () -> Phone.state() == 6);
        Phone.frames(2);
        Phone.press(-7);
        assertEquals(3, Phone.state());
        // Cancelling writes nothing, so rank 14 in the store still holds 7000.
        assertEquals(7000, new HighScoreTable("HiS", 20).getScore(14));
        // 1999 is below rank 20's 2000, so there is no name entry.
        Phone.canvas.selectSlot(true, 1999);
        assertEquals(7, Phone.state());
        Phone.toMenu();
    }

    @Test
    public void aSixDigitTopScoreScrollsWithTheShorterOnes() throws Exception
    {
        HighScoreTable table = GameCanvas.highScores;
        // A separate ten-entry table under "Six", whose top score has six digits.
        GameCanvas.highScores = new HighScoreTable("Six", 10);
        GameCanvas.highScores.update("TOP", 123456);
        for (int i = 1; i < 10; i++)
            GameCanvas.highScores.update("LOW", i);
        // A score of 0 ranks nowhere, so this goes straight to the table.
        Phone.canvas.selectSlot(true, 0);
        assertEquals(7, Phone.state());
        // Past the frame that first shows the second line.
        Phone.waitFor("the second line", () -> Phone.get(GameCanvas.class, "scoreLines") != null
            && (Integer) Phone.get(GameCanvas.class, "scrollOffset")
            + (Integer) Phone.get(GameCanvas.class, "scoreLineSpacing")
            < (Integer) Phone.get(GameCanvas.class, "scoreViewHeight"));
        Phone.press('5');
        assertEquals(3, Phone.state());
        GameCanvas.highScores = table;
    }

    @Test
    public void ranksGoBehindEqualScoresAndTheLastFallsOffAFullTable() throws Exception
    {
        HighScoreTable table = new HighScoreTable("Test", 3);
        // On an empty table any score, even 0, ranks 1.
        assertEquals(1, table.getRank(0));
        table.update("A", 300);
        table.update("B", 100);
        table.update("C", 300);
        assertEquals("C", table.getName(2));
        // Equal scores go behind the existing ones: C follows A, and a further 300 would rank 3.
        assertEquals(3, table.getRank(300));
        assertEquals(3, table.getRank(101));
        // A score equal to the last entry of a full table gets rank 0 and does not enter; D below
        // leaves B in place.
        assertEquals(0, table.getRank(100));
        table.update("D", 100);
        assertEquals("B", table.getName(3));
        table.update("E", 200);
        assertEquals("E", table.getName(3));
        // 200 ranks 3 and pushes B out.
        assertEquals(200, table.getScore(3));

        table.flush(false);
        HighScoreTable read = new HighScoreTable("Test", 3);
        assertEquals(3, read.count());
        assertEquals("A", read.getName(1));
        assertEquals("E", read.getName(3));
        // Unchanged since written: not written again unless forced.
        RecordStore.deleteRecordStore("Test");
        // The table is unchanged since its last write, so flush(false) writes nothing, even to the
        // deleted store. flush(true) writes it again.
        table.flush(false);
        assertEquals(0, new HighScoreTable("Test", 3).count());
        table.flush(true);
        assertEquals(200, new HighScoreTable("Test", 3).getScore(3));
    }
}
