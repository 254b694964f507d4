/*
 * Shows a timeline post's photo in a row and opens it full screen on a single tap. Binding uses
 * the post content as the image's transition name and loads the image through Glide. It loads a
 * cached copy when PicturesCache has one, otherwise the content string, and scales with fit-center
 * or center-crop as the post prefers. A confirmed single tap that the base holder accepts
 * refreshes the contract. It then either opens the profile of a newly followed interest or starts
 * PhotoViewActivity with a shared-element transition on the image.
 */
package app.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.PhotoViewActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.enums.PostTypeEnum;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.cache.PicturesCache;
import rs.fensaria.highlanders_app.utility.image.MediaType;

class PhotoViewHolder extends PostHolder {

    public static final String LOG_TAG = PhotoViewHolder.class.getCanonicalName();


    private ImageView mediaView;


    PhotoViewHolder(View v, TimelineFragment parent, TimelineContract presenter) {
        super(v, parent, presenter);
        // The base holder's main view must be an ImageView for this row; the cast throws
        // otherwise.
        this.mediaView = (ImageView) mainView;
    }


    @Override
    public void bindPost(Post post) {
        super.bindPost(post);

        Logger.log(LOG_TAG, "onBindViewHolder called for object: " + post.hashCode());

        // The content string serves as the transition name, and the same name is later sent to the
        // viewer in the intent.
        androidx.core.view.ViewCompat.setTransitionName(this.mediaView, currentPost.getContent());

        if (currentPost != null) {
            Object mediaSource = PicturesCache.Companion
                    .getInstance(fragment.getContext())
                    .getMedia(currentPost.getContent(), MediaType.PHOTO);

            if (this.mediaView != null) {

                // The scale type is set on the view and again on the Glide request, so the two
                // agree.
                this.mediaView.setScaleType(currentPost.doesMediaWantFitScale() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);

                RequestManager loader = Glide.with(fragment);
                RequestBuilder<Drawable> request;

                // A cached File loads directly and a cached Uri becomes a File from its path.
                // Anything else, including no cached copy, loads from the content string.
                if (mediaSource instanceof File) {
                    request = loader.load(mediaSource);
                } else if (mediaSource instanceof Uri) {
                    File file = new File(((Uri) mediaSource).getPath());
                    request = loader.load(file);
                } else {
                    request = loader.load(currentPost.getContent());
                }

                if (currentPost.doesMediaWantFitScale()) {
                    request.fitCenter();
                } else {
                    request.centerCrop();
                }

                request.into(this.mediaView);
            }
        }
    }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Acts only when the base holder handled the tap and a post is bound; otherwise it returns
        // false.
        if (super.onSingleTapConfirmed(e) && currentPost != null) {
            contract.refresh();

            if (currentPost.getTypeEnum() == PostTypeEnum.FOLLOW_INTEREST) {
                // A follow-interest post with no new followed interest does nothing more, yet the
                // tap still counts as handled.
                if (currentPost.hasNewFollowedInterest())
                    ProfileActivity.startWithRelation(getHostActivity(), ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED,
                            currentPost.getFollowedInterestId(), 1);
            } else {
                Intent intent = new Intent(getHostActivity(), PhotoViewActivity.class);
                // The viewer receives the content, the transition name, the post id and a false
                // flag under numbered extra keys.
                intent.putExtra("extra_param_1", currentPost.getContent());
                intent.putExtra("extra_param_2", androidx.core.view.ViewCompat.getTransitionName(mediaView));
                intent.putExtra("extra_param_3", currentPost.getId());
                intent.putExtra("extra_param_4", false);

                // The shared-element animation pairs this image with the viewer through the
                // transition name set in bindPost.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getHostActivity(), this.mediaView, androidx.core.view.ViewCompat.getTransitionName(this.mediaView));
                mainView.getContext().startActivity(intent, options.toBundle());
            }

            return true;
        }
        return false;
    }
}
