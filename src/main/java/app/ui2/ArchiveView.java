/*
 * Shows the archive of saved measurements as a screen: a search field, collapsible filters for
 * measurement type and recording-start period, folder groups of result cards and a bar for acting
 * on several measurements at once. Filter state lives in fields that are loaded from
 * SharedPreferences in the constructor and written back on changes. refresh() turns that state
 * into a TimeSpan, reads folders and metadata from the MeasurementStore, then groups, sorts and
 * redraws every result. Opening, sharing, deleting and bulk actions go to the ArchiveListener,
 * while folder creation and renaming or moving one measurement go straight to the store through
 * dialogs.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.ui2.ArchiveListener;
import app.ui2.SelectionState;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * A vertical layout whose child order is fixed by the constructor: search row, summary line,
 * filter panel, folder and selection buttons, selection bar, then results. Most handlers end in
 * refresh(), which rebuilds the results and the selection bar from scratch.
 */
public final class ArchiveView extends LinearLayout {
    public final MainActivity activity;
    /**
     * Supplies colors, font scale, dark mode and the SharedPreferences that persist the filters
     * and the closed folders.
     */
    public final AppPreferences settings;
    public final MeasurementStore store;
    /**
     * Material theme matching dark mode, used for inputs, spinners, buttons and the date picker,
     * while plain text views and rows are built on the activity.
     */
    public final ContextThemeWrapper themedContext;
    public final ArchiveListener listener;
    /**
     * Search text, persisted as archiveQuery; matched without regard to case against title, folder
     * and formatted start time.
     */
    public String query;
    /**
     * One of MEASUREMENT_TYPES after loading, because matchOption falls back to the first entry
     * for unknown stored labels.
     */
    public String typeFilter;
    /**
     * Selected PERIOD_OPTIONS label; it decides which branch of refresh() builds the time span.
     */
    public String periodFilter;
    /**
     * Day chosen for the custom range. The date picker stores it as local midnight, and refresh()
     * rounds it to midnight again in any case.
     */
    public long fromMillis;
    /**
     * Last day of the custom range, inclusive: refresh() moves the span end to the midnight after
     * this day.
     */
    public long untilMillis;
    /**
     * Count for the "Letzte …" period. refresh() accepts only 1 to 9999, and saveSelectionSettings
     * persists only values in that range.
     */
    public int relativeCount;
    public String relativeUnit;
    /**
     * Persisted as archiveFiltersExpanded, so the panel reopens in the same state.
     */
    public boolean filtersExpanded;
    public final Button filterToggleButton;
    public final TextView summaryLabel;
    public final LinearLayout filterPanel;
    public final LinearLayout relativePanel;
    public final LinearLayout customRangePanel;
    public final Button fromButton;
    public final Button untilButton;
    public final TextView rangeLabel;
    /**
     * When true, cards show check boxes instead of action buttons and the selection bar is
     * visible.
     */
    public boolean selectionMode;
    /**
     * visibleIds holds the selectable IDs from the last refresh, and selectedIds is trimmed to
     * them on every refresh.
     */
    public final SelectionState selection = new SelectionState();
    /**
     * While true, check box changes are ignored and the selection bar shows a processing text with
     * every button disabled.
     */
    public boolean selectionBusy;
    public final Button multiSelectButton;
    public final LinearLayout selectionBar;
    public final LinearLayout resultsContainer;
    /**
     * These labels serve as translation keys for Strings.translate, as values stored in
     * preferences and as the strings that matchesFilter and refresh compare against, so renaming
     * one breaks both saved settings and the comparisons.
     */
    public static final String[] MEASUREMENT_TYPES = {"Alle", "Echte Messungen", "Demo", "Unterbrochen", "Vom Gerät geladen"};
    /**
     * Index 0 means no time limit; refresh() and the filtered check compare against it.
     */
    public static final String[] PERIOD_OPTIONS = {"Alle Zeiträume", "Letzte …", "Eigener Zeitraum"};
    public static final String[] RELATIVE_UNITS = {"Stunden", "Tage", "Wochen", "Monate"};

