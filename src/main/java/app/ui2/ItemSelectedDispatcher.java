/*
 * Routes a spinner selection to one of five callback types chosen by kind. Values 0 to 3 select a
 * fixed type, and any other value falls to SensorVisibilityUpdater. A target of the wrong type
 * throws ClassCastException on the first selection.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import java.util.function.Consumer;

public final class ItemSelectedDispatcher implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public ItemSelectedDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0 -> ((RuleFormUpdater) target).run();
            // Passes the selected item's toString, so the adapter's items decide the text.
            case 1 -> ((Consumer<String>) target).accept(parent.getItemAtPosition(position).toString());
            case 2 -> ((UiTask) target).run();
            case 3 -> ((ItemSelectionHandler) target).accept(position);
            default -> ((SensorVisibilityUpdater) target).run();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
