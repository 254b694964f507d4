/*
 * Binds timeline posts of the web-link kind on top of the PostHolder behaviour: an image from the
 * post with a fixed placeholder fallback, a title drawn over a single shared rounded highlight
 * span, and the link source. A tap on the title or source, or a single tap that the base holder
 * accepts, refreshes the contract and then opens the post's link. The row position is stored in
 * the contract before the link opens.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.ProfileActionHandler;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.widgets.RoundedBackgroundSpan;

import us.highlanders.app.R;

/**
 * Class handling views of {@link Post} items of type "web link" in the list of the {@link TimelineFragment}.
 */
class WebLinkPostHolder extends PostHolder {

    public static final String TAG = WebLinkPostHolder.class.getCanonicalName();

    // shared instance of the highlight span
    private static RoundedBackgroundSpan highlightSpan;

    // views
    private ImageView webLinkImage;
    private TextView webLinkTitle, webLinkSource;

    /**
     * Each new holder replaces the static highlight span, so every holder applies the span built
     * most recently.
     */
    WebLinkPostHolder(View itemView, TimelineFragment fragment, TimelineContract contract) {

        super(itemView, fragment, contract);

        // The base holder's main view serves directly as the link image.
        webLinkImage = (ImageView) mainView;
        webLinkTitle = contentView.findViewById(R.id.weblink_title);
        // Taps on the title and the source are routed to this holder's onClick.
        webLinkTitle.setOnClickListener(this);

        webLinkSource = contentView.findViewById(R.id.weblink_source);
        webLinkSource.setOnClickListener(this);

        // initializes the rounded background span
        highlightSpan = new RoundedBackgroundSpan(AppUtils.getColor(getHostActivity(), R.color.black_70), 10, 0);
    }

    @Override
    public void bindPost(Post post) {

        super.bindPost(post);

        Logger.log(TAG, "onBindViewHolder called for object: " + post.hashCode());

        // Nothing is drawn unless the image view has a context and the base binding left a current
        // post.
        if (webLinkImage != null && webLinkImage.getContext() != null && this.currentPost != null) {

            // A missing or invalid image URL is replaced by the fixed placeholder URL, the same
            // one the load callbacks fall back to.
            String webLinkImageUrl = AppUtils.isStringValid(this.currentPost.getWebLinkImage()) ?
                    this.currentPost.getWebLinkImage() :
                    "https://media.example/placeholder/Empty.png";

            ImageLoader.loadImage(webLinkImage.getContext(), webLinkImageUrl, null, 0, 0, new CustomViewTarget<ImageView, Drawable>(webLinkImage) {

                // When Glide clears the target, the placeholder image is loaded in its place.
                @Override
                protected void onResourceCleared(Drawable placeholder) {
                    ImageLoader.loadImage(webLinkImage.getContext(), "https://media.example/placeholder/Empty.png", getView());
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // Glide forbids a new load into the view from its own callback: posted.
                    getView().post(() -> ImageLoader.loadImage(webLinkImage.getContext(), "https://media.example/placeholder/Empty.png", getView()));
                }

                @Override
                public void onResourceReady(Drawable image, Transition<? super Drawable> transition) {
                    webLinkImage.setImageDrawable(image);
                }
            });

            if (AppUtils.isStringValid(this.currentPost.getWebLinkTitle())) {

                // The transparent shadow, padding and line spacing are applied only when there is
                // a title; the span covers the whole title, from index 0 to its length.
                webLinkTitle.setShadowLayer(10, 0, 0, Color.TRANSPARENT);
                webLinkTitle.setPadding(10, 10, 10, 10);
                webLinkTitle.setLineSpacing(2, 1f);

                SpannableString spannable = new SpannableString(this.currentPost.getWebLinkTitle());
                spannable.setSpan(highlightSpan, 0, this.currentPost.getWebLinkTitle().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                webLinkTitle.setText(spannable);

                ProfileActionHandler.applyTo(webLinkTitle);
            } else {

                // Clearing the text keeps a recycled row from showing the previous post's title.
                webLinkTitle.setText("");
            }

            webLinkSource.setText(this.currentPost.getWebLinkSource());
        }
    }

    /**
     * Opens the post's link; the current position is passed to the contract first.
     */
    private void openWebLink() {

        contract.setLastPostPosition(position);

        AppUtils.openUri(webLinkSource.getContext(), this.currentPost.getWebLinkUrl());
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        // clicksEnabled comes from the base holder; while it is false, only the base click
        // handling runs.
        if (clicksEnabled) {

            switch (v.getId()) {

                case R.id.weblink_title:
                case R.id.weblink_source:

                    // The link opens only when the host activity does not block the action for its
                    // current user, and the refresh runs before the link opens.
                    if (!AppUtils.isActionBlocked(getHostActivity(), getHostActivity().getCurrentUser())) {

                        contract.refresh();

                        openWebLink();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {

        // The tap is consumed only when the base handler accepts it; the same refresh-then-open
        // sequence as a click then runs.
        if (super.onSingleTapConfirmed(event)) {

            contract.refresh();

            openWebLink();

            return true;
        }

        return false;
    }

}
