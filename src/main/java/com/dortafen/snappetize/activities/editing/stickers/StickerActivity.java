/*
 * Lets the user place sticker images over the photo being edited and save the result. onCreate
 * loads the active stickers once from the Firebase "stickers" node into a two-row horizontal grid.
 * It also decodes the working photo with Glide, taking the edited temp path if one is stored and
 * the original temp path otherwise, and records the photo's pixel size. Tapped stickers become
 * ImageEntity layers in the MotionView, and dragging one onto the trash icon removes it. Done runs
 * a StickerSaver on that same path, and onBitmapToBeSaved finishes with RESULT_OK, while
 * isProcessingPhoto blocks repeated Done and Cancel taps in between.
 */
package com.dortafen.snappetize.activities.editing.stickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.activities.extras.FacebookLoginActivity;
import com.dortafen.snappetize.adapters.stickers.StickerRecyclerAdapter;
import com.dortafen.snappetize.datamodels.Layer;
import com.dortafen.snappetize.datamodels.Stickers;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.StickerSaver;
import com.dortafen.snappetize.utils.ThemeUtil;
import com.dortafen.snappetize.utils.UiUtils;
import com.dortafen.snappetize.widget.MotionView;
import com.dortafen.snappetize.widget.entity.ImageEntity;
import com.dortafen.snappetize.widget.entity.MotionEntity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerActivity extends AppCompatActivity implements StickerRecyclerAdapter.StickerListener, StickerSaver.stickerSaverCallback, FileUtils.FileUtilsCallbacks {

    /**
     * Always this activity, so the casts to Activity in loadImage and onBitmapToBeSaved hold.
     */
    private Context mContext;
    private List<Stickers> stickersList;
    private ImageUtils imageUtils;
    private StickerSaver stickerSaver;
    private FileUtils fileUtils;
    private DatabaseReference databaseReference;
    /**
     * Set true when a Done tap starts work and cleared when the activity finishes with RESULT_OK;
     * every Cancel and Done listener checks it first, so a second tap during a save is ignored.
     */
    private Boolean isProcessingPhoto = false;
    /**
     * Width and height of the bitmap decoded in loadImage, handed to StickerSaver; they stay 0
     * until the Glide callback has run.
     */
    private int originalWidth;
    private int originalHeight;

    private View mainview;

    //toolbar elements

    private TextView textViewToolbarTitle;

    private ImageView imageViewToolbarIcon;

    private Toolbar toolbar;


    //ui elements
    private ImageView imageViewMain;

    private MotionView motionView;

    //progress bar for recycler view
    private ProgressBar progressBar;

    private RecyclerView stickerRecyclerView;

    /**
     * Stays null until the Firebase listener in getStickerUrlFromFirebase delivers data.
     */
    private StickerRecyclerAdapter stickerRecyclerAdapter;

    private ImageView imageViewDelete;

    private SlidingUpPanelLayout slidingUpPanelLayout;

    /**
     * The activity has two Cancel/Done pairs, one in the top bar and one inside the sliding panel;
     * showHideSlidingPanelButtons makes only one pair visible, depending on the panel state.
     */
    private TextView textViewCancel;
    private TextView textViewSlidingPanelCancel;
    private Button buttonDone;
    private Button buttonSlidingPanelDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker);
        mContext = this;
        imageUtils = new ImageUtils();
        // FileUtils and ImageUtils are created once and shared with every StickerSaver built on
        // Done.
        fileUtils = new FileUtils(mContext);
        databaseReference = FirebaseDatabase.getInstance().getReference().child("stickers");

        // Must run before prepareStickers, because the Firebase fetch uses progressBar and
        // stickerRecyclerView, which are looked up here; databaseReference must also be set first.
        setUpUiElements();
        prepareStickers();

        mainview = findViewById(R.id.layout_main);

        UiUtils.setUpToolbar(mContext, "Stickers", R.drawable.ic_sticker, findViewById(R.id.layout_main));

        // The panel listener is already registered by setUpUiElements, so the picker opens
        // expanded with the grid and the panel's own buttons.
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        loadImage();
    }

    /**
     * Uses the layout's toolbar as the support action bar, with the back arrow wired to
     * onBackPressed. getSupportActionBar is non-null only after setSupportActionBar, so that call
     * has to come first.
     */
    private void setUpToolbar() {

        toolbar = findViewById(R.id.toolbar);
        textViewToolbarTitle = findViewById(R.id.textview_title);
        imageViewToolbarIcon = findViewById(R.id.image_view_title_icon);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.btn_back_purple_24px);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ThemeUtil.tintToolbarNavigationIcon(this, toolbar, ContextCompat.getColor(this, R.color.baseColorFilterSolo));
        imageViewToolbarIcon.setImageResource(R.drawable.ic_sticker);
        textViewToolbarTitle.setText("Stickers");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setUpUiElements(){
        progressBar = findViewById(R.id.progressBar);
        slidingUpPanelLayout = findViewById(R.id.slidePanelLayout);
        imageViewMain = findViewById(R.id.main_image);
        motionView = findViewById(R.id.main_motion_view);
        stickerRecyclerView = findViewById(R.id.recycler_view_stickers);
        imageViewDelete = findViewById(R.id.image_view_trashbin);
        textViewCancel = findViewById(R.id.textview_cancel);
        textViewSlidingPanelCancel = findViewById(R.id.textview_cancel_slide_panel);
        buttonDone = findViewById(R.id.button_done);
        buttonSlidingPanelDone = findViewById(R.id.button_done_slide_panel);

        // With HORIZONTAL orientation the span count of 2 gives two rows that scroll sideways.
        stickerRecyclerView.setLayoutManager(new GridLayoutManager(mContext,2,GridLayoutManager.HORIZONTAL,false));

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does nothing while a save is running, so RESULT_CANCELED cannot replace
                // the result of a save in progress.
                if(!isProcessingPhoto) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        textViewSlidingPanelCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isProcessingPhoto) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is raised before any work. If getThumbnailImage returns null, no saver
                // runs and the activity returns RESULT_OK at once; otherwise the flag stays up
                // until onBitmapToBeSaved.
                if(!isProcessingPhoto) {
                    isProcessingPhoto = true;
                    if (motionView.getThumbnailImage() != null) {
                        progressBar.setVisibility(View.VISIBLE);

                        // Any earlier saver is cancelled and dropped before a new one is built.
                        // Both branches pick the source file by the same rule as loadImage (edited
                        // temp path if stored, else original temp path), so the saver works on the
                        // image that was shown, at the size recorded there.
                        if (stickerSaver != null) {
                            stickerSaver.cancel(true);
                            stickerSaver = null;
                            if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                stickerSaver = new StickerSaver(mContext, originalWidth, originalHeight, imageUtils,
                                        fileUtils, SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                            } else {
                                stickerSaver = new StickerSaver(mContext, originalWidth, originalHeight, imageUtils,
                                        fileUtils, SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);

                            }
                        } else {
                            if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                stickerSaver = new StickerSaver(mContext, originalWidth, originalHeight, imageUtils,
                                        fileUtils, SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                            } else {
                                stickerSaver = new StickerSaver(mContext, originalWidth, originalHeight, imageUtils,
                                        fileUtils, SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);

                            }
                        }
                        // SERIAL_EXECUTOR runs AsyncTasks one at a time in submission order.
                        stickerSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                        isProcessingPhoto = false;
                    }
                }
            }
        });

        // Same flow as buttonDone, for the pair shown while the panel is expanded or dragging.
        buttonSlidingPanelDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isProcessingPhoto) {
                    isProcessingPhoto = true;
                    if (motionView.getThumbnailImage() != null) {
                        progressBar.setVisibility(View.VISIBLE);

                        if (stickerSaver != null) {
                            stickerSaver.cancel(true);
                            stickerSaver = null;
                            if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                stickerSaver = new StickerSaver(mContext, originalWidth, originalHeight, imageUtils,
                                        fileUtils, SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                            } else {
                                stickerSaver = new StickerSaver(mContext, originalWidth, originalHeight, imageUtils,
                                        fileUtils, SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);

                            }
                        } else {
                            if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                stickerSaver = new StickerSaver(mContext, originalWidth, originalHeight, imageUtils,
                                        fileUtils, SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                            } else {
                                stickerSaver = new StickerSaver(mContext, originalWidth, originalHeight, imageUtils,
                                        fileUtils, SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);

                            }
                        }
                        stickerSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                        isProcessingPhoto = false;
                    }
                }
            }
        });

        motionView.setMotionViewCallback(new MotionView.MotionViewCallback() {
            @Override
            public void onEntitySelected(@Nullable MotionEntity entity) {

            }

            @Override
            public void onEntityDoubleTap(@NonNull MotionEntity entity) {

            }

            @Override
            public void onEntityMoved(@NonNull MotionEntity entity) {
                // The trash bounds come from the icon's layout position within its parent, and the
                // entity's absolute center is tested against them. For example, an icon with left
                // 20, top 900, right 120 and bottom 1000 contains the center (70, 950), since
                // Rect.contains includes left and top but excludes right and bottom.
                Rect trashCanRect = new Rect();
                trashCanRect.left = imageViewDelete.getLeft();
                trashCanRect.top = imageViewDelete.getTop();
                trashCanRect.bottom = imageViewDelete.getBottom();
                trashCanRect.right = imageViewDelete.getRight();
                if(trashCanRect.contains((int) entity.absoluteCenterX(), (int) entity.absoluteCenterY())){
                    // Removes the currently selected entity. The trash icon is hidden once no
                    // entities remain and is shown again by onStickerTapped.
                    motionView.deletedSelectedEntity();
                    if(motionView.getEntities().isEmpty()){
                        imageViewDelete.setVisibility(View.GONE);
                    }
                }

            }
        });

        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // EXPANDED or DRAGGING shows the grid and the panel's buttons, and COLLAPSED hides
                // the grid and shows the top pair; any other state leaves visibility unchanged.
                if(newState == SlidingUpPanelLayout.PanelState.EXPANDED || newState == SlidingUpPanelLayout.PanelState.DRAGGING){
                    stickerRecyclerView.setVisibility(View.VISIBLE);
                    showHideSlidingPanelButtons(false);
                }else if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED){
                    stickerRecyclerView.setVisibility(View.GONE);
                    showHideSlidingPanelButtons(true);
                }
            }
        });
    }



    /**
     * Decodes the working photo to a Bitmap first so its true size can be stored in originalWidth
     * and originalHeight, then loads that bitmap into imageViewMain with fitCenter. The
     * isFinishing checks avoid starting Glide loads on a closing activity, and exceptions from
     * Glide are caught.
     */
    private void loadImage() {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.fitCenter();

        if(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null){
            if(mContext != null && !((Activity)mContext).isFinishing()){
                try {
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext)))
                            .apply(requestOptions)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                                    // Size is read only from a live, unrecycled bitmap; otherwise
                                    // originalWidth and originalHeight keep their previous values.
                                    if (resource != null && !resource.isRecycled()) {
                                        originalWidth = resource.getWidth();
                                        originalHeight = resource.getHeight();

                                        if (mContext != null && !((Activity)mContext).isFinishing() && resource != null && !resource.isRecycled()) {
                                            try {
                                                GlideApp.with(mContext)
                                                        .load(resource)
                                                        .apply(requestOptions)
                                                        .into(imageViewMain);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            });
                }catch (Exception e){e.printStackTrace();}

            }
        }else{
            // Same sequence as the branch above, reading the edited temp file instead.
            if(mContext != null && !((Activity)mContext).isFinishing()){
                try {
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(new File(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext)))
                            .apply(requestOptions)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                                    if (resource != null && !resource.isRecycled()) {
                                        originalWidth = resource.getWidth();
                                        originalHeight = resource.getHeight();

                                        if (mContext != null && !((Activity) mContext).isFinishing() && resource != null && !resource.isRecycled()) {
                                            try {
                                                GlideApp.with(mContext)
                                                        .load(resource)
                                                        .apply(requestOptions)
                                                        .into(imageViewMain);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            });
                }catch (Exception e){e.printStackTrace();}

            }
        }
    }

    @Override
    public void onStickerTapped(final Bitmap bitmap, Stickers sticker) {
        // A locked sticker is placed only when Firebase has a signed-in user; otherwise the login
        // screen is opened and the tapped sticker is not added, so the user has to tap it again
        // after logging in.
        if(sticker.getLocked()){
            if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                // Posted to motionView's queue so the entity is built on the UI thread with
                // motionView's width and height at that moment. Collapsing the panel then reveals
                // the image, and the trash icon becomes the drop target.
                motionView.post(() -> {
                    final Layer layer = new Layer();
                    ImageEntity entity = new ImageEntity(layer, bitmap, motionView.getWidth(), motionView.getHeight());
                    motionView.addEntityAndPosition(entity);
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    imageViewDelete.setVisibility(View.VISIBLE);

                });
            }else{
                // locked stickers need a signed-in user; 555 is the login request code
                Intent loginIntent = new Intent(mContext, FacebookLoginActivity.class);
                startActivityForResult(loginIntent, 555);
            }
        }else{
            // Unlocked stickers follow the same placement steps with no sign-in check.
            motionView.post(() -> {
                final Layer layer = new Layer();
                ImageEntity entity = new ImageEntity(layer, bitmap, motionView.getWidth(), motionView.getHeight());
                motionView.addEntityAndPosition(entity);
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                imageViewDelete.setVisibility(View.VISIBLE);

            });
        }
    }

    @Override
    public void onStickerProcessingFinished() {

    }

    /**
     * Stickers come only from Firebase; no local list is used.
     */
    private void prepareStickers() {
        getStickerUrlFromFirebase();
    }

    private void getStickerUrlFromFirebase(){
        // Hidden again only in onDataChange when the snapshot is non-null; onCancelled shows a
        // toast with the error message and does not touch it.
        progressBar.setVisibility(View.VISIBLE);

        // Reads the node once rather than keeping a live listener, so later changes in the
        // database do not reach this screen while it is open.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null){
                    stickersList = new ArrayList<>();
                    // Each child is read into a Stickers object in snapshot order. Children that
                    // read as null are skipped and inactive ones are dropped, so, for example,
                    // five children with two inactive give a grid of three.
                    for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                        Stickers singleSticker = snapshot.getValue(Stickers.class);
                        if(singleSticker!=null){
                            // The child's key is copied onto the model, because getValue fills the
                            // model from the child's content.
                            singleSticker.setDataKey(snapshot.getKey());
                            if(singleSticker.getActive()) {
                                stickersList.add(singleSticker);
                            }
                        }
                    }

                    // A new adapter is built and attached on each delivery, replacing whatever the
                    // grid held.
                    stickerRecyclerAdapter = new StickerRecyclerAdapter(mContext);
                    stickerRecyclerAdapter.setData(stickersList);
                    stickerRecyclerView.setAdapter(stickerRecyclerAdapter);

                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                UiUtils.makeToast(mContext,databaseError.getMessage());
            }
        });
    }

    /**
     * show is true for the collapsed panel: the top Cancel/Done pair is visible and the panel's
     * pair is hidden; false flips all four views.
     */
    private void showHideSlidingPanelButtons(boolean show){
        if(show){
            buttonSlidingPanelDone.setVisibility(View.GONE);
            textViewSlidingPanelCancel.setVisibility(View.GONE);
            textViewCancel.setVisibility(View.VISIBLE);
            buttonDone.setVisibility(View.VISIBLE);
        }else{
            buttonSlidingPanelDone.setVisibility(View.VISIBLE);
            textViewSlidingPanelCancel.setVisibility(View.VISIBLE);
            textViewCancel.setVisibility(View.GONE);
            buttonDone.setVisibility(View.GONE);
        }
    }

    /**
     * Required by one of the implemented callback interfaces; no work is needed here.
     */
    @Override
    public void onFileTemmporarilySaved() {

    }

    @Override
    public void onFileToBeRotated() {

    }

    /**
     * Ends a save started by Done. The file and animated arguments are not read here; the activity
     * only reports RESULT_OK with no data Intent.
     */
    @Override
    public void onBitmapToBeSaved(File file, boolean animated) {

        ( (Activity)mContext).runOnUiThread(new Runnable() {
            // View and lifecycle calls are hopped onto the UI thread because this callback may
            // arrive from the saver's background work. The flag is cleared last, after finish.
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                setResult(RESULT_OK);
                finish();
                isProcessingPhoto = false;
            }
        });
    }

    @Override
    public void onImageFileSaved() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login for the locked-sticker request, the adapter is asked to refresh
        // its data; other results are ignored.
        if(resultCode == RESULT_OK && requestCode == 555){
            stickerRecyclerAdapter.refreshData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Tells the Glide request manager for this activity that it is being destroyed, so its
            // requests are released; any exception is only printed.
            if (GlideApp.with(this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
