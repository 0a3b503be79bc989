/*
 * Receives each detected step with its event time in nanoseconds.
 */
package kr.or.valvivel.watc.common;

public interface StepListener {
    void onStepTick(long eventTimeNano);
}
