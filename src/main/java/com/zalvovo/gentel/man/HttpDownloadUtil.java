/*
 * Stateless helpers for FileDownloader. openConnection only configures the request; the network is
 * first touched when saveToFile asks for the response code, which rejects error statuses before
 * any file is opened. The body is then copied in 16 KiB chunks, with the cancel flag checked
 * before each read and the running byte count reported after each write.
 */
package com.zalvovo.gentel.man;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader: opening the connection, checking its content type and writing
 * its body to a file.
 */
public final class HttpDownloadUtil
{
    private HttpDownloadUtil() {}

    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException
    {
        // No connection is made yet; the timeouts are in milliseconds, and a null header keeps the
        // platform default.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * True when the response's content type, less its parameters, is one of types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types)
    {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Example: text/html; charset=utf-8 becomes text/html and also matches text/HTML, since
        // the comparison ignores case. A missing content type counts as acceptable.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim();
        for (String type : types)
        {
            if (type.equalsIgnoreCase(contentType))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to file, reporting progress through task. A cancelled task stops
     * the transfer and removes what was written, without an exception.
     *
     * @throws IOException on an HTTP error status or a failed transfer.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadTask task) throws IOException
    {
        try
        {
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            // This is -1 when the server sends no length, and it is passed on unchanged as the
            // total.
            long total = connection.getContentLengthLong();
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[16384];
                int read;
                // The flag is checked before each read, so a cancel takes effect once the current
                // read returns, and the assignment records whether the loop ended by cancel or by
                // end of stream.
                while (!(cancelled = task.cancelled) && (read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                    done += read;
                    task.onProgress(done, total);
                }
            }
            // The file is deleted only after the try block has closed both streams.
            if (cancelled)
                file.delete();
        }
        finally
        {
            // Runs on success, cancel and failure alike.
            connection.disconnect();
        }
    }
}
