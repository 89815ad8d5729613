package app.ui2;

/**
 * Result of MeasurementUtils.evaluateAlarm: the new state and an event code (0 no change, 1 alarm
 * raised, 2 acknowledged, 3 alarm ended).
 */
public final class ThresholdResult {
    public final SearchCriteria state;
    public final int code;

    public ThresholdResult(SearchCriteria state, int code) {
        this.state = state;
        this.code = code;
    }
}
