/*
 * Shows a help screen: a toolbar with a back arrow, a custom title row with a help icon and the
 * word "Help", and a long fixed text placed in the text view textview_scrollable_text of
 * activity_terms_of_use. onCreate sets the layout, then calls setupToolbar, then fills the text
 * view; every findViewById lookup depends on the layout being set first. Only view references are
 * kept, and nothing changes after creation.
 */
package com.dortafen.snappetize.activities.help;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dortafen.snappetize.R;
import com.dortafen.snappetize.utils.ThemeUtil;

/**
 * The theme must not provide its own action bar, because setSupportActionBar throws
 * IllegalStateException when one already exists.
 */
public class TermsOfUseActivity extends AppCompatActivity {

    // Toolbar References
    private Toolbar toolbar;
    /**
     * These two views form the custom title row; they are separate from the Toolbar title and are
     * assigned in setupToolbar.
     */
    private TextView textViewToolbarTitle;
    private ImageView imageViewToolbarTitleIcon;
    /**
     * Set in onCreate once the layout is inflated, then filled a single time.
     */
    private TextView textViewScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating comes first; any lookup before it returns null, and the first call on that
        // view throws NullPointerException.
        setContentView(R.layout.activity_terms_of_use);

        // Setup Toolbar
        setupToolbar();

        textViewScroll = findViewById(R.id.textview_scrollable_text);

        // Joined at compile time from literals; each "\n\n" produces one empty line between
        // paragraphs when displayed.
        String scrollText = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Phasellus sodales ac quam quis feugiat. Aliquam at condimentum tortor. Nulla in suscipit lectus. Quisque placerat justo a lectus facilisis cursus. Pellentesque iaculis laoreet dolor scelerisque pretium. Proin fringilla lacus eget erat lacinia, ac suscipit eros pretium. Duis a hendrerit nisl. Nulla facilisi. Ut nec diam mattis, pulvinar mi a, lobortis mauris.\n" +
                "\n" +
                "Proin ligula arcu, aliquet in lacinia ac, rhoncus nec tortor. Sed sed tincidunt nibh. Ut egestas mattis fringilla. Pellentesque et pellentesque eros, vel convallis orci. Quisque eu rutrum enim, tincidunt bibendum mi. Cras eget vulputate metus, non eleifend lorem. Curabitur tristique accumsan placerat. Fusce non feugiat lorem. Etiam et efficitur est. Sed vehicula condimentum laoreet. Suspendisse tellus odio, tempor sit amet sapien sit amet, sagittis consequat ex. Vivamus fermentum, nunc in finibus placerat, tortor ligula accumsan urna, eget elementum sem metus et arcu. Integer at turpis non urna gravida tempor. In vitae tortor eget ante accumsan tempor quis nec augue.\n" +
                "\n" +
                "Proin lorem dui, hendrerit quis quam vel, lacinia porta lacus. Mauris ultrices a metus at dapibus. Interdum et malesuada fames ac ante ipsum primis in faucibus. Proin quis enim ante. Vestibulum bibendum facilisis risus, in egestas nulla. In porttitor nulla at erat fermentum, non efficitur leo molestie. Mauris et urna eleifend erat fermentum accumsan et nec felis. Nulla viverra nisi vitae aliquet ullamcorper. Pellentesque pretium fringilla lorem eu consequat. Maecenas eu magna massa. Nulla dictum tempor mi sit amet feugiat. Suspendisse rutrum vitae felis et tristique. Nunc vehicula vehicula turpis non facilisis.\n" +
                "\n" +
                "Proin suscipit, magna eget varius elementum, dui sem dapibus ligula, a congue quam arcu non diam. Phasellus vitae feugiat ipsum, nec laoreet neque. Ut lacinia non ipsum quis laoreet. Suspendisse tincidunt consectetur hendrerit. Aliquam justo sem, consectetur quis turpis ac, rutrum tincidunt erat. Phasellus auctor, ligula eget pharetra consectetur, erat nisi accumsan massa, quis auctor lacus quam ut est. Sed sed condimentum enim. Morbi eget vestibulum enim. Phasellus sodales, arcu eget semper mattis, odio elit imperdiet sem, sed aliquet est lacus sit amet sapien. Curabitur urna odio, vulputate at diam ac, accumsan hendrerit turpis. Morbi euismod arcu finibus nibh interdum, dignissim sodales orci sagittis. Donec cursus porttitor erat. Sed auctor dolor vitae nulla cursus, non vestibulum neque luctus.\n" +
                "\n" +
                "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Praesent ullamcorper odio vitae tellus sollicitudin placerat. Nam porta finibus augue aliquam dictum. Phasellus vehicula placerat felis condimentum lobortis. Integer et aliquam neque. Vestibulum id arcu mi. Ut vehicula nibh eu ipsum tristique, sed imperdiet lacus auctor. Vivamus accumsan consequat libero sit amet posuere. Proin a condimentum ante. Suspendisse ac hendrerit justo, nec consequat ligula. Duis ultricies ex in nisi placerat, sit amet imperdiet leo facilisis.";

        // The text is rebuilt from the literal on every creation, including a recreation after a
        // configuration change.
        textViewScroll.setText(scrollText);
    }

    /**
     * Setup the toolbar and Set the title
     * Tint the navigation icon
     */
    private void setupToolbar() {
        // activity_terms_of_use must contain R.id.toolbar, otherwise the following call throws
        // NullPointerException.
        toolbar = findViewById(R.id.toolbar);
        // This Toolbar title and the textview_title text set below are two separate views holding
        // different strings.
        toolbar.setTitle("Terms of Use");
        toolbar.setNavigationIcon(R.drawable.btn_back_purple_24px);
        // The colour resource is turned into an ARGB int by ContextCompat, which works on every
        // API level, before being passed to the tint call.
        ThemeUtil.tintToolbarNavigationIcon(
                this,
                toolbar,
                ContextCompat.getColor(this, R.color.baseColorFilterSolo)
        );
        // From here on getSupportActionBar is non-null and wraps this toolbar, which the following
        // calls rely on.
        setSupportActionBar(toolbar);

        // Home button is shown
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Up button is shown and goes back. Its listener comes after setSupportActionBar, which
        // would replace it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // When no fragment back stack entry exists, onBackPressed finishes the activity and
        // returns to its caller.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Setup Toolbar title and its custom image view
        imageViewToolbarTitleIcon = findViewById(R.id.image_view_title_icon);
        // Found through the activity rather than the toolbar, so these views can sit anywhere in
        // the layout.
        textViewToolbarTitle = findViewById(R.id.textview_title);
        textViewToolbarTitle.setText("Help");
        // Icon and text are constants here; no intent extras affect them.
        imageViewToolbarTitleIcon.setImageResource(R.drawable.ic_help);
    }
}
