package kr.or.valvivel.watc.database;

/**
 * One recorded step. Its time is a 14-digit yyyyMMddHHmmss string.
 */
public class StepRecord {
    private final String time;

    public StepRecord(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }
}
