package com.torvovik.totk.setup;

import android.view.View;

/** Click handler for a storage volume row. */
public final class VolumeClickListener implements View.OnClickListener {
    public final SetupActivity activity;
    public final StorageLocation.Volume volume;
    public final boolean setup;
    public final boolean moving;
    public final long needed;

    public VolumeClickListener(final SetupActivity activity, final StorageLocation.Volume volume,
            final boolean setup, final boolean moving, final long needed) {
        this.activity = activity;
        this.volume = volume;
        this.setup = setup;
        this.moving = moving;
        this.needed = needed;
    }

    @Override
    public final void onClick(final View v) {
        // The row's fixed volume, setup and moving flags and needed bytes, as chooseVolume takes them.
        activity.chooseVolume(volume, setup, moving, needed);
    }
}
