/*
 * Binds each track of a Playlist to a row inflated from the layout the caller passes in, marking
 * the current track and its cache state. setPlaylist swaps the data and redraws every row, and
 * getItemCount reports 0 while there is no playlist, so rows are only bound once a playlist is
 * set. Each RowHolder finds its views once and passes taps and context-menu requests to the two
 * listeners, along with the row's adapter position.
 */
package com.almevio.straykids;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the row layout it is given (views row_title and
 * row_description). The current track's title is bold and carries a play or pause mark while the
 * player is on it. A tap goes to the ItemClickListener, a long press opens the row's context menu
 * through the ContextMenuListener. Row row_cache_status shows the track's record in the shared cache map
 * (queued, downloading, failed or downloaded), and is gone when there is none of these.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null. getItemCount and getItem then act as if the list were empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // There is no diffing, so every visible row is bound again against the new playlist.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false keeps the layout params from the
        // parent, while RecyclerView attaches the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Not null-checked, because with no playlist getItemCount is 0 and nothing gets bound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        int mark = 0;
        // For the current track, Paused gives the pause icon and any other state except Stopped
        // gives the play icon. Stopped, or any track that is not current, keeps mark 0, which
        // clears the drawable.
        if (current && playlist.playerState == AudioService.PlaybackState.Paused)
            mark = android.R.drawable.ic_media_pause;
        else if (current && playlist.playerState != AudioService.PlaybackState.Stopped)
            mark = android.R.drawable.ic_media_play;
        holder.title.setText(item.title);
        // Both the typeface and the drawable are set on every bind, because recycled holders would
        // otherwise keep the bold title or icon of a track bound earlier.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
        // The row layout may lack row_description, in which case findViewById returned null.
        if (holder.description != null) {
            holder.description.setText(item.description);
            holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        }
        holder.itemView.setActivated(current);
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // CacheItem.createEmpty stands in when there is no cache map, so the status checks below
        // still have an item to read.
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.createEmpty();
        // The order matters: queued, downloading and error win over the cached flag. For example,
        // an item that is cached but queued again reads status_queued. Only a cached item with
        // none of those statuses shows status_downloaded.
        int status = cached.status == CacheItem.CacheStatus.QUEUED ? R.string.status_queued
                : cached.status == CacheItem.CacheStatus.DOWNLOADING ? R.string.status_downloading
                : cached.status == CacheItem.CacheStatus.ERROR ? R.string.status_download_failed
                : cached.cached ? R.string.status_downloaded : 0;
        // A status of 0 means no label, so the text is cleared and the view is hidden.
        holder.cacheStatus.setText(status != 0 ? context.getString(status) : null);
        holder.cacheStatus.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheStatus;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            // cacheStatus is used in every bind without a null check, so each row layout needs
            // row_cache_status.
            cacheStatus = row.findViewById(R.id.row_cache_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while updates are
            // pending, and it is passed on unchanged.
            if (itemClickListener != null)
                itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null)
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
