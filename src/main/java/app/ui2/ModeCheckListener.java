/*
 * Stores the picked radio option into the owner's draft mode, indexing ActionCodes.Modes.codes(3)
 * by offset, so checked id 601 selects element 1.
 */
package app.ui2;

import android.widget.RadioGroup;

public final class ModeCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final TrendSettingsView owner;

    public ModeCheckListener(TrendSettingsView owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Radio button ids start at 600.
        this.owner.draft.mode = ActionCodes.Modes.codes(3)[checkedId - 600];
    }
}
