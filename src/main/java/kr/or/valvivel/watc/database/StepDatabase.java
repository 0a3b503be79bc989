/*
 * Stores steps and walking sessions in SQLite. The steps table has one row per step, timed to the
 * second. The sessions table is keyed by session key and holds the locations and end date, and a
 * third table holds per-session counts keyed by session and half-hour slot start. Steps are read
 * either all at once or for one half-hour window, in time then id order. Saves overwrite rows with
 * the same key, and the data methods are synchronized on the instance, so calls from several
 * threads run one at a time.
 */
package kr.or.valvivel.watc.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The steps of the open session, and the saved sessions with their half-hour slots.
 */
public class StepDatabase extends SQLiteOpenHelper {
    /**
     * Fixed-width digits make string order match time order, and the range query in
     * getHalfHourSteps relies on this.
     */
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    public StepDatabase(Context context) {
        super(context, "steps.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE steps (id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT NOT NULL)");
        db.execSQL("CREATE TABLE sessions (session_key TEXT PRIMARY KEY, start_location TEXT,"
                + " end_location TEXT, end_date TEXT)");
        db.execSQL("CREATE TABLE half_hour_steps (session_key TEXT NOT NULL, slot_start TEXT NOT NULL,"
                + " step_count INTEGER NOT NULL, PRIMARY KEY (session_key, slot_start))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void addStep() {
        ContentValues values = new ContentValues();
        // Steps within the same second share a time string and keep their insertion order through
        // the id sort.
        values.put("time", LocalDateTime.now().toString(TIME_FORMAT));
        getWritableDatabase().insert("steps", null, values);
    }

    public synchronized ArrayList<StepRecord> getSteps() {
        return querySteps(null, null);
    }

    /** The steps from slotStart to 30 minutes later, that end left out. */
    public synchronized ArrayList<StepRecord> getHalfHourSteps(String slotStart) {
        // slotStart must match TIME_FORMAT or parsing throws. A slot starting at 08:30:00 runs up
        // to but not including 09:00:00, so a step at 09:00:00 counts in the next slot.
        String slotEnd = DateTimeFormat.forPattern(TIME_FORMAT).parseDateTime(slotStart)
                .plusMinutes(30).toString(TIME_FORMAT);
        return querySteps("time >= ? AND time < ?", new String[] {slotStart, slotEnd});
    }

    private ArrayList<StepRecord> querySteps(String selection, String[] args) {
        ArrayList<StepRecord> steps = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("steps", new String[] {"time"}, selection, args,
                null, null, "time, id")) {
            while (cursor.moveToNext()) {
                steps.add(new StepRecord(cursor.getString(0)));
            }
        }
        return steps;
    }

    public synchronized void saveSession(String key, String startLocation, String endLocation, String endDate) {
        ContentValues values = new ContentValues();
        values.put("session_key", key);
        values.put("start_location", startLocation);
        values.put("end_location", endLocation);
        values.put("end_date", endDate);
        // CONFLICT_REPLACE makes saving a known session key overwrite its row.
        getWritableDatabase().insertWithOnConflict("sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void saveHalfHourSteps(String key, String slotStart, int count) {
        ContentValues values = new ContentValues();
        values.put("session_key", key);
        values.put("slot_start", slotStart);
        values.put("step_count", count);
        getWritableDatabase().insertWithOnConflict("half_hour_steps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void clearSteps() {
        // Deletes only the rows, so ids keep counting from where they were.
        getWritableDatabase().delete("steps", null, null);
    }

    /** Restarts the numbering of the steps table; saved sessions and slots stay. */
    public synchronized void resetData() {
        // The next id follows the largest remaining id, so numbering starts at 1 again only if the
        // steps table is empty.
        getWritableDatabase().delete("sqlite_sequence", "name = ?", new String[] {"steps"});
    }
}
