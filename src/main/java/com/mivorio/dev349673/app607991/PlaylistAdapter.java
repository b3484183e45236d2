package com.mivorio.dev349673.app607991;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each track's title and description, with the playlist's
 * current track highlighted. A tap goes to the ItemClickListener, a long press opens a context
 * menu that the ContextMenuListener fills; both get the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	private final int highlightColor;
	private Playlist playlist;

	public PlaylistAdapter(Context ctx, ItemClickListener click, ContextMenuListener menu, Playlist playlist,
			int rowLayoutRes) {
		this.inflater = LayoutInflater.from(ctx);
		this.clickListener = click;
		this.menuListener = menu;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
		this.highlightColor = ThemeUtils.resolveColor(ctx, R.attr.colorControlHighlight);
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		notifyDataSetChanged();
	}

	/**
	 * The track at position, or null outside the list.
	 */
	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		RowHolder row = (RowHolder) holder;
		AudioItem item = playlist.getItem(position);
		row.title.setText(item.title);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		row.description.setText(hasDescription ? item.description : "");
		row.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		boolean current = position == playlist.getCurrentIndex();
		row.itemView.setActivated(current);
		row.itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
	}

	private class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			// This also makes the row long-clickable; the menu it opens is the activity's context
			// menu, so the chosen item reaches its onContextItemSelected.
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION while the row is on its way out after a data change.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				menuListener.onCreateContextMenu(menu, position);
			}
		}
	}
}
