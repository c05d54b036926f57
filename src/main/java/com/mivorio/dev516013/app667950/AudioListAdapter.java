/*
 * Binds each row from the playlist at the moment of binding, so any change the adapter is told of
 * shows the playlist's current contents. Replacing the playlist rebinds every row. Taps and long
 * presses report the holder's adapter position, which is the playlist index because rows map one
 * to one onto playlist items.
 */
package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track, with the current track in bold. A tap on a row goes to the
 * click listener and a long press opens the context menu the menu listener fills, both with the
 * row's position in the playlist.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * The inflated layout must contain row_title and row_description, or the holder's views are
     * null and binding fails.
     */
    private final int layoutResId;
    /**
     * It may be null, and then the count is zero, so no row is ever bound.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int layoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is redrawn.
        notifyDataSetChanged();
    }

    /**
     * The track at a playlist position, or null for a position outside the playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view takes the parent's layout params without being attached, because RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        // Here the playlist is non-null, since rows are only bound while the count is above zero.
        boolean current = playlist.isCurrent(position);
        // Both branches set the typeface because holders are reused: a recycled row that showed
        // the current track would otherwise stay bold.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Activated state lets a background selector in the row layout mark the current track as
        // well.
        holder.itemView.setActivated(current);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_title);
            descriptionView = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // During removal or before layout this can be RecyclerView.NO_POSITION (-1), and the
            // listener receives it unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule applies here, so the menu listener may also receive -1.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
