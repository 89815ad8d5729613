package app.ui2;

/**
 * Running this has no effect beyond the field read below.
 */
public final class IdleTask implements Runnable {

    @Override
    public final void run() {
        // Greift nur auf das Feld zu; das initialisiert ScheduleView.
        int value = ScheduleView.RESERVED;
    }
}
