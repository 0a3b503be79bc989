package kr.or.valvivel.watc.common;

/**
 * Finds steps in the accelerometer's stream: a step is the magnitude of acceleration rising
 * through a threshold above gravity, no sooner than a minimum time after the last step.
 */
public class AccelerometerTracker {
    private static final float STEP_THRESHOLD = 12.0f; // m/s², gravity is about 9.81
    private static final long MIN_STEP_INTERVAL_NS = 250_000_000L;

    private StepListener stepListener;
    private float lastMagnitude;
    private long lastStepTimeNs = -MIN_STEP_INTERVAL_NS;

    public void setStepListener(StepListener listener) {
        stepListener = listener;
    }

    public void update(long timeNs, float x, float y, float z) {
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        if (lastMagnitude < STEP_THRESHOLD && magnitude >= STEP_THRESHOLD
                && timeNs - lastStepTimeNs >= MIN_STEP_INTERVAL_NS) {
            lastStepTimeNs = timeNs;
            if (stepListener != null) {
                stepListener.onStepTick(timeNs);
            }
        }
        lastMagnitude = magnitude;
    }
}
