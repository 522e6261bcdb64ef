/*
 * Carries an image name with its sent and total counts.
 */
package core.wireless.control;

/** How far the image being sent has got. */
public class UpdateStatus {
    public final String image;
    public final int sent;
    public final int total;

    public UpdateStatus(String image, int sent, int total) {
        this.image = image;
        this.sent = sent;
        this.total = total;
    }

    @Override
    public String toString() {
        // Prints as name: sent / total, e.g. firmware: 512 / 4096.
        return image + ": " + sent + " / " + total;
    }
}
