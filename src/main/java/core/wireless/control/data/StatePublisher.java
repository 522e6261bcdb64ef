package core.wireless.control.data;

import core.wireless.control.ConnectionState;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

/** Hands every connection state the repository reaches to the subject the screens observe. */
public class StatePublisher {
    public BehaviorSubject<ConnectionState> subject;

    public void attach(BehaviorSubject<ConnectionState> subject) {
        this.subject = subject;
    }

    /**
     * States published before attach() are lost. The subject replays only the latest state it
     * received.
     */
    public void publish(ConnectionState state) {
        if (subject != null) {
            subject.onNext(state);
        }
    }
}
