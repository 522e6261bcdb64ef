/*
 * Pushes each notification value into a subject that replays nothing, so only current subscribers
 * see it.
 */
package core.wireless.control.data;

import io.reactivex.rxjava3.subjects.PublishSubject;

/** Receives the notifications of one characteristic. */
public class PressureListener {
    public final PublishSubject<byte[]> updates = PublishSubject.create();

    public void onUpdate(byte[] value) {
        updates.onNext(value);
    }
}
