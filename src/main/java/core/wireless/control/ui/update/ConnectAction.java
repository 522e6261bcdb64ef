package core.wireless.control.ui.update;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.garrivel.wirelessair.R;

/** Opens Devices from the update screen, scanning for the kind of device to update. */
public class ConnectAction implements NavDirections {
  private String myDeviceType;

  public void setMyDeviceType(String myDeviceType) {
    this.myDeviceType = myDeviceType;
  }

  @Override
  public int getActionId() {
    return R.id.action_nav_update_to_nav_devices;
  }

  @Override
  public Bundle getArguments() {
    Bundle arguments = new Bundle();
    // The devices destination reads this key. The value is null if setMyDeviceType was never
    // called.
    arguments.putString("MyDeviceType", myDeviceType);
    return arguments;
  }
}
