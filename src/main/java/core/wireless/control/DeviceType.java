package core.wireless.control;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The device whose update was started, saved so an interrupted update can be resumed. NONE means
 * nothing is saved.
 */
public enum DeviceType {
    MANIFOLD,
    REMOTE,
    NONE;

    public static final String KEY = "key_update_device_type";

    public static void save(Context context, DeviceType type) {
        // apply() writes in the background, but load() in the same process sees the new value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, type.name()).apply();
    }

    public static DeviceType load(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, NONE.name()));
    }

    /**
     * After this, load() returns NONE.
     */
    public static void clear(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY).apply();
    }
}
