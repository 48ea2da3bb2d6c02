/*
 * Preloads a fixed set of raw sound resources into one SoundPool and plays them by resource id.
 * The constructor starts loading each resource and records the pool's sample id in a static map
 * keyed by resource id. playSound looks the id up there and plays it once at full volume, and
 * after releasePlayer the pool is null, so playSound does nothing.
 */
package com.rennenix.app.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.rennenix.app.R;

import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {

    private static final Map<Integer, Integer> sMappings = new HashMap<>();

    private static final int[] sIds = {
            R.raw.chponk, R.raw.click, R.raw.echk, R.raw.oi,
            R.raw.pyaum, R.raw.suction, R.raw.tpru, R.raw.yeah
    };

    private SoundPool mSoundPool;

    public SoundPlayer(Context context) {
        // At most two sounds play at the same time.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

        for (int id : sIds) {
            sMappings.put(id, mSoundPool.load(context, id, 1));
        }
    }

    public void playSound(int soundId) {
        if (isAvailable() && sMappings.containsKey(soundId)) {
            mSoundPool.play(sMappings.get(soundId), 1, 1, 0, 0, 1);
        }
    }

    public void releasePlayer() {
        if (isAvailable()) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    public boolean isAvailable() {
        return mSoundPool != null;
    }
}
