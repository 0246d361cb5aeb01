package com.bradavik.straykids.bayam;

import android.widget.Toast;

final class Audio505793ErrorToast
    implements Runnable
{

    Audio505793ErrorToast(Audio505793 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio505793 owner;
}
