/*
 * Builds themed Android form widgets and dialogs for the main activity, using the dark-mode, text
 * colour and font-scale preferences. The constructor picks a dark or light Material theme once and
 * wraps the activity in it, so every label, input and spinner made afterwards uses that theme.
 * Dialog themes are read from the preferences on each call, so a dark-mode change after
 * construction reaches dialogs but not widgets. addEditText and addSpinner each add a label and
 * then their widget to the caller's layout, in that order. Errors are shown as a long toast built
 * from the exception message.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.util.List;

public final class FormBuilder {
    public final MainActivity activity;
    public final AppPreferences prefs;
    public final ContextThemeWrapper themedContext;
    public final SessionHub hub;
    public final ActionClickListener3 store;

    public FormBuilder(MainActivity activity, AppPreferences prefs, SessionHub hub, ActionClickListener3 store) {
        this.activity = activity;
        this.prefs = prefs;
        this.hub = hub;
        this.store = store;
        // The theme is read only here, so widgets built by this instance keep it even if the
        // preference changes later.
        int theme = prefs.isDarkMode()
                ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light;
        themedContext = new ContextThemeWrapper(activity, theme);
    }

    public AlertDialog.Builder createDialogBuilder() {
        int theme = prefs.isDarkMode()
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
        return new AlertDialog.Builder(activity, theme);
    }

    public TextView addLabel(LinearLayout parent, String text) {
        TextView label = new TextView(themedContext);
        label.setText(text);
        label.setTextColor(prefs.getTextColor());
        // The size is in scaled pixels, so a font scale of 1.5 gives 21 instead of 14.
        label.setTextSize(14f * prefs.getFontScale());
        label.setPadding(0, 12, 0, 4);
        parent.addView(label);
        return label;
    }

    public EditText addEditText(LinearLayout parent, String label, String text) {
        addLabel(parent, label);
        EditText input = new EditText(themedContext);
        input.setSingleLine();
        input.setText(text);
        // The label text doubles as the accessibility description, because the visible label is a
        // separate view.
        input.setContentDescription(label);
        parent.addView(input);
        return input;
    }

    public Spinner addSpinner(LinearLayout parent, String label, List<String> options, int selected) {
        addLabel(parent, label);
        Spinner spinner = new Spinner(themedContext);
        spinner.setContentDescription(label);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(themedContext,
                android.R.layout.simple_spinner_dropdown_item, options);
        spinner.setAdapter(adapter);
        // A negative index such as -1 for "no match" falls back to the first option instead of
        // failing.
        spinner.setSelection(Math.max(0, selected));
        parent.addView(spinner);
        return spinner;
    }

    public void showError(Exception exception) {
        Strings.userMessage(exception.getMessage());
        // The raw exception message is mapped through Strings.userMessage before the user sees it.
        String message = Strings.userMessage(exception.getMessage());
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

}
