/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist, and report no
 * rows when it is null. onBindViewHolder fills each row's title and description and styles the
 * current track from the playlist's index and playerState. Taps and long presses on a row go to
 * the listeners with the holder's adapter position at the moment of the event. setPlaylist swaps
 * the data and redraws every row.
 */
package com.bradavik.straykids.bayam;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each (title and description), the current track in bold
 * (italic too while paused). A tap plays the row; a long press opens the row's context menu, whose
 * items the listener adds and the activity receives in onContextItemSelected.
 */
class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface ItemPlayListener {
        /**
         * @param position the row tapped; negative for a row without an item
         */
        void onItemPlay(int position);
    }

    interface ItemMenuListener {
        /**
         * Adds the context menu items of a row: group = action, item id = position.
         */
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemPlayListener playListener;
    private final ItemMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; when null the list shows no rows.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, ItemPlayListener playListener, ItemMenuListener menuListener,
                     Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playListener = playListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Full refresh, because the new playlist may differ in both size and content.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set once per holder and read the position only when fired, so a
        // recycled holder reports the row it currently shows.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playListener != null) {
                    // getAdapterPosition gives -1 (NO_POSITION) while the data has changed but the
                    // layout has not been redone, which is why the listener contract allows
                    // negatives.
                    playListener.onItemPlay(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateItemMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = getItem(position);
        String title = (item != null) ? item.title : null;
        String description = (item != null) ? item.description : null;

        int style = Typeface.NORMAL;
        // The playlist is non-null here because a null playlist reports zero rows. For example,
        // with index 2, row 2 is bold italic when Paused, bold in any other non-stopped state, and
        // every row is normal when Stopped.
        if ((playlist.getCurrentIndex() == position) && (playlist.playerState != AudioService.PlaybackState.Stopped)) {
            style = (playlist.playerState == AudioService.PlaybackState.Paused) ? Typeface.BOLD_ITALIC : Typeface.BOLD;
        }
        // A row layout may lack either text view, so each one is updated only when present.
        if (holder.title != null) {
            holder.title.setText(title);
            holder.title.setTypeface(null, style);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // A null or empty description is hidden with GONE, so the row takes only the title's
            // height.
            holder.description.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);
        }
    }

    private static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Looked up once per holder; the result is null when the row layout has no such id.
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
        }
    }
}
