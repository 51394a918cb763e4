/*
 * Timer callbacks for start, each tick, stop, and reset.
 */
package app.contracts;

public interface TimedListener {
    void onTimerStart();
    void onTimerTick();
    void onTimerStop();
    void onTimerReset();
}
