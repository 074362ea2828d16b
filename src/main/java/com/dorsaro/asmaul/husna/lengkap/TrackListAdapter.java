/*
 * Adapts a Playlist to a RecyclerView of single-TextView rows, and forwards row taps and
 * context-menu requests to the two listeners given at construction.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, showing its title; the current track's row is marked. A tap selects the
 * track, a long press opens its menu.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    interface TrackSelectListener {
        void onTrackSelected(int trackIndex);
    }

    interface TrackMenuListener {
        void populateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    /**
     * Package-visible, but assigning it directly does not refresh the rows; setPlaylist does.
     */
    Playlist playlist;

    TrackListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so the titles and the current-track mark follow the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, which also keeps onBindViewHolder from ever reading it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, or this cast fails.
        return new TrackHolder((TextView) LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The activated state is the mark, and it only moves when a row is rebound.
        holder.title.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        /**
         * Listeners are attached once per holder and survive recycling. Each event reads
         * getAdapterPosition at that moment, so it uses the row's current position rather than the
         * one it was bound at.
         */
        TrackHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnCreateContextMenuListener(this);
        }

        public void onClick(View v) {
            selectListener.onTrackSelected(getAdapterPosition());
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateTrackMenu(menu, getAdapterPosition());
        }
    }
}
