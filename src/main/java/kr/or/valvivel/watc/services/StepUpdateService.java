/*
 * Runs a foreground service that counts steps while a session is open, then closes the session and
 * stores its summary. onStartCommand registers for the hardware step detector. Without one, it
 * feeds accelerometer samples to a tracker that calls back onStepTick. Every step goes to the
 * StepDatabase and to an in-memory counter. A timer task runs every ten seconds: it refreshes the
 * notification and, once three whole hours have passed since START_DATETIME, saves the session and
 * its half-hour slots, clears the stored steps and preferences, and stops the service. Two static
 * flags make canStart refuse a start while one is pending or running.
 */
package kr.or.valvivel.watc.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.or.valvivel.watc.MainActivity;
import kr.or.valvivel.watc.R;
import kr.or.valvivel.watc.common.AppSettings;
import kr.or.valvivel.watc.common.AccelerometerTracker;
import kr.or.valvivel.watc.common.ServiceUtil;
import kr.or.valvivel.watc.common.StepListener;
import kr.or.valvivel.watc.database.StepDatabase;
import kr.or.valvivel.watc.database.StepRecord;
import kr.or.valvivel.watc.preferences.PreferenceStore;

public class StepUpdateService extends Service implements SensorEventListener, StepListener {
    /**
     * Set by startTracking before the service exists and cleared in onCreate and onDestroy, so
     * canStart also refuses during the gap before onCreate sets serviceRunning.
     */
    private static volatile boolean startPending;
    private static volatile boolean serviceRunning;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private SensorManager sensorManager;
    private Timer timer;
    private StepDatabase stepDatabase;
    private AccelerometerTracker accelerometerTracker;
    /**
     * Counts steps since this instance was created and is never reset here; the timer task only
     * reads it for the notification text.
     */
    private int stepCount;

    /**
     * Both step sources end here: the step detector through onSensorChanged and the accelerometer
     * path through onStepTick.
     */
    private void countStep() {
        stepDatabase.addStep();
        stepCount++;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started and stopped.
        return null;
    }

    public static boolean canStart(){
        return !startPending && !serviceRunning && !ServiceUtil.isServiceRunning(StepUpdateService.class);
    }

    public static boolean isServiceRunning(){
        return ServiceUtil.isServiceRunning(StepUpdateService.class);
    }

    /**
     * Called from onDestroy to record where the session ended.
     */
    private String fetchLocation(){
        LocationFetcher locationFetcher = new LocationFetcher(this);
        locationFetcher.requestLocation();
        return locationFetcher.getLocation();
    }

    @Override
    public void onStepTick(long eventTimeNano) {
        countStep();
    }

    class UploadTask extends TimerTask{
        @Override
        public void run() {
            // An empty START_DATETIME means no session is open, so the service stops. This guard also
            // keeps the parse below from ever seeing an empty START_DATETIME.
            if(PreferenceStore.getString(PreferenceStore.PrefKey.START_DATETIME, "").equals("")){
                StepUpdateService.this.stopSelf();
                return;
            }

            // When AppSettings is not initialized the notification update is skipped, but the
            // elapsed-time check below still runs.
            if(AppSettings.isInitialized()) {
                if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.display_steps_on_notification.name())
                        && notificationManager != null && notificationBuilder != null && stepCount > 0) {
                    notificationBuilder.setContentText(String.format("마일리지 적립중 - %s 걸음", stepCount));
                    notificationManager.notify(2010, notificationBuilder.build());
                }
            }

            // Current local time in the same 14-digit pattern used to parse START_DATETIME, so
            // both parse with one formatter.
            String endDate = LocalDateTime.now().toString("yyyyMMddHHmmss");
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMddHHmmss");
            // hoursBetween counts whole hours only; a start at 09:10:00 and a now of 12:09:59 give
            // 2, and 12:10:00 gives 3.
            Hours elapsed = Hours.hoursBetween(DateTime.parse(PreferenceStore.getString(PreferenceStore.PrefKey.START_DATETIME, ""), formatter), DateTime.parse(endDate, formatter));

            // Until three hours have passed, each tick only refreshes the notification.
            if(elapsed.getHours() < 3){
                return;
            }

