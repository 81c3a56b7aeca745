import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
* This class is used to load resources for the application.
*/
public final class ResourceLoader
{
    /**
     * Static, so the pack path is shared by every ResourceLoader instance.
     */
    private static String resourcePath;

    /**
    * Set the file name for the resource pack.
    * @param name the resource path of the pack
    */
    public final void setResourcePath(String name)
    {
        if (name == null)
            resourcePath = null;
        else
            resourcePath = new String(name);
    }

    /**
    * Read a resource from the resource pack.
    * @param name the name of the resource
    * @return an array of bytes containing the data, or null if an error
    * occured, or the file was not found.
    */
    public final byte[] readPackedResource(String name)
    {
        // With no pack set, nothing can be found.
        if (resourcePath == null)
            return null;
        byte[] bytes = null;
        StringBuffer s = new StringBuffer();
        int i, totalRead = 0, fileCount = 0, dataBegin = 0;
        try
        {
            InputStream is =
                getClass().getResourceAsStream(resourcePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The pack starts with a header of entries, each a zero-terminated name followed by a
            // 3-byte length and a 3-byte absolute data offset; reading stops once the header has
            // been consumed.
            do
            {
                s.setLength(0);
                if (dataBegin != 0 && totalRead >= dataBegin)
                    break;
                // A zero byte ends the name, and so does end of stream (-1).
                while ((i = is.read()) > 0)
                {
                    s.append((char) i);
                    totalRead++;
                }
                // Counts the terminating zero byte, or the failed read at end of stream.
                totalRead++;
                if (i < 0)
                    break;
                // Each entry: 3-byte length followed by 3-byte data position
                int length = is.read() << 16 | is.read() << 8 | is.read();
                // Big-endian example: bytes 0x00 0x01 0x2C give 300.
                int position = is.read() << 16 | is.read() << 8 | is.read();

                // The first entry's data offset is taken as the end of the header, since all data
                // follows it.
                if (dataBegin == 0)
                    dataBegin = position;

                totalRead += 6;
                if (s.toString().compareTo(name) == 0)
                {
                    // The position is absolute, so skip from the current offset, e.g. position 120
                    // after 40 header bytes skips 80.
                    for (int n = position - totalRead; n > 0; n--)
                        is.read();
                    for (i=0; i<length; i++)
                    {
                        bos.write(is.read());
                    }
                    bytes = bos.toByteArray();
                    bos.close();
                    break;
                }
            }
            while (i >= 0);
            is.close();
        }
        catch (Exception e)
        {
        }
        // Asks the VM to reclaim the temporary stream buffers.
        System.gc();
        return bytes;
    }

    /**
    * Read an independent resource.
    * @param name the name of the resource
    * @return an array of bytes containing the data, or null if an error
    * occured, or the file was not found.
    */
    public final byte[] readResource(String name)
    {

        byte[] bytes = null;
        // First try reading an independent file
        int i;
        try
        {
            InputStream is = getClass().getResourceAsStream(name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // If the file is absent, getResourceAsStream returns null; the exception is swallowed,
            // bytes stays null and the pack is tried instead.
            for (i = is.read(); i >= 0; i=is.read())
                bos.write(i);
            bytes = bos.toByteArray();
            bos.close();
            is.close();
        }
        catch (Exception e)
        {
        }
        // If it fails, try using the resource pack
        if (bytes == null)
            bytes = readPackedResource(name);
        return bytes;
    }

    /**
    * Create an image from a resource.
    * @param name the resource name
    * @return an instance of an Image object, or null if an error occurred
    */
    public final Image loadImage(String name)
    {
        try
        {
            // Try the name as given, then with .png, then with .jpg, and only then the pack; each
            // failed attempt throws and is ignored.
            return Image.createImage(name);
        }
        catch (Exception e)
        {
        }

        try
        {
            return Image.createImage(name + ".png");
        }
        catch (Exception e)
        {
        }

        try
        {
            return Image.createImage(name + ".jpg");
        }
        catch (Exception e)
        {
        }

        byte[] imageBytes;

        try
        {
            // A name that already has an extension is looked up in the pack as it is first.
            if (name.endsWith(".png") || name.endsWith(".jpg"))
                if ((imageBytes = readPackedResource(name)) != null)
                    return Image.createImage(imageBytes, 0, imageBytes.length);

            // Add some file extensions
            if ((imageBytes = readPackedResource(name + ".png")) == null)
                imageBytes = readPackedResource(name + ".jpg");

            if (imageBytes != null)
                return Image.createImage(imageBytes, 0, imageBytes.length);
        }
        catch (Exception e)
        {
        }

        // Null only when every lookup has failed.
        return null;
    }

     /**
    * Process a CRC-32 value for a given byte array.
    * @param data the data for which to calculate the checksum
    * @param offset the offset from which to begin processing the data
    * @param length how many bytes to process
    * @return the CRC-32 checksum, where its value is between
    * 0 and (2^32)-1 (0xFFFFFFFF).
    */
    public static final long crc32(byte[] data, int offset, int length)
    {
        // Reflected CRC-32 with polynomial 0xEDB88320, all-ones start and final inversion;
        // "123456789" gives 0xCBF43926. A long keeps the result non-negative. offset + length must
        // lie within data.
        long crc = 0xFFFFFFFFL;
        for(int i = 0; i < length; i++)
        {
            crc ^= data[i + offset] & 0xFF;
            for(int j = 0; j < 8; j++)
            {
                // The value never exceeds 32 bits, so the signed shift behaves as an unsigned one.
                crc = (crc & 1) != 0?0xEDB88320L ^ (crc >> 1):(crc >> 1);
            }
        }
        return crc ^ 0xFFFFFFFFL;
    }
}
