/*
 * Keeps the usage data dialog's root and its list. bind finds the list under the given root and
 * fails at once if it is absent.
 */
package core.wireless.control.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garrivel.wirelessair.R;

/**
 * Binding for dialog_usage_data.
 */
public final class UsageDataBinding {

    public final ConstraintLayout rootView;
    public final RecyclerView usageList;

    public UsageDataBinding(ConstraintLayout rootView, RecyclerView usageList) {
        this.rootView = rootView;
        this.usageList = usageList;
    }

    public static UsageDataBinding bind(View rootView) {
        RecyclerView usageList = rootView.findViewById(R.id.usage_list);
        if (usageList == null) {
            throw new NullPointerException("Missing required view with ID: usageList");
        }
        // Reached only with the list found; the cast still throws ClassCastException if the root
        // is not a ConstraintLayout.
        return new UsageDataBinding((ConstraintLayout) rootView, usageList);
    }
}
