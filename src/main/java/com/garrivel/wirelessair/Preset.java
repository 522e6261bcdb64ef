/*
 * Defines three remote presets. Each constant supplies a fixed byte value, a preference key for
 * its custom name, active and inactive indicator drawables and a default name string. The enum
 * also carries mutable per-preset state: active, selected, name and pressure. Each constant is one
 * shared instance, so this state is seen by every caller. Name and pressure must be set before
 * they are read.
 */
package com.garrivel.wirelessair;

import androidx.annotation.Keep;

import core.wireless.control.Pressure;

import kotlin.jvm.internal.Intrinsics;

@Keep
public enum Preset {
    PRESET_1 {
        // Reachable only through getByte, because fields declared in a constant body belong to its
        // anonymous subclass.
        public final byte byteValue = (byte)0x12;

        public final String nameKey = "KEY_PRESET_1";

        @Override
        public byte getByte() {
            return byteValue;
        }

        @Override
        public String getNameKey() {
            return nameKey;
        }

        @Override
        public int activeIndicator() {
            return R.drawable.ic_preset_1_active;
        }

        @Override
        public int inactiveIndicator() {
            return R.drawable.ic_preset_1_inactive;
        }

        @Override
        public int defaultName() {
            return R.string.remote_preset_1_default;
        }
    },
    PRESET_2 {
        public final byte byteValue = (byte)0x13;
        public final String nameKey = "KEY_PRESET_2";

        @Override
        public byte getByte() {
            return byteValue;
        }

        @Override
        public String getNameKey() {
            return nameKey;
        }

        @Override
        public int activeIndicator() {
            return R.drawable.ic_preset_2_active;
        }

        @Override
        public int inactiveIndicator() {
            return R.drawable.ic_preset_2_inactive;
        }

        @Override
        public int defaultName() {
            return R.string.remote_preset_2_default;
        }
    },
    PRESET_3 {
        public final byte byteValue = (byte)0x14;
        public final String nameKey = "KEY_PRESET_3";

        @Override
        public byte getByte() {
            return byteValue;
        }

        @Override
        public String getNameKey() {
            return nameKey;
        }

        @Override
        public int activeIndicator() {
            return R.drawable.ic_preset_3_active;
        }

        @Override
        public int inactiveIndicator() {
            return R.drawable.ic_preset_3_inactive;
        }

        @Override
        public int defaultName() {
            return R.string.remote_preset_3_default;
        }
    };

    /**
     * These are plain, unsynchronised fields, and a write through a setter changes the value for
     * every holder of this constant.
     */
    public boolean active;

    public String presetName;

    public Pressure pressure;
    public boolean selected;
    
    public abstract byte getByte();

    public final byte[] getBytes() {
        // A new one-element array is made on each call, so a caller can modify it without touching
        // the constant.
        return new byte[]{ getByte() };
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public abstract String getNameKey();

    public abstract int activeIndicator();

    public abstract int inactiveIndicator();

    public abstract int defaultName();

    public final boolean getActive() {
        return this.active;
    }

    public final String getPresetName() {
        // Reading before setPresetName has stored a value throws the Kotlin runtime's
        // uninitialized-property exception instead of returning null.
        if (presetName == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presetName");
            throw null;
        }
        return presetName;
    }

    public final void setPresetName(String presetName) {
        // Null is rejected with an exception, which keeps the getter's non-null result once a
        // value is stored.
        if (presetName == null) {
            Intrinsics.checkNotNullParameter(presetName, "<set-?>");
            throw null;
        }

        this.presetName = presetName;
    }

    public final Pressure getPressure() {
        // The same rule as the name: pressure must be set first.
        if (pressure == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pressure");
            throw null;
        }
        return pressure;
    }

    public final void setPressure(Pressure pressure) {
        if (pressure == null) {
            Intrinsics.checkNotNullParameter(pressure, "<set-?>");
            throw null;
        }

        this.pressure = pressure;
    }

    public final boolean getSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
}
