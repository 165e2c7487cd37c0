package com.dordatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.cloud.Store;

/**
 * The README's start command: launches the app from its launcher activity under Robolectric,
 * follows the activities the start path opens, then prints the activity that shows and its
 * visible texts and saves a PNG of its screen to target/screenshots/start.png.
 * Run by: mvn -B test -Dtest=ProgramStart (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        CloudServer cloud = startCloud();
        online(true);
        Activity shown = follow(launch(), Long.getLong("start.wait.ms", 8000));
        cloud.stop();
        System.out.println("Showing: " + shown.getClass().getName());
        for (String text : visibleTexts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + screenshot(shown, "start").getAbsolutePath());
    }

    /** The port of the first stand-in: the app's clients are singletons that keep the address they were built with. */
    private static int cloudPort;

    /** The cloud stand-in, freshly seeded, on a free local port (the same for every test), with the app's clients pointed at it. */
    public static CloudServer startCloud() throws Exception {
        CloudServer cloud = new CloudServer(Store.seeded());
        cloudPort = cloud.start(cloudPort);
        System.setProperty("cloud.base.url", cloud.baseUrl());
        return cloud;
    }

    /** A test's cloud stand-in ({@link #startCloud}) with the app online, stopped after the test. */
    public static class Cloud extends org.junit.rules.ExternalResource {
        public CloudServer server;
        public Store store;

        @Override
        protected void before() throws Exception {
            server = startCloud();
            store = server.store;
            online(true);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Runs the main looper (and its clock) until done, at most about 30 s: replies come back on it. */
    public static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }

    /**
     * Stops the device stand-in, then waits (at most 2 s) until the LinKIT host's link thread has ended: its
     * link-lost message then reaches this test's looper, which is reset, not the next test's start.
     */
    public static void stopDevice(com.dordatia.stubs.device.DeviceServer device) throws InterruptedException {
        device.stop();
        for (int i = 0; i < 40 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("linkit-tcp") && t.isAlive()); i++) {
            Thread.sleep(50);
        }
    }

    /** Robolectric's active network, with or without Internet access. */
    public static void online(boolean internet) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The launcher activity of the manifest, created, started and resumed. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper and opens each activity the shown one starts, until none follows for waitMs. */
    public static Activity follow(Activity current, long waitMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                Thread.sleep(50);
                continue;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(cls, next).setup().get();
            deadline = System.currentTimeMillis() + waitMs;
        }
        return current;
    }

    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(visibleTexts(group.getChildAt(i)));
        }
        return out;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
