/*
 * Reads an input stream to its end into a byte array, closing the stream whether the read succeeds
 * or throws.
 */
package de.evrizo.im.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AdsUtils
{
    /**
     * Reads the whole stream and closes it.
     */
    public static byte[] readConfig(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 only at end of stream, and each pass copies only the n bytes
            // actually read.
            while ((n = in.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
