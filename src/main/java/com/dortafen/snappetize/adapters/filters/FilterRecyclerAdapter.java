package com.dortafen.snappetize.adapters.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.datamodels.ColorFilters;
import com.dortafen.snappetize.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * The type Filter recycler adapter for filter recycler view
 */
public class FilterRecyclerAdapter extends RecyclerView.Adapter<FilterRecyclerAdapter.ViewHolder> {

    /** The Inflater. */
    private LayoutInflater inflater;
    /** The filter picker listener. */
    private FilterPickerListener filterPickerListener;
    /** List of all color filters. */
    List<ColorFilters> data;
    /** Context of the activity this adapter is called. */
    private Context mContext;

    /**
     * Makes the automatic tap on position 0 happen once per adapter instance. setData and
     * clearData do not reset it.
     */
    private boolean isInitialized = false;

    /**
     * Instantiates a new Filter recycler adapter, defined by the context of the activity calling it.
     *
     * @param context Context of the activity calling it, which must implement {@link FilterPickerListener}.
     */
    public FilterRecyclerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.data = new ArrayList<>();
        // The context must implement FilterPickerListener; otherwise this cast throws
        // ClassCastException when the adapter is built.
        this.filterPickerListener = (FilterPickerListener) context;
    }

    /**
     * Replaces the color filters with the input, then notifies data set changed.
     *
     * @param input list of color filters
     */
    public void setData(@NonNull List<ColorFilters> input) {
        // The input is copied, so later changes to the caller's list do not reach the adapter.
        data = new ArrayList<>(input);
        notifyDataSetChanged();
    }

    /**
     * Add every color filter from the input to the existing list, after the append it notifies
     * the inserted range.
     *
     * @param input list of color filters
     */
    public void addData(@NonNull List<ColorFilters> input) {
        // Read the size before appending: with 4 items and 3 added, the insert is reported at
        // start 4 with count 3.
        int initialPosition = data.size();
        data.addAll(input);
        notifyItemRangeInserted(initialPosition, input.size());
    }

    /**
     * Adds data to the recycler view from a single input
     *
     * @param input input to be added to the recycler view
     */
    public void addData(@NonNull ColorFilters input) {
        data.add(input);
        notifyDataSetChanged();
    }

    /** Clears all data to the color filter recyclerview */
    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes a color filter on the given position
     *
     * @param position position of the color filter to be removed
     */
    public void removeData(int position) {
        // A position outside 0 to size-1 throws IndexOutOfBoundsException.
        data.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /** Refresh data. */
    public void refreshData() {
        notifyDataSetChanged();
    }

    /**
     * Gets data.
     *
     * @return the data
     */
    public List<ColorFilters> getData() {
        // Returns the live list; the click handlers below read and change it through this
        // reference.
        return data;
    }

    /**
     * Inflates the filter item layout and creates its view holder
     *
     * @param parent parent
     * @param viewType viewType
     * @return Viewholder
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_filter, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Binds the color filter at the given position; on the very first bind of position 0 the
     * filter is tapped once.
     *
     * @param holder holder
     * @param position position
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ColorFilters colorFilters = data.get(position);
        holder.bindHolder(colorFilters);
        // Binding must come first, because callOnClick runs the listener that bindHolder installs.
        // The non-short-circuit & evaluates both operands, with the same result as &&.
        if(!isInitialized & position == 0) {
            // callOnClick runs only the attached listener, with no click feedback. For a parent
            // that has presets, this toggles its presets, which changes the list, so it is posted
            // to run after the layout that binds this item.
            holder.layoutFilter.post(holder.layoutFilter::callOnClick);
            isInitialized = true;
        }

    }

    /**
     * Gets item count
     *
     * @return size of data, if data is null will return 0
     */
    @Override
    public int getItemCount() {
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    /**
     * Custom interface to be implemented by the context passed to the constructor so the activity
     * that is calling the view has events being passed on to it.
     */
    public interface FilterPickerListener {
        /**
         * On filter tapped.
         *
         * @param colorFilters the color filters
         */
        void onFilterTapped(ColorFilters colorFilters);

        /**
         * On Scroll to end.
         */
        void onScrollToEnd();
    }

    /** The type View holder is inner class that links the main layout with the adapter */
    class ViewHolder extends RecyclerView.ViewHolder {

        /** The Image view color filter circle. */
        ImageView imageViewColorFilterCircle;
        /** The Text view color filter name. */
        TextView textViewColorFilterName;
        /** The Layout filter. */
        ConstraintLayout layoutFilter;
        /** The Layout locked. */
        ConstraintLayout layoutLocked;
        /** The Is being clicked. */
        boolean isBeingClicked = false;

        /**
         * Instantiates a new View holder.
         *
         * @param itemView the item view
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.layoutFilter = itemView.findViewById(R.id.layout_filter);
            this.textViewColorFilterName = itemView.findViewById(R.id.textview_filter_name);
            this.imageViewColorFilterCircle = itemView.findViewById(R.id.image_view_filter_circle);
            this.layoutLocked = itemView.findViewById(R.id.layout_locked);
        }

        /**
         * Bind holder.
         *
         * @param colorFilters the color filters
         */
        public void bindHolder(ColorFilters colorFilters) {
            // Parents use the large circle and presets use the small one; both are tinted with the
            // filter's colour.
            if (colorFilters.isParent()) {
                Drawable d = ContextCompat.getDrawable(mContext,R.drawable.shape_fiter_circle);
                ThemeUtil.tintDrawableColor(d, colorFilters.getFilterColor());
                imageViewColorFilterCircle.setImageDrawable(d);
            } else {
                Drawable d = ContextCompat.getDrawable(mContext,R.drawable.shape_fiter_small);
                ThemeUtil.tintDrawableColor(d, colorFilters.getFilterColor());
                imageViewColorFilterCircle.setImageDrawable(d);
            }

            textViewColorFilterName.setText(colorFilters.getColorFilterName());

            // A hidden filter keeps its place in the list but collapses to GONE.
            if (colorFilters.isHidden()) {
                layoutFilter.setVisibility(View.GONE);
            } else {
                layoutFilter.setVisibility(View.VISIBLE);
            }

            // Non-parents, and parents with no presets, report the tap to the listener. Parents
            // with presets toggle their presets instead.
            if (!colorFilters.isParent() || colorFilters.getPresetsSize() <= 0) {
                // A tap while the row has no position (removed, or waiting for layout) does nothing.
                layoutFilter.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        filterPickerListener.onFilterTapped(outerAdapter().getData().get(getAdapterPosition()));
                    }
                });
                layoutLocked.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        filterPickerListener.onFilterTapped(outerAdapter().getData().get(getAdapterPosition()));
                    }
                });

            } else {
                // Parent filters toggle their presets: collapse removes them below the parent, expand inserts them
                layoutFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Per-holder guard against a second toggle starting while one is still
                        // running, or starting while the row has no position.
                        if (!isBeingClicked && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            isBeingClicked = true;
                            boolean tempHidden = false;
                            // Flips every preset's hidden flag. tempHidden ends up as the last
                            // preset's new state, and that decides between removing and inserting.
                            for(int i = 0 ; i < colorFilters.getPresetsSize() ; i++) {
                                ColorFilters tempFilter = outerAdapter().getData().get(getAdapterPosition()).getPresetsList().get(i);
                                tempFilter.setHidden(!tempFilter.isHidden());
                                tempHidden = tempFilter.isHidden();
                            }

                            try {
                                if (tempHidden) {
                                    // A parent at 2 with 3 presets removes subList(3, 6), i.e.
                                    // positions 3 to 5. removeAll matches by equals, so an equal
                                    // item elsewhere in the list is removed as well.
                                    data.removeAll(data.subList(getAdapterPosition() + 1, getAdapterPosition() + colorFilters.getPresetsSize() + 1));
                                    notifyItemRangeRemoved(getAdapterPosition() + 1, colorFilters.getPresetsSize());
                                } else {
                                    for(int i = 0 ; i < colorFilters.getPresetsSize() ; i++ ) {
                                        ColorFilters tempFilter = outerAdapter().getData().get(getAdapterPosition()).getPresetsList().get(i);
                                        // Presets go directly after the parent and in order: a
                                        // parent at 2 puts its presets at 3, 4 and 5. The parent's
                                        // own position does not move.
                                        data.add(getAdapterPosition() + i + 1, tempFilter);
                                    }
                                    // Reported once, after all inserts, as a single range starting
                                    // just after the parent.
                                    notifyItemRangeInserted(getAdapterPosition() + 1, colorFilters.getPresetsSize());
                                    // After expanding, the listener is asked to scroll so the new
                                    // presets can be brought into view.
                                    filterPickerListener.onScrollToEnd();
                                }
                            } catch(ConcurrentModificationException e) {
                                // The exception is logged and swallowed, so the list may be left
                                // partly changed.
                                Log.e("TAG", "ConcurrentModificationOccurred");
                            }

                            // Runs after the try block, so a caught exception does not leave this
                            // holder unable to toggle.
                            isBeingClicked = false;
                        }
                    }
                });

                // The locked overlay gets the same toggle, so a tap on it acts like a tap on the
                // filter.
                layoutLocked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isBeingClicked && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            isBeingClicked = true;
                            boolean tempHidden = false;
                            for(int i = 0 ; i < colorFilters.getPresetsSize() ; i++) {
                                ColorFilters tempFilter = outerAdapter().getData().get(getAdapterPosition()).getPresetsList().get(i);
                                tempFilter.setHidden(!tempFilter.isHidden());
                                tempHidden = tempFilter.isHidden();
                            }

                            try {
                                if (tempHidden) {
                                    data.removeAll(data.subList(getAdapterPosition() + 1, getAdapterPosition() + colorFilters.getPresetsSize() + 1));
                                    notifyItemRangeRemoved(getAdapterPosition() + 1, colorFilters.getPresetsSize());
                                } else {
                                    for(int i = 0 ; i < colorFilters.getPresetsSize() ; i++ ) {
                                        ColorFilters tempFilter = outerAdapter().getData().get(getAdapterPosition()).getPresetsList().get(i);
                                        data.add(getAdapterPosition() + i + 1, tempFilter);
                                    }
                                    notifyItemRangeInserted(getAdapterPosition() + 1, colorFilters.getPresetsSize());
                                    filterPickerListener.onScrollToEnd();
                                }
                            }catch(ConcurrentModificationException e) {
                                Log.e("TAG", "ConcurrentModificationOccurred");
                            }

                            isBeingClicked = false;
                        }

                    }
                });
            }

            // Set on every bind because holders are recycled. A locked filter shows the overlay
            // only when no Firebase user is signed in; an unlocked filter never shows it.
            if(colorFilters.isLocked()) {
                if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                    layoutLocked.setVisibility(View.GONE);
                }
                else {
                    layoutLocked.setVisibility(View.VISIBLE);
                }
            }
            else {
                layoutLocked.setVisibility(View.GONE);
            }
        }

        /**
         * Link to outer adapter for accessing outer class (recycler adapter) non-static methods.
         *
         * @return the filter recycler adapter
         */
        private FilterRecyclerAdapter outerAdapter() {
            // The qualified this reaches the enclosing adapter, which owns the data list changed
            // by the toggles.
            return FilterRecyclerAdapter.this;
        }
    }
}
