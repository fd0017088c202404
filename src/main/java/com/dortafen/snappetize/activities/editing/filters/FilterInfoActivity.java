/*
 * Shows a horizontal list of colour filters read once from the "filters" node of the Firebase
 * Realtime Database, and previews the chosen one over two images. onCreate binds the views and
 * then starts a single-value read. The listener turns each child into a ColorFilters and keeps
 * those with a parseable hex code and the active flag, then hands the list to a new
 * FilterRecyclerAdapter. onFilterTapped, the FilterPickerListener callback, tints both image views
 * with the chosen colour and fills in its name and description.
 */
package com.dortafen.snappetize.activities.editing.filters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.adapters.filters.FilterRecyclerAdapter;
import com.dortafen.snappetize.datamodels.ColorFilters;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterInfoActivity extends AppCompatActivity implements FilterRecyclerAdapter.FilterPickerListener {

    /**
     * Holds the activity itself, for use inside the anonymous database listener and the UiUtils
     * helpers.
     */
    private Context mContext;
    private ImageView imageViewFilterInfo;
    private ImageView imageViewBackground;
    private TextView textViewFilterContent;
    private ProgressBar progressBarFilters;
    private TextView textViewFilterName;
    private RecyclerView recyclerView;
    private FilterRecyclerAdapter recyclerAdapter;
    private List<ColorFilters> colorFilters;
    private DatabaseReference databaseReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_info);

        mContext = this;

        // Points at the "filters" child of the database root, so each read returns every filter
        // entry as a child of one snapshot.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("filters");

        // setup toolbar
        UiUtils.setUpToolbar(mContext,"Filters", R.drawable.ic_filter, findViewById(R.id.layout_main));

        // Must run before setUpLocalColorFilter, because the load touches progressBarFilters at
        // once and recyclerView in its callback.
        setUpUiElements();
        setUpLocalColorFilter();
    }

    private void setUpUiElements() {
        progressBarFilters = findViewById(R.id.progressBar_filters);

        imageViewBackground = findViewById(R.id.image_view_filter_info_bg);
        imageViewFilterInfo = findViewById(R.id.image_view_filterinfo);
        textViewFilterContent = findViewById(R.id.textview_filter_content);
        textViewFilterName = findViewById(R.id.textview_filter_name);
        recyclerView = findViewById(R.id.recycler_view_filter_options);
    }

    private void setUpLocalColorFilter() {
        colorFilters = new ArrayList<>();
        getColorFiltersFromFirebase();
    }

    /**
     * Shows the progress bar and starts the read. Results arrive later on the listener, and until
     * then the RecyclerView has no adapter.
     */
    private void getColorFiltersFromFirebase() {
        progressBarFilters.setVisibility(View.VISIBLE);

        colorFilters = new ArrayList<>();
        // A single-value listener fires once with the current data and then detaches, so later
        // database edits show up only when this method runs again.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        // Maps the child's fields onto ColorFilters through the SDK's bean
                        // mapping, and gives null when the child holds no value.
                        ColorFilters filters = child.getValue(ColorFilters.class);
                        if (filters != null) {
                            // Entries with a missing, blank or malformed hex code are skipped.
                            // Inactive ones are dropped only after the key and parsed colour are
                            // set.
                            if (filters.getColorHexcode() != null && !filters.getColorHexcode().trim().isEmpty()) {
                                // Keeps the child's database key (its node name under "filters")
                                // on the model.
                                filters.setDataKey(child.getKey());
                                try {
                                    // Color.parseColor takes "#RRGGBB" or "#AARRGGBB", so
                                    // "#FF8800" becomes 0xFFFF8800 with full alpha added. Any
                                    // other format throws, and that entry is skipped.
                                    filters.setFilterColor(Color.parseColor(filters.getColorHexcode()));
                                } catch (IllegalArgumentException e) {
                                    continue;
                                }
                                if (filters.isActive()) {
                                    colorFilters.add(filters);
                                }
                            }
                        }
                    }
                    // The adapter and the horizontal layout are created here, once the data is in,
                    // and the progress bar is hidden after they are bound.
                    recyclerAdapter = new FilterRecyclerAdapter(mContext);
                    recyclerAdapter.setData(colorFilters);
                    recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
                    recyclerView.setAdapter(recyclerAdapter);
                    progressBarFilters.setVisibility(View.GONE);
                } else {
                    // A null snapshot binds the still-empty list the same way, so the picker shows
                    // no items.
                    recyclerAdapter = new FilterRecyclerAdapter(mContext);
                    recyclerAdapter.setData(colorFilters);
                    recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
                    recyclerView.setAdapter(recyclerAdapter);
                    progressBarFilters.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only a toast is shown here, and no adapter is set.
                UiUtils.makeToast(mContext, databaseError.getMessage());
            }
        });
    }

    @Override
    public void onFilterTapped(ColorFilters colorFilters) {
        // Keeps the filter's RGB and forces alpha to 127, about half. For 0xFFFF8800 that gives
        // 0x7FFF8800, blended with OVERLAY so the image's light and dark areas stay visible under
        // the tint.
        imageViewFilterInfo.setColorFilter(Color.argb(127, Color.red(colorFilters.getFilterColor()), Color.green(colorFilters.getFilterColor()), Color.blue(colorFilters.getFilterColor())), PorterDuff.Mode.OVERLAY);
        imageViewBackground.setColorFilter(Color.argb(127, Color.red(colorFilters.getFilterColor()), Color.green(colorFilters.getFilterColor()), Color.blue(colorFilters.getFilterColor())), PorterDuff.Mode.OVERLAY);
        textViewFilterName.setText(colorFilters.getColorFilterName());
        textViewFilterContent.setText(colorFilters.getFilterDescription());
    }

    @Override
    public void onScrollToEnd() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Gets the Glide request manager tied to this activity so that its requests are torn
            // down with the screen.
            if (GlideApp.with(this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
