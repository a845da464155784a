/*
 * Builds a padded vertical dialog with one TextView per label. showInfo fills them, label first,
 * and can be called again to refresh the values.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hza.dhihz.R;

/** Shows the SD card values the camera reports, one labelled line each. */
public class SdCardInfoDialog extends Dialog {
    /**
     * This order must match showInfo's parameter order, because values are paired with labels by
     * index.
     */
    private static final int[] LABELS = {R.string.sd_total, R.string.sd_remain_life, R.string.sd_remain_wr, R.string.sd_smart_size};
    private final TextView[] lines = new TextView[LABELS.length];

    public SdCardInfoDialog(Context context) {
        super(context);
        setTitle(R.string.menu_memory_info);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp of padding, which is 32 px at density 2.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new TextView(context);
            layout.addView(lines[i]);
        }
        setContentView(layout);
    }

    public void showInfo(String total, String remainLife, String remainWrGB, String smartSize) {
        String[] values = {total, remainLife, remainWrGB, smartSize};
        // A null value shows as the text null after its label.
        for (int i = 0; i < lines.length; i++)
            lines[i].setText(getContext().getString(LABELS[i]) + ": " + values[i]);
    }
}
