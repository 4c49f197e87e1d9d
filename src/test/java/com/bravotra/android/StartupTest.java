/*
 * Robolectric tests of SDK start-up. They cover fetching configuration and the controller from
 * AdServer, carrying targeting and privacy values into stored parameters and on to the controller
 * page, and reporting load failures to every queued callback. They also cover the SDK lock,
 * falling back to cached data when the server fails, and the DMP post and service. Tests that
 * imitate a later app run call restartProcess, which clears static state but keeps stored data,
 * and then start again.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.services.BravoTraService;
import com.bravotra.android.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends SdkHarness {

    @Test
    public void startLoadsConfigurationAndControllerFromTheServer() throws Exception {
        // Not yet initialized, because the harness clears the SDK's static state before each test.
        assertFalse(BravotraSDK.isInitialized());
        startSdk(app);
        assertTrue(BravotraSDK.isInitialized());
        assertEquals(1, AdServer.requestsWith("GET /api/init?").size());
        // Exactly one init and one scripts request, and the init query carries the app's package
        // name as bundle_id.
        assertTrue(AdServer.requestsWith("GET /api/init?").get(0).contains("bundle_id=" + app.getPackageName()));
        assertEquals(1, AdServer.requestsWith("GET /api/scripts").size());
    }

    @Test
    public void targetingReachesTheController() throws Exception {
        // a device whose locale writes a decimal comma
        Locale.setDefault(Locale.GERMANY);
        startSdk(app);
        BravotraSDK.setCOPPA(true);
        BravotraSDK.setDemoAge("34");
        BravotraSDK.setDemoGender("f");
        BravotraSDK.setDemoKeywords("golf,tennis");
        BravotraSDK.setLatitude(51.5);
        BravotraSDK.setLongitude(-0.25);
        MFXStorage.sharedInstance(app).setBasicParams(app, "adapter");
        MFXStorage.sharedInstance(app).setLocationParams(app);
        // Coordinates come back with a dot and six decimals even under a default locale that
        // writes a decimal comma, and COPPA true becomes the string 1.
        assertEquals("[\"1\",\"34\",\"f\",\"golf,tennis\",\"51.500000\",\"-0.250000\"]", inController(
                "['coppa','demo_age','demo_gender','demo_keywords','latitude','longitude'].map(pref)"));
    }

    @Test
    public void aFailedLoadGivesItsErrorToEveryQueuedCallback() throws Exception {
        AdServer.failing = true;
        List<String> errors = new CopyOnWriteArrayList<>();
        BravotraSDK sdk = BravotraSDK.sharedInstance(app);
        sdk.performSdkLoadWithCompletion(app, "first", errors::add);
        sdk.performSdkLoadWithCompletion(app, "second", errors::add);
        // Both loads were queued before any answer arrived, and both callbacks get the same error
        // text naming the 500 status.
        waitFor(() -> errors.size() == 2);
        assertTrue(errors.get(0).contains("500"));
        assertEquals(errors.get(0), errors.get(1));
        assertFalse(BravotraSDK.isReady());
        // a later load starts anew and fails on an empty controller page
        AdServer.failing = false;
        AdServer.emptyController = true;
        // a callback that queues another load gets that load's answer too
        sdk.performSdkLoadWithCompletion(app, "third", error -> {
            errors.add(error);
            sdk.performSdkLoadWithCompletion(app, "fourth", errors::add);
        });
        waitFor(() -> errors.size() == 4);
        assertEquals("No controller script", errors.get(2));
        assertEquals(errors.get(2), errors.get(3));
        assertFalse(BravotraSDK.isReady());
    }

    @Test
    public void theSdkLockHoldsOnePermitWhenTheControllerIsBuiltWhileItIsHeld() throws Exception {
        ControllerEngine.aquireSdkLock();
        // The engine is built while the lock is held, and the lock is released once afterwards.
        new ControllerEngine(app, "<html></html>", null);
        ControllerEngine.releaseSdkLock();
        ControllerEngine.aquireSdkLock();
        Thread other = new Thread(ControllerEngine::aquireSdkLock);
        other.start();
        other.join(500);
        // The other thread is still blocked after 500 ms, so the lock has one permit after the
        // build, not two.
        assertTrue(other.isAlive());
        ControllerEngine.releaseSdkLock();
        other.join();
    }

    @Test
    public void aStartWithoutNetworkUsesTheCache() throws Exception {
        startSdk(app);
        // This second run has every request failing, yet it still becomes ready from what the
        // first run stored.
        restartProcess();
        AdServer.failing = true;
        startSdk(app);
        assertTrue(BravotraSDK.isReady());
    }

    @Test
    public void dmpRecordIsPostedAndServiceStartedWhenTheCachedConfigurationAsks() throws Exception {
        startSdk(app);
        // The first start posts nothing to the DMP address. Only the second, with the first run's
        // configuration cached, posts exactly once.
        assertTrue(AdServer.requestsWith("POST /dmp").isEmpty());
        restartProcess();
        startSdk(app);
        waitFor(() -> AdServer.requestsWith("POST /dmp").size() == 1);
        String dmp = AdServer.requestsWith("POST /dmp").get(0);
        assertTrue(dmp, dmp.contains("\"version\":1.006") && dmp.contains("\"bundle_id\":\"" + app.getPackageName()));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BravoTraService.class.getName(), service.getComponent().getClassName());

        // the server's DMP: NO turns it off for the next run
        BravotraSettings.getInstance(app).setAnalyticsPrefReportDMPEvents(app, false);
        restartProcess();
        AdServer.requests.clear();
        startSdk(app);
        assertTrue(AdServer.requestsWith("POST /dmp").isEmpty());
    }

    @Test
    public void requestParametersFollowTheStoredValues() throws Exception {
        MFXStorage s = MFXStorage.sharedInstance(app);
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(app);
        s.setGDPRParams(app);
        // With no IAB consent keys in the default preferences, setGDPRParams stores no GDPR value,
        // so the default comes back.
        assertEquals("none", s.getPrefString(MFXStorage.GDPR, "none"));
        // apply() updates the in-memory preferences immediately, so the next setGDPRParams call
        // sees these keys.
        iab.edit().putString("IABConsent_SubjectToGDPR", "1").putString("IABConsent_ConsentString", "BOabc")
                .putString("IABUSPrivacy_String", "1YNN").apply();
        s.setGDPRParams(app);
        assertEquals("1", s.getPrefString(MFXStorage.GDPR, null));
        assertEquals("BOabc", s.getPrefString(MFXStorage.GDPR_CONSENT, null));

        s.setPrefString(MFXStorage.KEY_SUBJECT_TO_COPPA, "1");
        s.setBasicParams(app, "max");
        // The adapter name is appended to the version after an underscore. CCPA is then copied
        // from IABUSPrivacy_String, and the sub bundle ID is the package name.
        assertEquals("4.1.6_max", s.getPrefString(MFXStorage.VERSION, null));
        assertEquals("1", s.getPrefString(MFXStorage.COPPA, null));
        assertEquals("0", s.getPrefString(MFXStorage.DEV_DNT, null));
        assertEquals("1YNN", s.getPrefString(MFXStorage.CCPA, null));
        assertEquals(app.getPackageName(), s.getPrefString(MFXStorage.SUB_BUNDLE_ID, null));
        iab.edit().remove("IABUSPrivacy_String").apply();
        s.setBasicParams(app, "max");
        // Once the IAB US privacy string is removed, storing again removes CCPA too instead of
        // keeping the old value.
        assertEquals("gone", s.getPrefString(MFXStorage.CCPA, "gone"));

        // no adapter coordinates: the device's location when permitted, else none
        s.setLocationParams(app);
        // With no location permission and no adapter coordinates, no latitude is stored.
        assertEquals("gone", s.getPrefString(MFXStorage.LATITUDE, "gone"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(10.5);
        loc.setLongitude(20.25);
        loc.setTime(1000);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(loc);
        s.setLocationParams(app);
        // With fine location granted and a simulated fix, latitude is stored with six decimals.
        assertEquals("10.500000", s.getPrefString(MFXStorage.LATITUDE, null));
        s.setBasicParams(app, "max");
        assertEquals("1", s.getPrefString(MFXStorage.AUDIENCE_ENABLED, null));
    }
}
