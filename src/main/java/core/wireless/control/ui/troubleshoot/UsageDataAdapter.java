/*
 * Lists usage metrics, each row pairing the metric's label resource with its counted value as
 * decimal text. setItems swaps in the full list of entries and refreshes every row. The view
 * holder finds both text views once, when the row is inflated, so binding only sets their text.
 */
package core.wireless.control.ui.troubleshoot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrivel.wirelessair.R;

import core.wireless.control.UsageMetric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One row per usage metric: its label and the value the device counted. */
public class UsageDataAdapter extends RecyclerView.Adapter<UsageDataAdapter.ViewHolder> {
    private final List<Map.Entry<UsageMetric, Integer>> values = new ArrayList<>();

    public void setItems(List<Map.Entry<UsageMetric, Integer>> items) {
        values.clear();
        values.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map.Entry<UsageMetric, Integer> value = values.get(position);
        holder.label.setText(value.getKey().labelRes);
        // String.valueOf is needed because setText with an int would be taken as a resource id; a
        // null count shows as the text null.
        holder.value.setText(String.valueOf(value.getValue()));
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.usage_label);
            value = itemView.findViewById(R.id.usage_value);
        }
    }
}
