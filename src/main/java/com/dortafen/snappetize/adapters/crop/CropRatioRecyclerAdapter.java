package com.dortafen.snappetize.adapters.crop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortafen.snappetize.R;
import com.dortafen.snappetize.datamodels.CropRatios;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one image button per crop ratio and passes taps to the CropRatioListener given as the
 * constructor's context.
 */
public class CropRatioRecyclerAdapter extends RecyclerView.Adapter<CropRatioRecyclerAdapter.ViewHolder> {

    /**
     * The Inflater.
     */
    private LayoutInflater inflater;
    /**
     * The crop ratio listener.
     */
    private CropRatioListener cropRatioListener;
    /**
     * The data containing all the crop ratios.
     */
    List<CropRatios> data;
    /**
     * Context of the activity from which this adapter is called.
     */
    private Context mContext;

    /**
     * Instantiates a new Crop ratio recycler adapter.
     *
     * @param context the context, which must implement {@link CropRatioListener}
     */
    public CropRatioRecyclerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.data = new ArrayList<>();
        // The context must implement CropRatioListener; otherwise this cast throws
        // ClassCastException when the adapter is built.
        this.cropRatioListener = (CropRatioListener) context;
    }

    /**
     * Replaces the crop ratios with the input and notifies data set changed.
     *
     * @param input list of crop ratios
     */
    public void setData(@NonNull List<CropRatios> input) {
        // The input is copied, so later changes to the caller's list do not reach the adapter
        // without another call.
        data = new ArrayList<>(input);
        notifyDataSetChanged();
    }

    /**
     * Add every crop ratio from the input to the existing list and notifies the inserted range.
     *
     * @param input list of crop ratios
     */
    public void addData(@NonNull List<CropRatios> input) {
        // Read the size before appending: with 3 items and 2 added, the insert is reported at
        // start 3 with count 2, covering positions 3 and 4.
        int initialPosition = data.size();
        data.addAll(input);
        notifyItemRangeInserted(initialPosition, input.size());
    }

    /**
     * Add data.
     *
     * @param input the input
     */
    public void addData(@NonNull CropRatios input) {
        data.add(input);
        notifyDataSetChanged();
    }

    /**
     * Clear data.
     */
    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes data on a particular position
     *
     * @param position position of item to be removed
     */
    public void removeData(int position) {
        // Removing shifts later items one place left. A position outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        data.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Gets the crop ratios.
     *
     * @return the data
     */
    public List<CropRatios> getData() {
        // Returns the live list rather than a copy. Callers that change it must notify the adapter
        // themselves.
        return data;
    }

    /**
     * Inflates the crop item layout and creates its view holder
     *
     * @param parent   parent
     * @param viewType viewType
     * @return Viewholder
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_crop, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Bind holder for particular position
     *
     * @param holder   holder
     * @param position position
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CropRatios cropRatios = data.get(position);
        holder.bindHolder(cropRatios);
    }

    /**
     * Gets item count
     *
     * @return item count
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
    public interface CropRatioListener {

        void onCropTapped(CropRatios cropRatios);

    }

    /**
     * The Inner class view holder
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The Image button crop ratio image.
         */
        ImageButton imageButtonCropRatio;

        /**
         * Instantiates a new View holder.
         *
         * @param itemView the item view
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.imageButtonCropRatio = itemView.findViewById(R.id.image_button_crop_image);
        }

        /**
         * Bind holder.
         *
         * @param cropRatio the crop ratio
         */
        public void bindHolder(CropRatios cropRatio) {
            // The match is on the exact string. Any other ratio sets no drawable, so a recycled
            // button keeps the image it last showed.
            switch (cropRatio.getAspectRatio()) {
                case "1:1":
                    imageButtonCropRatio.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_crop_1by1));
                    break;
                case "4:5":
                    imageButtonCropRatio.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_crop_4by5_portrait));
                    break;
                case "5:4":
                    imageButtonCropRatio.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_crop_5by4_landscape));
                    break;
                case "2:3":
                    imageButtonCropRatio.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_crop_3by2_portrait));
                    break;
                case "3:2":
                    imageButtonCropRatio.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_crop_3_2_landscape));
                    break;
            }

            // The tapped item is looked up by the holder's current adapter position at tap time,
            // not by the object bound here. A tap while the row has no position does nothing.
            imageButtonCropRatio.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    cropRatioListener.onCropTapped(outerAdapter().getData().get(getAdapterPosition()));
                }
            });
        }

        /**
         * Link to outer adapter for accessing outer class (recycler adapter) non-static methods.
         *
         * @return the crop ratio recycler adapter
         */
        private CropRatioRecyclerAdapter outerAdapter() {
            // The qualified this reaches the enclosing adapter; ViewHolder is a non-static inner
            // class, so each holder belongs to one adapter.
            return CropRatioRecyclerAdapter.this;
        }
    }
}
