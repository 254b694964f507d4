package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import android.os.Bundle;
import android.widget.TextView;

import rs.fensaria.highlanders_app.base.BaseActivity;

import us.highlanders.app.R;

/**
 * Shows the text of a post ("extra_param_1") full screen; its view takes the shared element
 * "landscape" of the row it comes from. A tap goes back.
 */
public class LandscapeMediaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landscape_media);

        TextView textView = findViewById(R.id.text);
        // A missing extra shows an empty text.
        textView.setText(getIntent().getStringExtra("extra_param_1"));
        // This runs the shared element transition back to the row, unlike a plain finish().
        textView.setOnClickListener(v -> supportFinishAfterTransition());
    }
}
