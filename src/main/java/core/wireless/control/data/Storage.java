package core.wireless.control.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/** The app's preferences, for code that has no Context at hand. */
public class Storage {
    /**
     * Null until init has run, so init must come before any code that reads it.
     */
    public static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
