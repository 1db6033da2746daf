/*
 * The app's start, with Robolectric as the Android host:
 *   mvn -q test -Dtest=Launch -Dsources=a.json,b.json [-Daction=send]
 * It does the system's part (MainActivity gets a VIEW intent, or SEND with EXTRA_STREAM, for the
 * first file and each further file through onNewIntent) and the page's part (peek, print, ack),
 * until nothing new comes for about two seconds.
 */
package com.welvilor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String[] sources = System.getProperty("sources", "").split(",");
        boolean send = "send".equals(System.getProperty("action"));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent(fileUri(sources[0]), send)).setup();
        for (int i = 1; i < sources.length; i++) {
            controller.newIntent(intent(fileUri(sources[i]), send));
        }
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            String json = call(controller.get(), "peek");
            if (json == null) {
                Thread.sleep(20);
                continue;
            }
            System.out.println(json);
            call(controller.get(), "ack", new JSONObject(json).getString("id"));
            quietSince = System.currentTimeMillis();
        }
    }

    static Uri fileUri(String path) {
        return Uri.fromFile(new File(path).getAbsoluteFile());
    }

    /** The intent another app sends when it opens (VIEW) or shares (SEND) a file with this app. */
    static Intent intent(Uri uri, boolean send) {
        if (!send) {
            return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/json");
        }
        return new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri);
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper, then calls the bridge's method as the page's JavaScript would. */
    static String call(Activity activity, String name, String... args) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("__HG_SOURCE_IMPORT__");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        return (String) method.invoke(bridge, (Object[]) args);
    }
}
