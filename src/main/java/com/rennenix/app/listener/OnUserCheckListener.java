package com.rennenix.app.listener;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

/**
 * Hears only the user's own toggles of a compound button: a click, or a drag that ends in a new
 * state. A setChecked call from code is not reported.
 */
public abstract class OnUserCheckListener implements View.OnClickListener, View.OnTouchListener {

    public void attachTo(CompoundButton button) {
        button.setOnClickListener(this);
        button.setOnTouchListener(this);
    }

    public abstract void onChecked(boolean checked);

    @Override
    public void onClick(View view) {
        onChecked(((CompoundButton) view).isChecked());
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A tap toggles in the click that is posted after this check; a drag has already
            // toggled when the check runs.
            final boolean checked = ((CompoundButton) view).isChecked();
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (((CompoundButton) view).isChecked() != checked) {
                        onChecked(!checked);
                    }
                }
            });
        }
        return false;
    }
}
