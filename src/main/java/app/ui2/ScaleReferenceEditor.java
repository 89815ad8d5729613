/*
 * Builds two labeled signed-decimal inputs for the start and end of a reference scale inside a
 * form row. The inputs show values in the config's unit, while the values are kept in bar.
 * setReference converts bar to that unit, formats with a comma separator and remembers the shown
 * text. parseScale returns the remembered bar value while a field still holds that text; otherwise
 * it parses the input and converts it back to bar. The constructor seeds both fields from the
 * config's range.
 */
package app.ui2;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

public final class ScaleReferenceEditor {
        public final TextView startLabel;
        public final EditText startInput;
        public final TextView endLabel;
        public final EditText endInput;
        public String unit;
        public String scaleStartText;
        public String scaleEndText;
        public double scaleStart;
        public double scaleEnd;

        public ScaleReferenceEditor(FormBuilder form, LinearLayout row, DifferenceConfig config) {
            startLabel = form.addLabel(row, "");
            startInput = new EditText(form.themedContext);
            startInput.setSingleLine();
            startInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
            row.addView(startInput);
            endLabel = form.addLabel(row, "");
            endInput = new EditText(form.themedContext);
            endInput.setSingleLine();
            endInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
            row.addView(endInput);
            unit = config.unit;
            // This must come after both inputs exist and unit is set, because setReference writes
            // into the inputs and converts with unit.
            setReference(config.rangeMinBar, config.rangeMaxBar);
        }

        public double parseScale(EditText input, String fallbackText, double fallback) {
            // Unchanged text keeps the exact value instead of the rounded display form.
            if (input.getText().toString().equals(fallbackText)) {
                return fallback;
            }
            // Trims and maps the Unicode minus to '-' and ',' to '.', so "−1,5" parses as -1.5.
            // Empty or other non-numeric text makes Double.parseDouble throw
            // NumberFormatException.
            String text = input.getText().toString().trim().replace('\u2212', '-').replace(',', '.');
            Double value = PressureUnits.convertToBar(Double.parseDouble(text), unit);
            // A null or non-finite converted value is sent to Failures.throwIllegalArgument
            // instead of being returned.
            if (value != null && Double.isFinite(value)) {
                return value;
            }
            Failures.throwIllegalArgument(Strings.translate("Bitte einen endlichen Skalenwert eingeben."));
            return 0.0;
        }

        public void setReference(double startBar, double endBar) {
            scaleStart = startBar;
            scaleEnd = endBar;
            // stripTrailingZeros and toPlainString avoid trailing zeros and exponent form: 2.0
            // becomes "2", 2.50 becomes "2,5", and 1.0E-7 becomes "0,0000001".
            scaleStartText =
                    BigDecimal.valueOf(PressureUnits.convertFromBar(startBar, unit).doubleValue())
                            .stripTrailingZeros()
                            .toPlainString()
                            .replace('.', ',');
            scaleEndText =
                    BigDecimal.valueOf(PressureUnits.convertFromBar(endBar, unit).doubleValue())
                            .stripTrailingZeros()
                            .toPlainString()
                            .replace('.', ',');
            startInput.setText(scaleStartText);
            endInput.setText(scaleEndText);
            startLabel.setText(Strings.translate("Bezugsskala Anfang (") + unit + ")");
            endLabel.setText(Strings.translate("Bezugsskala Ende (") + unit + ")");
            // Content descriptions are copied from the labels, so they must be set after the label
            // texts.
            startInput.setContentDescription(startLabel.getText());
            endInput.setContentDescription(endLabel.getText());
        }
    }
