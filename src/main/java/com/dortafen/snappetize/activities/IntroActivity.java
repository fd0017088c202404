/*
 * Steps the user through four guide images shown in one ImageView, with currentGuideCounter as the
 * position shared by the Next button and the back handling. Next moves forward, and past the last
 * image it records that onboarding was seen, opens SampleCameraActivityTwo and finishes. The skip
 * link does the same at any point. Back, from the hardware key or the toolbar arrow, moves one
 * image back and leaves the activity only from the first image.
 */
package com.dortafen.snappetize.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dortafen.snappetize.R;
import com.dortafen.snappetize.samples.SampleCameraActivityTwo;
import com.dortafen.snappetize.utils.NavigationUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.ThemeUtil;

public class IntroActivity extends AppCompatActivity {

    //declarations
    private Context mContext;

    //toolbar
    private Toolbar toolbar;

    //Others
    private int[] resId = new int[4];
    /**
     * Index into resId of the guide meant to be on screen; onCreate sets no image, so index 0
     * relies on what the layout itself displays.
     */
    private int currentGuideCounter = 0;

    //ui
    private ImageView imageViewSteps;
    private Button buttonNext;
    private TextView textViewSkipIntro;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        mContext = this;

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.btn_back_purple_24px);
        ThemeUtil.tintToolbarNavigationIcon(this, toolbar, ContextCompat.getColor(this, R.color.baseColorFilterSolo));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //ui
        imageViewSteps = findViewById(R.id.image_view_steps);
        buttonNext = findViewById(R.id.button_next);
        textViewSkipIntro = findViewById(R.id.textview_skip_intro);

        //setting appropriate resource id values
        resId[0] = R.drawable.img_steps_guides;
        // The order of these entries is the order the guides are shown in, and the array length of
        // 4 bounds both navigation methods.
        resId[1] = R.drawable.img_steps_filter;
        resId[2] = R.drawable.img_steps_sticker;
        resId[3] = R.drawable.img_steps_share;

        //ui listeners
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextGuide();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the toolbar arrow through the same step-back logic as the hardware back
                // key instead of closing directly.
                onBackPressed();
            }
        });
        textViewSkipIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the same onboarding flag as finishing the last guide, so skipping counts as
                // having seen the intro.
                SharedPreferenceUtils.setHasSeenOnboarding(mContext, true);
                NavigationUtils.startNextActivity(mContext, SampleCameraActivityTwo.class);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Example: at counter 2, 1 is in range, so the counter becomes 1 and the second image
        // shows; at counter 0, -1 fails the check and the default back handling closes the
        // activity.
        if( (currentGuideCounter - 1) >= 0 && (currentGuideCounter - 1) < resId.length) {
            currentGuideCounter--;
            imageViewSteps.setImageResource(resId[currentGuideCounter]);
        } else {
            super.onBackPressed();
        }
    }

    private void goToNextGuide() {
        // Example with 4 images: at counter 2, 3 < 4, so image 3 is shown; at counter 3, 4 >= 4,
        // so the flag is saved and the camera screen opens.
        if(currentGuideCounter + 1 >= resId.length) {
            SharedPreferenceUtils.setHasSeenOnboarding(mContext, true);
            NavigationUtils.startNextActivity(mContext, SampleCameraActivityTwo.class);
            finish();
        } else {
            currentGuideCounter++;
            imageViewSteps.setImageResource(resId[currentGuideCounter]);
        }
    }
}
