/*
 * Drives two sliders according to mode. In mode 0, a user's drag becomes a manual pressure value
 * for the gauge calculator while the thumb moves. Any other mode saves a font scale when the drag
 * ends and then triggers a refresh. Mode 0 works in the currently selected unit and converts back
 * to bar before it applies the value.
 */
package app.ui2;

import android.widget.SeekBar;

import app.ui.ViewFactory;

public final class FontScaleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final Object owner;

    public FontScaleSeekBarListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    private final void ignoreProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    private final void ignoreStartTracking(SeekBar seekBar) {
    }

    private final void ignoreStopTracking(SeekBar seekBar) {
    }

    private final void ignoreTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0: {
                GaugeCalculatorView calculator = (GaugeCalculatorView) this.owner;
                // Progress changes made by code, a missing result or a non-empty sourceName leave
                // the value untouched.
                if (fromUser && calculator.hasResult && calculator.sourceName.isEmpty()) {
                    String unit = GaugeCalculatorView.selectedItemText(calculator.fromUnitSpinner);
                    double value = GaugeCalculatorView.toFiniteValue(PressureUnits.convertFromBar(calculator.rangeLow, unit));
                    double high = GaugeCalculatorView.toFiniteValue(PressureUnits.convertFromBar(calculator.rangeHigh, unit));
                    double step = PressureUnits.gridStep(value, high);
                    double span = high - value;
                    // Number of grid steps across the range, at least one.
                    int max = Math.max(1, (int) Math.min(1E06, Math.ceil(span / step - 1e-10)));
                    // Progress 0 keeps the low end, and max or more gives the high end exactly.
                    // E.g. progress 5 of 20 over 0 to 10 gives 2.5 before snapping.
                    if (progress > 0) {
                        if (progress >= max) {
                            value = high;
                        } else {
                            value = PressureUnits.snapToGrid((double) progress / max * span + value, value, high);
                        }
                    }
                    GaugeCalculatorView.applyManualBar(calculator, GaugeCalculatorView.toFiniteValue(PressureUnits.convertToBar(value, unit)));
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                break;
            default: {
                ViewFactory factory = (ViewFactory) this.owner;
                AppPreferences preferences = (AppPreferences) factory.second;
                // Each progress unit adds 0.05, so progress 6 gives 1.0. Progress 20 gives 1.7,
                // which the clamp lowers to 1.6.
                float scale = seekBar.getProgress() / 20.0F + 0.7F;
                preferences.prefs.edit().putFloat("fontScale", Math.max(0.7F, Math.min(1.6F, scale))).apply();
                ((RefreshCallback) factory.third).run();
                break;
            }
        }
    }
}
