/*
 * Lets the user preview color filters on a temporary image and save the filtered result. onCreate
 * loads the image with Glide, remembering its pixel size, and reads the Firebase "filters" node
 * once to fill a horizontal list whose first entry is always "None". Tapping an entry puts a color
 * filter on the preview: either a PorterDuff overlay whose alpha comes from the seek bar, or a
 * preset built by ImageUtils from stored contrast, brightness, saturation and temperature. Done
 * hands the preview's current ColorFilter, the remembered size and the file path to a
 * ColorFilterSaver task, whose finish callback closes the activity with RESULT_OK. Locked filters
 * need a signed-in Firebase user, otherwise a login screen is started first.
 */
package com.dortafen.snappetize.activities.editing.filters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.activities.extras.FacebookLoginActivity;
import com.dortafen.snappetize.adapters.filters.FilterRecyclerAdapter;
import com.dortafen.snappetize.datamodels.ColorFilters;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.ColorFilterSaver;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.NavigationUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Serves as the adapter's tap listener and as the saver's completion callback, so filter choices
 * and save completion both come back through this instance.
 */
public class FilterActivity extends AppCompatActivity implements FilterRecyclerAdapter.FilterPickerListener,
        ColorFilterSaver.colorFilterSaverCallback {
    /**
     * Set to true when a save starts and checked by Cancel and Done so neither reacts while a save
     * is running; it is set back in onImageProcessingFinished.
     */
    private Boolean isProcessingPhoto = false;
    private ImageUtils imageUtils;
    private FileUtils fileUtils;

    private Button buttonDone;
    private TextView textViewCancel, textViewApplyFilter, textViewCancelFilter, textViewFilterNameEdit;
    private View layoutFilterEditing, layoutFilterPicking;
    private ProgressBar progressBar, progressBarFilters;
    private ImageView imageViewMain;

    private RecyclerView recyclerView;
    private SeekBar seekBarFilter;
    private FilterRecyclerAdapter recyclerAdapter;
    /**
     * Entry last tapped; the seek bar release handler rebuilds the filter from it.
     */
    private ColorFilters chosenColorFilters;
    private DatabaseReference databaseReference;
    private List<ColorFilters> colorFilters;
    private Context mContext;
    /**
     * Seek bar position, used directly as the alpha byte of the overlay color; tapping a normal
     * filter sets it to 127, tapping "None" sets it to 0.
     */
    private int filterProgress = 0;
    /**
     * Size of the bitmap Glide delivers for the source file, passed to ColorFilterSaver; both stay
     * 0 until that bitmap has arrived.
     */
    private int originalHeight, originalWidth;
    /**
     * The first onFilterTapped call only flips this to true and applies nothing; every later tap
     * is handled normally.
     */
    private boolean isInitialized = false;
    /**
     * Most recent save task, kept so that a new save can cancel it before starting another.
     */
    private ColorFilterSaver colorFilterSaver;
    /**
     * Values derived by evaluatePreset from the chosen preset and handed to
     * ImageUtils.setPresetFilter.
     */
    private float contrastProgress, brightnessProgress, saturationProgress, colorTemperatureProgress;
    private ImageButton imageButtonFilterInfo;
    /**
     * Becomes true the first time a locked filter is tapped and nothing in this class sets it
     * back, so from then on Done asks for a signed-in user.
     */
    private boolean
            isUsingLockedFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        mContext = this;
        imageUtils = new ImageUtils();
        fileUtils = new FileUtils();
        // Every filter definition lives under the "filters" child, read once by
        // getColorFiltersFromFirebase.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("filters");
        UiUtils.setUpToolbar(mContext, "Filters", R.drawable.ic_filter, findViewById(R.id.layout_main));
        // Views must be looked up before listeners are attached and before loadImage and the
        // Firebase read run, since both show progress bars and fill views found here.
        setUpUiElements();
        setUpUiListeners();
        loadImage();
        setUpLocalColorFilter();
    }

    /**
     * Builds the preview filter only from the preset's stored values, so the seek bar position has
     * no effect on presets; releasing the bar just reapplies the same result.
     */
    private void evaluatePreset(ColorFilters chosenPreset) {
        // Contrast and saturation end up as the stored value divided by 100, since the *100/100
        // cancels out. A stored 150 becomes 1.5. Brightness and temperature keep the stored value,
        // so 20 stays 20.0. Temperature is then rounded to int for setPresetFilter.
        contrastProgress = (chosenPreset.getContrastvalue() * 0.01f) * 100.f / 100.f;
        Log.e("TAG", "Contrast Value is: " + contrastProgress);
        brightnessProgress = (chosenPreset.getBrightnessValue() * 0.01f) * 100.f;
        Log.e("TAG", "Brightness Value is: " + brightnessProgress);
        saturationProgress = (chosenPreset.getSaturationValue() * 0.01f) * 100.f / 100.f;
        Log.e("TAG", "Saturation Value is: " + saturationProgress);
        colorTemperatureProgress = (chosenPreset.getTemperatureValue() * 0.01f) * 100.f;
        Log.e("TAG", "Color Temperature Value is: " + colorTemperatureProgress);
        // The ColorFilter returned by ImageUtils replaces whatever filter the preview had before.
        imageViewMain.setColorFilter(
                imageUtils.setPresetFilter(Math.round(colorTemperatureProgress), contrastProgress, saturationProgress,
                        brightnessProgress)
        );
    }

    private void setUpUiElements() {
        progressBarFilters = findViewById(R.id.progressBar_filters);
        progressBar = findViewById(R.id.progressBar);
        imageViewMain = findViewById(R.id.image_view_main);
        textViewCancel = findViewById(R.id.textview_cancel);
        buttonDone = findViewById(R.id.button_done);
        recyclerView = findViewById(R.id.recycler_view_filter_options);
        imageButtonFilterInfo = findViewById(R.id.image_button_info);
        layoutFilterEditing = findViewById(R.id.layout_filter_edit);
        layoutFilterPicking = findViewById(R.id.layout_filter_picking_buttons);
        textViewApplyFilter = findViewById(R.id.textview_apply_filter);
        textViewFilterNameEdit = findViewById(R.id.textview_filter_name_edit);
        textViewCancelFilter = findViewById(R.id.textview_cancel_filter);
        seekBarFilter = findViewById(R.id.seekbar_filter);
    }

    private void setUpUiListeners() {
        // Dragging only records the position; the filter is rebuilt once, when the finger lifts.
        seekBarFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls made in onFilterTapped also arrive here and write the same
                // value back.
                FilterActivity.this.filterProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (chosenColorFilters.isPreset()) {
                    evaluatePreset(chosenColorFilters);
                } else {
                    // Keeps the filter's RGB and uses the bar position as alpha, blended with
                    // OVERLAY. For a filter color #FF8800 at position 127 this gives argb(127,
                    // 255, 136, 0), about half of the full 255 strength.
                    imageViewMain.setColorFilter(Color.argb(
                            filterProgress, Color.red(chosenColorFilters.getFilterColor()),
                            Color.green(chosenColorFilters.getFilterColor()),
                            Color.blue(chosenColorFilters.getFilterColor())), PorterDuff.Mode.OVERLAY
                    );
                    imageViewMain.setImageTintMode(PorterDuff.Mode.OVERLAY);
                }
            }
        });
        // Apply keeps the filter now on the preview and only swaps the editing panel back for the
        // picking buttons.
        textViewApplyFilter.setOnClickListener(view -> {
            layoutFilterEditing.setVisibility(View.GONE);
            layoutFilterPicking.setVisibility(View.VISIBLE);
        });

        // Cancel on the editing panel removes the filter from the preview before returning to the
        // picking buttons.
        textViewCancelFilter.setOnClickListener(view -> {
            imageViewMain.clearColorFilter();
            layoutFilterEditing.setVisibility(View.GONE);
            layoutFilterPicking.setVisibility(View.VISIBLE);
        });

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a save is running this tap is ignored, so the activity is not closed under
                // the running task.
                if (!isProcessingPhoto) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        buttonDone.setOnClickListener(view -> {
            // Unlocked filters save straight away; once a locked filter has been used, a Firebase
            // user is required first.
            if (!isUsingLockedFilter) {
                if (!isProcessingPhoto) {
                    isProcessingPhoto = true;
                    // The edited-file path takes precedence over the original temp path, the same
                    // choice loadImage makes, so the saver works on the file that was previewed.
                    if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) != null) {
                        // The preview's current ColorFilter is what gets saved; it is null if no
                        // filter was applied or after the editing panel's cancel cleared it.
                        saveFilteredImage(imageViewMain.getColorFilter(),
                                SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
                    } else {
                        saveFilteredImage(imageViewMain.getColorFilter(),
                                SharedPreferenceUtils.getPrefsTempFilePath(mContext));
                    }
                }
            } else {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    if (!isProcessingPhoto) {
                        isProcessingPhoto = true;
                        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) != null) {
                            saveFilteredImage(imageViewMain.getColorFilter(),
                                    SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
                        } else {
                            saveFilteredImage(imageViewMain.getColorFilter(),
                                    SharedPreferenceUtils.getPrefsTempFilePath(mContext));

                        }
                    }
                } else {
                    // Without a user the login screen starts with request code 555, which
                    // onActivityResult checks; the save does not start on return, so Done must be
                    // tapped again.
                    startActivityForResult(new Intent(mContext,
                            FacebookLoginActivity.class), 555);
                }
            }
        });
        imageButtonFilterInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen describing filters; no result is expected back.
                NavigationUtils.startNextActivity(mContext, FilterInfoActivity.class);
            }
        });
    }


    /**
     * Shows the main progress bar; nothing here hides it again, because the activity finishes when
     * the saver reports back.
     */
    private void saveFilteredImage(ColorFilter colorFilter, String filePath) {
        progressBar.setVisibility(View.VISIBLE);
        // Any earlier task is cancelled and replaced; tasks go on AsyncTask.SERIAL_EXECUTOR, so at
        // most one save runs at a time.
        if (colorFilterSaver == null) {
            colorFilterSaver = new ColorFilterSaver(
                    mContext, originalWidth, originalHeight, imageUtils, fileUtils, filePath,
                    colorFilter
            );
            colorFilterSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{});
        } else {
            // cancel(true) interrupts a running task and does nothing on one that has already
            // finished.
            colorFilterSaver.cancel(true);
            colorFilterSaver = null;
            colorFilterSaver = new ColorFilterSaver(
                    mContext, originalWidth, originalHeight, imageUtils, fileUtils, filePath,
                    colorFilter
            );
            colorFilterSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{});
        }
    }

    /**
     * Two-step load: the file is decoded to a bitmap to learn its size, then that bitmap is shown
     * in the preview with fitCenter.
     */
    private void loadImage() {
        progressBar.setVisibility(View.VISIBLE);
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.fitCenter();
        SimpleTarget<Bitmap> target;
        // Same precedence as Done: the edited file is shown when its path is set, otherwise the
        // original temp file.
        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
            Log.e("TAG", "String Path: " + SharedPreferenceUtils.getPrefsTempFilePath(mContext));
            // Loads start only while the activity is not finishing, and the try block keeps any
            // exception thrown while starting a Glide load from reaching onCreate.
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                try {
                    target = new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Width and height are stored before the preview load so the saver
                            // gets the full bitmap size, not the fitted view size; if no usable
                            // bitmap arrives the progress bar stays visible.
                            if (resource != null && !resource.isRecycled()) {
                                originalWidth = resource.getWidth();
                                originalHeight = resource.getHeight();
                                if (mContext != null && !((Activity) mContext).isFinishing()) {
                                    if (resource != null && !resource.isRecycled()) {
                                        try {
                                            GlideApp
                                                    .with(mContext)
                                                    .load(resource)
                                                    .apply(requestOptions)
                                                    .into(imageViewMain);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    };
                    GlideApp
                            .with(mContext)
                            .asBitmap()
                            .load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext)))
                            .apply(requestOptions)
                            .into(target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Same two-step load as the branch above, reading the edited file instead.
            Log.e("TAG", "Filter String  Edited Path: " +
                    SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                try {
                    target = new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null && !resource.isRecycled()) {
                                originalWidth = resource.getWidth();
                                originalHeight = resource.getHeight();
                                if (mContext != null && !((Activity) mContext).isFinishing()) {
                                    if (resource != null && !resource.isRecycled()) {
                                        try {
                                            GlideApp
                                                    .with(mContext)
                                                    .load(resource)
                                                    .apply(requestOptions)
                                                    .into(imageViewMain);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    };
                    GlideApp
                            .with(mContext)
                            .asBitmap()
                            .load(new File(
                                    SharedPreferenceUtils.getPrefsTempEditedFilePath(
                                            mContext)))
                            .apply(requestOptions)
                            .into(target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts from an empty list; the Firebase read below allocates a fresh one anyway.
     */
    private void setUpLocalColorFilter() {
        colorFilters = new ArrayList<>();
        getColorFiltersFromFirebase();
    }


    /**
     * Reads the "filters" node once, keeps the usable entries, sorts them, puts "None" first and
     * builds the adapter.
     */
    private void getColorFiltersFromFirebase() {
        progressBarFilters.setVisibility(View.VISIBLE);
        colorFilters = new ArrayList<>();
        // Placeholder entry named "None" with a white color; onFilterTapped matches that name to
        // set the overlay alpha to 0.
        ColorFilters
                nullFilter = new ColorFilters("None", "#FFFFFF");
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    // A node is kept only if it deserializes, has a non-blank hex code that
                    // Color.parseColor accepts, and is marked active.
                    for (DataSnapshot filterNode : dataSnapshot.getChildren()) {
                        ColorFilters colorFilter = filterNode.getValue(ColorFilters.class);
                        if (colorFilter != null) {
                            if (colorFilter.getColorHexcode() != null &&
                                    !colorFilter.getColorHexcode().trim().isEmpty()) {
                                // The node key becomes the filter's id for analytics and is copied
                                // onto its presets.
                                colorFilter.setDataKey(filterNode.getKey());
                                // A malformed hex string makes Color.parseColor throw, and that
                                // filter is skipped like a blank one.
                                try {
                                    colorFilter.setFilterColor(Color.parseColor(colorFilter.getColorHexcode()));
                                } catch (IllegalArgumentException e) {
                                    continue;
                                }
                                if (colorFilter.isActive()) {
                                    // A filter with a "presets" child becomes a parent; each
                                    // preset inherits the parent's key and color, is marked
                                    // preset, hidden and locked, and goes into the parent's own
                                    // list rather than the top-level list.
                                    if (filterNode.hasChild("presets")) {
                                        colorFilter.setParent(true);
                                        colorFilter.setPresetsSize((int) filterNode.child("presets").getChildrenCount());
                                        for (DataSnapshot presetSnapshot : filterNode.child("presets").getChildren()) {
                                            ColorFilters preset = presetSnapshot.getValue(ColorFilters.class);
                                            preset.setDataKey(colorFilter.getDataKey());
                                            preset.setPreset(true);
                                            preset.setParent(false);
                                            preset.setHidden(true);
                                            preset.setLocked(true);
                                            preset.setColorHexcode(colorFilter.getColorHexcode());
                                            // The hex code was already parsed for the parent
                                            // above, so this parse cannot fail.
                                            preset.setFilterColor(Color.parseColor(
                                                    colorFilter.getColorHexcode()
                                            ));
                                            colorFilter.getPresetsList().add(preset);
                                        }
                                        colorFilters.add(colorFilter);
                                    } else {
                                        Log.e("TAG", "Filter name is: " + filterNode.getKey());
                                        colorFilters.add(colorFilter);
                                    }
                                }
                            }
                        }
                    }
                    // Sorting happens before "None" is inserted, so "None" stays at position 0
                    // whatever the order values are.
                    sortFilters(colorFilters);
                    colorFilters.add(0, nullFilter);
                    recyclerAdapter = new FilterRecyclerAdapter(mContext);
                    recyclerAdapter.setData(colorFilters);
                    recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL,
                            false));
                    recyclerView.setAdapter(recyclerAdapter);
                    progressBarFilters.setVisibility(View.GONE);
                } else {
                    // With no snapshot the list holds only "None".
                    colorFilters.add(nullFilter);
                    recyclerAdapter = new FilterRecyclerAdapter(mContext);
                    recyclerAdapter.setData(colorFilters);
                    recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL,
                            false));
                    recyclerView.setAdapter(recyclerAdapter);
                    progressBarFilters.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only a toast is shown; the filter progress bar stays visible and no adapter is
                // set.
                UiUtils.makeToast(mContext, databaseError.getMessage());
            }
        });
    }

    /**
     * Sorts in place by getOrder(); a null element compares equal to everything. A
     * ConcurrentModificationException is logged and loading goes on with the list as it stands.
     */
    private void sortFilters(List<ColorFilters> colorFilters) {
        try {
            Collections.sort(colorFilters, new Comparator<ColorFilters>() {
                @Override
                public int compare(ColorFilters first, ColorFilters second) {
                    if (first != null && second != null) {
                        return first.getOrder().compareTo(second.getOrder());
                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * All filters come from one read, so reaching the end of the list needs no further loading.
     */
    @Override
    public void onScrollToEnd() {

    }

    /**
     * Applies a tapped entry to the preview, logs the choice to Analytics, and switches between
     * the picking buttons and the editing panel.
     */
    @Override
    public void onFilterTapped(ColorFilters chosenColorFilters) {
        // The first call after start-up is swallowed by the else branch below.
        if (isInitialized) {

            // Both branches do the same work; the locked branch also sets isUsingLockedFilter
            // first, so Done will require sign-in.
            if (!chosenColorFilters.isLocked()) {
                Bundle bundle = new Bundle();
                bundle.putString("filter_id", chosenColorFilters.getDataKey());
                bundle.putString("filter_name",
                        chosenColorFilters.getColorFilterName());
                // Logs a "pick_color_filter" event carrying the filter's data key and name.
                FirebaseAnalytics.getInstance(mContext).logEvent("pick_color_filter", bundle);
                this.chosenColorFilters = chosenColorFilters;
                //For Presets check if parent or not
                if (chosenColorFilters.isPreset()) {
                    // Tapping a parent changes nothing on the preview; only a child preset applies
                    // its values.
                    if (!chosenColorFilters.isParent()) {
                        evaluatePreset(this.chosenColorFilters);
                    }
                } else {

                    //For Normal
                    if (chosenColorFilters.getColorFilterName() != null &&
                            chosenColorFilters.getColorFilterName().toLowerCase()
                                    .equalsIgnoreCase("none")) {
                        // For "None", alpha 0 makes the overlay invisible, and the editing panel
                        // stays hidden since there is nothing to adjust.
                        filterProgress = 0;
                        seekBarFilter.setProgress(filterProgress);
                        imageViewMain.setColorFilter(Color.argb(
                                filterProgress, Color.red(this.chosenColorFilters.getFilterColor()),
                                Color.green(this.chosenColorFilters.getFilterColor()),
                                Color.blue(this.chosenColorFilters.getFilterColor())),
                                PorterDuff.Mode.OVERLAY);
                        textViewFilterNameEdit.setText(chosenColorFilters.getColorFilterName());
                        layoutFilterEditing.setVisibility(View.GONE);
                        layoutFilterPicking.setVisibility(View.VISIBLE);
                    } else {
                        // Other normal filters start at alpha 127 of 255 and open the editing
                        // panel with the seek bar and the filter's name.
                        filterProgress = 127;
                        seekBarFilter.setProgress(filterProgress);
                        imageViewMain.setColorFilter(imageUtils.setColorFilter(this.chosenColorFilters,
                                filterProgress)
                        );
                        imageViewMain.setColorFilter(Color.argb(
                                filterProgress, Color.red(this.chosenColorFilters.getFilterColor()),
                                Color.green(this.chosenColorFilters.getFilterColor()),
                                Color.blue(this.chosenColorFilters.getFilterColor())),
                                PorterDuff.Mode.OVERLAY);
                        textViewFilterNameEdit.setText(chosenColorFilters.getColorFilterName());
                        layoutFilterEditing.setVisibility(View.VISIBLE);
                        layoutFilterPicking.setVisibility(View.GONE);
                    }
                }
            } else {
                // From here on Done checks for a signed-in user before saving.
                isUsingLockedFilter = true;
                Bundle bundle = new Bundle();
                bundle.putString("filter_id", chosenColorFilters.getDataKey());
                bundle.putString("filter_name",
                        chosenColorFilters.getColorFilterName());
                FirebaseAnalytics.getInstance(mContext).logEvent("pick_color_filter", bundle);
                this.chosenColorFilters = chosenColorFilters;
                //For Presets check if parent or not
                if (chosenColorFilters.isPreset()) {
                    // Same preset handling as the unlocked branch.
                    if (!chosenColorFilters.isParent()) {
                        evaluatePreset(this.chosenColorFilters);
                    }
                } else {

                    //For Normal
                    if (chosenColorFilters.getColorFilterName() != null &&
                            chosenColorFilters.getColorFilterName().toLowerCase()
                                    .equalsIgnoreCase("none")) {
                        // Same "None" handling as the unlocked branch: alpha 0 and the picking
                        // buttons stay visible.
                        filterProgress = 0;
                        seekBarFilter.setProgress(filterProgress);
                        imageViewMain.setColorFilter(Color.argb(
                                filterProgress, Color.red(this.chosenColorFilters.getFilterColor()),
                                Color.green(this.chosenColorFilters.getFilterColor()),
                                Color.blue(this.chosenColorFilters.getFilterColor())),
                                PorterDuff.Mode.OVERLAY);
                        textViewFilterNameEdit.setText(chosenColorFilters.getColorFilterName());
                        layoutFilterEditing.setVisibility(View.GONE);
                        layoutFilterPicking.setVisibility(View.VISIBLE);
                    } else {
                        // Same start value of 127 and editing panel as the unlocked branch.
                        filterProgress = 127;
                        seekBarFilter.setProgress(filterProgress);
                        imageViewMain.setColorFilter(imageUtils.setColorFilter(this.chosenColorFilters,
                                filterProgress)
                        );
                        imageViewMain.setColorFilter(Color.argb(
                                filterProgress, Color.red(this.chosenColorFilters.getFilterColor()),
                                Color.green(this.chosenColorFilters.getFilterColor()),
                                Color.blue(this.chosenColorFilters.getFilterColor())),
                                PorterDuff.Mode.OVERLAY);
                        textViewFilterNameEdit.setText(chosenColorFilters.getColorFilterName());
                        layoutFilterEditing.setVisibility(View.VISIBLE);
                        layoutFilterPicking.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            isInitialized = true;
        }


    }

    @Override
    public void onImageProcessingFinished() {
        // Called by ColorFilterSaver when the filtered image is written; finish() only schedules
        // the close, so the flag reset after it still runs.
        setResult(RESULT_OK);
        finish();
        isProcessingPhoto = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 555 is the code Done uses to start the login screen; a successful login only asks the
        // adapter to refresh its data, and the save waits for another Done tap.
        if (resultCode == RESULT_OK && requestCode == 555) {
            recyclerAdapter.refreshData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down this activity's Glide requests; any exception is logged so the rest of
        // teardown goes on.
        try {
            if (GlideApp.with(this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
