/*
 * Converts strings to compressed bytes and back with java.util.zip. compress emits a zlib stream
 * of the UTF-8 bytes at the fastest level, while compressGZIP wraps the string's default-charset
 * bytes in a GZIP container instead. Both decompress methods read only the zlib form: one loops
 * until the stream ends, and the other inflates once into a buffer of an exact expected length. No
 * state is shared, since each call creates and ends its own Deflater or Inflater.
 */
package de.evrizo.im.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class Compressor {

    /**
     * Null or empty input throws InvalidParameterException, an unchecked exception, not
     * IOException.
     */
    public static byte[] compress(String str) throws IOException {
        if ((str == null) || (str.length() == 0)) {
            throw new InvalidParameterException();
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_SPEED);
        compressor.setInput(str.getBytes("UTF-8"));
        // finish() marks the input as complete, so deflate flushes everything and finished()
        // eventually turns true; without it the loop below would not end.
        compressor.finish();
        // Output is copied in 512-byte chunks; a 1200-byte result takes three passes of 512, 512
        // and 176 bytes.
        byte[] tmpBuf = new byte[512];
        while (!compressor.finished()) {
            int count = compressor.deflate(tmpBuf);
            os.write(tmpBuf, 0, count);
        }
        // end() releases the Deflater's native memory, which is otherwise held until finalization.
        compressor.end();
        os.close();
        return os.toByteArray();
    }

    public static byte[] compressGZIP(String str) throws IOException {
        if ((str == null) || (str.length() == 0)) {
            throw new InvalidParameterException();
        }
        final ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(str.getBytes());
        // close() writes the GZIP trailer, so the bytes must be read from os only after it.
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    /**
     * Reads a complete zlib stream of any length and decodes it as UTF-8.
     */
    public static String decompress(byte[] compressed) throws IOException, DataFormatException {
        Inflater decompressor = new Inflater();
        decompressor.setInput(compressed);
        byte[] tmpBuf = new byte[512];
        ByteArrayOutputStream bout = new ByteArrayOutputStream(
                compressed.length * 2);
        try {
            while (!decompressor.finished()) {
                int count = decompressor.inflate(tmpBuf);
                // A zero count with the stream unfinished and wanting more input or a dictionary
                // means a truncated or dictionary-based stream, which would otherwise loop
                // forever.
                if (count == 0 && !decompressor.finished()
                        && (decompressor.needsInput() || decompressor.needsDictionary()))
                    throw new DataFormatException("Incomplete compressed data");
                bout.write(tmpBuf, 0, count);
            }
        } finally {
            // The Inflater is ended even when inflate throws.
            decompressor.end();
        }
        bout.close();
        return bout.toString("UTF-8");
    }
    
    /**
     * Needs the exact decompressed size up front and makes a single inflate call. Any other byte
     * count throws AssertionError. A negative size fails at array creation.
     */
    public static String decompress(byte[] compressed, final int sizeToDecompress) throws IOException, DataFormatException {
        
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, 0, compressed.length);
        byte[] decompressedBytes = new byte[sizeToDecompress];
        try {
            int decompressedSize = inflater.inflate(decompressedBytes);
            if (decompressedSize != sizeToDecompress)
                throw new AssertionError();
        } finally {
            inflater.end();
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream(sizeToDecompress);
        bout.write(decompressedBytes);
        return bout.toString("UTF-8");
        
    }
}
