/*
 * Lists stickers whose images Glide loads from URLs, each row showing a spinner until its load
 * ends either way. Binding clears the old image, starts the new load and shows the lock overlay
 * only for locked stickers when no Firebase user is signed in. A tap on the image or on the
 * overlay logs a "pick_sticker" analytics event with the sticker's key, then passes the host a
 * bitmap of the tapped view and the Stickers item. The host context must implement
 * StickerListener, and loads start only when it is an Activity that is not finishing.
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
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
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

public class StickerRecyclerAdapter extends RecyclerView.Adapter<StickerRecyclerAdapter.ViewHolder> {
    private StickerListener stickerListener;
    private LayoutInflater inflater;
    private Context mContext;
    private ImageUtils imageUtils;

    List<Stickers> data;

    public StickerRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.data = new ArrayList<>();

        // Throws ClassCastException unless the context implements StickerListener.
        this.stickerListener = (StickerListener) context;
        this.imageUtils = new ImageUtils();
    }

    // just a convenient method to set and refresh adapter's data together
    public void setData(List<Stickers> list){
        // Copies the incoming list, so the caller's later edits to it are not seen here.
        this.data = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    // append more data
    public void addData(List<Stickers> list){
        int curSize = this.data.size();
        this.data.addAll(list);
        // Only the appended tail is announced: 10 existing items plus 5 new gives a range starting
        // at 10 with 5 items.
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

    public void refreshData(){
        // Rebinding every row re-checks the signed-in user, so lock overlays follow a sign-in
        // change.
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
        RelativeLayout layoutLocked;

        public ViewHolder(View view) {
            super(view);

            imageViewSticker = view.findViewById(R.id.image_view_sticker);
            progressBar = view.findViewById(R.id.progressBar);
            layoutLocked = view.findViewById(R.id.layout_locked);
        }

        public void bindHolder(Stickers stickers){
            // Removes the previous sticker so a recycled row does not show it while the new one
            // loads.
            imageViewSticker.setImageDrawable(null);

            loadImage(stickers.getImageUrl());

            imageViewSticker.setOnClickListener(v -> {
                // No position while the row is removed or waiting for layout.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Bundle bundle = new Bundle();
                // The key comes from the item at the current adapter position, read when the tap
                // happens.
                bundle.putString("sticker_id", getData().get(getAdapterPosition()).getDataKey());
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mContext);
                analytics.logEvent("pick_sticker", bundle);

                // The bitmap is drawn from v, the image view, at tap time.
                stickerListener.onStickerTapped(imageUtils.loadBitmapFromView(v), data.get(getAdapterPosition()));
            });

            layoutLocked.setOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Bundle bundle = new Bundle();
                bundle.putString("sticker_id", getData().get(getAdapterPosition()).getDataKey());
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mContext);
                analytics.logEvent("pick_sticker", bundle);

                // Here v is the overlay layout, so the bitmap passed is drawn from the overlay
                // view rather than from the sticker image.
                stickerListener.onStickerTapped(imageUtils.loadBitmapFromView(v), data.get(getAdapterPosition()));
            });

            // Overlay shown only for a locked sticker with no signed-in user; in every other case
            // it is hidden.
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
            // The cast requires an Activity context; when it is finishing no load starts and the
            // row stays blank.
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                try {
                    // Cancels any load still pending for this view, so an older request cannot
                    // land in the rebound row.
                    GlideApp.with(mContext).clear(imageViewSticker);
                    // A recycled row shows the spinner again until this load ends.
                    progressBar.setVisibility(View.VISIBLE);
                    GlideApp.with(mContext).load(imageUrl).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide go on with its normal failure handling on
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide place the drawable into the image view
                            // itself.
                            return false;

                        }
                    })
                            .into(imageViewSticker);
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    public interface StickerListener {
        void onStickerTapped(Bitmap clipArtBitmap, Stickers clipart);
    }
}
