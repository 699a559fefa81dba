/*
 * Adapts a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist
 * directly, and setPlaylist swaps it and rebinds every row. Each RowHolder registers itself as its
 * row's click and context-menu listener and reports its adapter position at the moment of the
 * event, leaving the response to the two listeners. The static addCacheEntries builds a row's
 * context menu from the item, the AudioCacheService and whether the track is playing, and it
 * passes the row position as each entry's item id.
 */
package com.mivorio.dev546104.app988353;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the row layout it is given (views row_title and row_description).
 * A tap plays the row through {@link OnItemClickListener}; a long press opens the row's context
 * menu through {@link OnItemContextMenuListener}. The current track's row is shown in bold.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Adds a row's cache and playback entries to its context menu, with the row's position as each
     * entry's id: download and play (group 11) and download (12) for a track the cache takes, stop
     * download (13) while it is queued or downloading, delete the download (19) once it is in the
     * cache, and play (14), pause (16), stop (17) and start from the beginning (18) for the track
     * the service plays.
     */
    static void addCacheEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cache,
            boolean playing) {
        // Live streams are excluded even with an HTTP uri, because isCacheable alone would accept
        // them.
        if (item.isCacheable() && !item.trackType.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // With no service bound, only the download and playback entries can appear.
        if (cache != null) {
            CacheItem.CacheState state = cache.getItem(item.uri).state;
            // Both the queued and the downloading states offer stop download, and no other state
            // does.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_stop_download);
            }
            // Checked apart from the state above, so a finished download shows delete whatever its
            // state.
            if (cache.isCacheReady(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
        // The four playback entries appear only when the caller passes playing, and all of them
        // carry the row position as their id.
        if (playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_start_over);
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in both length and current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when there is no playlist or isValidIndex rejects the position, for example
        // a position of -1.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Unlike getItem, there is no check here, because RecyclerView binds only positions below
        // getItemCount.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The font is set for every row, not only the current one, because holders are recycled. A
        // reused holder would otherwise keep a stale bold title.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Activated is set on every row for the same reason, marking the current row and clearing
        // it on the others.
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            // The holder is both listeners, so each event reports this row's own position.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns -1 while the adapter data is changing, and the listener
            // receives that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is passed on as it is, including -1, and the listener adds entries
            // through the given menu.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
