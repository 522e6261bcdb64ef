/*
 * Shows a list of ErrorInfo faults, one TextView row each, whose text is the string resource that
 * the fault's flag names. setItems replaces the whole list and redraws every row, so callers hand
 * in the complete current set each time.
 */
package core.wireless.control.ui.troubleshoot;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrivel.wirelessair.R;

import core.wireless.control.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

/** One row per active fault, described. */
public class TroubleshootAdapter extends RecyclerView.Adapter<TroubleshootAdapter.ViewHolder> {
    private final List<ErrorInfo> faults = new ArrayList<>();

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list are
     * not seen until setItems runs again; an empty list shows no rows.
     */
    public void setItems(List<ErrorInfo> items) {
        faults.clear();
        faults.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fault, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(faults.get(position).flag.descriptionRes);
    }

    @Override
    public int getItemCount() {
        return faults.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
