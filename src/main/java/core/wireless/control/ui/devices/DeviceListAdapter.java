/*
 * Shows a list of Bluetooth peripherals, each as its name and address. The list lives in the
 * public devices field and is replaced through setDevices, which rebinds every row. Each bind sets
 * a fresh click listener that hands that row's peripheral to the callback given at construction.
 */
package core.wireless.control.ui.devices;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.garrivel.wirelessair.R;
import com.welie.blessed.BluetoothPeripheral;

import java.util.ArrayList;
import java.util.List;

/** The devices a scan found, by name and address; a tap goes to onTap. */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
    /**
     * Public and mutable: code that changes it directly must call a notify method itself, or the
     * rows shown fall out of step with it.
     */
    public final List<BluetoothPeripheral> devices = new ArrayList<>();

    private final Consumer<BluetoothPeripheral> onTap;

    public DeviceListAdapter(Consumer<BluetoothPeripheral> onTap) {
        this.onTap = onTap;
    }

    /**
     * Clears before copying, so passing this adapter's own devices list empties it, and addAll
     * then adds nothing. A null list throws only after the old entries are gone.
     */
    public void setDevices(List<BluetoothPeripheral> found) {
        devices.clear();
        devices.addAll(found);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BluetoothPeripheral device = devices.get(position);
        holder.name.setText(device.getName());
        holder.address.setText(device.getAddress());
        // Set again on every bind because holders are recycled; the lambda captures the peripheral
        // at this position now, so the tap reports the row the user sees.
        holder.itemView.setOnClickListener(v -> onTap.accept(device));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.device_name);
            address = itemView.findViewById(R.id.device_address);
        }
    }
}
