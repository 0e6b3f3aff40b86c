/*
 * Stand-in for the device's media store, the provider behind android.provider.MediaStore
 * (authority "media"). Rows are kept in memory, each with its media_type (the images, video and
 * audio collections are views of the one list of files); the files are written under the run's
 * external storage. It is not declared in the manifest (a device has its own): the start command
 * and the tests register it with one line,
 *     Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
 * Selections take terms joined by AND: column =, !=, LIKE or NOT LIKE, then ? or a literal; the
 * sort order is one column, ASC or DESC, and an optional LIMIT.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaProvider extends ContentProvider {

    /**
     * Only =, !=, <>, LIKE and NOT LIKE against a single ? or literal are understood, with terms
     * joined by AND; any other selection, such as OR, <, >, IN or parentheses, throws
     * IllegalArgumentException here, where the device's media provider passes the clause to
     * SQLite. Values are compared as strings, so = matches only the same text.
     */
    private static final Pattern TERM = Pattern.compile(
            "(\\w+)\\s*(=|!=|<>|(?i:not\\s+like)|(?i:like))\\s*(\\?|'[^']*'|-?\\d+)");
    /**
     * The sort order is a single column with optional ASC or DESC and LIMIT; several columns or
     * expressions throw, unlike SQLite's ORDER BY on the device.
     */
    private static final Pattern SORT = Pattern.compile(
            "(\\w+)(?:\\s+(?i:(asc|desc)))?(?:\\s+(?i:limit)\\s+(\\d+))?");

    private final List<ContentValues> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int type = mediaType(uri);
        long id = nextId++;
        long now = System.currentTimeMillis() / 1000;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, now);
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        }
        if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
            row.put(MediaStore.MediaColumns.DATA, newFile(row, type).getPath());
        }
        rows.add(row);
        Uri itemUri = ContentUris.withAppendedId(collection(uri), id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        int limit = found.size();
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            Matcher m = SORT.matcher(sortOrder.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported sort order: " + sortOrder);
            }
            final String column = m.group(1);
            Comparator<ContentValues> order = (a, b) -> compare(a.get(column), b.get(column));
            found.sort("desc".equalsIgnoreCase(m.group(2)) ? order.reversed() : order);
            if (m.group(3) != null) {
                limit = Math.min(limit, Integer.parseInt(m.group(3)));
            }
        }
        String[] columns = projection;
        if (columns == null) {
            Set<String> keys = new LinkedHashSet<>();
            for (ContentValues row : found) {
                keys.addAll(row.keySet());
            }
            columns = keys.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found.subList(0, limit)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        for (ContentValues row : found) {
            row.putAll(values);
        }
        if (!found.isEmpty()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return found.size();
    }

    /** Removes the rows and, as a device's media store does, their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        for (ContentValues row : found) {
            String data = row.getAsString(MediaStore.MediaColumns.DATA);
            if (data != null) {
                new File(data).delete();
            }
        }
        rows.removeAll(found);
        if (!found.isEmpty()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return found.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<ContentValues> found = select(uri, null, null);
        return found.size() == 1 ? found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> found;
        synchronized (this) {
            found = select(uri, null, null);
        }
        if (found.size() != 1) {
            throw new FileNotFoundException("No media row for " + uri);
        }
        File file = new File(found.get(0).getAsString(MediaStore.MediaColumns.DATA));
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** content://media/<volume>/<images|video|audio>/media[/id] or content://media/<volume>/file[/id]. */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only the kind segment is read and the volume segment is ignored, so all volumes share
        // one list of rows, while a device keeps external and internal volumes apart.
        String kind = segments.size() > 1 ? segments.get(1) : "";
        switch (kind) {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case "audio":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            default:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
    }

    private static Uri collection(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? uri.buildUpon().path(uri.getPath()
                .substring(0, uri.getPath().lastIndexOf('/'))).build() : uri;
    }

    /** The new file of an insert that names none: RELATIVE_PATH (or the kind's folder)/DISPLAY_NAME. */
    private static File newFile(ContentValues row, int type) {
        String folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (folder == null) {
            folder = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? Environment.DIRECTORY_MOVIES
                    : type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? Environment.DIRECTORY_MUSIC
                    : type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? Environment.DIRECTORY_PICTURES
                    : Environment.DIRECTORY_DOWNLOADS;
        }
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) {
            name = String.valueOf(System.currentTimeMillis());
        }
        String mime = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        String extension = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (extension != null && !name.contains(".")) {
            name += "." + extension;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, dot < 0 ? name + " (" + n + ")"
                    : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        return file;
    }

    private List<ContentValues> select(Uri uri, String selection, String[] args) {
        int type = mediaType(uri);
        String last = uri.getLastPathSegment();
        String id = last != null && last.matches("\\d+") ? last : null;
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows) {
            if ((type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
                    || row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE) == type)
                    && (id == null || id.equals(row.getAsString(MediaStore.MediaColumns._ID)))
                    && matches(row, selection, args)) {
                found.add(row);
            }
        }
        return found;
    }

    private static boolean matches(ContentValues row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) {
            return true;
        }
        int arg = 0;
        for (String term : selection.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            String operand = m.group(3);
            String value = operand.equals("?") ? args[arg++] : operand.replaceAll("^'|'$", "");
            String actual = row.getAsString(m.group(1));
            String op = m.group(2).toLowerCase().replaceAll("\\s+", " ");
            boolean like = actual != null && actual.toLowerCase().matches(likeRegex(value.toLowerCase()));
            boolean ok = op.equals("=") ? value.equals(actual)
                    : op.equals("like") ? like
                    : op.equals("not like") ? actual != null && !like
                    : actual != null && !value.equals(actual);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static String likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }
}