            List<String> list = new ArrayList<>();
            // Holding the database's lock from the read to the clear keeps the steps that sensor
            // callbacks add meanwhile waiting until the clear, so none is cleared unsaved.
            synchronized (stepDatabase) {
                ArrayList<StepRecord> data = stepDatabase.getSteps();
                if (data.size() > 0) {
                    // Step times are 14-digit yyyyMMddHHmmss strings, so as longs their numeric
                    // order matches time order.
                    long start = Long.parseLong(data.get(0).getTime());
                    long end = Long.parseLong(data.get(data.size() - 1).getTime());

                    // The session is keyed by "firstTime,lastTime", and the same key ties the
                    // half-hour rows below to it.
                    stepDatabase.saveSession(
                        data.get(0).getTime() + "," + data.get(data.size() - 1).getTime(),
                        PreferenceStore.getString(PreferenceStore.PrefKey.START_LOCATION, ""),
                        PreferenceStore.getString(PreferenceStore.PrefKey.END_LOCATION, ""),
                        endDate
                    );

                    // Collect every 30-minute slot from the first to the last recorded step
                    list.add(data.get(0).getTime());
                    // Each pass adds 30 minutes and updates start, so the loop stops at the first
                    // slot at or past the last step. For steps from 10:00:00 to 10:50:00, the
                    // slots are 10:00:00, 10:30:00 and 11:00:00. A single step yields one slot.
                    DateTime next = DateTimeFormat.forPattern("yyyyMMddHHmmss").parseDateTime(data.get(0).getTime());
                    while(start < end){
                        next = next.plusMinutes(30);
                        start = Long.parseLong(next.toString("yyyyMMddHHmmss"));
                        list.add(next.toString("yyyyMMddHHmmss"));
                    }

                    if(list.size() > 0){
                        for(int i = 0; i < list.size(); i++){
                            // Each slot's count is the number of records StepDatabase returns for
                            // that slot start.
                            final ArrayList<StepRecord> halfHourData = stepDatabase.getHalfHourSteps(list.get(i));
                            stepDatabase.saveHalfHourSteps(data.get(0).getTime() + "," + data.get(data.size() - 1).getTime(), list.get(i), halfHourData.size());
                        }
                    }
                }

                // Clearing must come after the session and slots are saved, or the recorded steps are
                // lost. The emptied START_DATETIME is what makes the check at the top stop the service.
                stepDatabase.clearSteps();
                stepDatabase.resetData();
            }
            PreferenceStore.putString(PreferenceStore.PrefKey.START_DATETIME, "");
            PreferenceStore.putString(PreferenceStore.PrefKey.END_DATE, "");
            PreferenceStore.putString(PreferenceStore.PrefKey.START_LOCATION, "");
            PreferenceStore.putString(PreferenceStore.PrefKey.END_LOCATION, "");

            PreferenceStore.putString(PreferenceStore.PrefKey.SAVE_BUTTON_STATE, "");
            PreferenceStore.putString(PreferenceStore.PrefKey.SAVE_PAGE_STATE, "");
            PreferenceStore.putString(PreferenceStore.PrefKey.SAVE_TRANS_BUTTON_STATE, "");
            // Stopping leads to onDestroy, which unregisters the sensor listener and cancels this
            // timer.
            StepUpdateService.this.stopSelf();
        }
    }

    /**
     * Returns false without sending anything when canStart fails. startPending is set before the
     * request, so a second call before onCreate is refused.
     */
    public static boolean startTracking(Context context){
        if(!canStart()){
            return false;
        }

        startPending = true;
        Context applicationContext = context.getApplicationContext();
        ContextCompat.startForegroundService(applicationContext, new Intent(applicationContext, StepUpdateService.class));
        return true;
    }

    /**
     * Only the ServiceUtil check is used here, not the static flags; it returns false when the
     * service is not reported running.
     */
    public static boolean stopTracking(Context context){
        if(!isServiceRunning()){
            return false;
        }
        Context applicationContext = context.getApplicationContext();
        applicationContext.stopService(new Intent(applicationContext, StepUpdateService.class));
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelId = getString(R.string.default_notification_channel_id);
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);

        // The service enters the foreground at once with a bare notification. Id 2010 is reused
        // below and in the timer task, so each later notify replaces this same notification.
        startForeground(2010, notificationBuilder.build());
        serviceRunning = true;
        startPending = false;

        Intent clickIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent clickPIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, clickIntent, 0);

        Bitmap largeIcon =
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_large_notification);

        notificationBuilder.setContentTitle("광역알뜰교통카드");
        notificationBuilder.setContentText("마일리지 적립중");
        notificationBuilder.setSmallIcon(R.drawable.ic_small_white_notification);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setContentIntent(clickPIntent);

        // setColor is applied only from Lollipop up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            notificationBuilder.setColor(getResources().getColor(R.color.mainColor));
        }
        notificationManager.notify(2010, notificationBuilder.build());

        // onCreate runs before onStartCommand, so the database and sensor manager exist when
        // sensors are registered and the timer starts.
        stepDatabase = new StepDatabase(getApplicationContext());
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The end location is stored in preferences when the service is destroyed, which happens
        // after the timer task has cleared the session keys.
        String endLoc = fetchLocation();
        PreferenceStore.putString(PreferenceStore.PrefKey.END_LOCATION, endLoc);
        sensorManager.unregisterListener(this);
        if(timer != null){
            timer.cancel();
        }

        serviceRunning = false;
        startPending = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Other sensor types are ignored. accelerometerTracker is non-null only when
        // onStartCommand registered the accelerometer, and then only accelerometer events arrive.
        switch (event.sensor.getType()){
            case Sensor.TYPE_STEP_DETECTOR:
                countStep();
                break;

            case Sensor.TYPE_ACCELEROMETER:
                accelerometerTracker.update(event.timestamp, event.values[0], event.values[1], event.values[2]);
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // Prefer the hardware step detector; fall back to counting steps from the accelerometer
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        // When neither sensor exists, no listener is registered and no steps are counted, but the
        // timer still runs and can still close the session.
        if(sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }else{
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if(sensor != null){
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                // The tracker is kept across repeated start commands, so its state survives a
                // restart request.
                if(accelerometerTracker == null){
                    accelerometerTracker = new AccelerometerTracker();
                }
                accelerometerTracker.setStepListener(this);
            }
        }

        // Each start command cancels the earlier timer, so only one UploadTask schedule is active.
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first run is immediate and later runs come every 10 seconds on the Timer's own
        // thread, not the main thread.
        timer.schedule(new UploadTask(), 0, 10 * 1000);

        // If the process is killed, the system restarts the service and delivers the last intent
        // again, which re-registers sensors and restarts the timer.
        return START_REDELIVER_INTENT;
    }

}
