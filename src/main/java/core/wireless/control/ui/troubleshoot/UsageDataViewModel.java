/*
 * Holds the usage entries for the screen to observe; a failed read is only logged, so the last
 * posted list stays as it was.
 */
package core.wireless.control.ui.troubleshoot;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import core.wireless.control.UsageMetric;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class UsageDataViewModel extends ViewModel {
    /** One value per usage metric, in the order of UsageMetric. */
    public final MutableLiveData<List<Map.Entry<UsageMetric, Integer>>> usage = new MutableLiveData<>();

    public void onUsageError(Throwable error) {
        Timber.w(error, "Reading the usage data failed");
    }
}
