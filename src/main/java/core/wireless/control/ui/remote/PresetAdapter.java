/*
 * Shows presets, each with a name, an indicator image and an activated state taken from the
 * preset's own flags. The two set methods change those flags on every preset in the list and then
 * rebind all rows. Taps and long presses are checked against enabled when they happen, not when
 * the row was bound.
 */
package core.wireless.control.ui.remote;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.garrivel.wirelessair.Preset;
import com.garrivel.wirelessair.R;

import java.util.ArrayList;
import java.util.List;

/** The presets: a tap goes to onTap and a long press to onEdit, while enabled. */
public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.ViewHolder> {
    public final List<Preset> presets = new ArrayList<>();
    /**
     * Read inside the listeners at press time, so changing it takes effect at once without
     * rebinding; it starts false, so presses do nothing until it is set.
     */
    public boolean enabled;

    private final Consumer<Preset> onTap;
    private final Consumer<Preset> onEdit;

    public PresetAdapter(Consumer<Preset> onTap, Consumer<Preset> onEdit) {
        this.onTap = onTap;
        this.onEdit = onEdit;
    }

    /** Marks the preset sent last; null clears the mark. */
    public void setActivePreset(Preset active) {
        for (Preset preset : presets) {
            // Compared by reference, so only that exact object is marked; any other preset equal
            // in content is left unmarked.
            preset.setActive(preset == active);
        }
        notifyDataSetChanged();
    }

    /** Marks the preset that a second tap sends; null clears the mark. */
    public void setSelectedPreset(Preset selected) {
        for (Preset preset : presets) {
            preset.setSelected(preset == selected);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preset, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Preset preset = presets.get(position);
        holder.name.setText(preset.presetName);
        holder.indicator.setImageResource(preset.getActive() ? preset.activeIndicator() : preset.inactiveIndicator());
        // The activated state drives any state_activated entry in the row's background, which is
        // how a selected preset looks different.
        holder.itemView.setActivated(preset.getSelected());
        holder.itemView.setOnClickListener(v -> {
            if (enabled) {
                onTap.accept(preset);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (enabled) {
                onEdit.accept(preset);
            }
            // While disabled this returns false, leaving the long press unconsumed; any click that
            // follows also finds enabled false and does nothing.
            return enabled;
        });
    }

    @Override
    public int getItemCount() {
        return presets.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView indicator;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.preset_name);
            indicator = itemView.findViewById(R.id.preset_indicator);
        }
    }
}
