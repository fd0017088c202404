/*
 * Shows a list of table guides, each row giving the guide's name and a circle icon that reflects
 * its selected flag, and reports taps to a listener. The adapter keeps its own list: setData
 * copies the list it is given, and the add, remove and clear methods change that list and post
 * RecyclerView change notices. A tap clears the selected flag on every guide, sets it on the
 * tapped row's guide and hands that guide to the listener. The first time position 0 is bound, its
 * row is clicked in code, so the listener hears about the first guide with no user action.
 */
package com.dortafen.snappetize.adapters.tableguide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortafen.snappetize.R;
import com.dortafen.snappetize.datamodels.TableGuides;

import java.util.ArrayList;
import java.util.List;

public class TableGuideRecyclerAdapter extends RecyclerView.Adapter<TableGuideRecyclerAdapter.ViewHolder> {


    /**
     * The list the adapter owns; getData hands out this same reference.
     */
    List<TableGuides> data;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * One-shot flag for the automatic first-row click. Nothing shown here resets it, so replacing
     * or clearing the data does not fire the click again.
     */
    private boolean isInitialized = false;
    private TableGuidePickerListener tableGuidePickerListener;

    public TableGuideRecyclerAdapter(Context context, TableGuidePickerListener tableGuidePickerListener) {
        this.inflater = LayoutInflater.from(context);
        mContext = context;
        this.data = new ArrayList<>();
        this.tableGuidePickerListener = tableGuidePickerListener;
    }

    public void setData(List<TableGuides> data) {
        // Copies the list so that later changes to the caller's list cannot get out of step with
        // the adapter's notifications; a null argument makes the ArrayList constructor throw.
        this.data = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void addData(List<TableGuides> data) {
        // The size before adding is where the new range starts. For example, with 3 items, adding
        // 2 notifies an insertion of 2 items at index 3.
        int size = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(size, data.size());
    }

    public void addData(TableGuides data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        this.data.clear();
        notifyDataSetChanged();
    }

    public void removeData(int position) {
        // Later items shift down by one; a position outside 0..size-1 throws before any
        // notification is sent.
        this.data.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public List<TableGuides> getData() {
        // Changes made through the returned list skip the adapter's notifications.
        return this.data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_table_guide, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.bindHolder(data.get(position));

        // Binding runs the guide through bindHolder first, so the click listener already exists
        // when callOnClick fires it.
        if (!isInitialized && position == 0) {
            holder.layoutFilter.callOnClick();
            isInitialized = true;
        }

    }

    @Override
    public int getItemCount() {
        return (data != null) ? data.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout layoutFilter;
        ImageView imageViewGuideCircle;
        TextView textViewColorFilterName;


        public ViewHolder(View itemView) {
            super(itemView);
            layoutFilter = itemView.findViewById(R.id.layout_filter);
            textViewColorFilterName = itemView.findViewById(R.id.textview_guide_name);
            imageViewGuideCircle = itemView.findViewById(R.id.image_view_guide_circle);
        }

        public void bindHolder(TableGuides data) {

            // Holders are recycled, so the drawable is set again on every bind to match the
            // current guide's flag.
            if (data.isSelected()) {
                Drawable myDrawable = ContextCompat.getDrawable(mContext, (R.drawable.shape_fiter_circle_selected));
                imageViewGuideCircle.setImageDrawable(myDrawable);
            } else {
                Drawable myDrawable = ContextCompat.getDrawable(mContext, (R.drawable.shape_fiter_circle));
                imageViewGuideCircle.setImageDrawable(myDrawable);
            }

            textViewColorFilterName.setText(data.getTableGuideName());

            // The listener is replaced on every bind and reads the holder's position only when the
            // tap happens.
            layoutFilter.setOnClickListener(view -> {
                tableGuideTapped();
            });

        }

        private void tableGuideTapped() {
            // Clears every flag first, so at most one guide stays selected afterwards.
            for (TableGuides data : getData()) {
                data.setSelected(false);
            }
            // getAdapterPosition returns -1 when the holder has no current position. The bounds
            // check then skips the select-and-notify step, and every guide is left unselected.
            if (getAdapterPosition() < getData().size() && getAdapterPosition() >= 0) {

                try {
                    getData().get(getAdapterPosition()).setSelected(true);
                    tableGuidePickerListener.onTableGuideTapped(getData().get(getAdapterPosition()));
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Implemented by whoever hosts the list, to react to the guide the user picked.
     */
    public interface TableGuidePickerListener {

        void onTableGuideTapped(TableGuides tableGuides);

    }

}
