/*
 * Builds a vertical panel of checkboxes for choosing which measurement points and difference
 * channels a recording uses. Rows come first from stored devices in trigger mode or connected
 * devices otherwise, then from differences, then from saved ids no longer found. Each row is
 * tagged and kept in checkBoxes by channel id. The "all" checkbox disables the rows through
 * updateChannelStates, and getSelectedChannels reads the choice, with null meaning all channels.
 */
package app.ui2;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanlerel.messen.SessionHub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MeasurementSelectionView extends LinearLayout {
  /**
   * Insertion order is kept, so getSelectedChannels returns ids in the order the rows were added.
   */
  public final LinkedHashMap<String, CheckBox> checkBoxes = new LinkedHashMap<>();
  public final CheckBox allChannelsCheckBox;

  public MeasurementSelectionView(Context context, AppPreferences profile, SessionHub hub,
                                  List<String> selectedIds, boolean triggerRecording) {
    super(context);
    setOrientation(VERTICAL);
    // Checkboxes use this dark or light Material themed context so their box matches the mode; the
    // plain text views use the given context.
    ContextThemeWrapper dialogContext = new ContextThemeWrapper(context,
        profile.isDarkMode() ? android.R.style.Theme_Material_NoActionBar
            : android.R.style.Theme_Material_Light_NoActionBar);
    TextView hint = new TextView(context);
    hint.setText(Strings.localize("Messpunkte für diese Aufnahme"));
    hint.setTextColor(profile.getTextColor());
    hint.setTextSize(16f * profile.getFontScale());
    addView(hint);

    allChannelsCheckBox = new CheckBox(dialogContext);
    allChannelsCheckBox.setText(Strings.localize("Alle verfügbaren Messpunkte"));
    allChannelsCheckBox.setTextColor(profile.getTextColor());
    // A null selection means all channels; e.g. a saved list ["A"] leaves this unchecked and only
    // row A checked.
    allChannelsCheckBox.setChecked(selectedIds == null);
    addView(allChannelsCheckBox);

    LinkedHashMap<String, String> channels = new LinkedHashMap<>();
    List<RuleConfig> sources = triggerRecording
        ? hub.deviceRepository.loadDevices()
        : hub.connectedDevices();
    for (RuleConfig spec : sources) {
      // Keys are device names, so two devices with the same name share one row and the later label
      // wins.
      channels.put(spec.name, spec.unit + " · " + SessionHub.stripColons(spec.pointId));
    }
    for (DifferenceConfig difference : hub.copyDifferences()) {
      // Outside trigger mode, differences that differenceFor does not return are skipped; in
      // trigger mode all stored differences are listed. A missing source shows a placeholder
      // instead of its unit.
      if (!triggerRecording && hub.differenceFor(difference.id) == null) continue;
      RuleConfig sourceA = hub.deviceRepository.findDevice(difference.sourceA);
      String unitA = sourceA == null ? Strings.localize("Quelle nicht verfügbar") : sourceA.unit;
      String minus = Strings.localize(" minus ");
      RuleConfig sourceB = hub.deviceRepository.findDevice(difference.sourceB);
      String unitB = sourceB == null ? Strings.localize("Quelle nicht verfügbar") : sourceB.unit;
      channels.put(difference.id,
          difference.name + " · " + unitA + minus + unitB);
    }
    if (selectedIds != null) {
      for (String selected : selectedIds) {
        // putIfAbsent only adds saved ids that no list produced, so they stay visible and can be
        // deselected, while existing labels are kept.
        channels.putIfAbsent(
            selected,
            Strings.localize("Gespeicherter Messpunkt derzeit nicht verfügbar"));
      }
    }
    for (Map.Entry<String, String> channel : channels.entrySet()) {
      SpannableString label = new SpannableString("● " + channel.getValue());
      // Only the bullet at index 0 takes the channel colour; the rest of the label keeps the
      // profile text colour.
      label.setSpan(
          new ForegroundColorSpan(hub.colorFor(channel.getKey())),
          0,
          1,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      CheckBox checkBox = new CheckBox(dialogContext);
      checkBox.setText(label);
      checkBox.setTextColor(profile.getTextColor());
      checkBox.setTextSize(14f * profile.getFontScale());
      checkBox.setChecked(selectedIds == null || selectedIds.contains(channel.getKey()));
      checkBox.setTag("record-channel-" + channel.getKey());
      addView(checkBox);
      checkBoxes.put(channel.getKey(), checkBox);
    }

    // The listener is attached after the rows exist and the states are applied once right away, so
    // an initial "all" state already disables the rows.
    allChannelsCheckBox.setOnCheckedChangeListener(new CheckChangeListener2(this, 2));
    updateChannelStates();

    TextView note = new TextView(context);
    note.setText(Strings.localize(triggerRecording
        ? "Auslöser und Aufnahmeauswahl sind unabhängig. Beim Scharfschalten wird die Auswahl festgehalten. Beim automatischen Start erscheint keine Rückfrage."
        : "Andere Geräte bleiben verbunden. Auch nur eine Differenz ist möglich; ihre beiden Quellen müssen weiterhin Messwerte liefern."));
    note.setTextColor(profile.getHighlightColor());
    note.setTextSize(13f * profile.getFontScale());
    addView(note);
  }

  /** Returns null when all channels are chosen, or after reporting an empty selection. */
  public final ArrayList<String> getSelectedChannels() {
    // With "all" checked the individual boxes are ignored, whatever their state.
    if (allChannelsCheckBox.isChecked()) return null;
    ArrayList<String> selected = new ArrayList<>();
    for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
      if (entry.getValue().isChecked()) selected.add(entry.getKey());
    }
    if (selected.isEmpty()) {
      Failures.throwIllegalArgument(
          Strings.localize("Bitte mindestens einen Messpunkt oder eine Differenz auswählen."));
      return null;
    }
    return selected;
  }

  public final void updateChannelStates() {
    for (CheckBox checkBox : checkBoxes.values()) {
      // With "all" checked every row is disabled and dimmed to alpha 0.65; unchecking restores
      // full opacity.
      checkBox.setEnabled(!allChannelsCheckBox.isChecked());
      checkBox.setAlpha(allChannelsCheckBox.isChecked() ? 0.65f : 1f);
    }
  }
}
