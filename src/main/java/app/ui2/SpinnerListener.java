package app.ui2;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.ui.ViewFactory;

import de.lanlerel.messen.MainActivity;

import java.util.List;

/**
 * One listener serves two spinners. Mode 0 handles the unit spinner of a ScaleReferenceEditor; any
 * other mode handles a settings spinner. The constructor takes host, items, target, extra and mode
 * in that order, and each handler casts the Object fields to what its mode expects.
 */
public final class SpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Object target;
    public final Object items;
    public final Object extra;
    public final Object host;

    public SpinnerListener(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.mode = i;
        this.items = obj2;
        this.target = obj3;
        this.extra = obj4;
        this.host = obj;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        switch (this.mode) {
            case 0:
                onItemSelectedSecond(adapterView, i);
                return;
            default:
                onItemSelectedFirst(adapterView, i);
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
        // Keine Auswahl: in beiden Modi nichts zu tun.
    }

    private final void ignoreFirst(AdapterView adapterView) {
    }

    /**
     * Here items is the value array, target is the settings key, extra is the default value and
     * host is the ViewFactory.
     */
    private final void onItemSelectedFirst(AdapterView adapterView, int i) {
        String[] values = (String[]) this.items;
        String selected = values[i];
        String key = (String) this.target;
        ViewFactory binding = (ViewFactory) this.host;
        AppPreferences settings = (AppPreferences) binding.second;
        // The language setting is compared with Strings.getLanguage(), not with the stored config
        // value.
        String current = key.equals("language")
                ? Strings.getLanguage()
                : settings.prefs.getString(key, (String) this.extra);
        // Selecting the current value again writes nothing and triggers no refresh.
        if (selected.equals(current)) {
            return;
        }
        settings.setSetting(key, values[i]);
        // Below API 33 a language change recreates the activity instead of running the refresh
        // task.
        if (key.equals("language") && Build.VERSION.SDK_INT < 33) {
            ((MainActivity) binding.first).recreate();
            return;
        }
        ((RefreshCallback) binding.third).run();
    }

    private final void ignoreSecond(AdapterView adapterView) {
    }

    private final void onItemSelectedSecond(AdapterView adapterView, int i) {
        List values = (List) this.items;
        String valAtPosition = (String) values.get(i);
        ScaleReferenceEditor scaleReferenceEditor = (ScaleReferenceEditor) this.target;
        if (valAtPosition.equals(scaleReferenceEditor.unit)) {
            return;
        }
        try {
            // Both scale ends are parsed before the unit is assigned, so a parse failure leaves
            // the unit unchanged. In that case the spinner is set back to the old unit and the
            // error is shown.
            double cipDoubleValue = scaleReferenceEditor.parseScale(scaleReferenceEditor.startInput, scaleReferenceEditor.scaleStartText, scaleReferenceEditor.scaleStart);
            double cipDoubleValue2 = scaleReferenceEditor.parseScale(scaleReferenceEditor.endInput, scaleReferenceEditor.scaleEndText, scaleReferenceEditor.scaleEnd);
            scaleReferenceEditor.unit = valAtPosition;
            scaleReferenceEditor.setReference(cipDoubleValue, cipDoubleValue2);
        } catch (Exception e) {
            ((Spinner) this.extra).setSelection(values.indexOf(scaleReferenceEditor.unit));
            ((FormBuilder) this.host).showError(e);
        }
    }
}
