/*
 * Drives the HTTP library through the app's own callers against the local server on
 * AppHost.SERVER_PORT: the resort detail task, the notification manager's POST and PUT,
 * HttpGetRequest's caching, gzip and conversion, and the favourites loader. Callbacks and
 * listeners append every result, whether a model object or an HttpError, to the shared outcomes
 * list. The tests then poll with AppHost.waitUntil until the expected entry arrives, because this
 * work finishes on other threads. Clearing Robolectric's active network info makes the library
 * report NO_NETWORK.
 */
package com.lanvenix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanvenix.http.cache.apache.ApacheHttpData;
import com.lanvenix.http.converter.JSONObjectConverter;
import com.lanvenix.http.request.HttpGetRequest;
import com.valrivio.snowreport.AppHost;
import com.valrivio.snowreport.database.FavoriteResortsRegistry;
import com.valrivio.snowreport.loader.FavoriteResortsDetailsTaskLoader;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.valrivio.snowreport.task.ResortDetailGetTask;
import com.valrivio.snowreport.utils.ReiUrlFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 27: the HTTP library through the app's callers against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds results in arrival order and is read by index, so each test must only read entries
     * that the action it just started produced.
     */
    private final List<Object> outcomes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Returns at once when a server already answers with 200, so running setUp before every
        // test still starts at most one server per JVM.
        AppHost.ensureServer();
        // The application starts the database load; run it, as the host would.
        AppHost.runServices();
    }

    @Test
    public void resortReportByResortDetailGetTask() throws Exception {
        // Both branches append to outcomes, so fetch can wait for success and failure in the same
        // way.
        ResortDetailGetTask.GetResortDetailCallbacks callbacks = new ResortDetailGetTask.GetResortDetailCallbacks() {
            @Override
            public void onResortDidSuccessfullyLoad(ResortDetail resortDetail) {
                outcomes.add(resortDetail);
            }

            @Override
            public void onResortFailedToLoad(HttpError error) {
                outcomes.add(error);
            }
        };
        // fetch returns the first outcome added after execute, which here is the ResortDetail for
        // resort 1.
        ResortDetail report = (ResortDetail) fetch(new ResortDetailGetTask(context, ReiUrlFactory.getResortDetailUrl(1), callbacks, 1));
        assertEquals("85", report.getBaseSnowDepth());
        assertEquals("Packed Powder", report.getSurfacePrimary());

        // An unknown id: the 404's JSON body is not converted, so there is no result.
        ResortDetailGetTask unknown = new ResortDetailGetTask(context, ReiUrlFactory.getResortDetailUrl(99999), callbacks, 99999);
        // The unknown id reaches onResortFailedToLoad, so the new outcome is an HttpError and not
        // a detail.
        HttpError error = (HttpError) fetch(unknown);
        // get() returns the task's own result; it is null here because the error body is never
        // converted.
        assertNull(unknown.get());
        assertEquals(HttpErrorCode.STATUS_CODE_NOT_VALID, error.getErrorCode());
        assertEquals(404, error.getStatusCode());

        // No network: only the stored row comes back, reported as a failure.
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Resort 2 is requested with no network, so the error callback runs, but the task still
        // holds a result.
        ResortDetailGetTask offline = new ResortDetailGetTask(context, ReiUrlFactory.getResortDetailUrl(2), callbacks, 2);
        error = (HttpError) fetch(offline);
        assertEquals(HttpErrorCode.NO_NETWORK, error.getErrorCode());
        // The offline result still carries a ResortDetail, and its depth reads "--" instead of a
        // server value.
        assertEquals("--", offline.get().getBaseSnowDepth());
    }

    @Test
    public void postAndPutOfRemoteNotificationManager() throws Exception {
        // The GCM registration that setUp's services complete authenticates (POST) once; a second
        // call from here could race it and leave the stored user another than the one read below.
        AppHost.waitUntil(() -> RemoteNotificationManager.isDeviceRegisteredToNotificationServer(context));
        // Rebuilds the path the app uses, with the user id and token that registration stored.
        String prefs = RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCES;
        String id = context.getSharedPreferences(prefs, 0).getString(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCE_ID_KEY, null);
        String token = context.getSharedPreferences(prefs, 0).getString(RemoteNotificationManager.NOTIFICATION_SERVER_PREFERENCE_TOKEN_KEY, null);
        String path = "/notifications/users/" + id + ".json?authentication_token=" + token;
        // Expects "08:00" as the time the user holds right after registration.
        assertEquals("08:00", user(path).getString("earliest_notification_time"));

        // commit writes 6:45 synchronously, so the value is stored before the update below reads
        // it.
        context.getSharedPreferences(RemoteNotificationManager.NOTFICATIONS_SHARED_PREFERENCES_KEY, 0).edit()
                .putInt("notificaitonTimeHour", 6).putInt("notificaitonTimeMinute", 45).commit();
        // The update's PUT may finish after this call returns, so the server is polled until it
        // shows the new time.
        RemoteNotificationManager.updateNotificationTimeOrientedData(context);
        // optString yields "" when the field is missing, so a partial answer keeps the wait going.
        AppHost.waitUntil(() -> user(path).optString("earliest_notification_time").equals("06:45"));
    }

    @Test
    public void getAnswerCachedWithinItsIntervalGzippedAndConverted() throws Exception {
        // Creates a user directly on the server, so this test does not depend on the app's own
        // registration.
        JSONObject created = new JSONObject(AppHost.send("POST", "/notifications/users.json",
                "{\"user\":{\"earliest_notification_time\":\"08:00\"}}")).getJSONObject("user");
        String url = ReiUrlFactory.getUserPostNotificationUrl(created.getString("id"), created.getString("authentication_token"));
        // The converter reports whether the cached data was gzip-compressed and which time it
        // holds, so one assertion checks both.
        HttpGetRequest<String> first = new HttpGetRequest<>(context, url,
                data -> ((ApacheHttpData) data).isCompressed() + " " + time(JSONObjectConverter.instance.convert(data)));
        // A 60000 ms expiration interval lets a later request for the same URL reuse this answer.
        first.setExpirationInterval(60000);
        assertEquals("true 08:00", first.fetchResult());

        // send prefixes the host itself, so only the part of the URL from "/notifications" onward
        // is passed.
        AppHost.send("PUT", url.substring(url.indexOf("/notifications")), "{\"user\":{\"earliest_notification_time\":\"09:00\"}}");
        HttpGetRequest<JSONObject> within = new HttpGetRequest<>(context, url, JSONObjectConverter.instance);
        within.setExpirationInterval(60000);
        // Within the interval the old "08:00" comes back even though the server now holds "09:00",
        // which shows the cache answered.
        assertEquals("08:00", time(within.fetchResult()));
        // By default a cached answer is not reused.
        assertEquals("09:00", time(new HttpGetRequest<>(context, url, JSONObjectConverter.instance).fetchResult()));

        // A converter that throws makes fetchResult return null, and getError reports
        // EXCEPTION_WHILE_CONVERTING.
        HttpGetRequest<JSONObject> failing = new HttpGetRequest<>(context, url, data -> {
            throw new IllegalStateException("unreadable");
        });
        assertNull(failing.fetchResult());
        assertEquals(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, failing.getError().getErrorCode());

        // The connection to port 1 is expected to fail, which gives EXCEPTION_WHILE_FETCHING
        // instead of a status code.
        HttpGetRequest<JSONObject> refused = new HttpGetRequest<>(context, "http://localhost:1/", JSONObjectConverter.instance);
        assertNull(refused.fetchResult());
        assertEquals(HttpErrorCode.EXCEPTION_WHILE_FETCHING, refused.getError().getErrorCode());
    }

    @Test
    public void favoritesLoaderReloadsOnChangeAndDeliversEmptyResultOnError() throws Exception {
        // The registry is static, so resort 13 stays listed until the removals at the end of the
        // test.
        FavoriteResortsRegistry.addFavoriteResortToList(context, 13);
        List<HttpError> handled = new ArrayList<>();
        // Records errors in a list in place of the loader's own handling, so the offline case can
        // be checked.
        FavoriteResortsDetailsTaskLoader loader = new FavoriteResortsDetailsTaskLoader(context) {
            @Override
            protected void handleHttpError(HttpError error) {
                handled.add(error);
            }
        };
        // Appends each delivered list to outcomes, so deliveries are counted the same way as task
        // callbacks.
        loader.registerListener(0, (l, data) -> outcomes.add(data));
        loader.startLoading();
        AppHost.waitUntil(() -> outcomes.size() == 1);
        assertEquals("Spring Conditions", find(outcomes.get(0), 13).getSurfacePrimary());

        // A changed favourite list loads again; offline, the error goes to handleHttpError and the
        // favourites come back without reports.
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Adding 14 while offline changes the list, and that change alone triggers the second
        // delivery.
        FavoriteResortsRegistry.addFavoriteResortToList(context, 14);
        AppHost.waitUntil(() -> outcomes.size() == 2);
        assertEquals(HttpErrorCode.NO_NETWORK, handled.get(0).getErrorCode());
        assertEquals("--", find(outcomes.get(1), 13).getSurfacePrimary());
        assertEquals(14, find(outcomes.get(1), 14).getId());
        // Resets before the removals below, so those registry changes do not reach this loader.
        loader.reset();
        // The registry is static: leave it as found for the next test in this JVM.
        FavoriteResortsRegistry.removeFavoriteResortFromList(13);
        FavoriteResortsRegistry.removeFavoriteResortFromList(14);
    }

    /**
     * Records the size before starting the task, so the entry at that index belongs to this task
     * even when outcomes already holds earlier results.
     */
    private Object fetch(ResortDetailGetTask task) throws Exception {
        int before = outcomes.size();
        task.execute();
        AppHost.waitUntil(() -> outcomes.size() > before);
        return outcomes.get(before);
    }

    /**
     * Wraps checked exceptions in an AssertionError, so the method can run inside a
     * BooleanSupplier lambda, which cannot throw them.
     */
    private static JSONObject user(String path) {
        try {
            return new JSONObject(AppHost.send("GET", path, null)).getJSONObject("user");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Expects the answer wrapped in a "user" object, as the server returns it.
     */
    private static String time(JSONObject answer) throws Exception {
        return answer.getJSONObject("user").getString("earliest_notification_time");
    }

    /**
     * The loader delivers Object, so the list is cast unchecked; a missing id fails with the list
     * in the message.
     */
    @SuppressWarnings("unchecked")
    private static ResortDetail find(Object details, int id) {
        for (ResortDetail detail : (List<ResortDetail>) details) {
            if (detail.getId() == id) {
                return detail;
            }
        }
        throw new AssertionError("no resort " + id + " in " + details);
    }
}
