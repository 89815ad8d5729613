/*
 * Selection listener shared by two spinners: mode 0 handles a unit choice in ScaleReferenceEditor,
 * and any other mode handles a settings value. The untyped fields are cast differently per mode,
 * so each constructor call must pass objects that match its mode.
 */
package app.ui2;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.ui.ViewFactory;

import de.lanlerel.messen.MainActivity;

import java.util.List;

public final class SpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Object target;
    public final Object items;
    public final Object extra;
    public final Object host;

    public SpinnerListener(Object host, Object items, Object target, Object extra, int mode) {
        this.mode = mode;
        this.items = items;
        this.target = target;
        this.extra = extra;
        this.host = host;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        switch (this.mode) {
            case 0:
                onItemSelectedSecond(adapterView, position);
                return;
            default:
                onItemSelectedFirst(adapterView, position);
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
    private final void onItemSelectedFirst(AdapterView adapterView, int position) {
        String[] values = (String[]) this.items;
        String selected = values[position];
        String key = (String) this.target;
        ViewFactory binding = (ViewFactory) this.host;
        AppPreferences settings = (AppPreferences) binding.second;
        // For the language key, the current value comes from Strings.getLanguage rather than the
        // preferences.
        String current = key.equals("language")
                ? Strings.getLanguage()
                : settings.prefs.getString(key, (String) this.extra);
        // Selecting the value already in effect returns early, so nothing is written and nothing
        // is refreshed.
        if (selected.equals(current)) {
            return;
        }
        settings.setSetting(key, values[position]);
        // Below API 33 a language change recreates the activity instead of running the refresh
        // callback; other keys, and the language from API 33 on, run the refresh.
        if (key.equals("language") && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ((MainActivity) binding.first).recreate();
            return;
        }
        ((RefreshCallback) binding.third).run();
    }

    private final void ignoreSecond(AdapterView adapterView) {
    }

    /**
     * Here items is the unit list, target is the editor, extra is the unit Spinner and host is the
     * FormBuilder.
     */
    private final void onItemSelectedSecond(AdapterView adapterView, int position) {
        List values = (List) this.items;
        String selectedUnit = (String) values.get(position);
        ScaleReferenceEditor editor = (ScaleReferenceEditor) this.target;
        if (selectedUnit.equals(editor.unit)) {
            return;
        }
        // Both scale ends are parsed before the unit changes, so if parsing fails, the old unit
        // stays, the spinner is moved back to it and the error is shown.
        try {
            double start = editor.parseScale(editor.startInput, editor.scaleStartText, editor.scaleStart);
            double end = editor.parseScale(editor.endInput, editor.scaleEndText, editor.scaleEnd);
            editor.unit = selectedUnit;
            editor.setReference(start, end);
        } catch (Exception e) {
            ((Spinner) this.extra).setSelection(values.indexOf(editor.unit));
            ((FormBuilder) this.host).showError(e);
        }
    }
}
