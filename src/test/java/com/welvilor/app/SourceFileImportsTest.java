/*
 * Tests the import path end to end under Robolectric: each test hands MainActivity a VIEW or SEND
 * intent, waits for the worker thread to finish, then reads the result through the page bridge's
 * peek and ack, as the page would. The queue behind the bridge is static and guarded by
 * SourceFileImports.lock, so each test gets a fresh activity and drain empties the queue
 * afterwards; otherwise a leftover message would become the next test's head. The helpers write
 * files to a temporary folder and open them. They poll with await, which idles the main looper
 * between checks so that posted work, such as the poll() call, runs.
 */
package com.welvilor.app;

import static com.welvilor.app.Launch.call;
import static com.welvilor.app.Launch.intent;
import static com.welvilor.app.Launch.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SourceFileImportsTest {
    /**
     * A two-byte empty JSON object, the smallest content that imports without error.
     */
    private static final byte[] OBJECT = {'{', '}'};
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // Built without a file intent, so each test supplies its own imports through newIntent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The queue is static and outlives a test in the sandbox. */
    @After
    public void drain() throws Exception {
        // next waits for and acks the head, so each pass removes one message until peek returns
        // null.
        while (call(controller.get(), "peek") != null) {
            next();
        }
    }

    @Test
    public void fileOpenedWithViewReachesThePageUntilAcked() throws Exception {
        open(file("src.json", "{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
        // The notify callback posts poll() to the WebView, so seeing it as the last evaluated
        // script shows the import finished before peek runs.
        await(() -> "poll()".equals(shadowOf(webView(controller.get())).getLastEvaluatedJavascript()));
        JSONObject message = new JSONObject(call(controller.get(), "peek"));
        assertEquals("src.json", message.getString("name"));
        assertEquals("{\"a\":1}", message.getString("input"));
        // A successful import carries an empty error string, not a missing field.
        assertEquals("", message.getString("error"));
        call(controller.get(), "ack", message.getString("id"));
        assertNull(call(controller.get(), "peek"));
    }

    @Test
    public void contentUriSharedWithSendGetsTheProvidersName() throws Exception {
        // The path after the authority is the temporary file's path, which Provider.openFile reads
        // directly.
        Robolectric.setupContentProvider(Provider.class, "com.welvilor.test");
        String path = file("a.json", OBJECT).getPath();
        controller.newIntent(intent(Uri.parse("content://com.welvilor.test" + path), true));
        JSONObject message = next();
        // The name comes from the provider's _display_name column, not from the URI's last segment
        // "a.json".
        assertEquals("Shared source.json", message.getString("name"));
        assertEquals("{}", message.getString("input"));
    }

    @Test
    public void manifestSendsViewAndSendToMainActivity() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Uri uri = Uri.parse("file:///sdcard/a.json");
        // Resolving each intent against the package manager checks the manifest's filters for both
        // the VIEW and the SEND form with application/json.
        for (Intent intent : new Intent[] {intent(uri, false), intent(uri, true)}) {
            assertEquals(MainActivity.class.getName(),
                    packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
    }

    @Test
    public void readChecksSizeEncodingAndContent() throws Exception {
        byte[] cap = new byte[512 * 1024];
        Arrays.fill(cap, (byte) 'a');
        System.arraycopy("welvilor-src://".getBytes(StandardCharsets.UTF_8), 0, cap, 0, 15);
        // Exactly 524288 bytes pass whole, while the copy one byte longer on the next line gives
        // too_large.
        assertEquals(cap.length, importFile("cap.txt", cap).getString("input").length());
        assertEquals("too_large", importFile("over.txt", Arrays.copyOf(cap, cap.length + 1)).getString("error"));
        assertEquals("empty", importFile("empty.json", new byte[0]).getString("error"));
        // "[1]" parses as JSON, but the assertion shows that an array is still reported as
        // invalid_json.
        assertEquals("invalid_json", importText("array.json", "[1]").getString("error"));
        assertEquals("invalid_json", importText("cut.json", "{\"a\":").getString("error"));
        // A lone 0xE9 byte is not valid UTF-8, so decoding fails with read_failed before any JSON
        // check.
        assertEquals("read_failed", importFile("latin1.json", new byte[] {'{', (byte) 0xE9, '}'}).getString("error"));
        assertEquals("welvilor-src://x y", importText("link.txt", "welvilor-src://x y").getString("input"));
        // Leading BOMs and whitespace, and a trailing tab and no-break space, are stripped from
        // the input.
        assertEquals("{\"a\":1}", importText("bom.json", "\uFEFF\uFEFF \n{\"a\":1}\t\u00A0").getString("input"));
    }

    @Test
    public void captureSkipsRepeatsHandledIntentsAndBlockedPaths() throws Exception {
        Uri a = file("a.json", OBJECT);
        Intent first = intent(a, false);
        controller.newIntent(first);
        // Waiting for the first message makes the repeat open below a duplicate of an entry
        // already queued.
        await(() -> queueSize() == 1);
        open(a);
        open(Uri.parse("file:///proc/self/status"));
        // An ack whose id does not match the head leaves the queue unchanged.
        call(controller.get(), "ack", "another id");
        JSONObject head = new JSONObject(call(controller.get(), "peek"));
        assertEquals("a.json", head.getString("name"));
        call(controller.get(), "ack", head.getString("id"));
        // Delivering the same Intent object again adds nothing, so b.json is the only new message.
        controller.newIntent(first);
        open(file("b.json", OBJECT));
        assertEquals("b.json", next().getString("name"));
        assertNull(call(controller.get(), "peek"));
    }

    @Test
    public void captureDropsImportsPastEight() throws Exception {
        for (int i = 0; i < 8; i++) {
            open(file(i + ".json", OBJECT));
        }
        await(() -> queueSize() == 8);
        open(file("ninth.json", OBJECT));
        // Acking one message leaves seven queued.
        next();
        // Taken only when the ninth was dropped: 7 queued and none pending
        open(file("last.json", OBJECT));
        await(() -> queueSize() == 8);
        String last = null;
        for (int i = 0; i < 8; i++) {
            last = next().getString("name");
        }
        // The eight messages are 1.json to 7.json and then last.json, so ninth.json never entered
        // the queue.
        assertEquals("last.json", last);
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private void open(Uri uri) {
        controller.newIntent(intent(uri, false));
    }

    private JSONObject importText(String name, String text) throws Exception {
        return importFile(name, text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject importFile(String name, byte[] bytes) throws Exception {
        open(file(name, bytes));
        return next();
    }

    /** Waits for the head of the queue, as the page does when told, and acks it. */
    private JSONObject next() throws Exception {
        // peek leaves the head in place until it is acked, so the second peek returns the same
        // message.
        await(() -> call(controller.get(), "peek") != null);
        JSONObject message = new JSONObject(call(controller.get(), "peek"));
        call(controller.get(), "ack", message.getString("id"));
        return message;
    }

    private static int queueSize() {
        // Reads under the lock that guards the queue, so the size is not read in the middle of a
        // change.
        synchronized (SourceFileImports.lock) {
            return SourceFileImports.queue.size();
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // A ten-second deadline; the assertion fails the test once it has passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Runs work posted to the main thread, such as the WebView's poll(), between checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Another app's files, each named "Shared source.json". */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the projection and selection and returns a single row holding only
            // _display_name.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
            cursor.addRow(new Object[] {"Shared source.json"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Maps the content URI's path straight onto a local file, matching how the SEND test
            // builds its URI.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Reports JSON for every URI.
            return "application/json";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write operations change nothing and return null or zero.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
