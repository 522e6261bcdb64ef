/*
 * Keeps the troubleshoot screen's views in final fields and can also build itself from an inflated
 * root. The bind method looks up all four views first and checks them afterwards, so one call
 * either returns a complete binding or throws. The constructor, by contrast, takes its views as
 * given and checks nothing.
 */
package core.wireless.control.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garrivel.wirelessair.R;

/**
 * Binding for fragment_troubleshoot.
 */
public final class TroubleshootBinding {

    public final ConstraintLayout rootView;
    public final Button troubleshootEmail;
    public final TextView troubleshootHeader;
    public final RecyclerView troubleshootList;
    public final Button troubleshootUsageData;

    public TroubleshootBinding(ConstraintLayout rootView, Button troubleshootEmail,
                               TextView troubleshootHeader, RecyclerView troubleshootList,
                               Button troubleshootUsageData) {
        this.rootView = rootView;
        this.troubleshootEmail = troubleshootEmail;
        this.troubleshootHeader = troubleshootHeader;
        this.troubleshootList = troubleshootList;
        this.troubleshootUsageData = troubleshootUsageData;
    }

    /**
     * findViewById searches the root and all its descendants. A null rootView fails at the first
     * lookup, before any check is reached.
     */
    public static TroubleshootBinding bind(View rootView) {
        String missingId;
        Button troubleshootEmail = rootView.findViewById(R.id.troubleshoot_email);
        TextView troubleshootHeader = rootView.findViewById(R.id.troubleshoot_header);
        RecyclerView troubleshootList = rootView.findViewById(R.id.troubleshoot_list);
        Button troubleshootUsageData = rootView.findViewById(R.id.troubleshoot_usage_data);
        // The checks run in field order and stop at the first miss, so the message names only one
        // view: with both the email button and the list missing, it says troubleshootEmail.
        if (troubleshootEmail == null) {
            missingId = "troubleshootEmail";
        } else if (troubleshootHeader == null) {
            missingId = "troubleshootHeader";
        } else if (troubleshootList == null) {
            missingId = "troubleshootList";
        } else if (troubleshootUsageData == null) {
            missingId = "troubleshootUsageData";
        } else {
            // The cast throws ClassCastException if the root is not a ConstraintLayout, even when
            // all four views were found.
            return new TroubleshootBinding((ConstraintLayout) rootView, troubleshootEmail,
                    troubleshootHeader, troubleshootList, troubleshootUsageData);
        }
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
