import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a page from the server and counts its bytes, for the progress and the traffic counter.
 */
public final class ObmlReader extends InputStream
{
    public int bytesRead;
    private final InputStream in;

    public ObmlReader(InputStream in)
    {
        this.in = in;
    }

    private int count(int n)
    {
        if (n > 0)
        {
            bytesRead += n;
            BrowserView.serverTime += n;
        }
        return n;
    }

    public final int read() throws IOException
    {
        int b = in.read();
        count(b < 0 ? 0 : 1);
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        return count(in.read(b, off, len));
    }

    public final int available() throws IOException
    {
        return in.available();
    }

    public final void close() throws IOException
    {
        in.close();
    }
}
