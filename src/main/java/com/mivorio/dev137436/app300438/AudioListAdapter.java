package com.mivorio.dev137436.app300438;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A screen's track list: one row per track of its playlist, with the track's title (row_title)
 * and, on the current track's row, its play state (row_state: the play, pause or stop image). A
 * tap on a row goes to the click listener with the row's position; a long press opens the
 * screen's context menu, which the context listener fills for that position. The screens swap the
 * playlist with setPlaylist, and redraw the rows with notifyDataSetChanged when its state changes.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextListener {
        /**
         * Fills the context menu of the row at position.
         */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Activity activity, OnTrackClickListener clickListener,
            OnTrackContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(activity);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The playlist's track at position; null when there is none there (or no playlist).
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Shows another playlist in the same rows: the screens keep one adapter, so the list keeps its
     * scroll position.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null)
                    clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextListener != null)
                    contextListener.onCreateTrackContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        holder.title.setText(title != null && title.length() > 0 ? title : item != null ? item.uri : "");
        if (playlist.isCurrentIndex(position)) {
            int image;
            int description;
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    image = R.drawable.ic_play;
                    description = R.string.control_play;
                    break;
                case Paused:
                    image = R.drawable.ic_pause;
                    description = R.string.control_pause;
                    break;
                default:
                    image = R.drawable.ic_stop;
                    description = R.string.control_stop;
                    break;
            }
            holder.state.setImageResource(image);
            holder.state.setContentDescription(holder.state.getResources().getString(description));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setImageDrawable(null);
            holder.state.setContentDescription(null);
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
