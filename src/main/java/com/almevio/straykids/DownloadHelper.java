package com.almevio.straykids;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download of one URI into a file, reporting progress to a listener that can cancel it.
 */
public final class DownloadHelper
{
    public interface ProgressListener
    {
        // Called with the response's content length (-1 if unknown) before the body is read
        void setTotalBytes(long contentLength);

        // Called each time another progress step has been read; returning true cancels
        boolean reportProgress(long readBytes);

        int getProgressStep();
    }

    private DownloadHelper()
    {
    }

    /**
     * GETs uri with the given Accept header and writes the body to dest.  Throws an IOException
     * for a status other than 2xx, a content type in unacceptableMimeTypes, or a failed transfer;
     * a failed or cancelled download leaves no file behind.
     */
    public static void download(String uri, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null)
            {
                type = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                {
                    if (type.equalsIgnoreCase(unacceptable))
                    {
                        throw new IOException("Unacceptable content type " + type + ": " + uri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            final long step = listener.getProgressStep();

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest))
            {
                final byte[] buffer = new byte[8192];
                long read = 0;
                long nextReport = step;
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                    read += n;
                    if (read >= nextReport)
                    {
                        if (listener.reportProgress(read))
                        {
                            return;
                        }
                        nextReport = read + step;
                    }
                }
                complete = true;
            }
            finally
            {
                if (!complete)
                {
                    dest.delete();
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
