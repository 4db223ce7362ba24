import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a page from the server, counting its bytes for the progress and the traffic counter, and
 * keeps a copy of them for the saved page.
 */
public final class ObmlReader extends InputStream
{
    public int bytesRead;
    public final OutputBuffer page = new OutputBuffer(4096);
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
            BrowserView.trafficIn += n;
        }
        return n;
    }

    public final int read() throws IOException
    {
        int b = in.read();
        if (b >= 0)
        {
            page.write(b);
            count(1);
        }
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0)
        {
            page.write(b, off, n);
        }
        return count(n);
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
