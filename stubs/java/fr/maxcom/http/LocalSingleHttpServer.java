/*
 * Stand-in for LocalSingleHttpServer of the LibMedia library (fr.maxcom.http), an outside
 * media library that no package registry serves. This is NOT the real library: it is a
 * small replacement written for this project. It serves one local file over HTTP on
 * 127.0.0.1 (an ephemeral port), decrypting it on the fly with the Cipher that the
 * CipherFactory gives (the file is streamed through a CipherInputStream). It belongs to the
 * licensed library: start() refuses while the licence (Licensing) is not granted, which the
 * stand-in never grants, so nothing is served. Plain GET and
 * HEAD are answered; a single "Range: bytes=" request is answered with 206 when the file
 * is plain or the cipher is in CTR mode with a 16-byte IV (the factory's rebaseCipher is
 * then given the counter block where the range starts); otherwise the whole body is sent.
 */
package fr.maxcom.http;

import android.util.Log;

import fr.maxcom.libmedia.Licensing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Serves one local file on the loopback interface, decrypting it through a {@link CipherFactory}.
 */
public class LocalSingleHttpServer {
    private static final String TAG = "LocalSingleHttpServer";
    private static final String HOST = "127.0.0.1";
    private static final int BLOCK = 16;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /**
     * Gives the Cipher that decrypts the served file.
     */
    public interface CipherFactory {
        /**
         * @return a Cipher, initialised to decrypt the file from its first byte
         * @throws GeneralSecurityException if no cipher can be made
         */
        Cipher getCipher() throws GeneralSecurityException;

        /**
         * @param iv the IV (for CTR: the counter block) to start decrypting with
         * @return a Cipher initialised to decrypt with that IV
         * @throws GeneralSecurityException if no cipher can be made
         */
        Cipher rebaseCipher(byte[] iv) throws GeneralSecurityException;
    }

    private final Set<Socket> mClients = new HashSet<>();
    private volatile CipherFactory mCipherFactory;
    private volatile String mFilePath;
    private ServerSocket mServerSocket;
    private Thread mAcceptThread;

    /**
     * Creates a server that is not yet listening; call {@link #start()}.
     */
    public LocalSingleHttpServer() {
    }

    /**
     * @param factory the factory whose Cipher decrypts the served file; null serves it as it is
     */
    public void setCipherFactory(CipherFactory factory) {
        mCipherFactory = factory;
    }

