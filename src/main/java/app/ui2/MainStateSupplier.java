/*
 * Reports, each time it is polled, whether the main activity's recorder is recording, reading the
 * recorder field afresh on every call.
 */
package app.ui2;

import de.lanlerel.messen.MainActivity;

import java.util.function.BooleanSupplier;

public final class MainStateSupplier implements BooleanSupplier {
    public final MainActivity activity;

    public MainStateSupplier(MainActivity activity) {
        this.activity = activity;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        return this.activity.recorder.isRecording();
    }
}
