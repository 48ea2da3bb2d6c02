/*
 * Contract for an activity's sound: toggling, playing resources, preparing and releasing players.
 */
package com.rennenix.app.activity;

import android.content.Context;

public interface SoundActivity {
    void setSoundEnabled(boolean enabled);

    boolean isSoundEnabled();

    void onPlaySound(int resId);

    void onPreparePlayer(Context context);

    void onReleasePlayer();
}
