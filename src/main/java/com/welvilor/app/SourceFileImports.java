/*
 * Imports one shared source file into a WebView page. capture pulls a single content or file Uri
 * out of a VIEW or SEND intent, skips repeats and overflow, and hands the read to one background
 * thread. That thread reads at most 512 KiB of strict UTF-8, checks it as a prefixed source string
 * or a JSON object, and appends a Message to the shared queue. The page polls the queue's head
 * through the "__HG_SOURCE_IMPORT__" bridge with peek, then removes it with ack. Every access to
 * queue and pendingReads holds lock.
 */
package com.welvilor.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public final class SourceFileImports {
    private static final int MAX_BYTES = 512 * 1024;
    private static final int DISPLAY_NAME_LIMIT = 120;
    /**
     * Boolean extra written onto an intent once capture has dealt with it, so the same intent
     * delivered again is ignored.
     */
    private static final String HANDLED_EXTRA = "com.welvilor.app.sourceFileHandled";

    public static final SourceFileImports INSTANCE = new SourceFileImports();
    /**
     * Guards both queue and pendingReads; capture, the worker task and both bridge methods
     * synchronize on it.
     */
    static final Object lock = new Object();
    /**
     * Finished reads in arrival order. The single worker thread runs tasks one at a time, so
     * entries appear in the order capture accepted them.
     */
    static final ArrayDeque<Message> queue = new ArrayDeque<>();

    /**
     * Uri strings whose read is scheduled but not yet queued; used with queue to reject duplicates
     * and to enforce MAX_PENDING.
     */
    private static final HashSet<String> pendingReads = new HashSet<>();
    private static final ExecutorService worker =
            Executors.newSingleThreadExecutor(SourceFileImports::newWorkerThread);

    /**
     * Cap on queued plus in-flight imports. For example, 5 queued and 3 pending gives 8, so a new
     * capture is dropped but its intent is still marked handled.
     */
    private static final int MAX_PENDING = 8;

    private SourceFileImports() {}

    /**
     * Runs on the worker thread and always returns a Message rather than throwing. The error is
     * "read_failed", "too_large", "empty" or "invalid_json", or empty with the text in input on
     * success.
     */
    private final Message read(Context context, String id, String name, String key, Uri uri) {
        byte[] bytes;
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return new Message(id, name, "", "read_failed", key);
            }
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // The limit is checked before each chunk is written: exactly 524288 bytes
                    // passes, and one byte more returns too_large without reading further. The
                    // finally block still closes the stream on that early return.
                    if (output.size() + read > MAX_BYTES) {
                        return new Message(id, name, "", "too_large", key);
                    }
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            } finally {
                input.close();
            }
        } catch (Throwable e) {
            return new Message(id, name, "", "read_failed", key);
        }
        // Only a zero-byte stream counts as empty; whitespace-only or BOM-only content gets past
        // here and later fails as invalid_json.
        if (bytes.length == 0) {
            return new Message(id, name, "", "empty", key);
        }
        String input;
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            // REPORT makes malformed UTF-8 throw CharacterCodingException, which becomes
            // read_failed, instead of being silently replaced.
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            CharBuffer chars = decoder.decode(ByteBuffer.wrap(bytes));
            String decoded = chars.toString();

            // Drop leading byte order marks
            String bomStripped = "";
            int bi = 0;
            int blen = decoded.length();
            // Skips every leading U+FEFF, not just one. If the text is nothing but such
            // characters, bomStripped stays empty.
            while (bi < blen) {
                char ch = decoded.charAt(bi);
                if (ch != '\ufeff') {
                    bomStripped = decoded.subSequence(bi, decoded.length()).toString();
                    break;
                }
                bi++;
            }
            input = trim(bomStripped);
        } catch (CharacterCodingException e) {
            return new Message(id, name, "", "read_failed", key);
        }
        // A string with this prefix is accepted as is without JSON parsing. Anything else must
        // start with '{' after trimming and parse as a JSONObject.
        if (input.startsWith("welvilor-src://")) {
            return new Message(id, name, input, "", key);
        }
        if (!input.startsWith("{")) {
            return new Message(id, name, "", "invalid_json", key);
        }
        try {
            new JSONObject(input);
            return new Message(id, name, input, "", key);
        } catch (Throwable e) {
            return new Message(id, name, "", "invalid_json", key);
        }
    }

    /**
     * Returns null unless the action is VIEW or SEND and the Uri scheme is content or file,
     * compared case-insensitively.
     */
    private final Uri sourceUri(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        Uri uri;
        if (Objects.equals(action, Intent.ACTION_VIEW)
                || Objects.equals(action, Intent.ACTION_SEND)) {
            // For SEND, the stream extra list is used only when it holds exactly one Uri. Without
            // a list it falls back to the single stream extra, then to ClipData with exactly one
            // item. Any exception gives null, and getData is then the last resort.
            if (Objects.equals(action, Intent.ACTION_SEND)) {
                try {
                    Uri candidate;
                    // API 34 and up use the typed getParcelable overloads; older levels use the
                    // untyped ones and check the type with instanceof.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ArrayList<Uri> streams = intent.getParcelableArrayListExtra(
                                Intent.EXTRA_STREAM,
                                Uri.class);
                        if (streams != null) {
                            candidate = streams.size() == 1 ? streams.get(0) : null;
                        } else {
                            candidate = intent.getParcelableExtra(
                                    Intent.EXTRA_STREAM,
                                    Uri.class);
                            if (candidate == null) {
                                ClipData clip = intent.getClipData();
                                if (clip != null) {
                                    ClipData.Item clipItem = clip.getItemCount() == 1 ? clip.getItemAt(0) : null;
                                    candidate = clipItem != null ? clipItem.getUri() : null;
                                }
                            }
                        }
                    } else {
                        ArrayList<Uri> streams = intent.getParcelableArrayListExtra(
                                Intent.EXTRA_STREAM);
                        if (streams != null) {
                            candidate = streams.size() == 1 ? streams.get(0) : null;
                        } else {
                            Object extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            candidate = extra instanceof Uri ? (Uri) extra : null;
                            if (candidate == null) {
                                ClipData clip = intent.getClipData();
                                if (clip != null) {
                                    ClipData.Item clipItem = clip.getItemCount() == 1 ? clip.getItemAt(0) : null;
                                    candidate = clipItem != null ? clipItem.getUri() : null;
                                }
                            }
                        }
                    }
                    uri = candidate;
                } catch (Throwable e) {
                    uri = null;
                }
                if (uri == null) uri = intent.getData();
            } else {
                uri = intent.getData();
            }
            Uri df = uri;
            Uri uri3 = null;
            if (df != null) {
                String scheme = df.getScheme();
                String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
                if (Objects.equals(lowerScheme, "content")) {
                    return df;
                }
                // A file path is made canonical first, so a path such as /sdcard/../data/x
                // resolves to /data/x and is rejected. A path that cannot be resolved also yields
                // null.
                if (Objects.equals(lowerScheme, "file")) {
                    String path = df.getPath();
                    // Resolve "..", repeated slashes and links before checking the blocked roots
                    String canonical = null;
                    if (path != null) {
                        try {
                            canonical = new File(path).getCanonicalPath();
                        } catch (IOException e) {
                            canonical = null;
                        }
                    }
                    uri3 = (canonical != null
                            && !canonical.startsWith("/data/")
                            && !canonical.startsWith("/proc/")
                            && !canonical.startsWith("/sys/"))
                            ? df : null;
                }
                return uri3;
            } else {
                return uri3;
            }
        } else {
            return null;
        }
    }

    /**
     * Registers the bridge object under "__HG_SOURCE_IMPORT__". The page is expected to call peek,
     * handle the JSON, then call ack with the same id.
     */
    public final void attach(WebView webView) {
        webView.addJavascriptInterface(new Object() {
            // JavascriptInterface for "__HG_SOURCE_IMPORT__"
            // Exposed methods: ack, peek

            @JavascriptInterface
            public final void ack(String id) {
                // Removes the head only when its id matches, so a late or repeated ack for an
                // already removed message leaves the next one in place.
                synchronized (SourceFileImports.lock) {
                    ArrayDeque<Message> messageQueue = SourceFileImports.queue;
                    Message message = messageQueue.isEmpty() ? null : messageQueue.peekFirst();
                    if (message != null && Objects.equals(message.getId(), id)) {
                        SourceFileImports.queue.removeFirst();
                    }
                }
            }

            @JavascriptInterface
            public final String peek() throws JSONException {
                synchronized (SourceFileImports.lock) {
                    ArrayDeque<Message> messageQueue = SourceFileImports.queue;
                    Message message = messageQueue.isEmpty() ? null : messageQueue.peekFirst();
                    if (message != null) {
                        return message.toJson();
                    }
                    return null;
                }
            }
        }, "__HG_SOURCE_IMPORT__");
    }

    /**
     * notify is invoked on the worker thread after the message is queued and the lock released, so
     * callers must switch threads themselves if they need the UI.
     */
    public final void capture(Context context, Intent intent, Function0<Unit> notify) {
        final Uri uri = sourceUri(intent);
        // sourceUri already tolerates a null intent; the check here guards the extra lookups
        // below. Intents marked handled by an earlier call are skipped.
        if (uri == null || intent == null || intent.getBooleanExtra(HANDLED_EXTRA, false)) {
            return;
        }
        // When the intent grants read access, it tries to persist the grant with the same mode
        // so the Uri stays readable on the worker thread. Failures, such as a Uri that is not
        // persistable, are ignored.
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ignored) {
            }
        }
        // The Uri string is the identity used to detect duplicates while a read is pending or its
        // result is still queued. Once acked, the same Uri can be imported again.
        String key = uri.toString();
        synchronized (lock) {
            if (pendingReads.contains(key)) {
                intent.putExtra(HANDLED_EXTRA, true);
                return;
            }
            ArrayDeque<Message> messageQueue = queue;
            boolean found = any(messageQueue, key);
            if (found) {
                intent.putExtra(HANDLED_EXTRA, true);
                return;
            }
            int size = messageQueue.size();
            if (size + pendingReads.size() >= MAX_PENDING) {
                intent.putExtra(HANDLED_EXTRA, true);
                return;
            }
            // Each accepted import gets a fresh random id, which the page echoes back in ack.
            String id = UUID.randomUUID().toString();
            pendingReads.add(key);
            intent.putExtra(HANDLED_EXTRA, true);
            // The application context is captured so the background read does not hold the calling
            // component.
            final Context applicationContext = context.getApplicationContext();
            // The display-name query runs on the calling thread while lock is held, before the
            // task is submitted.
            final String name = INSTANCE.displayName(applicationContext, uri);
            worker.execute(() -> {
                Message result = INSTANCE.read(applicationContext, id, name, key, uri);
                synchronized (SourceFileImports.lock) {
                    pendingReads.remove(key);
                    queue.addLast(result);
                }
                notify.invoke();
            });
        }
    }

    /**
     * Linear scan comparing each message's key with the Uri string; the queue holds at most
     * MAX_PENDING entries.
     */
    private static boolean any(ArrayDeque<Message> queue, String key) {
        Iterator<Message> it = queue.iterator();
        while (it.hasNext()) {
            Message msg = it.next();
            String msgKey = msg.getKey();
            if (Objects.equals(msgKey, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the provider's _display_name column. A failed or empty query falls back to the text
     * after the last '/' of the decoded last path segment, for example "Docs/src.json" gives
     * "src.json".
     */
    private final String displayName(Context context, Uri uri) {
        String segment = uri.getLastPathSegment();
        String decoded = substringAfterLast(Uri.decode(segment != null ? segment : ""), '/');

        String queried = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    queried = cursor.moveToFirst()
                            ? cursor.getString(0)
                            : null;
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            queried = null;
        }

        // A non-null but blank queried name wins over the path fallback and then becomes
        // "source.json". Results are cut to 120 characters.
        String picked = queried != null ? queried : decoded;
        String safe = isBlank(picked) ? null : picked;
        if (safe == null) {
            return "source.json";
        }
        return safe.substring(0, Math.min(DISPLAY_NAME_LIMIT, safe.length()));
    }

    private static String substringAfterLast(String value, char delimiter) {
        int index = value.lastIndexOf(delimiter);
        return index == -1 ? value : value.substring(index + 1);
    }

    // Whitespace in the Kotlin sense: Java whitespace or Unicode space characters
    private static boolean isWhitespace(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    private static boolean isBlank(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims from the front, then from the back, using the wider whitespace test. For example, "
     * {}\t" gives start 2 and end 3, so the result is "{}". An all-whitespace string makes start
     * pass end, which gives "".
     */
    private static String trim(String value) {
        int start = 0;
        int end = value.length() - 1;
        boolean startFound = false;
        while (start <= end) {
            int index = !startFound ? start : end;
            boolean match = isWhitespace(value.charAt(index));
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!match) {
                    break;
                } else {
                    end--;
                }
            }
        }
        return value.substring(start, end + 1);
    }

    /**
     * One import result. key is used only for duplicate checks and is left out of toJson, so the
     * page sees id, name, input and error.
     */
    public static final class Message {
        private final String id;
        private final String name;
        private final String input;
        private final String error;
        private final String key;

        public Message(String id, String name, String input, String error, String key) {
            this.id = id;
            this.name = name;
            this.input = input;
            this.error = error;
            this.key = key;
        }

        public final String getError() {
            return error;
        }

        public final String getId() {
            return id;
        }

        public final String getInput() {
            return input;
        }

        public final String getKey() {
            return key;
        }

        public final String getName() {
            return name;
        }

        public final String toJson() throws JSONException {
            String json = new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("input", input)
                    .put("error", error)
                    .toString();
            return json;
        }
    }

    /**
     * A daemon thread, so the pending import worker never keeps the process alive.
     */
    private static Thread newWorkerThread(Runnable r) {
        Thread t = new Thread(r, "welvilor-source-file");
        t.setDaemon(true);
        return t;
    }
}
