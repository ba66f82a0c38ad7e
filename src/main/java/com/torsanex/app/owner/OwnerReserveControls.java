/*
 * Adds a mode picker for the owner to a caller's layout: a title and three radio choices mapping
 * to AUTO, AWG_ONLY and NAIVE_ONLY, preselected from the saved mode. A real change saves the new
 * mode, queues a reserve prefetch unless AWG_ONLY was chosen, and then runs the caller's callback.
 */
package com.torsanex.app.owner;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsanex.app.R;

/** Owner-only mode controls. */
public final class OwnerReserveControls {
    private OwnerReserveControls() {}

    public static void attach(Context c, LinearLayout body, boolean owner,
                              boolean editable, Runnable changed) {
        // Non-owners get no controls at all.
        if (!owner) return;
        // 12 dp of vertical padding converted to pixels; at density 2.0 this is 24 px.
        int gap = Math.round(c.getResources().getDisplayMetrics().density * 12);
        LinearLayout block = new LinearLayout(c); block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, gap, 0, gap);
        TextView title = new TextView(c); title.setText("Тест резерва"); title.setTextSize(16);
        title.setTextColor(0xFFCCCCCC); block.addView(title);
        RadioGroup group = new RadioGroup(c); group.setOrientation(LinearLayout.VERTICAL);
        RadioButton auto = choice(c, "Авто с резервом"), awgOnly = choice(c, "Только AWG"),
                naiveOnly = choice(c, "Только Naive");
        group.addView(auto); group.addView(awgOnly); group.addView(naiveOnly); block.addView(group);
        body.addView(block);
        OwnerReservePolicy.Mode current = OwnerReservePreferences.selected(c);
        // Any mode other than the two restricted ones selects the auto choice.
        group.check(current == OwnerReservePolicy.Mode.AWG_ONLY ? awgOnly.getId() :
                current == OwnerReservePolicy.Mode.NAIVE_ONLY ? naiveOnly.getId() : auto.getId());
        // When not editable, the current choice is shown but cannot be changed.
        auto.setEnabled(editable); awgOnly.setEnabled(editable); naiveOnly.setEnabled(editable);
        // Registered after the initial check, so preselecting does not trigger a save.
        group.setOnCheckedChangeListener((g, id) -> {
            OwnerReservePolicy.Mode mode = id == awgOnly.getId() ? OwnerReservePolicy.Mode.AWG_ONLY
                    : id == naiveOnly.getId() ? OwnerReservePolicy.Mode.NAIVE_ONLY : OwnerReservePolicy.Mode.AUTO;
            // Returns without saving, prefetching or calling back when the choice already matches
            // the stored mode.
            if (mode == OwnerReservePreferences.selected(c)) return;
            OwnerReservePreferences.save(c, mode);
            if (mode != OwnerReservePolicy.Mode.AWG_ONLY) OwnerReserveBootstrap.prefetch(c);
            changed.run();
        });
    }

    /**
     * Each button gets a generated view id, which the listener compares against, and a 52 dp
     * minimum height.
     */
    private static RadioButton choice(Context c, String text) {
        RadioButton button = new RadioButton(c); button.setId(View.generateViewId());
        button.setText(text); button.setTextSize(16); button.setTextColor(0xFFE6ECEF);
        button.setTypeface(c.getResources().getFont(R.font.manrope));
        button.setMinHeight(Math.round(c.getResources().getDisplayMetrics().density * 52));
        return button;
    }
}
