import java.io.ByteArrayOutputStream;

/**
 * The page buffer: a byte stream whose bytes are read in place, without a copy.
 */
public final class OutputBuffer extends ByteArrayOutputStream
{
    public OutputBuffer(int size)
    {
        super(size);
    }

    /**
     * Returns the buffer itself; only the first size() bytes are written.
     */
    public final byte[] getBytes()
    {
        return buf;
    }
}
