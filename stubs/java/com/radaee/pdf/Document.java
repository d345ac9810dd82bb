/*
 * Stand-in for the RadaeePDF library (com.radaee.pdf), an outside PDF renderer that no
 * package registry serves. This is NOT the real library and renders nothing: it opens a
 * local file, checks the "%PDF-" header, and counts the pages by a plain scan of the bytes
 * (page objects "/Type /Page", also inside Flate-compressed object streams; failing that,
 * the largest "/Count" of a "/Type /Pages" node).
 */
package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A PDF file opened for reading.
 */
public class Document {
    /** {@link #Open} result: the file was opened. */
    public static final int OPEN_OK = 0;
    /** {@link #Open} result: the file is missing or cannot be read. */
    public static final int OPEN_ERR_FILE = -1;
    /** {@link #Open} result: the file is not a PDF. */
    public static final int OPEN_ERR_NOT_PDF = -2;

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES_COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)"
            + "|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");
    private static final Pattern STREAM = Pattern.compile("stream\\r?\\n(.*?)\\r?\\n?endstream", Pattern.DOTALL);

    private String mPath;
    private int mPageCount = -1;

    /**
     * Opens a local PDF file.
     *
     * @param path     the file's path
     * @param password the password (not used: no decryption is done)
     * @return {@link #OPEN_OK} (0), {@link #OPEN_ERR_FILE} or {@link #OPEN_ERR_NOT_PDF}
     */
    public int Open(String path, String password) {
        Close();
        if (path == null) {
            return OPEN_ERR_FILE;
        }
        File file = new File(path);
        byte[] bytes;
        try {
            if (!file.isFile()) {
                return OPEN_ERR_FILE;
            }
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException | SecurityException e) {
            return OPEN_ERR_FILE;
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            return OPEN_ERR_NOT_PDF;
        }
        mPath = path;
        mPageCount = countPages(text);
        return OPEN_OK;
    }

    /**
     * @return the number of pages of the open file, or 0 when none is open
     */
    public int GetPageCount() {
        return mPageCount < 0 ? 0 : mPageCount;
    }

    /**
     * @return true while a file is open
     */
    public boolean IsOpened() {
        return mPath != null;
    }

    /**
     * Closes the file.
     */
    public void Close() {
        mPath = null;
        mPageCount = -1;
    }

    private static int countPages(String text) {
        // Page objects by object number, so that objects rewritten by an update count once.
        Set<String> pages = new HashSet<>();
        Matcher m = OBJECT.matcher(text);
        while (m.find()) {
            String body = m.group(2);
            int dict = body.indexOf("stream");
            if (PAGE.matcher(dict < 0 ? body : body.substring(0, dict)).find()) {
                pages.add(m.group(1));
            }
        }
        if (!pages.isEmpty()) {
            return pages.size();
        }
        // Compressed object streams: count the page dictionaries inside them.
        int inStreams = 0;
        StringBuilder all = new StringBuilder(text);
        Matcher s = STREAM.matcher(text);
        while (s.find()) {
            String inflated = inflate(s.group(1).getBytes(StandardCharsets.ISO_8859_1));
            if (inflated != null) {
                all.append('\n').append(inflated);
                Matcher p = PAGE.matcher(inflated);
                while (p.find()) {
                    inStreams++;
                }
            }
        }
        if (inStreams > 0) {
            return inStreams;
        }
        int max = 0;
        Matcher c = PAGES_COUNT.matcher(all);
        while (c.find()) {
            String n = c.group(1) != null ? c.group(1) : c.group(2);
            max = Math.max(max, Integer.parseInt(n));
        }
        return max;
    }

    private static String inflate(byte[] data) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            return out.size() > 0 ? new String(out.toByteArray(), StandardCharsets.ISO_8859_1) : null;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }
}
