/*
 * Robolectric tests of the SDK's reports queue across several app runs. Each runLoadingABanner
 * call clears the SDK's static state, starts the SDK and loads one banner, and stored() reads the
 * sessions kept in the queue database. A banner listener that throws leaves a crash in its
 * session. nextUploadPass lets delayed main-looper work run, after which AdServer's records show
 * what was posted and stored() shows what was removed.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.logging.ReportsQueueDB;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.stubs.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends SdkHarness {

    /** Each stored session as "logs | crashes". */
    List<String> stored() {
        // The tests index the result with the first run at 0 and later runs after it.
        List<String> rows = new ArrayList<>();
        ReportsQueueDB db = new ReportsQueueDB(app).open();
        Cursor c = db.fetchAllReportItems();
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("logs_array")) + " | " + c.getString(c.getColumnIndex("crashes_array")));
        }
        c.close();
        db.close();
        return rows;
    }

    /** A run of the app that loads one banner, whose listener may throw. */
    void runLoadingABanner(String invh, boolean listenerThrows) throws Exception {
        restartProcess();
        startSdk(app);
        // A one-element array lets the anonymous listener set the flag from inside its callback.
        boolean[] loaded = {false};
        BravotraSDK.loadBanner(BravotraSDK.createBanner(app, 320, 50, invh, new BravotraSDK.MFXBannerListener() {
            public void onBannerLoadFailed(BravotraSDK.MFXBanner ad, String code) { }
            public void onBannerLoaded(BravotraSDK.MFXBanner ad) {
                loaded[0] = true;
                // Thrown after the flag is set, so waitFor still sees the load.
                if (listenerThrows) throw new IllegalStateException("app bug");
            }
            public void onBannerShown(BravotraSDK.MFXBanner ad) { }
            public void onBannerClosed(BravotraSDK.MFXBanner ad) { }
            public void onBannerFinished(BravotraSDK.MFXBanner ad) { }
            public void onBannerClicked(BravotraSDK.MFXBanner ad, String url) { }
        }));
        waitFor(() -> loaded[0]);
    }

    void nextUploadPass() throws InterruptedException {
        // Moves the main looper's clock 4 seconds forward so tasks delayed by up to that much run.
        // waitFor then idles the looper once more before checking its always-true condition, which
        // runs anything those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> true);
    }

    @Test
    public void aCrashInAnSdkRunnableIsUploadedOnTheNextRun() throws Exception {
        runLoadingABanner("inv-c", true);
        waitFor(() -> stored().get(0).contains("app bug"));

        runLoadingABanner("inv-d", false);
        nextUploadPass();
        // Only the current run's session is left. The crashed session was posted once to the
        // errors endpoint and then removed.
        waitFor(() -> stored().size() == 1);
        List<String> posts = AdServer.requestsWith("POST /api/logs/errors/native");
        assertEquals(1, posts.size());
        // A recorded request is the method and URI, then a space and the body, so the JSON starts
        // at the first brace.
        JSONObject error = new JSONObject(posts.get(0).substring(posts.get(0).indexOf('{'))).getJSONObject("error");
        assertEquals("Android", error.getString("Platform"));
        assertTrue(error.getString("Crash").contains("java.lang.IllegalStateException: app bug"));
        assertFalse(stored().get(0).contains("app bug"));
    }

    @Test
    public void aSessionWithoutCrashesIsDeletedWithoutUpload() throws Exception {
        runLoadingABanner("inv-e", false);
        runLoadingABanner("inv-f", false);
        // Two runs give two stored sessions. The pass deletes the earlier one without any logs
        // request because it holds no crash.
        assertEquals(2, stored().size());
        nextUploadPass();
        waitFor(() -> stored().size() == 1);
        assertTrue(AdServer.requestsWith("/api/logs").isEmpty());
    }

    @Test
    public void controllerEventsAreStoredOnlyInGroupsTheServerTurnedOn() throws Exception {
        runLoadingABanner("inv-g", false);
        // the first run's ad response turned the groups on for the next run
        runLoadingABanner("inv-h", false);
        // Logged in group other, which no flag turned on, so it must appear in no row.
        inController("MFXSystem.addEventLog('not stored', 'other')");
        waitFor(() -> stored().get(1).contains("BannerLoad inv-h"));
        assertTrue(stored().get(1).contains("\"InvH\":\"inv-h\""));
        assertFalse(stored().get(0).contains("BannerLoad"));
        assertFalse(stored().toString().contains("not stored"));
    }

    @Test
    public void updateFlagsTurnsGroupsCrashesAndDmpOnAndOff() throws Exception {
        ReportsQueueManager reports = ReportsQueueManager.getInstance();
        reports.initAnalyticsSession(app, "inv", "banner");
        BravotraSettings settings = BravotraSettings.getInstance(app);
        // YES and yes both turn a group on, giving two groups, while NO turns crash reports and
        // DMP off.
        reports.updateFlags("{\"analytics\":{\"banner\":\"YES\",\"native\":\"yes\"},\"crashReport\":\"NO\",\"DMP\":\"NO\"}");
        assertEquals(2, settings.getAnalyticsPrefReportEventGroups(app).size());
        assertFalse(settings.getAnalyticsPrefReportCrashEvents(app));
        assertFalse(settings.getAnalyticsPrefReportDMPEvents(app));
        // native NO removes only that group and banner keeps its earlier state, yet DMP, absent
        // from this JSON, reads as on again afterwards.
        reports.updateFlags("{\"analytics\":{\"native\":\"NO\"},\"crashReport\":\"YES\"}");
        assertEquals(List.of("banner"), new ArrayList<>(settings.getAnalyticsPrefReportEventGroups(app)));
        assertTrue(settings.getAnalyticsPrefReportCrashEvents(app));
        assertTrue(settings.getAnalyticsPrefReportDMPEvents(app));
    }
}
