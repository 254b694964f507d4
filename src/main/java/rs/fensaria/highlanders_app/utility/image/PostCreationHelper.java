package rs.fensaria.highlanders_app.utility.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * Drives the post editor (layout activity_create_post_new) of CreatePostActivityMod and of a
 * wish's post: the text, a picture or a video picked from the device, and the sending of the post,
 * new or edited. The media is uploaded first; once the server has stored the post, the listener
 * gets its id.
 */
public class PostCreationHelper implements ServerMessageListener, ServerResponseListener, View.OnClickListener {

    private static final String TAG = PostCreationHelper.class.getSimpleName();

    public enum PostMode {
        POST,
        WISH
    }

    /**
     * The screen of the editor, told about the stored post.
     */
    public interface PostCreationListener {
        void openPostDetail(String postID);
    }

    private final PostCreationListener listener;
    private final PostMode mode;
    private final String title;

    private BaseActivity activity;

    private EditText textField;
    private ImageView mediaView;

    /**
     * Id of the edited post; null for a new post.
     */
    private String postId;

    /**
     * The picked file, still to upload, or the URL of the media the post already has.
     */
    private String mediaPath;
    private String mediaUrl;
    private MediaType mediaType;

    public PostCreationHelper(PostCreationListener listener, PostMode mode, String title) {
        this.listener = listener;
        this.mode = mode;
        this.title = title;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void initViews(View root) {
        textField = root.findViewById(R.id.post_edit_text);
        mediaView = root.findViewById(R.id.post_main_view);

        ((TextView) root.findViewById(R.id.toolbar_title)).setText(title);
        root.findViewById(R.id.back_arrow).setOnClickListener(this);
        root.findViewById(R.id.btn_send).setOnClickListener(this);

        // The gallery strip of CreatePostActivityMod has its own gallery button.
        View galleryButton = root.findViewById(R.id.btn_gallery);
        galleryButton.setOnClickListener(this);
        galleryButton.setVisibility(mode == PostMode.WISH ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the post, as the feeds hold it, for editing.
     */
    public void editPost(String postId) {
        this.postId = postId;

        Post post = HLPosts.getInstance().getPost(postId);
        if (post != null) {
            if (post.isPicturePost() || post.isVideoPost()) {
                textField.setText(post.getCaption());
                showMedia(null, post.getContent(), post.isVideoPost() ? MediaType.VIDEO : MediaType.PHOTO);
            } else {
                textField.setText(post.getContent());
            }
        }
    }

    /**
     * A picture or video file of the device for the post.
     */
    public void setMedia(String path, MediaType type) {
        showMedia(path, null, type);
    }

    private void showMedia(String path, String url, MediaType type) {
        mediaPath = path;
        mediaUrl = url;
        mediaType = type;

        mediaView.setVisibility(View.VISIBLE);
        ImageLoader.loadImage(mediaView.getContext(), path != null ? path : url, mediaView);
    }

    /**
     * Opens the system picker; its result comes through {@link #onActivityResult}.
     */
    public void pickMedia(MediaType type) {
        ImageLoader.selectMediaFromGallery(activity, type, listener instanceof Fragment ? (Fragment) listener : null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_arrow:
                onBackPressed();
                break;

            case R.id.btn_gallery:
                ImageLoader.showPopupMenu(v.getContext(), R.menu.popup_menu_gallery, v, new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        pickMedia(item.getItemId() == R.id.choose_video ? MediaType.VIDEO : MediaType.PHOTO);
                        return true;
                    }
                });
                break;

            case R.id.btn_send:
                send();
                break;
        }
    }

    /**
     * Sends the post, once its media is uploaded. A post without text and without media is
     * refused.
     */
    private void send() {
        if (!AppUtils.isStringValid(textField.getText().toString()) && mediaPath == null && mediaUrl == null) {
            activity.showAlert(R.string.error_cpost_empty);
            return;
        }

        AppUtils.hideKeyboard(textField);
        activity.showLoadingIndicator();

        if (mediaPath == null) {
            sendPost(mediaUrl);
            return;
        }

        try {
            new ImageLoader.AttachmentUploader(activity).upload(activity, new File(mediaPath),
                    activity.getCurrentUser().getUserId(),
                    new ImageLoader.UploadListener(activity, mediaPath, new ImageLoader.UploadListener.UploadCallback() {
                        @Override
                        public void onUploaded(String publicId, String absoluteUrl) {
                            sendPost(absoluteUrl);
                        }
                    }));
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, e.getMessage(), e);
            activity.hideLoading();
            activity.showAlert(R.string.error_upload_media);
        }
    }

    /**
     * @param url of the post's media, null for a text post
     */
    private void sendPost(String url) {
        String text = textField.getText().toString().trim();
        String userId = activity.getCurrentUser().getId();
        MediaType type = url != null ? mediaType : null;
        String content = url != null ? url : text;
        String caption = url != null ? text : null;

        Object[] message = null;
        try {
            message = postId == null ?
                    MessageBuilder.buildCreatePostRequest(userId, type, content, caption, mode == PostMode.WISH) :
                    MessageBuilder.buildEditPostRequest(userId, postId, type, content, caption);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        SocketManager.getInstance((HLApp) activity.getApplication()).sendMessage(this, activity, message);
    }

    @Override
    public void handleMessage(int actionCode, JSONArray response) {
        if ((actionCode == 1106 || actionCode == 1107) && response != null && response.optJSONObject(0) != null) {
            activity.hideLoading();

            // The feeds show the post as the server stored it.
            Post post = new Post().deserializeToClass(response.optJSONObject(0));
            HLPosts.getInstance().setBackupPost(post, activity.getRealm());

            listener.openPostDetail(post.getId());
        }
    }

    @Override
    public void handleError(int actionCode, int errorCode) {
        if (actionCode == 1106 || actionCode == 1107) {
            onRequestFailed(actionCode);
        }
    }

    @Override
    public void onRequestFailed(int actionCode) {
        activity.hideLoading();
        activity.showGenericError();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ImageLoader.REQUEST_GALLERY_PICK && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            ContentResolver resolver = activity.getContentResolver();
            String mimeType = resolver.getType(uri);
            try {
                File file = ImageLoader.createFileFromStream(resolver.openInputStream(uri), mimeType, activity, false);
                if (file != null) {
                    setMedia(file.getAbsolutePath(), mimeType != null && mimeType.startsWith("video") ?
                            MediaType.VIDEO : MediaType.PHOTO);
                    return;
                }
            } catch (FileNotFoundException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
            activity.showAlert(R.string.error_processing_file);
        }
    }

    /**
     * Leaves the editor without sending: the activity closes, a wish goes back a step.
     */
    public void onBackPressed() {
        AppUtils.hideKeyboard(textField);

        if (mode == PostMode.WISH) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    public void onPause() {
        AppUtils.hideKeyboard(textField);
    }

    /*
     * The editor holds nothing to start, stop or release with its screen.
     */

    public void onResume() {}

    public void onStop() {}

    public void onDestroyView() {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
