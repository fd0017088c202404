/*
 * Helpers called from screens: setUpToolbar wires a layout's toolbar into the activity's action
 * bar, and makeToast shows a short toast.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dortafen.snappetize.R;

/**
 * Toolbar set-up and toasts shared by the screens.
 */
public class UiUtils {

    /**
     * Sets up the toolbar inside layoutMain: back button, tinted, with the title and its icon.
     */
    public static void setUpToolbar(Context context, String title, int iconRes, View layoutMain) {
        // The context must be an AppCompatActivity, or this cast throws. layoutMain must contain
        // the toolbar, title and icon views, or the calls below throw on null.
        final AppCompatActivity activity = (AppCompatActivity) context;
        Toolbar toolbar = layoutMain.findViewById(R.id.toolbar);
        TextView textViewToolbarTitle = layoutMain.findViewById(R.id.textview_title);
        ImageView imageViewToolbarIcon = layoutMain.findViewById(R.id.image_view_title_icon);
        toolbar.setTitle("");
        // The icon is set before tinting because tintToolbarNavigationIcon works on the toolbar's
        // current icon and does nothing when there is none.
        toolbar.setNavigationIcon(R.drawable.btn_back_purple_24px);
        ThemeUtil.tintToolbarNavigationIcon(activity, toolbar, ContextCompat.getColor(context, R.color.baseColorFilterSolo));
        imageViewToolbarIcon.setImageResource(iconRes);
        textViewToolbarTitle.setText(title);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tapping the back icon runs the activity's own back handling, the same as the system back
        // button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    public static void makeToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
