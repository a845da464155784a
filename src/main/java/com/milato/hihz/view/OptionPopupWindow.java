/*
 * Lists a SettingsFragment.MenuItem's options in a dark, content-sized popup. A tapped row is
 * looked up in the same options list and handed to the listener set through
 * setOnOptionSelectedListener.
 */
package com.milato.hihz.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.milato.hihz.SettingsFragment;

/** A popup listing a settings row's options; a tap reports the option and closes the popup. */
public class OptionPopupWindow extends PopupWindow {
    public interface OnOptionSelectedListener {
        void onOptionSelected(String option);
    }

    private OnOptionSelectedListener listener;

    public OptionPopupWindow(Context context, final SettingsFragment.MenuItem item) {
        super(context);
        ListView list = new ListView(context);
        // The adapter and the click handler read the same item.options, so a row's position
        // indexes the right option.
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, item.options));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener set, a tap still closes the popup.
                if (listener != null)
                    listener.onOptionSelected(item.options.get(position));
                dismiss();
            }
        });
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the list take key input. With outside touch enabled and a background set,
        // a touch outside the window dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }
}
