/*
 * Binds a Playlist to a RecyclerView. Rows are inflated with click and context-menu hooks that
 * look up the row's adapter position when the event fires. Each bind refreshes the title,
 * description, state and highlight from the playlist. Replacing the playlist redraws every row,
 * and a null playlist shows an empty list.
 */
package com.torvara.songs.zahrahits;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title, its description when it has one, and on the current row
 * the player's state. A tap plays the row; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every visible row, so the new items, current row and state
        // all appear.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        // The holder is captured so both listeners read its position when the event fires, not
        // when the row was created, since rows are recycled for other positions.
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                // pending, so listeners may receive -1; getItem(-1) gives null.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is bounded by getItemCount, so the playlist is non-null and the item exists
        // here.
        AudioItem item = playlist.getItem(position);
        // Every field is set on each bind, because a recycled view would otherwise keep text,
        // visibility or color from another row.
        holder.title.setText(item.title);
        // An absent or empty description is hidden with GONE so it takes no space.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        // Only the current row shows the state name, such as Stopped; playerState is read at bind
        // time, so a state change shows only after the row is rebound.
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        // A color of 0 is fully transparent, which clears the highlight from recycled rows.
        holder.itemView.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.playing_row) : 0);
    }

    /**
     * Looks the three text views up once per inflated row, so binding needs no findViewById.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            state = (TextView) itemView.findViewById(R.id.item_state);
        }
    }
}
