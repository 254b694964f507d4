/*
 * A post holder with no behaviour of its own: binding, clicks and taps all come from PostHolder,
 * and bindPost only delegates.
 */
package app.adapters;

import android.view.View;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.models.Post;

public class SimplePostViewHolder extends PostHolder {

    public SimplePostViewHolder(View v, TimelineFragment fragment, TimelineContract callback) {
        super(v, fragment, callback);
    }

    @Override
    public void bindPost(Post t) {
        super.bindPost(t);
    }
}
