/*
 * Shows a post's photo inside a container view of an activity. showMedia adds a full-size
 * ImageView to the container for photo posts, and prepareMedia then paints root_content black and
 * loads the post content into that view through ImageLoader. showMedia must run before
 * prepareMedia, because loadImage uses the ImageView that createImageView makes.
 */
package rs.fensaria.highlanders_app.utility.image;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

public class PostMediaView {

    private ViewGroup container;
    private ImageView imageView;

    private Post post;

    /**
     * The container is looked up only when AppUtils accepts the activity; otherwise it stays null
     * and both public methods do nothing.
     */
    public PostMediaView(Activity activity, int containerId, Post item) {
        if (AppUtils.isContextValid(activity)) {
            container = (ViewGroup)activity.findViewById (containerId);
        }

        post = item;
    }

    private void createImageView() {
        imageView = new ImageView (container.getContext());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        container.addView(imageView);
    }

    private void loadImage() {
        // The post's content is used as the image source.
        ImageLoader.loadImage (imageView.getContext(), post.getContent(), imageView);
    }

    public void showMedia() {
        if (null != post && null != container) {
            // Only the three photo types get an image view; other types leave the container
            // untouched.
            switch (post.getTypeEnum()) {
                case PHOTO:
                case PHOTO_PROFILE:
                case PHOTO_WALL:
                    createImageView();
                    break;
            }
        }
    }

    public void prepareMedia() {
        if (null != post && null != container) {

            ((Activity) container.getContext()).findViewById (R.id.root_content)
                    .setBackgroundColor (Color.BLACK);

            switch (post.getTypeEnum()) {
                case PHOTO:
                case PHOTO_PROFILE:
                case PHOTO_WALL:
                    loadImage();
                    break;
            }
        }
    }
}
