package com.torvovik.totk.setup;

import android.view.View;

/** Click handler for a storage volume row. */
public final class VolumeClickListener implements View.OnClickListener {
    public final SetupActivity activity;
    public final StorageLocation.Volume volume;
    public final boolean primary;
    public final boolean highlighted;
    public final long id;

    public VolumeClickListener(final SetupActivity activity, final StorageLocation.Volume volume,
            final boolean primary, final boolean highlighted, final long id) {
        this.activity = activity;
        this.volume = volume;
        this.primary = primary;
        this.highlighted = highlighted;
        this.id = id;
    }

    @Override
    public final void onClick(final View v) {
        // The row's fixed volume, setup and moving flags and needed bytes, as chooseVolume takes them.
        activity.chooseVolume(volume, primary, highlighted, id);
    }
}
