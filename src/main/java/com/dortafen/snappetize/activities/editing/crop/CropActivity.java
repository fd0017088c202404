/*
 * Lets the user crop the working photo through a fixed-ratio window and saves the result. onCreate
 * finds the views and wires the buttons. It then loads the edited temp photo into a CropImageView,
 * or the plain temp photo if none is recorded, and fills a horizontal list of five ratios whose
 * taps reshape the window. Done starts an asynchronous crop. The listener registered in loadImage
 * receives the result, saves the bitmap and finishes with RESULT_OK. The isProcessingPhoto flag is
 * set by Done and cleared by that listener; while it is set, Done and Cancel do nothing.
 */
package com.dortafen.snappetize.activities.editing.crop;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortafen.snappetize.R;
import com.dortafen.snappetize.adapters.crop.CropRatioRecyclerAdapter;
import com.dortafen.snappetize.datamodels.CropRatios;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.UiUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CropActivity extends AppCompatActivity implements CropRatioRecyclerAdapter.CropRatioListener {

    private Context mContext;
    private CropImageView imageViewMain;
    private TextView textViewCancel;
    private Button buttonDone;

    private RecyclerView recyclerView;
    private List<CropRatios> cropRatioList;
    private CropRatioRecyclerAdapter recyclerAdapter;

    private ImageUtils imageUtils;
    private FileUtils fileUtils;

    /**
     * True from the Done tap until the crop callback runs, so at most one crop is requested at a
     * time and the screen can't be cancelled mid-crop.
     */
    private Boolean isProcessingPhoto = false;

    private boolean isInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        mContext = this;
        imageUtils = new ImageUtils();
        fileUtils = new FileUtils();

        UiUtils.setUpToolbar(mContext, "Crop", R.drawable.ic_crop, findViewById(R.id.layout_main));

        // Order matters: the views must be found before listeners are attached, and both the image
        // load and the ratio list use those views.
        setUpUiElements();
        setUpUiListeners();
        loadImage();

        setUpCropRatio();
    }

    private void setUpUiElements() {
        imageViewMain = findViewById(R.id.image_view_main);
        textViewCancel = findViewById(R.id.textview_cancel);
        buttonDone = findViewById(R.id.button_done);
        recyclerView = findViewById(R.id.recycler_view_crop_options);
    }

    private void setUpUiListeners() {
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //cancels unless we're in the middle of processing the image
                if(!isProcessingPhoto) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        buttonDone.setOnClickListener(view -> {
            if(!isProcessingPhoto) {
                isProcessingPhoto = true;
                //saves crop file on callback
                imageViewMain.getCroppedImageAsync();
            }
        });
    }

    private void loadImage() {
        // Starts at 3:2, the first entry in the ratio list. Fixing the ratio lets the user resize
        // and move the window but change its shape only through the list.
        imageViewMain.setAspectRatio(3, 2);
        imageViewMain.setFixedAspectRatio(true);
        imageViewMain.setGuidelines(CropImageView.Guidelines.ON);
        imageViewMain.setCropShape(CropImageView.CropShape.RECTANGLE);
        imageViewMain.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        imageViewMain.setShowProgressBar(true);

        //loads edited file if we already edited the photo, otherwise loads the regular temp file
        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
            String filePath = SharedPreferenceUtils.getPrefsTempFilePath(mContext);
            if(filePath != null) {
                try {
                    // The load itself is asynchronous. An exception thrown while starting it is
                    // only printed, and the view then stays empty.
                    imageViewMain.setImageUriAsync(Uri.fromFile(new File(filePath)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            String filePath = SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext);
            if(filePath != null) {
                try {
                    imageViewMain.setImageUriAsync(Uri.fromFile(new File(filePath)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Registered before the user can tap Done, which is the only place that calls
        // getCroppedImageAsync.
        imageViewMain.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {

                // Only a successful crop is saved and closes the screen. A failed one says so and
                // lets Done and Cancel work again.
                if(result.getError() == null) {
                    fileUtils.saveEditedBitmapFile(result.getBitmap());
                    setResult(RESULT_OK);
                    finish();
                } else {
                    UiUtils.makeToast(mContext, "Sorry, an error occurred please try again");
                }
                isProcessingPhoto = false;
            }
        });
    }

    private void setUpCropRatio() {
        // Each entry is width then height. For example, 4:5 gives a portrait window whose height
        // is 1.25 times its width, 1:1 gives a square, and 3:2 gives a landscape window.
        cropRatioList = new ArrayList<>();

        cropRatioList.add(new CropRatios(3, 2));
        cropRatioList.add(new CropRatios(5, 4));
        cropRatioList.add(new CropRatios(1, 1));
        cropRatioList.add(new CropRatios(4, 5));
        cropRatioList.add(new CropRatios(2, 3));

        // mContext is this activity, which implements CropRatioRecyclerAdapter.CropRatioListener.
        recyclerAdapter = new CropRatioRecyclerAdapter(mContext);
        recyclerAdapter.setData(cropRatioList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(recyclerAdapter);
    }

    @Override
    public void onCropTapped(CropRatios cropRatio) {
        // Only the ratio changes. The fixed-ratio setting from loadImage stays on, so the window
        // keeps the new shape while it is resized.
        imageViewMain.setAspectRatio(cropRatio.getWidthRatio(), cropRatio.getHeightRatio());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases this activity's Glide requests on teardown. Any exception is printed so that
        // onDestroy still completes.
        try {
            if(GlideApp.with(CropActivity.this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
