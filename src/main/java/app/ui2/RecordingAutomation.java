/*
 * Describes one recording automation with a random UUID id, a name, a source, mode, trigger, zone,
 * limits, timing and an optional point list. copy gives an independent instance with the same id.
 * validate checks the rules in a fixed order and reports only the first broken one through
 * Failures.throwIllegalArgument, and the return after each call ends the check there.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public final class RecordingAutomation {
    public String id = UUID.randomUUID().toString();

    public String name = "Neue Aufnahmeautomatik";

    public String source = "";

    public int mode = 1;

    public int trigger = 1;

    public RangePosition zone = RangePosition.ABOVE;

    public double lower = 0;

    public double upper = 10;

    public double resetDelta = 0;

    /**
     * validate accepts startMinute from 0 up to seven days (10080 minutes). windowStartMinute and
     * windowEndMinute must be a minute of the day, 0 to 1439.
     */
    public int startMinute = 60;

    /**
     * The default window runs from minute 480 to minute 540, 08:00 to 09:00.
     */
    public int windowStartMinute = 8 * 60;
    public int windowEndMinute = 9 * 60;

    public int intervalMinutes = 60;

    public int durationSeconds = 300;

    public boolean active;
    public ArrayList<String> points;

    public RecordingAutomation() {
    }

    /**
     * The copy keeps the same id but gets its own point list, so changing the copy's list leaves
     * this one as it is.
     */
    public RecordingAutomation copy() {
        RecordingAutomation copy = new RecordingAutomation();
        copy.id = this.id;
        copy.name = this.name;
        copy.source = this.source;
        copy.mode = this.mode;
        copy.trigger = this.trigger;
        copy.zone = this.zone;
        copy.lower = this.lower;
        copy.upper = this.upper;
        copy.resetDelta = this.resetDelta;
        copy.startMinute = this.startMinute;
        copy.windowStartMinute = this.windowStartMinute;
        copy.windowEndMinute = this.windowEndMinute;
        copy.intervalMinutes = this.intervalMinutes;
        copy.durationSeconds = this.durationSeconds;
        copy.active = this.active;
        copy.points = this.points == null ? null : new ArrayList<>(this.points);
        return copy;
    }

    public void validate() {
        // A mode or trigger of 0 counts as not chosen, and a name longer than 100 characters
        // fails.
        if (id == null || id.isBlank() || name == null || name.isBlank()
                || name.length() > 100 || mode == 0 || trigger == 0 || zone == null) {
            Failures.throwIllegalArgument("Name und Aufnahmeart angeben.");
            return;
        }

        // A missing point list is allowed; a given one must be non-empty, bounded and free of duplicates
        if (points != null && (points.isEmpty() || points.size() > 1000
                || points.stream().anyMatch(p -> p == null || p.isBlank())
                || new HashSet<>(points).size() != points.size())) {
            Failures.throwIllegalArgument("Gültige Messpunkte für die Aufnahme auswählen.");
            return;
        }

        // The bounds are inclusive: startMinute 10080 and durationSeconds 86400 still pass, while
        // an interval or duration of 0 fails.
        if (startMinute < 0 || startMinute > 24 * 60 * 7
                || intervalMinutes < 1 || intervalMinutes > 24 * 60 * 7
                || durationSeconds < 1 || durationSeconds > 86400) {
            Failures.throwIllegalArgument("Wartezeit höchstens sieben Tage, Dauer 1 Sekunde bis 24 Stunden.");
            return;
        }

        // In mode 3 a recording must end before the next one starts: an interval of 60 is 3600
        // seconds, so a duration of 3600 fails and 3599 passes.
        if (mode == 3 && durationSeconds >= intervalMinutes * 60L) {
            Failures.throwIllegalArgument("Die Aufnahmedauer muss kürzer als der Abstand sein.");
            return;
        }

        // Equal start and end minutes fail only in mode 2; other pairs of valid minutes pass,
        // including a start later than the end.
        if (windowStartMinute < 0 || windowStartMinute >= 24 * 60
                || windowEndMinute < 0 || windowEndMinute >= 24 * 60
                || mode == 2 && windowStartMinute == windowEndMinute) {
            Failures.throwIllegalArgument("Gültige, unterschiedliche Anfangs- und Endzeit wählen.");
            return;
        }

        if (!Double.isFinite(lower) || !Double.isFinite(upper)
                || !Double.isFinite(resetDelta) || resetDelta < 0) {
            Failures.throwIllegalArgument("Grenzen und Rücksetzabstand müssen gültige Zahlen sein.");
            return;
        }

        // The source checks run only in mode 4: a source named difference or starting with
        // difference. cannot use trigger 2.
        if (mode == 4) {
            if (("difference".equals(source) || source != null && source.startsWith("difference."))
                    && trigger == 2) {
                Failures.throwIllegalArgument("Die Differenz liefert Druck in bar, keine Temperatur.");
                return;
            }

            if (source == null || source.isBlank()) {
                Failures.throwIllegalArgument("Einen Messpunkt oder eine Differenz wählen.");
                return;
            }

            // The range check applies only to the OUTSIDE and INSIDE zones.
            if (zone != RangePosition.OUTSIDE && zone != RangePosition.INSIDE) {
                return;
            }

            // The reset distance, taken on both sides, must fit inside the range: lower 0 and
            // upper 10 allow only a resetDelta below 5.
            if (lower >= upper || resetDelta * 2.0 >= upper - lower) {
                Failures.throwIllegalArgument("Bereich und Rücksetzabstand passen nicht zusammen.");
            }
        }
    }
}
