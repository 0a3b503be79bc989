/*
 * Robolectric tests of the step tracking service. They cover the static startTracking and
 * stopTracking entry points and step counting from the step detector or the accelerometer into the
 * step database. They also cover the upload task, which turns stored steps into a session row and
 * half-hour slot rows, clears the session preferences and stops the service. Each test opens a
 * session by storing a start time and start location, registering any sensors, then creating the
 * service through a controller that the @After method destroys. Sensor events and the upload task
 * are driven by direct calls, so no real time passes between them.
 */
package kr.or.valvivel.watc.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;

import kr.or.valvivel.watc.database.StepDatabase;
import kr.or.valvivel.watc.preferences.PreferenceStore;
import kr.or.valvivel.watc.preferences.PreferenceStore.PrefKey;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepUpdateServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openSession; stays null in tests that never create the service.
     */
    private ServiceController<StepUpdateService> controller;

    @After
    public void destroy() {
        // Skipped when no service was created, or when a test already destroyed it and cleared the
        // field.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Preferences and sensors are set before create so they are present when onCreate runs; the
     * start location 37.0,127.0 is read back by the upload test.
     */
    private StepUpdateService openSession(String startDateTime, Sensor... sensors) {
        PreferenceStore.putString(PrefKey.START_DATETIME, startDateTime);
        PreferenceStore.putString(PrefKey.START_LOCATION, "37.0,127.0");
        for (Sensor sensor : sensors) {
            shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        }
        controller = Robolectric.buildService(StepUpdateService.class).create();
        return controller.get();
    }

    /**
     * Local time minus the given hours as fourteen-digit yyyyMMddHHmmss text, the form of
     * START_DATETIME and of step times; hoursAgo(0) starts a session now.
     */
    private static String hoursAgo(int hours) {
        return LocalDateTime.now().minusHours(hours).toString("yyyyMMddHHmmss");
    }

    private int storedSteps() {
        // Counts the stored step rows, one row per counted step.
        return new StepDatabase(context).getSteps().size();
    }

    @Test
    public void startTrackingStartsForegroundServiceOnce() {
        // The first call starts the service and returns true; later calls return false both before
        // and after the service is created.
        assertTrue(StepUpdateService.startTracking(context));
        // getNextStartedService returns the earliest start intent not yet read, here the one from
        // startTracking.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StepUpdateService.class.getName(), started.getComponent().getClassName());
        assertFalse(StepUpdateService.startTracking(context));

        StepUpdateService service = openSession(hoursAgo(0));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // onCreate puts the service in the foreground under notification id 2010, the id the
        // upload task later updates.
        assertEquals(2010, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(StepUpdateService.startTracking(context));
    }

    @Test
    public void stepDetectorEventsCountSteps() {
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        StepUpdateService service = openSession(hoursAgo(0), detector);
        // Delivers start id 1 with no flags before any sensor events arrive.
        controller.startCommand(0, 1);
        for (int i = 0; i < 3; i++) {
            // Each step-detector event here adds one stored row, so three events give three.
            service.onSensorChanged(SensorEventBuilder.newBuilder(detector, new float[] {1f}).build());
        }
        assertEquals(3, storedSteps());

        // UploadTask is an inner class, created on this service and run on the test thread.
        service.new UploadTask().run();
        Notification shown = shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2010);
        // With a session started just now, the upload only refreshes notification 2010 with the
        // running count of 3 and the service keeps running, unlike the four-hour-old session
        // below.
        assertEquals("마일리지 적립중 - 3 걸음", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void accelerometerSamplesCountStepsWithoutDetector() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        StepUpdateService service = openSession(hoursAgo(0), accelerometer);
        controller.startCommand(0, 1);
        // Acceleration magnitudes are about 9.8, 12.4, 9.8, 12.4, 9.8, 12.6 and 13.1; the last
        // sample keeps rising with no fall after the one at 700 ms.
        float[][] samples = {{0, 0, 9.8f}, {0, 3, 12f}, {0, 0, 9.8f}, {0, 3, 12f}, {0, 0, 9.8f}, {0, 4, 12f}, {0, 4, 12.5f}};
        long[] millis = {0, 100, 200, 300, 500, 700, 800};
        for (int i = 0; i < samples.length; i++) {
            // Timestamps are nanoseconds, so each millisecond value is multiplied by 1,000,000;
            // the rise at 300 ms comes only 200 ms after the step at 100 ms.
            service.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, samples[i])
                    .setTimestamp(millis[i] * 1_000_000L).build());
        }
        // Rises at 100 ms and 700 ms count; the one at 300 ms is too soon after a step.
        assertEquals(2, storedSteps());
    }

    @Test
    public void uploadSavesSessionAndHalfHourSlotsThenStops() {
        // A session started four hours ago with no sensors; steps go straight into the table
        // instead of through events.
        StepUpdateService service = openSession(hoursAgo(4));
        SQLiteDatabase db = new StepDatabase(context).getWritableDatabase();
        // Four steps on one day at 08:00, 08:10, 08:35 and 09:05, in yyyyMMddHHmmss form.
        for (String time : new String[] {"20261217080000", "20261217081000", "20261217083500", "20261217090500"}) {
            db.execSQL("INSERT INTO steps (time) VALUES (?)", new Object[] {time});
        }
        PreferenceStore.putString(PrefKey.END_LOCATION, "37.1,127.1");

        service.new UploadTask().run();

        // The session key joins the first and last step times with a comma.
        String key = "20261217080000,20261217090500";
        try (Cursor session = db.rawQuery("SELECT start_location, end_location FROM sessions WHERE session_key = ?",
                new String[] {key})) {
            assertTrue(session.moveToFirst());
            assertEquals("37.0,127.0", session.getString(0));
            assertEquals("37.1,127.1", session.getString(1));
        }
        try (Cursor slots = db.rawQuery("SELECT slot_start, step_count FROM half_hour_steps WHERE session_key = ?"
                + " ORDER BY slot_start", new String[] {key})) {
            // Slots start on the hour and half hour: 08:00 and 08:10 give the 08:00 slot 2, 08:35
            // gives 08:30 1, 09:05 gives 09:00 1, and a trailing 09:30 slot is stored with 0.
            String[][] expected = {{"20261217080000", "2"}, {"20261217083000", "1"}, {"20261217090000", "1"}, {"20261217093000", "0"}};
            // Checking the count first makes a missing or extra slot fail before the row-by-row
            // comparison.
            assertEquals(expected.length, slots.getCount());
            for (String[] slot : expected) {
                slots.moveToNext();
                assertEquals(slot[0], slots.getString(0));
                assertEquals(slot[1], slots.getString(1));
            }
        }
        // After saving, the step table is emptied along with the session preferences.
        assertEquals(0, storedSteps());
        // With x as the fallback, these pass only when getString yields an empty string rather
        // than its fallback.
        assertEquals("", PreferenceStore.getString(PrefKey.START_DATETIME, "x"));
        assertEquals("", PreferenceStore.getString(PrefKey.START_LOCATION, "x"));
        assertEquals("", PreferenceStore.getString(PrefKey.SAVE_PAGE_STATE, "x"));
        // The upload task stops the service itself once the session is saved.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void emptyStartDateTimeStopsAtOnce() {
        // With an empty START_DATETIME the upload task stops the service at once without saving
        // anything.
        StepUpdateService service = openSession("");
        service.new UploadTask().run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopTrackingStoresEndLocation() {
        // The activity manager lists no running service yet, so stopTracking returns false.
        assertFalse(StepUpdateService.stopTracking(context));
        openSession(hoursAgo(0));
        // Lists StepUpdateService as running so the second stopTracking call finds it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, StepUpdateService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // Fine location permission plus a simulated GPS location give the service 37.5, 127.25 as
        // its end position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.25);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // Returns true and asks for the service to stop, which the application shadow records as
        // the next stopped service.
        assertTrue(StepUpdateService.stopTracking(context));
        assertEquals(StepUpdateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The test destroys the service itself and clears the field so the @After method does not
        // destroy it again; END_LOCATION is read only after this.
        controller.destroy();
        controller = null;
        // Stored as latitude and longitude joined by a comma, the same form as START_LOCATION.
        assertEquals("37.5,127.25", PreferenceStore.getString(PrefKey.END_LOCATION, ""));
    }
}
