package core.wireless.control.ui.update;

import android.content.res.Resources;

import androidx.annotation.RawRes;
import androidx.annotation.StringRes;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import core.wireless.control.ConnectionState;
import core.wireless.control.DeviceType;
import core.wireless.control.FirmwareInfo;
import core.wireless.control.UpdateStatus;
import core.wireless.control.data.DeviceRepository;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import shared.support.app.util.AppUtils;
import timber.log.Timber;

/**
 * The update of a manifold or remote, shared by the activity so it outlives the update screen's
 * view. The protocol is in DeviceRepository's class comment.
 */
public class UpdateViewModel extends ViewModel {
  /** Bytes per write to the data characteristic. */
  public static final int PIECE = 20;

  public final MutableLiveData<DeviceType> deviceType = new MutableLiveData<>();
  public final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>();
  /** The instructions, a string resource. */
  public final MutableLiveData<Integer> instructions = new MutableLiveData<>();
  public final MutableLiveData<UpdateStatus> statusDetail = new MutableLiveData<>();
  public final MutableLiveData<Integer> progressMax = new MutableLiveData<>();
  public final MutableLiveData<Integer> progress = new MutableLiveData<>();
  public final MutableLiveData<FirmwareInfo> firmwareVersion = new MutableLiveData<>();
  public final MutableLiveData<Boolean> keepScreenOn = new MutableLiveData<>();
  public final MutableLiveData<Boolean> updateComplete = new MutableLiveData<>();

  /**
   * True from startUpdate until the update completes, or fails while not reconnecting.
   */
  public boolean updating;
  public Disposable stateDisposable;

  public void setInstructions(@StringRes int text) {
    instructions.setValue(text);
  }

  public boolean isUpdating() {
    return updating;
  }

  /**
   * In the firmware this only restarts the device into its bootloader; the screen calls it again
   * once the device is back there, and then both images are sent.
   */
  public void startUpdate(@RawRes int bootloader, @RawRes int firmware) {
    updating = true;
    keepScreenOn.setValue(true);
    // First call: byte 1 only asks for the restart. Success is ignored; the drop that follows
    // arrives as a RECONNECTING error and is skipped in onUpdateFailed.
    if (DeviceRepository.currentState() != ConnectionState.CONNECTED_BOOTLOADER) {
      send(DeviceRepository.UPDATE_CONTROL_CHARACTERISTIC, new byte[]{1})
          .subscribe(AppUtils.completionObserver(() -> {}, this::onUpdateFailed));
      return;
    }
    // Deferred so the images are read only on subscribe. An IOException from readImage then
    // reaches onUpdateFailed instead of being thrown from here.
    Completable.defer(() -> {
      byte[] first = readImage(bootloader);
      byte[] second = readImage(firmware);
      // The bar covers both images: a 1000-byte bootloader and a 3000-byte firmware give a maximum
      // of 4000.
      progressMax.postValue(first.length + second.length);
      progress.postValue(0);
      // Bootloader as image 0, then firmware as image 1, with its progress counted on from where
      // the first ended. Byte 3 follows only after both.
      return sendImage(0, bootloader, first, 0)
          .andThen(sendImage(1, firmware, second, first.length))
          .andThen(send(DeviceRepository.UPDATE_CONTROL_CHARACTERISTIC, new byte[]{3}));
    }).subscribe(AppUtils.completionObserver(this::onUpdateComplete, this::onUpdateFailed));
  }

  /** {2, image, size}, then the image in pieces; sentBefore is what earlier images added. */
  public Completable sendImage(int image, @RawRes int id, byte[] data, int sentBefore) {
    String name = DeviceRepository.instance.context.getResources().getResourceEntryName(id);
    // Six bytes: 2, the image index, then the length as a big-endian int, ByteBuffer's default
    // order. For 45 bytes that is 2, image, 0, 0, 0, 45.
    byte[] header = ByteBuffer.allocate(6).put((byte) 2).put((byte) image).putInt(data.length).array();
    return send(DeviceRepository.UPDATE_CONTROL_CHARACTERISTIC, header)
        .andThen(Observable.range(0, (data.length + PIECE - 1) / PIECE).concatMapCompletable(piece -> {
          int end = Math.min(data.length, (piece + 1) * PIECE);
          return send(DeviceRepository.UPDATE_DATA_CHARACTERISTIC, Arrays.copyOfRange(data, piece * PIECE, end))
              .doOnComplete(() -> {
                // Counts bytes, so after the last piece of the second image it equals progressMax.
                progress.postValue(sentBefore + end);
                statusDetail.postValue(new UpdateStatus(name, end, data.length));
              });
        }));
  }

  public static Completable send(UUID characteristic, byte[] value) {
    return DeviceRepository.schedule(DeviceRepository.instance.write(value, DeviceRepository.UPDATE_SERVICE, characteristic));
  }

  public static byte[] readImage(@RawRes int id) throws IOException {
    Resources resources = DeviceRepository.instance.context.getResources();
    try (InputStream in = resources.openRawResource(id)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // read returns -1 at end of stream. With a non-empty buffer it does not return 0, so the
      // loop ends only there.
      for (int count; (count = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    }
  }

  public void onUpdateComplete() {
    // Cleared before posting, so isUpdating is already false when observers see the completion.
    updating = false;
    keepScreenOn.postValue(false);
    updateComplete.postValue(true);
  }

  public void onUpdateFailed(Throwable error) {
    // A drop, as when the device restarts, is not the end: the screen starts the update again
    // once the device is back in its bootloader.
    if (DeviceRepository.currentState() == ConnectionState.RECONNECTING) {
      return;
    }
    updating = false;
    keepScreenOn.postValue(false);
    onRequestFailed(error);
    // The screen shows its buttons again for the state the device is in
    connectionState.postValue(DeviceRepository.currentState());
  }

  /** The finished update is forgotten, so the screen offers a new one next time. */
  public void acknowledgeComplete() {
    // setValue, so main thread only. A null device type lets the screen start over.
    updateComplete.setValue(false);
    deviceType.setValue(null);
  }

  public void onRequestFailed(Throwable error) {
    Timber.w(error, "Update request failed");
  }

  /**
   * The current state arrives within the screen's onStart, before the view's observers run, so the
   * chosen device type has the last word on the buttons. States are published on the main thread.
   */
  public void start() {
    stateDisposable = AppUtils.stateSubject.subscribe(connectionState::setValue);
  }

  public void stop() {
    stateDisposable.dispose();
  }
}
