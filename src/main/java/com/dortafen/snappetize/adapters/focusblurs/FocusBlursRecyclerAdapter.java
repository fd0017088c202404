/*
 * Shows a row of focus-blur buttons, one per FocusBlurs item, and tracks which one is selected
 * through each item's own selected flag. Binding picks the icon from the item's blur effect, tints
 * it with the active colour when the item is selected or the base colour otherwise, and installs a
 * click handler. A tap clears the flag on every item, sets it on the tapped one and hands that
 * item to the host context through FocusPickerListener. The first bind of row 0 clicks that row in
 * code, so the host gets an initial choice without a touch. The tap handler makes no notify call,
 * so new tints appear only when rows are bound again.
 */
package com.dortafen.snappetize.adapters.focusblurs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortafen.snappetize.R;
import com.dortafen.snappetize.datamodels.FocusBlurs;
import com.dortafen.snappetize.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class FocusBlursRecyclerAdapter extends RecyclerView.Adapter<FocusBlursRecyclerAdapter.ViewHolder> {
    private FocusPickerListener focusPickerListener;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Set once, when row 0 is first bound, and never reset by setData or clearData, so a later
     * list does not trigger another automatic click.
     */
    private boolean isInitialized = false;

    List<FocusBlurs> data;

    public FocusBlursRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.data = new ArrayList<>();

        // Throws ClassCastException unless the context implements FocusPickerListener, so the host
        // supplies both the inflater's context and the receiver of taps.
        this.focusPickerListener = (FocusPickerListener) context;
    }

    // just a convenient method to set and refresh adapter's data together
    public void setData(List<FocusBlurs> list){
        // The list itself is copied, but the FocusBlurs objects are shared, so selection flags set
        // by taps are visible to whoever holds those objects.
        this.data = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    // append more data
    public void addData(List<FocusBlurs> list){
        int curSize = this.data.size();
        this.data.addAll(list);
        // Only the new tail is announced: with 3 items and 2 added, the range notified starts at 3
        // and covers 2 items.
        notifyItemRangeInserted(curSize, list.size());
    }

    public void addData(FocusBlurs focusBlurs){
        this.data.add(focusBlurs);
        notifyDataSetChanged();
    }

    public void clearData(){
        this.data.clear();
        notifyDataSetChanged();
    }

    public void removeData(int position){
        // The position must lie in range, or List.remove throws IndexOutOfBoundsException before
        // any notification.
        data.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public List<FocusBlurs> getData(){
        return data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_focus_blurs, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindHolder(data.get(position));
        // Only the very first bind of position 0 qualifies; binding row 0 again after scrolling
        // leaves the current selection alone.
        if (!isInitialized && position == 0) {
            // Runs the handler that bindHolder installed just above, so item 0 is flagged selected
            // and reported to the host; it depends on bindHolder having run first.
            holder.layoutFocusBlur.callOnClick();
            isInitialized = true;
        }
    }

    @Override
    public int getItemCount() {
        if (data != null){
            return data.size();
        } else {
            return 0;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout layoutFocusBlur;
        ImageView imageViewBlur;

        public ViewHolder(View view) {
            super(view);

            layoutFocusBlur = view.findViewById(R.id.layout_blur_button);
            imageViewBlur = view.findViewById(R.id.image_view_blur);
        }

        public void bindHolder(FocusBlurs focusBlurs){
            // An effect outside these three cases falls through with no change, keeping whatever
            // icon and click handler the recycled view had.
            switch (focusBlurs.getBlurEffect()){
                case TILT_SHIFT_NONE:
                    Drawable drawableOff = ContextCompat.getDrawable(mContext, R.drawable.btn_focus_off);
                    // Tint follows the item's flag at bind time: selected gives the active colour,
                    // anything else the base colour.
                    if (focusBlurs.getSelected()){
                        ThemeUtil.tintDrawableColor(drawableOff, ContextCompat.getColor(mContext, R.color.buttonActiveColors));
                    } else {
                        ThemeUtil.tintDrawableColor(drawableOff, ContextCompat.getColor(mContext, R.color.baseColorFilterSolo));
                    }
                    imageViewBlur.setImageDrawable(drawableOff);

                    layoutFocusBlur.setOnClickListener(v -> {
                        // No position while the row is removed or waiting for layout.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // Clearing every flag before setting the tapped one keeps a single item
                        // selected; in the reverse order the tapped item would end up cleared too.
                        for (FocusBlurs focusBlurs_ : getData()) {
                            focusBlurs_.setSelected(false);
                        }

                        getData().get(getAdapterPosition()).setSelected(true);

                        // The host receives the item object itself, already flagged as selected.
                        focusPickerListener.onFocusBlurTapped(getData().get(getAdapterPosition()));
                    });
                    break;

                case TILT_SHIFT_LINEAR:
                    // Same pattern as the case above, with the linear icon.
                    Drawable drawableLinear = ContextCompat.getDrawable(mContext, R.drawable.btn_focus_linear);
                    if (focusBlurs.getSelected()){
                        ThemeUtil.tintDrawableColor(drawableLinear, ContextCompat.getColor(mContext, R.color.buttonActiveColors));
                    } else {
                        ThemeUtil.tintDrawableColor(drawableLinear, ContextCompat.getColor(mContext, R.color.baseColorFilterSolo));
                    }
                    imageViewBlur.setImageDrawable(drawableLinear);

                    layoutFocusBlur.setOnClickListener(v -> {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        for (FocusBlurs focusBlurs_ : getData()) {
                            focusBlurs_.setSelected(false);
                        }

                        getData().get(getAdapterPosition()).setSelected(true);

                        focusPickerListener.onFocusBlurTapped(getData().get(getAdapterPosition()));
                    });
                    break;
                case TILT_SHIFT_RADIAL:
                    // Same pattern again, with the radial icon.
                    Drawable drawableRadial = ContextCompat.getDrawable(mContext, R.drawable.btn_focus_radial);
                    if (focusBlurs.getSelected()){
                        ThemeUtil.tintDrawableColor(drawableRadial, ContextCompat.getColor(mContext, R.color.buttonActiveColors));
                    } else {
                        ThemeUtil.tintDrawableColor(drawableRadial, ContextCompat.getColor(mContext, R.color.baseColorFilterSolo));
                    }
                    imageViewBlur.setImageDrawable(drawableRadial);

                    layoutFocusBlur.setOnClickListener(v -> {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        for (FocusBlurs focusBlurs_ : getData()) {
                            focusBlurs_.setSelected(false);
                        }

                        getData().get(getAdapterPosition()).setSelected(true);

                        focusPickerListener.onFocusBlurTapped(getData().get(getAdapterPosition()));
                    });
                    break;
            }
        }
    }

    public interface FocusPickerListener {
        void onFocusBlurTapped(FocusBlurs focusBlurs);
    }
}
