/*
 * Array adapter that styles the closed spinner view and its drop-down rows the same way. When
 * translate is set it passes each shown text through Strings.i, and it lets rows wrap to four
 * lines.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class TranslatingAdapter extends ArrayAdapter {
    public final boolean translate;
    public final AppPreferences theme;

    public TranslatingAdapter(Context context, ArrayList items, boolean translate, AppPreferences theme) {
        super(context, android.R.layout.simple_spinner_dropdown_item, items);
        this.translate = translate;
        this.theme = theme;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        styleView(view);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        styleView(view);
        return view;
    }

    public void styleView(View view) {
        // The cast holds because simple_spinner_dropdown_item has a TextView root.
        TextView textView = (TextView) view;
        if (translate) {
            // Translation happens at display time on the text ArrayAdapter already bound, so the
            // backing list keeps the untranslated items and getItem returns them.
            String current = textView.getText().toString();
            String translated = Strings.i(current);
            textView.setText(translated);
        }
        textView.setTextSize(15 * theme.getFontScale());
        textView.setTextColor(theme.getMonochromeColor());
        textView.setSingleLine(false);
        textView.setMaxLines(4);
    }
}
