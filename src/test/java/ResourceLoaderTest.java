/*
 * Checks that ResourceLoader reads a classpath resource as is, and reads from a pack once
 * setResourcePath names one. It also checks its CRC-32.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ResourceLoaderTest
{
    private final ResourceLoader loader = new ResourceLoader();

    /**
    * A pack as readPackedResource reads it: zero-terminated names with a 3-byte
    * length and a 3-byte absolute offset each, then the data.
    */
    private static byte[] pack(String[] names, String[] data)
    {
        // Each header entry is the name, a zero byte and two 3-byte fields, so it takes length + 7
        // bytes. Data starts after all entries: "/first" and "/second" take 13 and 14 bytes, so
        // "abc" sits at 27 and "defgh" at 30.
        int offset = 0;
        for (int i = 0; i < names.length; i++)
            offset += names[i].length() + 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++)
        {
            // These names are ASCII, so the byte count matches length().
            out.write(names[i].getBytes(), 0, names[i].length());
            out.write(0);
            int[] fields = {data[i].length(), offset};
            for (int f = 0; f < 2; f++)
                for (int shift = 16; shift >= 0; shift -= 8)
                    out.write(fields[f] >> shift);
            offset += data[i].length();
        }
        for (int i = 0; i < data.length; i++)
            out.write(data[i].getBytes(), 0, data[i].length());
        return out.toByteArray();
    }

    @Test
    public void readsPlainThenPackedResources() throws Exception
    {
        byte[] level = Files.readAllBytes(Paths.get(getClass().getResource("/l1.txt").toURI()));
        assertArrayEquals(level, loader.readResource("/l1.txt"));

        // Written to the root of the test classes, so "/test.pack" resolves as a resource.
        File file = new File(getClass().getResource("/").toURI().getPath(), "test.pack");
        FileOutputStream out = new FileOutputStream(file);
        out.write(pack(new String[] {"/first", "/second"}, new String[] {"abc", "defgh"}));
        out.close();
        loader.setResourcePath("/test.pack");
        assertEquals("defgh", new String(loader.readResource("/second")));
        assertEquals("abc", new String(loader.readPackedResource("/first")));
        // A name absent from the pack gives null. With the path cleared, "/second" is not found as
        // a plain resource either.
        assertNull(loader.readResource("/third"));
        loader.setResourcePath(null);
        assertNull(loader.readResource("/second"));
    }

    @Test
    public void crc32()
    {
        byte[] data = "xx123456789".getBytes();
        // 0xCBF43926 is the standard CRC-32 check value of "123456789"; offset 2 skips "xx".
        assertEquals(0xCBF43926L, ResourceLoader.crc32(data, 2, 9));
    }
}
