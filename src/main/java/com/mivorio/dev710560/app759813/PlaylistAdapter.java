/*
 * Renders a Playlist in a RecyclerView, one row per track inflated from the caller's layout. Each
 * holder gets its tap and long-press handlers once, when it is created, and they look up the row's
 * position only when the event fires before calling the matching listener. setPlaylist swaps the
 * data and redraws every row, and the list shows zero rows while no playlist is set.
 */
package com.mivorio.dev710560.app759813;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as one row per track: its title (or uri), the current track bold and
 * selected. A tap selects the track; a long press opens the row's context menu, which the
 * ItemClickListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface ItemClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final ItemClickListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context c, TrackSelectListener select, ItemClickListener menu, Playlist p, int rowLayout) {
        this.inflater = LayoutInflater.from(c);
        this.selectListener = select;
        this.menuListener = menu;
        this.playlist = p;
        this.rowLayout = rowLayout;
    }

    /** The AudioItem at a position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, so a row that moved after binding still reports
            // its current index; it is negative while an update is pending, and such clicks are
            // dropped.
            int position = holder.getAdapterPosition();
            if (position >= 0 && selectListener != null)
                selectListener.onTrackSelected(position);
        });
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            int position = holder.getAdapterPosition();
            if (position >= 0 && menuListener != null)
                menuListener.onCreateItemContextMenu(menu, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is non-null here, since RecyclerView binds only when getItemCount is above
        // zero.
        AudioItem item = playlist.getItem(position);
        // A missing item shows "", and a null or empty title falls back to the uri.
        String title = item == null ? "" : item.title == null || item.title.isEmpty() ? item.uri : item.title;
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(title);
        // Typeface and selection are set on every bind because holders are recycled, so a reused
        // row would otherwise keep the previous track's bold style.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setSelected(current);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View row) {
            super(row);
            // rowLayout must contain row_title, or title is null and binding fails.
            title = row.findViewById(R.id.row_title);
        }
    }
}
