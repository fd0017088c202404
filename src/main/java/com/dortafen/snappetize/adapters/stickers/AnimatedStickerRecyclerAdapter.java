/*
 * Lists stickers whose images Glide loads from URLs, with a spinner on each row until its load
 * succeeds or fails. A locked sticker shows an overlay unless a Firebase user is signed in.
 * Tapping the image or the overlay logs a "pick_sticker" analytics event with the sticker's key,
 * then passes the host a bitmap drawn from the sticker image view together with the Stickers item.
 * The host context must implement StickerListener and, for loads to start, be an Activity. Rows
 * are rebound through the notify calls, so lock state and image are worked out again at each bind.
 */
package com.dortafen.snappetize.adapters.stickers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.datamodels.Stickers;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AnimatedStickerRecyclerAdapter extends RecyclerView.Adapter<AnimatedStickerRecyclerAdapter.ViewHolder> {
    private StickerListener stickerListener;
    private LayoutInflater inflater;
    private Context mContext;
    private ImageUtils imageUtils;

    List<Stickers> data;

    public AnimatedStickerRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.data = new ArrayList<>();

        // Throws ClassCastException unless the context implements StickerListener.
        this.stickerListener = (StickerListener) context;
        this.imageUtils = new ImageUtils();
    }

    // just a convenient method to set and refresh adapter's data together
    public void setData(List<Stickers> list){
        // The list is copied, so later changes to the caller's list do not reach the adapter
        // without another call.
        this.data = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    // append more data
    public void addData(List<Stickers> list){
        int curSize = this.data.size();
        this.data.addAll(list);
        // With 4 stickers and 3 appended, rows 4 to 6 are announced as inserted.
        notifyItemRangeInserted(curSize, list.size());
    }

    public void addData(Stickers stickers){
        this.data.add(stickers);
        notifyDataSetChanged();
    }

    public void clearData(){
        this.data.clear();
        notifyDataSetChanged();
    }

    public void removeData(int position){
        // The position must be in range, or List.remove throws before any notification.
        data.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Rebinding every row re-checks the signed-in user, so calling this after a sign-in change
     * updates the lock overlays.
     */
    public void refreshData(){
        notifyDataSetChanged();
    }

    public List<Stickers> getData(){
        return data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_stickers, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindHolder(data.get(position));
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
        ImageView imageViewSticker;
        ProgressBar progressBar;
        ConstraintLayout layoutLocked;

        public ViewHolder(View view) {
            super(view);

            imageViewSticker = view.findViewById(R.id.image_view_sticker);
            progressBar = view.findViewById(R.id.progressBar);
            layoutLocked = view.findViewById(R.id.layout_locked);
        }

        public void bindHolder(Stickers stickers){
            // Clears the previous sticker so a recycled row does not show it while the new image
            // loads.
            imageViewSticker.setImageDrawable(null);

            loadImage(stickers.getImageUrl());

            imageViewSticker.setOnClickListener(v -> {
                // No position while the row is removed or waiting for layout.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Bundle bundle = new Bundle();
                // The key is read at tap time through the current adapter position, not from the
                // item captured at bind.
                bundle.putString("sticker_id", getData().get(getAdapterPosition()).getDataKey());
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mContext);
                analytics.logEvent("pick_sticker", bundle);

                // The bitmap is drawn from v, the tapped image view, at the moment of the tap.
                stickerListener.onStickerTapped(imageUtils.loadBitmapFromView(v), data.get(getAdapterPosition()));
            });

            layoutLocked.setOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Bundle bundle = new Bundle();
                bundle.putString("sticker_id", getData().get(getAdapterPosition()).getDataKey());
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mContext);
                analytics.logEvent("pick_sticker", bundle);

                // Draws the sticker image view rather than the overlay that was tapped, so the
                // host gets the sticker picture in both paths.
                stickerListener.onStickerTapped(imageUtils.loadBitmapFromView(imageViewSticker), data.get(getAdapterPosition()));
            });

            // Overlay shown only for a locked sticker with no signed-in user; an unlocked sticker,
            // or any sticker while a user is signed in, hides it.
            if (stickers.getLocked()) {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // Locked but unlocked
                    layoutLocked.setVisibility(View.GONE);
                } else {
                    // Locked
                    layoutLocked.setVisibility(View.VISIBLE);
                }
            } else {
                // Not locked
                layoutLocked.setVisibility(View.GONE);
            }
        }

        private void loadImage(String imageUrl) {
            // The cast requires an Activity context; a finishing activity starts no load, which
            // leaves the row blank and its spinner as it was.
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                try {
                    // Cancels any load still pending for this view from an earlier bind, so a late
                    // result for an old URL cannot overwrite the new sticker.
                    GlideApp.with(mContext).clear(imageViewSticker);
                    // A recycled row shows the spinner again until this load ends.
                    progressBar.setVisibility(View.VISIBLE);
                    GlideApp.with(mContext).load(imageUrl).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                // Returning false lets Glide go on with its normal handling of the
                                // failure on the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                // Returning false lets Glide set the loaded drawable into the
                                // image view itself.
                                return false;

                            }
                        })
                            .into(imageViewSticker);
                } catch (IllegalStateException e) {
                    // Any IllegalStateException from starting the load is printed, and the row
                    // shows no image.
                    e.printStackTrace();
                }
            }
        }
    }

    public interface StickerListener {
        void onStickerTapped(Bitmap clipArtBitmap, Stickers clipart);
    }
}
