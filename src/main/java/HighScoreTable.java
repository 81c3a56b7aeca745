import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
* A high score table kept as one record in a record store.
*/
public final class HighScoreTable
{
    private String storeName;
    private String[] names;
    private int[] scores;
    private int count;
    private boolean changed;

    /**
    * Read the table from its record store, where there is one.
    * @param storeName the record store's name
    * @param capacity how many places the table has
    */
    public HighScoreTable(String storeName, int capacity)
    {
        this.storeName = storeName;
        names = new String[capacity];
        scores = new int[capacity];
        RecordStore store;
        try
        {
            store = RecordStore.openRecordStore(storeName, false);
        }
        catch (Exception e)
        {
            return;
        }
        try
        {
            DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(store.getRecord(1)));
            int n = in.readInt();
            for (count = 0; count < n && count < capacity; count++)
            {
                names[count] = in.readUTF();
                scores[count] = in.readInt();
            }
            in.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public final int count()
    {
        return count;
    }

    /**
    * @param rank 1 to count()
    */
    public final String getName(int rank)
    {
        return names[rank - 1];
    }

    public final int getScore(int rank)
    {
        return scores[rank - 1];
    }

    /**
    * The place a score would take, behind equal scores.
    * @return 1 to capacity, or 0 if the score would not make the table
    */
    public final int getRank(int score)
    {
        int rank = 1;
        while (rank <= count && scores[rank - 1] >= score)
            rank++;
        return rank <= names.length ? rank : 0;
    }

    /**
    * Put an entry at its place; when the table is full the last one falls off.
    */
    public final void update(String name, int score)
    {
        int rank = getRank(score);
        if (rank == 0)
            return;
        if (count < names.length)
            count++;
        for (int i = count - 1; i >= rank; i--)
        {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[rank - 1] = name;
        scores[rank - 1] = score;
        changed = true;
    }

    /**
    * Write the table as the store's only record.
    * @param force write even if nothing changed since the last read or write
    */
    public final void flush(boolean force)
    {
        if (!changed && !force)
            return;
        // Deleting the store first makes the record written below record 1.
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception e)
        {
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(count);
            for (int i = 0; i < count; i++)
            {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);
            out.close();
            store.closeRecordStore();
            changed = false;
        }
        catch (Exception e)
        {
        }
    }
}
