package com.bradavik.straykids.bayam;

import android.widget.Toast;

final class Audio505793$19
    implements Runnable
{

    Audio505793$19(Audio505793 audio505793)
    {
        this$0 = audio505793;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is closed and a long toast is shown, since duration 1 is LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio505793 this$0;
}