    /**
     * Migrates old stored filters, loads the filter state, builds the views top to bottom,
     * attaches listeners and draws the first list.
     */
    public ArchiveView(MainActivity activity, AppPreferences settings, MeasurementStore store, ArchiveListener listener) {
        super(activity);
        this.activity = activity;
        this.settings = settings;
        this.store = store;
        this.listener = listener;
        themedContext = themedContext(activity, settings);
        setOrientation(VERTICAL);
        SharedPreferences prefs = settings.prefs;
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        // Convert period values saved by older filter versions.
        if (prefs.getInt("archiveFilterVersion", 0) < 4) {
            // An absent period defaults to the first option, which the final else keeps as it is.
            String oldPeriod = prefs.getString("archivePeriod", PERIOD_OPTIONS[0]);
            SharedPreferences.Editor editor = prefs.edit();
            // "Heute" becomes a custom range whose two ends are both today's midnight, which
            // refresh() then widens to that single day.
            if (oldPeriod.equals("Heute")) {
                editor.putString("archivePeriod", "Eigener Zeitraum")
                    .putLong("archiveFrom", startOfDayMillis(now, zone))
                    .putLong("archiveUntil", startOfDayMillis(now, zone));
            } else if (oldPeriod.matches("Letzte (3|12|24) Stunden")) {
                // The regex makes the second word numeric: "Letzte 12 Stunden" splits into
                // "Letzte", "12", "Stunden", so index 1 gives count 12.
                editor.putString("archivePeriod", "Letzte …")
                    .putInt("archiveRelativeCount", Integer.parseInt(oldPeriod.split(" ")[1]))
                    .putString("archiveRelativeUnit", "Stunden");
            } else if (oldPeriod.equals("Letzte 7 Tage")) {
                editor.putString("archivePeriod", "Letzte …")
                    .putInt("archiveRelativeCount", 7).putString("archiveRelativeUnit", "Tage");
            } else {
                // Any other value is kept only if it is a current option, otherwise it resets to
                // "Alle Zeiträume".
                editor.putString("archivePeriod", matchOption(oldPeriod, PERIOD_OPTIONS));
            }
            // The version goes into the same editor as the converted values, so the migration runs
            // only once. apply() updates the in-memory preferences at once, so the reads below
            // already see the converted values.
            editor.putInt("archiveFilterVersion", 4).apply();
        }
        query = prefs.getString("archiveQuery", "");
        // matchOption guards every stored label against values that are no longer among the
        // options.
        typeFilter = matchOption(prefs.getString("archiveFilter", MEASUREMENT_TYPES[0]), MEASUREMENT_TYPES);
        periodFilter = matchOption(prefs.getString("archivePeriod", PERIOD_OPTIONS[0]), PERIOD_OPTIONS);
        // Without a stored range both ends default to the current time, which refresh() turns into
        // today only.
        fromMillis = prefs.getLong("archiveFrom", System.currentTimeMillis());
        untilMillis = prefs.getLong("archiveUntil", System.currentTimeMillis());
        // Defaults to 1, the smallest count that refresh() accepts.
        relativeCount = prefs.getInt("archiveRelativeCount", 1);
        relativeUnit = matchOption(prefs.getString("archiveRelativeUnit", RELATIVE_UNITS[0]), RELATIVE_UNITS);
        filtersExpanded = prefs.getBoolean("archiveFiltersExpanded", false);

        LinearLayout searchRow = new LinearLayout(activity);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(searchRow, matchParentParams());
        EditText searchField = new EditText(themedContext);
        searchField.setSingleLine();
        searchField.setHint(Strings.translate("Archiv durchsuchen"));
        searchField.setContentDescription(Strings.translate("Archiv durchsuchen"));
        searchField.setTextColor(settings.getMonochromeColor());
        searchField.setHintTextColor(settings.getHighlightColor());
        searchField.setTextSize(16 * settings.getFontScale());
        searchField.setText(query);
        // Zero width with weight 1 lets the field take all space left beside the Filter button.
        searchRow.addView(searchField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Flips the panel, stores the new state and redraws, because visibility and the arrow
        // label are set only in refresh().
        filterToggleButton = addButton(searchRow, Strings.translate("Filter"),
            () -> {
                filtersExpanded = !filtersExpanded;
                settings.prefs.edit().putBoolean("archiveFiltersExpanded", filtersExpanded).apply();
                refresh();
            });
        // Replaces the match-parent params that addButton set, so the button takes only its own
        // width in the row.
        filterToggleButton.setLayoutParams(new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        filterToggleButton.setContentDescription(
            Strings.translate("Archivfilter ein- oder ausklappen"));

        // Filled by refresh() with the type, the period and a warning when the span is not
        // ascending.
        summaryLabel = addText(this, "", 13, false);
        summaryLabel.setContentDescription(Strings.translate("Aktive Archivfilter"));
        filterPanel = newColumn();
        addView(filterPanel, matchParentParams());
        addText(filterPanel, Strings.translate("Art der Messung"), 14, true);
        Spinner typeSpinner = addSpinner(filterPanel, MEASUREMENT_TYPES,
            typeFilter, Strings.translate("Art der Messung"));
        addText(filterPanel, Strings.translate("Zeitraum nach Aufnahmebeginn"), 14, true);
        Spinner periodSpinner = addSpinner(filterPanel, PERIOD_OPTIONS,
            periodFilter, Strings.translate("Zeitraum nach Aufnahmebeginn"));
        // Holds the count field and unit spinner; refresh() shows it only for "Letzte …".
        relativePanel = newColumn();
        filterPanel.addView(relativePanel, matchParentParams());
        LinearLayout relativeRow = new LinearLayout(activity);
        relativePanel.addView(relativeRow, matchParentParams());
        EditText countInput = new EditText(themedContext);
        countInput.setSingleLine();
        countInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        countInput.setText(String.valueOf(relativeCount));
        countInput.setContentDescription(Strings.translate("Anzahl im Zeitraum"));
        countInput.setTextColor(settings.getMonochromeColor());
        countInput.setTextSize(16 * settings.getFontScale());
        // Fixed 90 dp width; the unit spinner takes the rest of the row through its weight.
        relativeRow.addView(countInput,
            new LayoutParams(dp(90), LayoutParams.WRAP_CONTENT));
        Spinner unitSpinner = addSpinner(relativeRow,
            RELATIVE_UNITS, relativeUnit, Strings.translate("Einheit des Zeitraums"));
        unitSpinner.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Shown only for "Eigener Zeitraum"; its two buttons open the date picker for the start or
        // end day.
        customRangePanel = newColumn();
        filterPanel.addView(customRangePanel, matchParentParams());
        fromButton = addButton(customRangePanel, "", () -> showDatePicker(true));
        untilButton = addButton(customRangePanel, "", () -> showDatePicker(false));
        // Shows either the rule that recording start counts or an error about the range or the
        // count, chosen in refresh().
        rangeLabel = addText(filterPanel, "", 13, false);

        LinearLayout collectionRow = new LinearLayout(activity);
        addView(collectionRow, matchParentParams());
        // After a folder is created, a refresh is enough: refresh() adds a group for every stored
        // folder, and empty groups stay visible while no filter is active.
        addButton(collectionRow, Strings.translate("Ordner hinzufügen"),
            () -> showNewFolderDialog(activity, settings, store, folder -> refresh()))
            .setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Toggling selection mode in either direction starts with an empty selection.
        multiSelectButton = addButton(collectionRow, Strings.translate("Mehrere auswählen"),
            () -> {
                selectionMode = !selectionMode;
                selection.selectedIds.clear();
                refresh();
            });
        multiSelectButton.setLayoutParams(new LayoutParams(
            0, LayoutParams.WRAP_CONTENT, 1));
        selectionBar = newColumn();
        addView(selectionBar, matchParentParams());
        resultsContainer = newColumn();
        addView(resultsContainer, matchParentParams());

        // The watchers and dispatchers receive this view, so they are registered only after every
        // final field has been assigned. The closing refresh() draws the initial state.
        searchField.addTextChangedListener(new TextChangeWatcher(this, 0));
        typeSpinner.setOnItemSelectedListener(new ItemSelectedDispatcher(new TextFieldConsumer(this, 1), 1));
        periodSpinner.setOnItemSelectedListener(new ItemSelectedDispatcher(new TextFieldConsumer(this, 2), 1));
        unitSpinner.setOnItemSelectedListener(new ItemSelectedDispatcher(new TextFieldConsumer(this, 3), 1));
        countInput.addTextChangedListener(new TextWatcherDispatcher(this, countInput, 0));
        refresh();
    }

    /**
     * The items are copied into a new ArrayList, so the adapter does not hold the caller's list.
     * For example, Arrays.asList(options) stays a fixed-size view of the static array.
     */
    public static TranslatingAdapter makeAdapter(ContextThemeWrapper context, AppPreferences settings, List<String> items,
                                            boolean emphasized) {
        return new TranslatingAdapter(context, new ArrayList<>(items), emphasized, settings);
    }

    /**
     * Drops the time of day in the given zone. For example, 14:35:12.500 maps to 00:00:00.000 of
     * the same local day. This is used both in the migration and for the custom span ends.
     */
    public static long startOfDayMillis(long millis, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Dialog theme follows the dark-mode setting, like themedContext.
     */
    public static AlertDialog.Builder dialogBuilder(Activity activity, AppPreferences settings) {
        return new AlertDialog.Builder(activity, settings.isDarkMode()
            ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /**
     * Shows the exception message, translated by Strings.describeError, as a long toast.
     */
    public static void showError(Activity activity, Exception failure) {
        Toast.makeText(activity, Strings.describeError(failure.getMessage()), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns saved only on an exact match. Null or unknown input yields options[0], so options
     * must not be empty.
     */
    public static String matchOption(String saved, String[] options) {
        for (String option : options) if (option.equals(saved)) return saved;
        return options[0];
    }

    /**
     * A record passes when the span is ascending, its startedAt (0 when missing) lies in the
     * half-open range from startMs to endMs, the type rule holds and the search text is found.
     * "Alle" adds no type condition, because none of the four clauses names it.
     */
    public static boolean matchesFilter(JSONObject metadata, String query, String type, TimeSpan span) {
        long startedAt = metadata.optLong("startedAt");
        if (span.ascending && startedAt >= span.startMs && startedAt < span.endMs
                && (!type.equals("Demo") || metadata.optBoolean("demo"))
                && (!type.equals("Echte Messungen") || !metadata.optBoolean("demo"))
                && (!type.equals("Unterbrochen") || metadata.optBoolean("interrupted"))
                && (!type.equals("Vom Gerät geladen") || "device_memory".equals(metadata.optString("source")))) {
            // Lowercased title, folder and full start date-time, joined by spaces, must contain
            // the trimmed, lowercased query. An empty query matches every record, and "  Halle "
            // finds a title "Messung Halle".
            return (metadata.optString("title") + " " + metadata.optString("folder") + " "
                    + Strings.formatDateTime(metadata.optLong("startedAt"), true)).toLowerCase(Strings.current().locale)
                    .contains(query.toLowerCase(Strings.current().locale).trim());
        }
        return false;
    }

    /**
     * A count of 1 gives the singular; every other count, 0 included, gives the plural.
     */
    public static String measurementCountText(int count) {
        return count + Strings.translate(count == 1 ? " Messung" : " Messungen");
    }

    /**
     * Asks for a folder name and creates it in the store. onCreated gets the trimmed name.
     */
    public static void showNewFolderDialog(Activity activity, AppPreferences settings, MeasurementStore store,
                                           Consumer<String> onCreated) {
        EditText nameInput = new EditText(themedContext(activity, settings));
        nameInput.setSingleLine();
        nameInput.setHint(Strings.translate("Name des neuen Ordners"));
        nameInput.setTextColor(settings.getMonochromeColor());
        nameInput.setHintTextColor(settings.getHighlightColor());
        nameInput.setTextSize(16 * settings.getFontScale());
        nameInput.setContentDescription(Strings.translate("Name des neuen Ordners"));
        AlertDialog dialog = dialogBuilder(activity, settings).setTitle(Strings.translate("Neuer Projektordner"))
            .setView(nameInput).setNegativeButton(Strings.translate("Abbrechen"), null)
            .setPositiveButton(Strings.translate("Anlegen"), null).create();
        // The positive button is wired after showing so the dialog stays open on failure.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The name is trimmed before store.addFolder. Whether it is accepted is up to the
            // store, and any exception keeps the dialog open with a toast.
            String name = nameInput.getText().toString().trim();
            try {
                store.addFolder(name);
                // The callback runs before dismiss, so if it throws, the failure toast appears and
                // the dialog stays open.
                onCreated.accept(name);
                dialog.dismiss();
            } catch (Exception failure) {
                Toast.makeText(dialog.getContext(), Strings.describeError(failure.getMessage()),
                    Toast.LENGTH_LONG).show();
            }
        }));
        dialog.show();
    }

    /**
     * Edits one measurement's title and folder. onSaved runs only after the store update succeeds.
     */
    public static void showMoveDialog(Activity activity, AppPreferences settings, MeasurementStore store,
                                      JSONObject metadata, Runnable onSaved) {
        ContextThemeWrapper themed = themedContext(activity, settings);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(VERTICAL);
        // 20 dp in pixels for the side padding, with half of that at the top.
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        content.setPadding(padding, padding / 2, padding, 0);
        TextView titleLabel = new TextView(activity);
        titleLabel.setText(Strings.translate("Name der Messung"));
        titleLabel.setTextColor(settings.getMonochromeColor());
        titleLabel.setTextSize(15 * settings.getFontScale());
        content.addView(titleLabel, matchParentParams());
        EditText titleInput = new EditText(themed);
        titleInput.setSingleLine();
        titleInput.setText(metadata.optString("title"));
        titleInput.setContentDescription(Strings.translate("Name der Messung"));
        titleInput.setTextColor(settings.getMonochromeColor());
        titleInput.setTextSize(16 * settings.getFontScale());
        content.addView(titleInput, matchParentParams());
        TextView folderLabel = new TextView(activity);
        folderLabel.setText(Strings.translate("Kunde / Projektordner"));
        folderLabel.setTextColor(settings.getMonochromeColor());
        folderLabel.setTextSize(15 * settings.getFontScale());
        content.addView(folderLabel, matchParentParams());
        LinearLayout folderRow = new LinearLayout(activity);
        folderRow.setOrientation(HORIZONTAL);
        content.addView(folderRow, matchParentParams());
        Spinner folderSpinner = new Spinner(themed);
        folderSpinner.setContentDescription(Strings.translate("Kunde / Projektordner"));
        folderSpinner.setMinimumHeight(Math.round(activity.getResources().getDisplayMetrics().density * 48));
        folderRow.addView(folderSpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ArrayList<String> folders = new ArrayList<>();
        // Rebuilds the folder list and spinner labels with the no-folder entry at index 0 and the
        // given folder present. It also serves as the new-folder callback, so a folder just
        // created is listed and selected.
        Consumer<String> reloadFolders = selectedFolder -> {
            folders.clear();
            try {
                folders.addAll(store.listFolders());
            } catch (Exception failure) {
                // On a listing failure the error is shown, and the list continues with only the
                // no-folder entry and the selected folder.
                showError(activity, failure);
            }
            // Moves an empty name from the store's list to the front, or adds it there; its label
            // is replaced below.
            folders.remove("");
            folders.add(0, "");
            // For example, if the current folder "Kunde A" is missing from the store, the list
            // becomes "", "Kunde A" and index 1 is selected. An empty folder selects index 0.
            if (!folders.contains(selectedFolder)) folders.add(selectedFolder);
            List<String> labels = new ArrayList<>(folders);
            labels.set(0, Strings.translate("Ohne Ordner"));
            folderSpinner.setAdapter(makeAdapter(themed, settings, labels, false));
            // The first entry stands for no folder. A folder that is not in the list is appended,
            // so the current folder is always the one selected.
            folderSpinner.setSelection(folders.indexOf(selectedFolder));
        };
        reloadFolders.accept(metadata.optString("folder"));
        Button addFolderButton = new Button(themed);
        addFolderButton.setText("+");
        addFolderButton.setAllCaps(false);
        addFolderButton.setTextSize(22);
        addFolderButton.setContentDescription(Strings.translate("Neuen Projektordner erstellen"));
        folderRow.addView(addFolderButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The new-folder dialog reloads this spinner with the created folder selected.
        addFolderButton.setOnClickListener(v -> showNewFolderDialog(activity, settings, store, reloadFolders));
        AlertDialog dialog = dialogBuilder(activity, settings).setTitle(Strings.translate("Messung einordnen"))
            .setView(content).setNegativeButton(Strings.translate("Abbrechen"), null)
            .setPositiveButton(Strings.translate("Speichern"), null).create();
        // Wired after showing, like the new-folder dialog, so that a failed save keeps the dialog
        // open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int position = folderSpinner.getSelectedItemPosition();
            // Falls back to no folder when the spinner has no valid position;
            // getSelectedItemPosition returns -1 when nothing is selected.
            String folder = position >= 0 && position < folders.size() ? folders.get(position) : "";
            try {
                // The dialog is dismissed before onSaved, so the refresh runs once it has closed.
                // On failure it stays open with a toast.
                store.updateMetadata(metadata.optString("id"), titleInput.getText().toString().trim(), folder);
                dialog.dismiss();
                onSaved.run();
            } catch (Exception failure) {
                showError(activity, failure);
            }
        }));
        dialog.show();
    }

    /**
     * No-action-bar Material theme matching dark mode, for widgets created outside a dialog.
     */
    public static ContextThemeWrapper themedContext(Activity activity, AppPreferences settings) {
        return new ContextThemeWrapper(activity, settings.isDarkMode()
            ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
    }

    public static LinearLayout.LayoutParams matchParentParams() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * All buttons share this styling and are appended with match-parent width; callers that place
     * buttons side by side replace the layout params afterwards. MeasurementUtils.styleButton runs
     * after the tint is set.
     */
    public final Button addButton(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(themedContext);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15 * settings.getFontScale());
        button.setTextColor(settings.getAccentColor());
        button.setMinHeight(dp(48));
        if (settings.isBold()) {
            button.setTypeface(null, Typeface.BOLD);
        }
        button.setBackgroundTintList(ColorStateList.valueOf(settings.getSurfaceColor()));
        MeasurementUtils.styleButton(button, settings);
        parent.addView(button, matchParentParams());
        button.setOnClickListener(v -> action.run());
        return button;
    }

    public final LinearLayout newColumn() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(VERTICAL);
        return column;
    }

    /**
     * Rounds to whole pixels; at density 2.0, 48 gives 96 and 7.5 gives 15.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * indexOf gives -1 if selected is not among the options; every caller passes a value already
     * normalized by matchOption.
     */
    public final Spinner addSpinner(LinearLayout parent, String[] options,
                                    String selected, String description) {
        Spinner spinner = new Spinner(themedContext);
        spinner.setAdapter(makeAdapter(
            themedContext, settings, Arrays.asList(options), true));
        spinner.setSelection(Arrays.asList(options).indexOf(selected));
        spinner.setContentDescription(description);
        spinner.setMinimumHeight(dp(48));
        parent.addView(spinner, matchParentParams());
        return spinner;
    }

    /**
     * Bold labels use the monochrome color and others the highlight color. Non-bold text is also
     * set bold when the bold setting is on. Vertical padding is 7 dp above and 6 dp below.
     */
    public final TextView addText(LinearLayout parent, String text, int size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(bold ? settings.getMonochromeColor() : settings.getHighlightColor());
        view.setTextSize(settings.getFontScale() * size);
        view.setTypeface(null, !bold && !settings.isBold() ? Typeface.NORMAL : Typeface.BOLD);
        view.setPadding(0, dp(7), 0, dp(6));
        parent.addView(view, matchParentParams());
        return view;
    }

    /**
     * Opens on the current start or end day. The chosen date is stored as local midnight, because
     * clear() zeroes every time field before the date is set.
     */
    public final void showDatePicker(boolean from) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(from ? fromMillis : untilMillis);
        DatePickerDialog dialog = new DatePickerDialog(themedContext,
            (picker, year, month, day) -> {
                Calendar selected = Calendar.getInstance(TimeZone.getDefault());
                selected.clear();
                selected.set(year, month, day);
                if (from) fromMillis = selected.getTimeInMillis();
                else untilMillis = selected.getTimeInMillis();
                // Saving also clears the selection, as every filter change does.
                saveSelectionSettings();
                refresh();
            },
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(Strings.translate(from ? "Startdatum" : "Enddatum einschließlich"));
        dialog.show();
    }

    /**
     * Persists every filter field and drops the current selection. An out-of-range count is not
     * written, so the last valid count stays stored while the field shows the invalid one.
     */
    public final void saveSelectionSettings() {
        selection.selectedIds.clear();
        SharedPreferences.Editor editor = settings.prefs.edit().putString("archiveQuery", query)
            .putString("archiveFilter", typeFilter).putString("archivePeriod", periodFilter)
            .putLong("archiveFrom", fromMillis).putLong("archiveUntil", untilMillis)
            .putString("archiveRelativeUnit", relativeUnit);
        if (relativeCount >= 1 && relativeCount <= 9999) {
            editor.putInt("archiveRelativeCount", relativeCount);
        }
        editor.apply();
    }

    /**
     * Sets panel visibility and labels, builds the TimeSpan for the period, then rebuilds groups,
     * the selection state and the result cards from the store. A store failure is shown in place
     * of the results.
     */
    public final void refresh() {
        boolean customPeriod = periodFilter.equals("Eigener Zeitraum");
        filterPanel.setVisibility(filtersExpanded ? VISIBLE : GONE);
        filterToggleButton.setText(Strings.translate(filtersExpanded ? "Filter ▴" : "Filter ▾"));
        customRangePanel.setVisibility(customPeriod ? VISIBLE : GONE);
        relativePanel.setVisibility(periodFilter.equals("Letzte …") ? VISIBLE : GONE);
        fromButton.setText(Strings.translate("Von: ") + Strings.formatDateTime(fromMillis, false));
        fromButton.setContentDescription(Strings.translate("Startdatum wählen"));
        untilButton.setText(Strings.translate("Bis einschließlich: ") + Strings.formatDateTime(untilMillis, false));
        untilButton.setContentDescription(Strings.translate("Enddatum wählen"));
        TimeSpan span;
        if (periodFilter.equals("Letzte …")) {
            long now = System.currentTimeMillis();
            TimeZone zone = TimeZone.getDefault();
            // An out-of-range count yields the span 0 to 0. No startedAt can be at least 0 and
            // below 0, so nothing matches, and the hint asks for a count from 1 to 9999.
            if (relativeCount < 1 || relativeCount > 9999) {
                span = new TimeSpan(0L, 0L);
            } else if (relativeUnit.equals("Stunden")) {
                // Hours are subtracted as milliseconds, so 5 hours gives now minus 18,000,000. The
                // end is now + 1, so a record started exactly now is still inside the half-open
                // range, and max(0, …) keeps the start from going negative.
                span = new TimeSpan(Math.max(0L, now - relativeCount * 3600000L), now + 1L);
            } else {
                // Days, weeks and months step back on the calendar in the default zone, not by
                // fixed milliseconds. For example, one month back from the 31st lands on the last
                // day of a shorter month.
                int calendarField = relativeUnit.equals("Tage") ? Calendar.DAY_OF_MONTH
                    : relativeUnit.equals("Wochen") ? Calendar.WEEK_OF_YEAR
                    : relativeUnit.equals("Monate") ? Calendar.MONTH : -1;
                // An unknown unit label gives the empty span, like an invalid count.
                if (calendarField < 0) {
                    span = new TimeSpan(0L, 0L);
                } else {
                    Calendar start = Calendar.getInstance(zone);
                    start.setTimeInMillis(now);
                    start.add(calendarField, -relativeCount);
                    span = new TimeSpan(Math.max(0L, start.getTimeInMillis()), now + 1L);
                }
            }
        } else {
            long now = System.currentTimeMillis();
            TimeZone zone = TimeZone.getDefault();
            if (periodFilter.equals("Heute")) {
                long start = startOfDayMillis(now, zone);
                Calendar end = Calendar.getInstance(zone);
                end.setTimeInMillis(startOfDayMillis(now, zone));
                end.add(Calendar.DAY_OF_MONTH, 1);
                span = new TimeSpan(start, end.getTimeInMillis());
            } else if (periodFilter.equals("Eigener Zeitraum")) {
                // Both custom ends are rounded to midnight and the end moves one day on, so the
                // end day is inclusive. The same day for both gives the range from that midnight
                // to the next.
                long start = startOfDayMillis(fromMillis, zone);
                Calendar end = Calendar.getInstance(zone);
                end.setTimeInMillis(startOfDayMillis(untilMillis, zone));
                end.add(Calendar.DAY_OF_MONTH, 1);
                span = new TimeSpan(start, end.getTimeInMillis());
            } else {
                long hours;
                if (periodFilter.equals("Letzte 3 Stunden")) {
                    hours = 3L;
                } else if (periodFilter.equals("Letzte 12 Stunden")) {
                    hours = 12L;
                } else if (periodFilter.equals("Letzte 24 Stunden")) {
                    hours = 24L;
                } else if (periodFilter.equals("Letzte 7 Tage")) {
                    hours = 168L;
                } else {
                    hours = 0L;
                }
                // Hours 0 covers "Alle Zeiträume": the span 0 to Long.MAX_VALUE admits every
                // non-negative start time.
                span = hours == 0L ? new TimeSpan(0L, Long.MAX_VALUE)
                    : new TimeSpan(Math.max(0L, now - hours * 3600000L), now + 1L);
            }
        }
        // Custom range shows both days, the relative period shows count and unit, and every other
        // period reads as all periods.
        String datesText = customPeriod
            ? Strings.formatDateTime(fromMillis, false) + Strings.translate(" bis ") + Strings.formatDateTime(untilMillis, false)
            : periodFilter.equals("Letzte …")
                ? Strings.translate("Letzte ") + relativeCount + " " + Strings.translate(relativeUnit)
                : Strings.translate("Alle Zeiträume");
        // For example, "Demo · Letzte 3 Stunden", with " · Zeitraum prüfen" added and the warning
        // color used when the span is not ascending.
        summaryLabel.setText(Strings.translate(typeFilter.equals("Alle") ? "Alle Messungen" : typeFilter)
            + " · " + datesText
            + (span.ascending ? "" : Strings.translate(" · Zeitraum prüfen")));
        summaryLabel.setTextColor(span.ascending
            ? settings.getHighlightColor() : settings.getHeaderColor());
        // The error text depends on the period: a custom range needs an end day on or after the
        // start day, and otherwise the count is out of range.
        rangeLabel.setText(span.ascending
            ? Strings.translate("Es zählt der Beginn der Aufnahme. Enddatum einschließlich.")
            : Strings.translate(customPeriod
                ? "Das Enddatum muss am oder nach dem Startdatum liegen."
                : "Bitte eine Anzahl von 1 bis 9999 eingeben."));
        rangeLabel.setTextColor(span.ascending
            ? settings.getHighlightColor() : settings.getHeaderColor());
        // Results are rebuilt completely on every call, including the folder headers and their
        // click handlers.
        resultsContainer.removeAllViews();

        try {
            // Folders sort without regard to case, and names that differ only in case share one
            // group. The empty no-folder key sorts first.
            Map<String, List<JSONObject>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Seeding every stored folder lets empty folders appear while no filter is active.
            for (String folder : store.listFolders()) groups.put(folder, new ArrayList<>());
            for (JSONObject metadata : store.listAllMetadata()) {
                if (matchesFilter(metadata, query, typeFilter, span)) {
                    // A record whose folder is not in the store's list still gets its own group.
                    groups.computeIfAbsent(metadata.optString("folder"), k -> new ArrayList<>()).add(metadata);
                }
            }
            // Copied because the header click handlers below edit the set, and the set returned by
            // getStringSet must not be modified.
            Set<String> closedFolders = new HashSet<>(settings.prefs.getStringSet(
                "closedFolders", Collections.emptySet()));
            // While any filter is active, folders without matches are left out.
            boolean filtered = !query.trim().isEmpty()
                || !typeFilter.equals("Alle") || !periodFilter.equals(PERIOD_OPTIONS[0]);
            // Only measurements in open folders that are not busy can be selected.
            List<String> selectableIds = new ArrayList<>();
            for (Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
                // Newest recording first within each folder.
                entry.getValue().sort(Comparator
                    .comparingLong((JSONObject item) -> item.optLong("startedAt"))
                    .reversed());
                if (!closedFolders.contains(entry.getKey())) {
                    for (JSONObject metadata : entry.getValue()) {
                        if (!"recording".equals(metadata.optString("status"))
                                && !"importing".equals(metadata.optString("status"))) {
                            selectableIds.add(metadata.optString("id"));
                        }
                    }
                }
            }
            // visibleIds is replaced with the new selectable list and selectedIds is trimmed to
            // it. Measurements hidden by a filter, a closed folder or a recording or importing
            // status therefore drop out of the selection.
            selection.visibleIds.clear();
            selection.visibleIds.addAll(selectableIds);
            selection.selectedIds.retainAll(selection.visibleIds);
            // Runs before the cards are built, so the bar shows the trimmed counts.
            updateSelectionBar();
            int visibleMeasurementCount = 0;
            for (Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
                String folder = entry.getKey();
                List<JSONObject> measurements = entry.getValue();
                if (measurements.isEmpty() && filtered) continue;
                boolean closed = closedFolders.contains(folder);
                String folderName = (closed ? "▸ " : "▾ ")
                    + (folder.isEmpty() ? Strings.translate("Ohne Ordner") : folder)
                    + " (" + measurements.size() + ")";
                // A header such as "▾ Kunde A (3)". Clicking stores the folder as open or closed
                // and redraws.
                addButton(resultsContainer, folderName,
                    () -> {
                        // closed is captured when the header is built. Because refresh rebuilds
                        // every header, each click flips the state exactly once.
                        if (closed) closedFolders.remove(folder);
                        else closedFolders.add(folder);
                        settings.prefs.edit().putStringSet("closedFolders", closedFolders).apply();
                        refresh();
                    });
                // Closed folders count too, so the empty message appears only when no group holds
                // a match.
                visibleMeasurementCount += measurements.size();
                if (!closed) {
                    // In selection mode an open folder with selectable entries gets a button that
                    // adds all its selectable IDs to the selection.
                    if (selectionMode && !measurements.isEmpty()) {
                        List<String> folderIds = new ArrayList<>();
                        for (JSONObject metadata : measurements) {
                            if (!"recording".equals(metadata.optString("status"))
                                    && !"importing".equals(metadata.optString("status"))) {
                                folderIds.add(metadata.optString("id"));
                            }
                        }
                        if (!folderIds.isEmpty()) {
                            addButton(resultsContainer,
                                Strings.translate("Alle in „") + (folder.isEmpty() ? Strings.translate("Ohne Ordner") : folder)
                                    + "“ markieren (" + folderIds.size() + ")",
                                () -> { selection.selectedIds.addAll(folderIds); refresh(); });
                        }
                    }
                    for (JSONObject metadata : measurements) addEntry(metadata);
                }
            }
            if (visibleMeasurementCount == 0) {
                addText(resultsContainer, Strings.translate("Keine Messungen für diese Auswahl."), 15, false);
            }
        } catch (Exception failure) {
            // A store failure empties the selection, so the bar offers no actions on IDs that are
            // no longer shown, and an error line replaces the results.
            selection.selectedIds.clear();
            selection.visibleIds.clear();
            selection.visibleIds.addAll(Collections.emptyList());
            selection.selectedIds.retainAll(selection.visibleIds);
            updateSelectionBar();
            addText(resultsContainer, Strings.translate("Archiv: ").concat(Strings.describeError(failure.getMessage())),
                    15, false).setTextColor(settings.getHeaderColor());
        }
    }

    /**
     * Appends one card for a measurement: a title or check box, time, counts, status notes and,
     * outside selection mode, action buttons.
     */
    public final void addEntry(final JSONObject metadata) {
        LinearLayout item = newColumn();
        item.setPadding(dp(16), dp(12), dp(16), dp(14));
        GradientDrawable card = new GradientDrawable();
        card.setColor(settings.getOnAccentColor());
        String measurementId = metadata.optString("id");
        // Selected only counts in selection mode, so leftover IDs never highlight a card
        // otherwise.
        boolean selected = selectionMode && selection.selectedIds.contains(measurementId);
        card.setCornerRadius(dp(18));
        // Border is 3 dp in the accent color when selected, otherwise 2 dp in high contrast or 1
        // dp in the text color.
        card.setStroke(dp(selected ? 3 : (settings.isHighContrast() ? 2 : 1)),
            selected ? settings.getAccentColor() : settings.getTextColor());
        item.setBackground(card);
        LayoutParams layout = matchParentParams();
        layout.topMargin = dp(12);
        resultsContainer.addView(item, layout);

        if (selectionMode) {
            CheckBox selectBox = new CheckBox(themedContext);
            selectBox.setText(metadata.optString("title", Strings.translate("Messung")));
            selectBox.setTextColor(settings.getMonochromeColor());
            selectBox.setTextSize(18 * settings.getFontScale());
            selectBox.setMinHeight(dp(48));
            selectBox.setChecked(selected);
            selectBox.setContentDescription(
                Strings.translate("Messung auswählen: ") + metadata.optString("title", Strings.translate("Messung"))
                    + ", " + Strings.formatDateTime(metadata.optLong("startedAt"), true));
            // Disabled for recording or importing entries, the same rule refresh uses for
            // selectable IDs.
            selectBox.setEnabled(!"recording".equals(metadata.optString("status"))
                && !"importing".equals(metadata.optString("status")));
            item.addView(selectBox, matchParentParams());
            selectBox.setOnCheckedChangeListener((button, checked) -> {
                // Changes are ignored while a selection is being processed.
                if (selectionBusy) return;
                if (checked) selection.selectedIds.add(measurementId);
                else selection.selectedIds.remove(measurementId);
                // Only this card's border and the bar are updated, so a tap does not rebuild the
                // list.
                card.setStroke(dp(checked ? 3 : (settings.isHighContrast() ? 2 : 1)),
                    checked ? settings.getAccentColor() : settings.getTextColor());
                updateSelectionBar();
            });
        } else addText(item, metadata.optString("title", Strings.translate("Messung")), 20, true);
        // Device downloads show device time without a zone and an extra line with received and
        // announced value counts.
        boolean received = "device_memory".equals(metadata.optString("source"));
        addText(item, received
            ? Strings.translate("Vom Gerät geladen") + " · " + Strings.formatDeviceTime(metadata.optLong("startedAt"))
                + " (" + Strings.translate("Gerätezeit ohne Zeitzone") + ")"
            : Strings.formatDateTime(metadata.optLong("startedAt"), true), 13, false);
        // Before translation, this reads for example "DEMO · 120 Werte · 3 Ereignisse".
        String count = (metadata.optBoolean("demo") ? "DEMO · " : "")
            + metadata.optInt("pointCount") + Strings.translate(" Werte · ")
            + metadata.optInt("markerCount") + Strings.translate(" Ereignisse");
        addText(item, count, 13, true);
        if (received) {
            addText(item, Strings.translate("Empfangene / angekündigte Werte") + ": "
                + metadata.optLong("pointCount") + " / "
                + metadata.optLong("expectedPointCount"), 13, false);
        }
        // The interruption note depends on the source: an incomplete device download or a
        // recording restored after an interruption.
        if (metadata.optBoolean("interrupted")) {
            addText(item, Strings.translate(received ? "Gerätedownload unvollständig"
                    : "Nach Unterbrechung wiederhergestellt"), 13, false)
                .setTextColor(settings.getHeaderColor());
        }
        if ("recording".equals(metadata.optString("status"))) {
            addText(item, Strings.translate("Aufnahme läuft. Nach dem Beenden auswählbar."), 13, false);
        }
        // An importing entry ends here without action buttons, in either mode.
        if ("importing".equals(metadata.optString("status"))) {
            addText(item, Strings.translate("Speicherdownload läuft. Bitte den Abschluss abwarten."), 13, false);
            return;
        }
        // In selection mode actions go through the selection bar instead.
        if (selectionMode) return;
        addButton(item, Strings.translate("Messung öffnen"), () -> listener.openReport(measurementId));
        addButton(item, Strings.translate("Einordnen"),
            () -> showMoveDialog(activity, settings, store, metadata, this::refresh));
        addButton(item, Strings.translate("Dateien öffnen / teilen"), () -> listener.shareBundle(measurementId));
        addButton(item, Strings.translate("Löschen"), () -> listener.confirmDelete(metadata, measurementId));
    }

    /**
     * Rebuilds the bar from scratch. It reads the selection counts, so refresh() calls it after
     * updating visibleIds, and check box changes call it directly.
     */
    public final void updateSelectionBar() {
        multiSelectButton.setText(Strings.translate(selectionMode ? "Auswahl beenden" : "Mehrere auswählen"));
        multiSelectButton.setEnabled(!selectionBusy);
        selectionBar.removeAllViews();
        selectionBar.setVisibility(selectionMode ? VISIBLE : GONE);
        if (selectionMode) {
            addText(selectionBar, selectionBusy ? Strings.translate("Auswahl wird verarbeitet …")
                : measurementCountText(selection.selectedIds.size()).concat(Strings.translate(" ausgewählt")),
                16, true);
            addText(selectionBar, Strings.translate(
                "Nur aufgeklappte Ordner und aktuelle Suchergebnisse. Filterwechsel hebt die Auswahl auf."), 12,
                false);
            LinearLayout pickRow = new LinearLayout(activity);
            selectionBar.addView(pickRow, matchParentParams());
            View selectAllButton = addButton(pickRow,
                Strings.translate("Alle sichtbaren (") + selection.visibleIds.size() + ")",
                () -> { selection.selectedIds.addAll(selection.visibleIds); refresh(); });
            selectAllButton.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            selectAllButton.setEnabled(!selectionBusy && selection.visibleIds.size() > 0);
            View clearButton = addButton(pickRow, Strings.translate("Auswahl aufheben"),
                () -> { selection.selectedIds.clear(); refresh(); });
            clearButton.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            clearButton.setEnabled(!selectionBusy && selection.selectedIds.size() > 0);
            Button[] actionButtons = new Button[3];
            LinearLayout actionRow = new LinearLayout(activity);
            selectionBar.addView(actionRow, matchParentParams());
            actionButtons[0] = addButton(actionRow, Strings.translate("Einordnen"),
                () -> listener.moveMeasurements(new ArrayList<>(selection.selectedIds)));
            actionButtons[1] = addButton(actionRow, Strings.translate("Teilen"),
                () -> listener.shareMeasurements(new ArrayList<>(selection.selectedIds)));
            actionButtons[2] = addButton(actionRow, Strings.translate("Löschen"),
                () -> listener.deleteMeasurements(new ArrayList<>(selection.selectedIds)));
            actionButtons[2].setTextColor(settings.getHeaderColor());
            for (Button actionButton : actionButtons) {
                actionButton.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                // Actions need at least one selected measurement and no processing in progress.
                actionButton.setEnabled(!selectionBusy && selection.selectedIds.size() > 0);
                // Spoken label combines the count text with the lowercased button text, for
                // example the count of two followed by the move label.
                actionButton.setContentDescription(measurementCountText(selection.selectedIds.size()) + " "
                    + actionButton.getText().toString().toLowerCase(Strings.current().locale));
            }
        }
    }
}
