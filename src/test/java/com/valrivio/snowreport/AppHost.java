package com.valrivio.snowreport;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvenix.http.apache.ApacheHttpRequest;
import com.valrivio.snowreport.database.CreateDatabaseIntentService;
import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.database.FavoriteResortsRegistry;
import com.valrivio.snowreport.server.RemoteNotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, for the start and the tests: starts the
 * replacement server when none answers, runs each service that the app starts, opens each
 * activity that it starts, and lets time pass.
 */
public final class AppHost {
    /** The port that the app's settings name. */
    public static final int SERVER_PORT = 18080;

    private static Process sServer;

    private AppHost() {
    }

    /** Starts stubs/server once per JVM, unless a server already answers on its port. */
    public static synchronized void ensureServer() throws Exception {
        if (serverAnswers()) {
            return;
        }
        sServer = new ProcessBuilder("java", "stubs/server/SnowServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!serverAnswers()) {
            if (System.currentTimeMillis() > end || !sServer.isAlive()) {
                throw new IllegalStateException("replacement server did not start, see target/server.log");
            }
            Thread.sleep(200);
        }
    }

    private static boolean serverAnswers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + SERVER_PORT + "/api/resorts/1.json").openConnection();
            c.setConnectTimeout(500);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clears what the app keeps in static fields for its process's life (the database helper, the
     * favourites registry and the HTTP library's response cache), so a test starts as a new
     * process would: call it first in a test.
     */
    public static void newProcess() throws ReflectiveOperationException {
        Field cache = ApacheHttpRequest.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((LruCache<?, ?>) cache.get(null)).evictAll();
        Field helper = DatabaseHelper.class.getDeclaredField("databaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        Field loaded = FavoriteResortsRegistry.class.getDeclaredField("sLoadedFromDb");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Field favorites = FavoriteResortsRegistry.class.getDeclaredField("sFavoriteResortsList");
        favorites.setAccessible(true);
        ((List<?>) favorites.get(null)).clear();
    }

    /** The app's user as the notification server holds it, read with the id and token the app stored. */
    public static JSONObject notificationUser() {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences(
                RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCES, Context.MODE_PRIVATE);
        try {
            return new JSONObject(send("GET", "/notifications/users/" + p.getString(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCE_ID_KEY, "")
                    + ".json?authentication_token=" + p.getString(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCE_TOKEN_KEY, ""), null))
                    .getJSONObject("user");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The snow alert (notification preference) that the server holds for the resort, or null. */
    public static JSONObject notificationAlert(int resortId) {
        JSONArray alerts = notificationUser().optJSONArray("notification_preferences");
        for (int i = 0; alerts != null && i < alerts.length(); i++) {
            if (alerts.optJSONObject(i).optInt("resort_id") == resortId) {
                return alerts.optJSONObject(i);
            }
        }
        return null;
    }

    /** Sends a body to the server and returns its answer, as a sender outside the app would. */
    public static String send(String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + SERVER_PORT + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Opens the activity that the intent names, through its whole start. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Opens the launcher activity that the manifest names. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent);
    }

    /** Runs every service that the app has started, each on this thread, as the host would. */
    public static void runServices() throws Exception {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            idle(0);
        }
    }

    /** Gives the device a location fix from each of its providers, as the host's device would. */
    public static void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            Shadows.shadowOf(manager).simulateLocation(location);
        }
        idle(0);
    }

    /** Whether the app's first-launch service has loaded the resort database. */
    public static boolean databaseCreated() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(CreateDatabaseIntentService.DATABASE_CREATED_KEY, 0)
                .getBoolean(CreateDatabaseIntentService.DATABASE_CREATED_KEY, false);
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    public static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs services and the main looper until the condition holds (background work included). */
    public static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            runServices();
            idle(10);
            Thread.sleep(20);
        }
    }

    /** Opens the next activity that the app has started, or returns null when there is none. */
    public static Activity next() throws Exception {
        runServices();
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : open(intent);
    }

    /** The screen's title and the texts of its visible views. */
    public static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        return "[" + title + "] " + texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
