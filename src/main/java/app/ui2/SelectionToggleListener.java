/*
 * Keeps an archive entry's checkbox, the shared selection set and the entry's border in step
 * whenever the box is toggled.
 */
package app.ui2;

import android.graphics.drawable.GradientDrawable;
import android.widget.CompoundButton;

import app.ui2.SelectionState;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Adds or removes an archive entry from the selection and updates its border.
 */
public final class SelectionToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final ArchiveView owner;
    public final String key;
    public final GradientDrawable background;

    public SelectionToggleListener(ArchiveView owner, String key, GradientDrawable background) {
        this.owner = owner;
        this.key = key;
        this.background = background;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AppPreferences settings = owner.settings;
        SelectionState selection = owner.selection;
        Set checkedSet = (LinkedHashSet) selection.selected;
        // A key is added only while it is still available; otherwise checking removes it, just as
        // unchecking does.
        if (checked && ((LinkedHashSet) selection.available).contains(key)) checkedSet.add(key);
        else checkedSet.remove(key);
        owner.updateSelectionBar();
        // Checked entries get a 3dp border in the accent colour. Unchecked entries get a 2dp
        // border under high contrast, or 1dp otherwise, in the text colour.
        int strokeWidth = owner.dp(checked ? 3 : settings.isHighContrast() ? 2 : 1);
        int strokeColor = checked ? settings.getAccentColor() : settings.getTextColor();
        background.setStroke(strokeWidth, strokeColor);
    }
}