    /**
     * Binds to an open port on 127.0.0.1 and starts answering requests on a background thread.
     *
     * @throws IOException if the media library's licence is not granted, or the socket cannot be bound
     */
    public synchronized void start() throws IOException {
        if (!Licensing.isGranted()) {
            throw new IOException("the media library's licence is not granted");
        }
        if (mServerSocket != null) {
            return;
        }
        final ServerSocket serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), 0));
        mServerSocket = serverSocket;
        mAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(serverSocket);
            }
        }, TAG);
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    /**
     * Makes the given file the one this server serves, and gives its address.
     *
     * @param filePath the path of the local (encrypted) file
     * @return http://127.0.0.1:PORT/ followed by the file's path
     */
    public String getURL(String filePath) {
        ServerSocket serverSocket = mServerSocket;
        if (serverSocket == null) {
            throw new IllegalStateException("server not started");
        }
        String path = toUrlPath(filePath);
        mFilePath = path;
        try {
            return new URI("http", null, HOST, serverSocket.getLocalPort(), path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(filePath, e);
        }
    }

    /**
     * Stops listening and closes the open connections.
     */
    public synchronized void stop() {
        if (mServerSocket == null) {
            return;
        }
        closeQuietly(mServerSocket);
        mServerSocket = null;
        synchronized (mClients) {
            for (Socket client : mClients) {
                closeQuietly(client);
            }
            mClients.clear();
        }
        mAcceptThread = null;
    }

    private static String toUrlPath(String filePath) {
        String path = new File(filePath).getAbsolutePath().replace(File.separatorChar, '/');
        return path.startsWith("/") ? path : "/" + path;
    }

    private void acceptLoop(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            final Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                break; // closed by stop()
            }
            synchronized (mClients) {
                mClients.add(client);
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(client);
                    } catch (IOException e) {
                        Log.d(TAG, "connection ended: " + e);
                    } finally {
                        synchronized (mClients) {
                            mClients.remove(client);
                        }
                        closeQuietly(client);
                    }
                }
            }, TAG + "-client");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void handle(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        OutputStream out = new BufferedOutputStream(client.getOutputStream());

        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String range = null;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                range = line.substring(colon + 1).trim();
            }
        }

        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            sendStatus(out, 400, "Bad Request");
            return;
        }
        String method = parts[0];
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) {
            sendStatus(out, 405, "Method Not Allowed");
            return;
        }
        String path;
        try {
            path = new URI(parts[1]).getPath();
        } catch (URISyntaxException e) {
            sendStatus(out, 400, "Bad Request");
            return;
        }
        String served = mFilePath;
        File file = served == null ? null : new File(served);
        if (file == null || !served.equals(path) || !file.isFile()) {
            sendStatus(out, 404, "Not Found");
            return;
        }
        serve(file, range, head, out);
    }

    private void serve(File file, String range, boolean head, OutputStream out) throws IOException {
        long total = file.length();
        CipherFactory factory = mCipherFactory;
        Cipher cipher = null;
        boolean seekable = true;
        byte[] baseIv = null;
        if (factory != null) {
            try {
                cipher = factory.getCipher();
            } catch (GeneralSecurityException e) {
                Log.e(TAG, "no cipher", e);
                sendStatus(out, 500, "Internal Server Error");
                return;
            }
            baseIv = cipher.getIV();
            seekable = cipher.getAlgorithm().toUpperCase(Locale.US).contains("CTR")
                    && baseIv != null && baseIv.length == BLOCK;
        }

        long start = 0;
        long end = total - 1;
        boolean partial = false;
        if (range != null && seekable) {
            Matcher m = RANGE.matcher(range);
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, total - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                if (start >= total || start > end) {
                    writeHead(out, "416 Range Not Satisfiable", -1, "bytes */" + total, null);
                    out.flush();
                    return;
                }
                partial = true;
            }
        }

        InputStream body = new FileInputStream(file);
        try {
            long skipInCipher = 0;
            if (cipher != null && start > 0) {
                long blockIndex = start / BLOCK;
                skipFully(body, blockIndex * BLOCK);
                try {
                    cipher = factory.rebaseCipher(addToCounter(baseIv, blockIndex));
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, "no cipher for offset " + start, e);
                    sendStatus(out, 500, "Internal Server Error");
                    return;
                }
                skipInCipher = start % BLOCK;
            } else {
                skipFully(body, start);
            }
            if (cipher != null) {
                body = new CipherInputStream(body, cipher);
                skipFully(body, skipInCipher);
            }

            long length = seekable ? end - start + 1 : -1;
            String contentRange = partial ? "bytes " + start + "-" + end + "/" + total : null;
            writeHead(out, partial ? "206 Partial Content" : "200 OK", length, contentRange,
                    contentType(file));
            if (!head) {
                copy(body, out, length);
            }
            out.flush();
        } finally {
            closeQuietly(body);
        }
    }

    private static byte[] addToCounter(byte[] iv, long blocks) {
        BigInteger counter = new BigInteger(1, iv).add(BigInteger.valueOf(blocks));
        byte[] raw = counter.toByteArray();
        byte[] result = new byte[BLOCK];
        int n = Math.min(raw.length, BLOCK);
        System.arraycopy(raw, raw.length - n, result, BLOCK - n, n);
        return result;
    }

    private static String contentType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "video/mp4";
    }

    private static void writeHead(OutputStream out, String status, long length, String contentRange,
                                  String contentType) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            sb.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (length >= 0) {
            sb.append("Content-Length: ").append(length).append("\r\n");
            sb.append("Accept-Ranges: bytes\r\n");
        }
        if (contentRange != null) {
            sb.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void sendStatus(OutputStream out, int code, String reason) throws IOException {
        byte[] text = (code + " " + reason + "\n").getBytes(StandardCharsets.ISO_8859_1);
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + text.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(text);
        out.flush();
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long left = length;
        while (length < 0 || left > 0) {
            int want = length < 0 ? buffer.length : (int) Math.min(buffer.length, left);
            int n = in.read(buffer, 0, want);
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            left -= n;
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        byte[] buffer = new byte[BLOCK];
        long left = count;
        while (left > 0) {
            long skipped = in.skip(left);
            if (skipped <= 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    throw new IOException("unexpected end of file");
                }
                skipped = n;
            }
            left -= skipped;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = sb.length();
                return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
            }
            if (sb.length() > 8192) {
                throw new IOException("header line too long");
            }
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
