package core.wireless.control;

/** An active fault reported by the device. */
public class ErrorInfo {
    /**
     * parseFaults creates one of these for each nonzero status byte.
     */
    public final StatusFlag flag;

    public ErrorInfo(StatusFlag flag) {
        this.flag = flag;
    }
}
