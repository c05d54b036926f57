/*
 * Builds the home screen in code rather than from a layout: a vertical column with one button per
 * SCREENS entry, labelled from the matching TITLES entry, that opens the activity of that name in
 * this package.
 */
package com.mivorio.dev516013.app667950;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The home screen: one button per player screen, titled with that screen's title.
 */
public class DashboardActivity extends MivorioActivity {

    /**
     * SCREENS and TITLES are parallel arrays, entry i of one going with entry i of the other, so
     * they must keep the same length and order.
     */
    private static final String[] SCREENS = {"Audio194410", "Audio194412", "Audio194414"};
    private static final int[] TITLES = {
        R.string.Audio194410_activity_title, R.string.Audio194412_activity_title, R.string.Audio194414_activity_title
    };

    @Override
    protected void setContentView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < SCREENS.length; i++) {
            // For "Audio194410" this gives "com.mivorio.dev516013.app667950.Audio194410"; the name
            // is only resolved when the button is clicked.
            final String screen = DashboardActivity.class.getPackage().getName() + "." + SCREENS[i];
            Button button = new Button(this);
            button.setText(TITLES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent().setClassName(DashboardActivity.this, screen));
                }
            });
            layout.addView(button);
        }
        setContentView(layout);
    }
}
