/*
 * Adapts a Playlist to a RecyclerView. Each row shows a track's title, or the last path segment of
 * its uri when the title is empty, plus an optional description. Only the current track's row also
 * gets a play or pause icon, based on the playlist's playbackState. Clicks and context-menu
 * requests go to the two listeners with the row's adapter position. setPlaylist swaps the whole
 * list and redraws every row.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Shows the tracks of a screen's playlist, marking the current one with its playback state. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is not called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder and read the position when the event fires,
        // so a recycled row reports the track it shows now; during layout changes
        // getAdapterPosition can give RecyclerView.NO_POSITION (-1).
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A current index of -1 matches no row, so no row is activated when there is no current
        // track.
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        // An untitled track shows its file name: a uri ending in /song.mp3 shows song.mp3.
        holder.title.setText(TextUtils.isEmpty(item.title) ? Uri.parse(item.uri).getLastPathSegment() : item.title);
        // The row layout need not contain the description or state views, so each is checked for
        // null.
        if (holder.description != null) {
            holder.description.setText(item.description);
            // GONE also frees the space of an empty description.
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        }
        if (holder.state != null) {
            // Only the current row gets a state; Preparing shows the play icon, as Playing does.
            AudioService.PlaybackState state = current ? playlist.playbackState : null;
            if (state == AudioService.PlaybackState.Paused) {
                holder.state.setImageResource(android.R.drawable.ic_media_pause);
                holder.state.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                holder.state.setImageResource(android.R.drawable.ic_media_play);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE, keeps the icon's space so titles stay aligned across
                // rows.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            state = itemView.findViewById(R.id.row_state);
        }
    }
}
