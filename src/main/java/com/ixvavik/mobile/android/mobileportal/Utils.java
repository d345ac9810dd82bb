package com.ixvavik.mobile.android.mobileportal;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceTimestamp;
import java.util.Calendar;

import android.app.KeyguardManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import com.couchbase.lite.SavedRevision;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import java.util.Map;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import java.util.UUID;

import android.content.Context;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.views.ImageViewWithBitmapCache;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens, interactors and services.
 */
public class Utils {


    /**
     * Capitalises the first letter of each word and lower-cases the rest, e.g. "practice test"
     * becomes "Practice Test".
     *
     * @param text the text, may be null.
     * @return the text in title case, or null for null.
     */
    public static String convertToTitleCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder titleCase = new StringBuilder(text.length());
        boolean nextUpper = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                nextUpper = true;
                titleCase.append(c);
            } else if (nextUpper) {
                titleCase.append(Character.toUpperCase(c));
                nextUpper = false;
            } else {
                titleCase.append(Character.toLowerCase(c));
            }
        }
        return titleCase.toString();
    }

    /**
     * Loads a named attachment of a question (or other resource) document into an image view, in
     * the background. On success the image is shown and errorView hidden; when the attachment is
     * missing or is not an image, errorView is shown instead.
     *
     * @param imageView      the view that shows the image.
     * @param activity       the calling activity.
     * @param resource       the document that carries the attachment.
     * @param attachmentName the attachment name.
     * @param errorView      view shown when the image cannot be loaded, may be null.
     */
    public static void loadAttachment(final ImageViewWithBitmapCache imageView, final Activity activity, final PortalItemResourceNode resource,
                                      final String attachmentName, final TextView errorView) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    com.couchbase.lite.Document document = resource.getDocument();
                    if (document == null) {
                        document = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName())
                                .getExistingDocument(resource.getId());
                    }
                    if (document == null || document.getCurrentRevision() == null) {
                        return null;
                    }
                    Attachment attachment = document.getCurrentRevision().getAttachment(attachmentName);
                    if (attachment == null) {
                        return null;
                    }
                    InputStream content = attachment.getContent();
                    try {
                        return BitmapFactory.decodeStream(content);
                    } finally {
                        content.close();
                    }
                } catch (CouchbaseLiteException e) {
                    DebugHandler.error("Utils", "Attachment " + attachmentName + " not loaded", e);
                } catch (IOException e) {
                    DebugHandler.error("Utils", "Attachment " + attachmentName + " not loaded", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (activity.isFinishing()) {
                    return;
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (errorView != null) {
                        errorView.setVisibility(View.GONE);
                    }
                } else if (errorView != null) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Formats a stored quiz time string (such as a start_time) as a short date, e.g. "18 Dec 2024".
     *
     * @param dateString the stored time, may be null.
     * @return the date, the input itself when it cannot be read, or "" for null.
     */
    public static String getNicerDateString(String dateString) {
        return formatQuizDateString(dateString, "dd MMM yyyy");
    }

    /**
     * Formats a stored quiz time string as hours and minutes, e.g. "14:05".
     *
     * @param dateString the stored time, may be null.
     * @return the time, the input itself when it cannot be read, or "" for null.
     */
    public static String getNiceTimeString(String dateString) {
        return formatQuizDateString(dateString, "HH:mm");
    }

    /**
     * Formats a stored quiz time string (such as an end_time) with the full month name, e.g.
     * "18 December 2024".
     *
     * @param dateString the stored time, may be null.
     * @return the date, the input itself when it cannot be read, or "" for null.
     */
    public static String getLongMonthDateString(String dateString) {
        return formatQuizDateString(dateString, "dd MMMM yyyy");
    }

    /**
     * Formats the time spent on one question, e.g. 65.4 seconds gives "01:05" and 3725 seconds
     * gives "1:02:05".
     *
     * @param seconds the time in seconds.
     * @return minutes and seconds, with hours in front when there are any.
     */
    public static String getTimeInQuizFormat(double seconds) {
        long total = (long) seconds;
        if (total >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60);
        }
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    /**
     * Formats a duration as hours, minutes and seconds, e.g. 3725 gives "01:02:05".
     *
     * @param seconds the duration in seconds.
     * @return the duration as hh:mm:ss.
     */
    public static CharSequence getDurationString(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    private static String formatQuizDateString(String dateString, String outputPattern) {
        if (dateString == null) {
            return "";
        }
        Date date = parseDateString(dateString);
        if (date == null) {
            return dateString;
        }
        return new SimpleDateFormat(outputPattern, Locale.getDefault()).format(date);
    }

    /**
     * Parses a date string with the given format.
     *
     * @return the date, or null when the string is null or does not match the format.
     */
    public static Date convertToDate(String dateString, SimpleDateFormat format) {
        if (dateString == null) {
            return null;
        }
        try {
            return format.parse(dateString);
        } catch (ParseException e) {
            DebugHandler.log("Utils", "Cannot parse date: " + dateString);
            return null;
        }
    }

    /**
     * Comparator for lists shown newest first: negative when date1 is later than date2, positive
     * when it is earlier, 0 when equal. A null date sorts after any date.
     */
    public static int compareTwoDates(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == null ? (date2 == null ? 0 : 1) : -1;
        }
        return date2.compareTo(date1);
    }

    /**
     * @return true when the device can authenticate the user with a fingerprint (biometrics).
     */
    public static boolean isFingerPrintSupported(Context context) {
        return BiometricFingerClass.isFingerPrintSupported(context);
    }


    /**
     * Event emitter shared by the Brightcove video views and the catalogs built with them.
     */
    public static EventEmitter eventEmitter = new EventEmitter();

    /**
     * @return a new document id: 32 lower-case hex digits, as CouchDB generates them.
     */
    public static String generateCouchID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * @return a view id not used by any resource id (see View.generateViewId).
     */
    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Picks the address to download a Brightcove video from: its first MP4 source.
     *
     * @param video the video from the catalog.
     * @return the address, or null when the video has no MP4 source.
     */
    public static String urlForVideo(Video video) {
        if (video == null || video.getSourceCollections() == null) {
            return null;
        }
        SourceCollection mp4 = video.getSourceCollections().get(DeliveryType.MP4);
        if (mp4 != null && mp4.getSources() != null) {
            for (Source source : mp4.getSources()) {
                if (source.getUrl() != null && source.getUrl().length() > 0) {
                    return source.getUrl();
                }
            }
        }
        return null;
    }

    /**
     * Sets the height of a ListView to that of all its rows and dividers, so that it shows every
     * row inside a scrolling parent.
     *
     * @param listView the list, with its adapter set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            row = adapter.getView(i, row, listView);
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Records an analytics event. No analytics service is built into this app, so the event is
     * only logged.
     *
     * @param context the calling context.
     * @param action  the event's action, e.g. the download of a recording.
     * @param label   the event's label, e.g. the resource title; may be null.
     * @param value   the event's value; may be null.
     */
    public static void trackEvent(Context context, String action, String label, Long value) {
        DebugHandler.log("Utils", "Event: " + action + " / " + label + " / " + value);
    }


    /**
     * Logs every live thread of the process with its state, for debugging.
     */
    public static void debugAllThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            DebugHandler.log("Utils", "Thread " + thread.getName() + " (" + thread.getState() + ")");
        }
    }


    /**
     * @param context any context
     * @return true when the device has a connected network
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @param context any context
     * @return true when the active, connected network is Wi-Fi
     */
    public static boolean isWiFi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Makes HttpsURLConnection use a TLS context initialised with the platform's key managers and
     * trust store. A failure is only logged; the platform default then stays in place.
     *
     * @param context any context
     */
    public static void initializeSSLContext(Context context) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            DebugHandler.error("Utils", "TLS not available", e);
        } catch (KeyManagementException e) {
            DebugHandler.error("Utils", "TLS context not initialised", e);
        }
    }

    /**
     * Reads the body of a response as UTF-8 text. For status codes of 400 and above the error
     * body is read, so that the status code stays available to the caller.
     *
     * @param connection the connection, after the request was sent
     * @return the body, or null when the response has none
     * @throws IOException if the body cannot be read
     */
    public static String httpEntityToString(HttpURLConnection connection) throws IOException {
        InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            return null;
        }
        try {
            return readStream(stream);
        } finally {
            stream.close();
        }
    }

    private static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * @param statusCode an HTTP status code, or an app code such as -99 (no connection) or 4
     *                   (request failed)
     * @return true for every code that is not a success or redirect (below 200 or 400 and above)
     */
    public static boolean isNetworkError(int statusCode) {
        return statusCode < 200 || statusCode >= 400;
    }

    /**
     * Records a failed network request. No analytics service is built into this app, so it is
     * only logged.
     *
     * @param context    any context
     * @param url        the requested address
     * @param statusCode the status or app error code
     */
    public static void trackNetworkError(Context context, String url, int statusCode) {
        DebugHandler.log("Utils", "Network error " + statusCode + " for " + url);
    }

    /**
     * Reads and decrypts the saved credentials (preference "c"): with {@link SecurityUtils} from
     * Android 9, with {@link SimpleCrypto} below.
     *
     * @param context any context
     * @return {username, password}, or null when none are saved or they cannot be decrypted
     */
    public static String[] loadCredentialsFromPreferences(Context context) {
        String encrypted = PreferenceUtils.loadString(context, Constants.SHARED_PREFERENCES_KEY_CREDENTIALS, null);
        if (encrypted == null) {
            return null;
        }
        try {
            String credentials;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                credentials = SecurityUtils.getInstance().decodeDecryptString(encrypted);
            } else {
                credentials = SimpleCrypto.decrypt(context, encrypted);
            }
            String[] parts = credentials.split(Pattern.quote(Constants.DELIMITER), 2);
            return parts.length == 2 ? parts : null;
        } catch (Exception e) {
            DebugHandler.error("Utils", "Saved credentials not readable", e);
            return null;
        }
    }

    /**
     * Hides the soft keyboard shown for the window of the given view.
     *
     * @param context any context
     * @param view    a view in the window
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * @param text a user name or other text
     * @return true when the text is an e-mail address
     */
    public static boolean isValidEmailId(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    /**
     * @param context any context
     * @return true when the device is protected by a PIN, pattern or password
     */
    public static boolean isDeviceLockEnabled(Context context) {
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return manager.isDeviceSecure();
        }
        return manager.isKeyguardSecure();
    }

    /**
     * Reads the HTML attachment of a resource document from the local database: the first
     * attachment whose content type is HTML, or else the document's first attachment.
     *
     * @param dbName   the content database of the resource
     * @param resource the resource
     * @param context  any context
     * @return the attachment as UTF-8 text, or null when there is none
     */
    public static String getAttachmentString(String dbName, PortalItemResourceNode resource, Context context) {
        try {
            com.couchbase.lite.Document document = IxvaVikApplication.getDatabase(dbName).getExistingDocument(resource.getId());
            SavedRevision revision = document == null ? null : document.getCurrentRevision();
            if (revision == null || revision.getAttachments() == null || revision.getAttachments().isEmpty()) {
                return null;
            }
            Attachment attachment = revision.getAttachments().get(0);
            for (Attachment candidate : revision.getAttachments()) {
                if (candidate.getContentType() != null && candidate.getContentType().contains("html")) {
                    attachment = candidate;
                    break;
                }
            }
            InputStream content = attachment.getContent();
            try {
                return readStream(content);
            } finally {
                content.close();
            }
        } catch (CouchbaseLiteException e) {
            DebugHandler.error("Utils", "Attachment of " + resource.getId() + " not read", e);
        } catch (IOException e) {
            DebugHandler.error("Utils", "Attachment of " + resource.getId() + " not read", e);
        }
        return null;
    }

    /**
     * Name of the local file of a secure (encrypted) video, made from its title: every character
     * other than a letter or digit becomes "_", e.g. "Week 1: Intro" gives "Week_1__Intro.mp4".
     *
     * @param title the video title
     * @return the file name, or null for a null title
     */
    public static String titleToVideoFilename(String title) {
        if (title == null) {
            return null;
        }
        return title.replaceAll("[^A-Za-z0-9]", "_") + ".mp4";
    }

    /**
     * Name of the local file of a download: the last path segment of its address, e.g.
     * "http://host/files/notes.pdf?x=1" gives "notes.pdf".
     *
     * @param url the address
     * @return the file name, or null when the address has no path segment
     */
    public static String urlToFilename(String url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * Formats a date such as a session expiry ("2030-01-01" or an ISO 8601 time) with the full
     * month name, e.g. "1 January 2030".
     *
     * @param dateString the date, may be null
     * @return the formatted date, the input itself when it cannot be read, or "" for null
     */
    public static String getDateYearString(String dateString) {
        if (dateString == null) {
            return "";
        }
        Date date = parseDateString(dateString);
        return date == null ? dateString : new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(date);
    }

    /**
     * @return the current time as ISO 8601 in UTC, e.g. "2024-12-18T14:05:09.123Z"; strings of this
     * form sort chronologically
     */
    public static String getNowAsString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Formats a stored time (ISO 8601, as written by {@link #getNowAsString()} or the server) in
     * local time as "dd/MM/yyyy HH:mm:ss", the form the lists parse back for sorting.
     *
     * @param dateString the stored time, may be null
     * @return the formatted time, the input itself when it cannot be read, or "" for null
     */
    public static String getNiceDateString(String dateString) {
        if (dateString == null) {
            return "";
        }
        Date date = parseDateString(dateString);
        return date == null ? dateString : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Reads ISO 8601 times (with or without milliseconds, "Z" or an offset) and plain
     * "yyyy-MM-dd" dates.
     */
    private static Date parseDateString(String dateString) {
        String text = dateString.trim().replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            if (pattern.endsWith("'Z'")) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * Records that a screen was shown. No analytics service is built into this app, so it is only
     * logged.
     *
     * @param context    the calling context
     * @param name       the item shown, e.g. a resource or test title; may be null
     * @param screenName the screen name
     * @param testType   the test type for test screens; may be null
     */
    public static void trackWithPortalName(Context context, String name, String screenName, String testType) {
        DebugHandler.log("Utils", "Screen: " + screenName + " / " + name + " / " + testType);
    }


    /**
     * Loads an HTML attachment of a resource document into a web view, in the background. With
     * a null attachment name the resource's HTML attachment is used (see getAttachmentString).
     * When there is no such attachment, errorView is shown instead.
     *
     * @param webView        the view that shows the HTML.
     * @param activity       the calling activity.
     * @param resource       the document that carries the attachment.
     * @param attachmentName the attachment name, or null for the resource's HTML attachment.
     * @param errorView      view shown when the attachment cannot be loaded, may be null.
     */
    public static void loadAttachment(final WebView webView, final Activity activity, final PortalItemResourceNode resource,
                                      final String attachmentName, final TextView errorView) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String dbName = IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName();
                if (attachmentName == null) {
                    return getAttachmentString(dbName, resource, activity);
                }
                try {
                    com.couchbase.lite.Document document = IxvaVikApplication.getDatabase(dbName).getExistingDocument(resource.getId());
                    Attachment attachment = document == null || document.getCurrentRevision() == null ? null
                            : document.getCurrentRevision().getAttachment(attachmentName);
                    if (attachment == null) {
                        return null;
                    }
                    InputStream content = attachment.getContent();
                    try {
                        return readStream(content);
                    } finally {
                        content.close();
                    }
                } catch (CouchbaseLiteException e) {
                    DebugHandler.error("Utils", "Attachment " + attachmentName + " not loaded", e);
                } catch (IOException e) {
                    DebugHandler.error("Utils", "Attachment " + attachmentName + " not loaded", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String html) {
                if (activity.isFinishing()) {
                    return;
                }
                if (html != null) {
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    if (errorView != null) {
                        errorView.setVisibility(View.GONE);
                    }
                } else if (errorView != null) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * @param context any context
     * @return true when the device is online and, if the user allows Wi-Fi only, on Wi-Fi
     */
    public static boolean isAllowedToConnect(Context context) {
        return isOnline(context) && (!IxvaVikApplication.getModel().isWiFiOnly() || isWiFi(context));
    }

    /**
     * Reads a stored time (ISO 8601, as written by getNowAsString or the server).
     *
     * @param dateString the stored time, may be null
     * @return the date, or null when it cannot be read
     */
    public static Date getNiceDate(String dateString) {
        return dateString == null ? null : parseDateString(dateString);
    }

    /**
     * Says how long ago a resource was last viewed, in buckets: under 2 minutes, 1 hour, 2, 24,
     * 48, 72 and 96 hours, then over 96 hours (R.string.viewed_less_2m ... viewed_over_96h).
     *
     * @param timestamp the resource's last-access record, may be null
     * @param context   any context
     * @return the text; viewed_not when there is no record or access date
     */
    public static String printLastAccessedDate(PortalItemResourceTimestamp timestamp, Context context) {
        Date lastAccess = timestamp == null ? null : getNiceDate(timestamp.getLast_access_date());
        if (lastAccess == null) {
            return context.getString(R.string.viewed_not);
        }
        long minute = 60 * 1000;
        long hour = 60 * minute;
        long mills = Calendar.getInstance().getTimeInMillis() - lastAccess.getTime();
        if (mills < 2 * minute) {
            return context.getString(R.string.viewed_less_2m);
        } else if (mills < hour) {
            return context.getString(R.string.viewed_less_60m);
        } else if (mills < 2 * hour) {
            return context.getString(R.string.viewed_less_2h);
        } else if (mills < 24 * hour) {
            return context.getString(R.string.viewed_less_24h);
        } else if (mills < 48 * hour) {
            return context.getString(R.string.viewed_less_48h);
        } else if (mills < 72 * hour) {
            return context.getString(R.string.viewed_less_72h);
        } else if (mills < 96 * hour) {
            return context.getString(R.string.viewed_less_96h);
        }
        return context.getString(R.string.viewed_over_96h);
    }
}
