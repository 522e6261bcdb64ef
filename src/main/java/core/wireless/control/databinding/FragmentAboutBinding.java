/*
 * Keeps the about screen's views in final fields, set once by the constructor and never changed.
 * It looks nothing up and checks nothing for null, so the caller passes views it has already
 * found, and the object only carries them to the code that fills in the texts and images.
 */
package core.wireless.control.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Binding for fragment_about.
 */
public final class FragmentAboutBinding {

    public final ConstraintLayout rootView;
    public final TextView aboutAppVersion;
    public final TextView aboutBootloaderVersion;
    public final TextView aboutCallUs;
    public final TextView aboutContactUs;
    public final TextView aboutCopyright;
    /**
     * Typed as plain View, as aboutHeaderDivider is too, so only View methods such as
     * setVisibility apply to the two dividers without a cast.
     */
    public final View aboutDivider;
    public final TextView aboutFirmwareVersion;
    public final TextView aboutHeader;
    public final View aboutHeaderDivider;
    public final ImageView aboutLogoAirlift;
    public final ImageView aboutLogoWirelessAir;

    /**
     * Parameters follow the field order, with several TextView arguments side by side; passing two
     * of them swapped still compiles and only shows each text in the other's place.
     */
    public FragmentAboutBinding(ConstraintLayout rootView, TextView aboutAppVersion,
                                TextView aboutBootloaderVersion, TextView aboutCallUs,
                                TextView aboutContactUs, TextView aboutCopyright, View aboutDivider,
                                TextView aboutFirmwareVersion, TextView aboutHeader,
                                View aboutHeaderDivider, ImageView aboutLogoAirlift,
                                ImageView aboutLogoWirelessAir) {
        this.rootView = rootView;
        this.aboutAppVersion = aboutAppVersion;
        this.aboutBootloaderVersion = aboutBootloaderVersion;
        this.aboutCallUs = aboutCallUs;
        this.aboutContactUs = aboutContactUs;
        this.aboutCopyright = aboutCopyright;
        this.aboutDivider = aboutDivider;
        this.aboutFirmwareVersion = aboutFirmwareVersion;
        this.aboutHeader = aboutHeader;
        this.aboutHeaderDivider = aboutHeaderDivider;
        this.aboutLogoAirlift = aboutLogoAirlift;
        this.aboutLogoWirelessAir = aboutLogoWirelessAir;
    }
}
