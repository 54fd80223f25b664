/*
 * Feeds a RecyclerView from a list of TorrentLink rows, showing category headers in one layout and
 * torrent entries as colored HTML text in another. getItemViewType and onCreateViewHolder agree on
 * types 0 and 1. One selected position is kept here; clicks and key events in each holder move it,
 * rebind the old and new rows, and report the position to an optional listener. Text sizes come
 * from the "rutcli" preferences, read in the constructor and on each myNotifyDataSetChanged.
 */
package com.calsatix.rutorclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TorrentListAdapter extends RecyclerView.Adapter<TorrentListAdapter.TorrentLinkViewHolder> {
    private ArrayList<TorrentLink> torrentLinkArrayList;
    /**
     * Row drawn with the highlight background. It starts at 0, so the first row is highlighted
     * before any input.
     */
    private int selected_position = 0;
    private Context context;
    private OnTorrentListListener onTorrentListListener;
    private int currPage;
    private String currentCategory;
    private int sizeListParagraph = 0;
    private int sizeList = 0;
    private RecyclerView recyclerView;

    public TorrentListAdapter(Context context) {
        this.context = context;
        // Defaults of 24 and 14 sp apply when the keys are absent.
        SharedPreferences sp = context.getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        sizeListParagraph = sp.getInt("textSizeListParagraph", 24);
        sizeList = sp.getInt("textSizeList", 14);
        torrentLinkArrayList = new ArrayList<>();
        currPage = 0;
        currentCategory = "";
    }

    @Override
    public TorrentLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Type 0 is a category header, and every other type uses the link layout, matching the 0
        // or 1 from getItemViewType.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_rutor_category, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_rutor_link, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_rutor_link, parent, false);
                break;
        }
        return new TorrentLinkViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // The stored view is needed by the key listener to scroll to a newly selected row. With
        // the item animator removed, notifyItemChanged redraws rows without a change animation.
        this.recyclerView = rv;
        rv.setItemAnimator(null);
    }


    public String getCurrentCategory() {
        return currentCategory;
    }

    public void setCurrentCategory(String newCategory) {
        // The comparison is on trimmed text, so "/kino" and "/kino " count as the same category
        // and keep the page, though the untrimmed new value is still stored. A null argument
        // throws.
        if (!this.currentCategory.trim().equals(newCategory.trim()))
            this.currPage = 0;
        this.currentCategory = newCategory;
    }

    public int getCurrPage() {
        return currPage;
    }

    public void setCurrPage(int currPage) {
        this.currPage = currPage;
    }

    @Override
    public void onBindViewHolder(TorrentLinkViewHolder holder, final int position) {
        TorrentLink torrentLink = torrentLinkArrayList.get(position);
        if (torrentLink.getCategory()) {
            holder.textViewLink.setText(torrentLink.getCategoryName());
            holder.textViewLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeListParagraph);
            // The image link is used as a drawable name, and getIdentifier returns 0 when no
            // drawable has that name.
            int image = context.getResources().getIdentifier(torrentLink.getImageLink(), "drawable", context.getPackageName());
            holder.categoryImage.setImageResource(image);
        } else {
            // Builds one line of inline HTML: date, title, seeders/peers in bold, size and
            // comments, each in its own color. Html.fromHtml turns the font and b tags into spans.
            String linkText = "<font color=\"#FFA500\">" + torrentLink.getDate() + "</font> ";
            linkText += " ";
            linkText += "<font color=\"#F5FFFA\">" + torrentLink.getTitle() + "</font> ";
            linkText += "(";
            linkText += "<font color=\"#228B22\"><b>" + torrentLink.getSeeders() + "</b></font>";
            linkText += "/";
            linkText += "<font color=\"#8B0000\"><b>" + torrentLink.getPeers() + "</b></font>) ";
            linkText += "<font color=\"#87CEFA\"><b>" + torrentLink.getSize() + "</b></font> ";
            linkText += "<font color=\"#F5FFFA\">" + torrentLink.getComments() + "</font> ";
            holder.textViewLink.setText(Html.fromHtml(linkText), TextView.BufferType.SPANNABLE);
            holder.textViewLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeList);
        }
        holder.setIsRecyclable(true);
        // Even rows use second_line_rv, odd rows first_line_rv, and the selected row third_line_rv
        // instead. With the selection at 4, row 4 gets third_line_rv and row 3 gets first_line_rv.
        if ((position % 2) == 0) {
            holder.itemView.setBackgroundResource(R.drawable.second_line_rv);
            holder.itemView.setBackgroundResource(this.selected_position == position ? R.drawable.third_line_rv : R.drawable.second_line_rv);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.first_line_rv);
            holder.itemView.setBackgroundResource(this.selected_position == position ? R.drawable.third_line_rv : R.drawable.first_line_rv);
        }
    }

    @Override
    public int getItemCount() {
        return torrentLinkArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // isCategory is unboxed here, so a row with a null flag throws.
        if (torrentLinkArrayList.get(position).getCategory())
            return 0;
        else
            return 1;
    }

    public void setOnTorrentListListener(OnTorrentListListener onTorrentListListener) {
        this.onTorrentListListener = onTorrentListListener;
    }

    public void addAll(ArrayList<TorrentLink> newTorrentLinkArrayList) {
        // The old size is the first new index: 20 rows plus 10 new ones reports 10 inserted at 20.
        // Unlike myNotifyDataSetChanged, this does not reread the text sizes.
        int start = torrentLinkArrayList.size();
        torrentLinkArrayList.addAll(newTorrentLinkArrayList);
        notifyItemRangeInserted(start, newTorrentLinkArrayList.size());
    }

    public ArrayList<TorrentLink> getTorrentLinkArrayList() {
        return torrentLinkArrayList;
    }

    public void setTorrentLinkArrayList(ArrayList<TorrentLink> torrentLinkArrayList) {
        // The list is kept by reference, so later edits to it by the caller show up on the next
        // rebind.
        this.torrentLinkArrayList = torrentLinkArrayList;
        myNotifyDataSetChanged();
    }

    public void myNotifyDataSetChanged() {
        SharedPreferences sp = context.getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        sizeListParagraph = sp.getInt("textSizeListParagraph", 24);
        sizeList = sp.getInt("textSizeList", 14);
        super.notifyDataSetChanged();
    }

    class TorrentLinkViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewLink;
        private ImageView categoryImage;

        public TorrentLinkViewHolder(View itemView) {
            super(itemView);
            textViewLink = itemView.findViewById(R.id.textViewLink);
            categoryImage = itemView.findViewById(R.id.categoryImage);
            itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // NO_POSITION means the holder is not laid out yet; the event is consumed and
                    // ignored.
                    int p = getLayoutPosition();
                    if (p == RecyclerView.NO_POSITION)
                        return true;
                    // A key on the row already selected returns false at once. The Enter check
                    // below therefore runs only for the event that moves the selection onto this
                    // row.
                    if (selected_position == p) return false;
                    else {
                        // Both the old and the new row are rebound so their backgrounds swap. The
                        // view then scrolls to the new row using a fresh State object.
                        notifyItemChanged(selected_position);
                        selected_position = p;
                        notifyItemChanged(selected_position);
                        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), selected_position);
                    }
                    if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            && onTorrentListListener != null)
                        onTorrentListListener.OnTorrentLinkKeyEvent(getLayoutPosition());
                    // Returning false leaves the event unconsumed, so normal key handling such as
                    // focus moves still runs.
                    return false;
                }
            });


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int p = getLayoutPosition();
                    if (p == RecyclerView.NO_POSITION)
                        return;
                    // A click always moves the selection and rebinds the old and new rows before
                    // the listener is told the position.
                    notifyItemChanged(selected_position);
                    selected_position = p;
                    notifyItemChanged(selected_position);
                    if (onTorrentListListener != null)
                        onTorrentListListener.OnTorrentLinkClick(getLayoutPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press does not change the selection. Returning true consumes it so no
                    // click follows, and the position is passed on without a NO_POSITION check.
                    if (onTorrentListListener != null)
                        onTorrentListListener.OnTorrentLinkLongClick(getLayoutPosition());
                    return true;
                }
            });
        }
    }

    /**
     * Each callback receives the holder's layout position at the time of the event.
     */
    interface OnTorrentListListener {
        void OnTorrentLinkKeyEvent(int position);

        void OnTorrentLinkClick(int position);

        void OnTorrentLinkLongClick(int position);
    }
}
