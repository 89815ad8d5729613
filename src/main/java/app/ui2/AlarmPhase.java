package app.ui2;

/** Phase of an alarm state as shown in the AlarmPanel. */
public final class AlarmPhase {
    private AlarmPhase() {
    }

    public static final class Index {
        private Index() {
        }

        /** State modes 1 to 7 give the status indexes 0 to 6; any other mode gives no valid index. */
        public static int of(int mode) {
            return mode - 1;
        }
    }
}
