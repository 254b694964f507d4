/*
 * Lets the user write an email inside the wishes flow, with a recipient, a subject, a message,
 * photos picked from the gallery and, optionally, the user's avatar. Text watchers and
 * refreshViews set wishesView's selected state to true only while the recipient is a valid address
 * and the subject and message are valid. When wishesView calls onNext, the photos in attachedFiles
 * are uploaded one at a time through a chain of uploadAttachment and onUploaded. Each returned URL
 * goes into a WishEmail, and sendWishEmail then sends it over the socket. A later server response
 * stores the returned id as step data and confirms the element that an earlier response delivered.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.WishEmail;
import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.realm.RealmUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.MediaType;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import us.highlanders.app.R;

/**
 * Acts at once as the click handler, the socket message and response listener, the wishes event
 * listener that receives onNext, and the upload callback that receives onUploaded.
 */
public class WishSendEmailFragment extends BaseFragment implements View.OnClickListener, ServerMessageListener, ServerResponseListener, WishesActivity.OnWishesEventListener, ImageLoader.UploadListener.UploadCallback {

    public static final String TAG = WishSendEmailFragment.class.getCanonicalName();

    private EditText recipientField;
    private EditText subjectField;
    private EditText messageField;

    private GridLayout attachmentsLayout;
    private View addPictureView;

    /**
     * Photos picked by the user, in the order they were added. The list is created on the first
     * successful pick, so it stays null until then. Its order sets the upload order.
     */
    private List<File> attachedFiles;
    /**
     * Running byte total of the files in attachedFiles. fileFromUri adds to it and the remove
     * handler of an attachment view takes from it, so the size limit covers the whole set.
     */
    private long totalAttachmentSize;

    private ImageView profilePictureView;

    /**
     * Email built by onNext and filled with uploaded URLs by onUploaded. While it is null, upload
     * callbacks are ignored.
     */
    private WishEmail wishEmail;

    /**
     * Position in attachedFiles of the upload in progress. onNext resets it to 0, and onUploaded
     * advances it before starting the next upload.
     */
    private int attachmentIndex;

    /**
     * Set only when a server response carries exactly one item. It is handed to wishesView when
     * the sent email is confirmed.
     */
    private WishListElement wishListElement;

    enum EmailField {
        RECIPIENT,
        SUBJECT,
        MESSAGE
    }

    /**
     * Each of the three fields gets its own watcher. The watcher reads the edited field from the
     * Editable and the other two from their EditTexts, so the check uses the newest text.
     */
    class EmailTextWatcher implements TextWatcher {

        private EmailField field;

        EmailTextWatcher(EmailField field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Send is enabled only when the recipient passes the email check and both subject and
            // message pass the string check. Typing a valid address with an empty subject leaves
            // send disabled.
            if (field != null) {
                boolean shouldEnableSend = false;
                switch (field) {
                    case RECIPIENT:
                        shouldEnableSend = AppUtils.isEmailValid(s.toString())
                                && AppUtils.areStringsValid(subjectField.getText().toString(), messageField.getText().toString());
                        break;
                    case SUBJECT:
                        shouldEnableSend = AppUtils.isEmailValid(recipientField.getText().toString())
                                && AppUtils.areStringsValid(s.toString(), messageField.getText().toString());
                        break;
                    case MESSAGE:
                        shouldEnableSend = AppUtils.isEmailValid(recipientField.getText().toString())
                                && AppUtils.areStringsValid(subjectField.getText().toString(), s.toString());
                        break;
                    default:
                        break;
                }
                wishesView.setSelected(shouldEnableSend);
            }
        }
    }

    /**
     * The arguments bundle is empty, so restoreState receives an empty bundle whenever there is no
     * saved state.
     */
    public static WishSendEmailFragment newInstance() {
        Bundle args = new Bundle();

        WishSendEmailFragment fragment = new WishSendEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected void restoreState(Bundle state) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment with wishesView, which calls onNext when the user moves on from
        // this step.
        wishesView.setListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /* intentionally empty */
    }

    @Override
    public void onRequestFailed(int level) {
        // A request that could not be sent closes the progress.
        pageCallbacks.clearContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Saved state wins over the arguments. Both are passed to restoreState, which currently
        // does nothing with them.
        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_wishes_send_email, container, false);

        bindViews(root);

        return root;
    }

    /**
     * Each text field gets a watcher tagged with its role. Both attach buttons route to onClick in
     * this fragment.
     */
    protected void bindViews(View root) {
        recipientField = root.findViewById(R.id.email_to);
        recipientField.addTextChangedListener(new EmailTextWatcher(EmailField.RECIPIENT));

        subjectField = root.findViewById(R.id.email_subject);
        subjectField.addTextChangedListener(new EmailTextWatcher(EmailField.SUBJECT));

        messageField = root.findViewById(R.id.email_message);
        messageField.addTextChangedListener(new EmailTextWatcher(EmailField.MESSAGE));

        root.findViewById(R.id.send_email_attach).setOnClickListener(this);
        addPictureView = root.findViewById(R.id.send_email_add_picture);
        addPictureView.setOnClickListener(this);

        attachmentsLayout = root.findViewById(R.id.send_email_attached_file);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // The attach button opens the gallery for a photo, and its result arrives in
        // onActivityResult. The add-picture button toggles whether the avatar is shown and sent.
        switch (view.getId()) {
            case R.id.send_email_attach:
                if (getActivity() instanceof BaseActivity) {
                    ImageLoader.selectMediaFromGallery((BaseActivity)getActivity(), MediaType.PHOTO, this);
                }
                break;
            case R.id.send_email_add_picture:
                // The selected state of the add-picture view is the only record of whether the
                // avatar goes with the email. onNext and refreshViews both read it.
                view.setSelected(!view.isSelected());
                if (attachmentsLayout != null && AppUtils.isContextValid(getContext())) {
                    if (view.isSelected()) {
                        // The avatar view is sized to 40 dp and inserted at index 0, so with two
                        // photos already attached the children become avatar, photo, photo.
                        profilePictureView = (ImageView)LayoutInflater.from(getContext())
                                .inflate(R.layout.custom_layout_profile_picture, attachmentsLayout, false);
                        if (profilePictureView != null) {
                            profilePictureView.getLayoutParams().width = AppUtils.dpToPx(40f, getResources());
                            profilePictureView.getLayoutParams().height = AppUtils.dpToPx(40f, getResources());

                            ImageLoader.loadImage(getContext(), currentUser.getAvatarURL(), profilePictureView);
                            attachmentsLayout.addView(profilePictureView, 0);
                            GridLayout.LayoutParams params = (GridLayout.LayoutParams)profilePictureView.getLayoutParams();
                            params.setGravity(Gravity.CENTER);
                            profilePictureView.setLayoutParams(params);
                        }
                    } else { /* deselect the picture */
                        // Removing index 0 relies on the avatar always being inserted first.
                        if (attachmentsLayout.getChildCount() > 0) {
                            attachmentsLayout.removeViewAt(0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screen tracking, the element reload and both view refreshes run on every resume,
        // including a return from the gallery.
        AnalyticsTracker.trackScreen(getContext(), "WishSendMail");

        wishesView.loadElements(WishesActivity.ListType.ELEMENTS, false);
        wishesView.refreshViews();
        refreshViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered on every start so socket messages reach this fragment while
        // it is visible.
        registerMessageReceiver();
    }

    protected void registerMessageReceiver() {
        // The receiver is created once and reused. The listener is set again on each start.
        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }
        serverMessageReceiver.setListener(this);
    }

    /**
     * Rebuilds the attachment grid from attachedFiles, so the views match the list after the
     * fragment is recreated. The avatar view is put back at index 0 only while add-picture is
     * selected.
     */
    protected void refreshViews() {
        attachmentsLayout.removeAllViews();
        boolean filesAttached = attachedFiles != null && !attachedFiles.isEmpty();
        if (filesAttached) {
            for (File file : attachedFiles) {
                addAttachmentView(file);
            }
        }

        if (attachmentsLayout != null && profilePictureView != null) {
            if (addPictureView.isSelected()) {
                attachmentsLayout.addView(profilePictureView, 0);
            } else {
                if (attachmentsLayout.getChildCount() > 0 && attachmentsLayout.getChildAt(0) == profilePictureView) {
                    attachmentsLayout.removeViewAt(0);
                }
            }
        }

        // Uses the same rule as EmailTextWatcher, so the send state is correct even before the
        // user types.
        wishesView.setSelected(AppUtils.isEmailValid(recipientField.getText().toString())
                && AppUtils.areStringsValid(subjectField.getText().toString(), messageField.getText().toString()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            switch (requestCode) {
                // Request code 8 carries the result of the gallery pick. A file that fileFromUri
                // rejects, either because it is too large or because it could not be read, shows
                // the attach error instead of being added.
                case 8:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null && data.getData() != null) {
                            File file = fileFromUri(data.getData());
                            if (file != null && file.exists()) {
                                if (attachedFiles == null) {
                                    attachedFiles = new ArrayList<>();
                                }
                                attachedFiles.add(file);

                                // Only the new view is appended here. A full rebuild happens in
                                // refreshViews.
                                addAttachmentView(file);
                            } else {
                                ((BaseActivity)getActivity()).showAlert(R.string.error_wish_attach);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (AppUtils.isContextValid(getActivity()) && getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity)getActivity();
            switch (requestCode) {
                case 2:
                    // Exactly one granted result for request code 2 reopens the gallery. A denial
                    // does nothing.
                    if (grantResults.length > 0 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ImageLoader.selectMediaFromGallery(activity, MediaType.PHOTO, this);
                    }

                break;
            }
        }
    }

    @Override
    public void onNext() {
        String recipient = recipientField.getText().toString();
        String subject = subjectField.getText().toString();
        String message = messageField.getText().toString();

        // The email is built only when all three fields pass the string check and the recipient is
        // a valid address, which is the same condition that enables send.
        if (AppUtils.areStringsValid(recipient, subject, message) && AppUtils.isEmailValid(recipient)) {

            wishEmail = null;
            wishEmail = new WishEmail(currentUser.getEmail(), recipient, subject, message);

            // The avatar URL is added before any upload, so it is the first attachment. onUploaded
            // subtracts it from its count.
            wishEmail.setProfilePictureAttached(addPictureView.isSelected());

            if (wishEmail.isProfilePictureAttached()) {
                wishEmail.getAttachments().add(currentUser.getAvatarURL());
            }

            attachmentIndex = 0;

            // With photos, the upload chain starts at index 0 and onUploaded ends it by calling
            // sendWishEmail. Without photos, the email is sent at once.
            if (attachedFiles != null && !attachedFiles.isEmpty()) {
                int totalAttachments = attachedFiles.size();
                uploadAttachment(attachedFiles.get(attachmentIndex), attachmentIndex, totalAttachments);
            } else {
                sendWishEmail();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the back-press listener on the activity so it no longer points at this detached
        // fragment.
        if (getActivity() instanceof WishesActivity) {
            ((WishesActivity)getActivity()).setBackPressListener((BackPressListener) null);
        }
    }

    @Override
    public void onServerResponse(int type, JSONArray response) {
        super.onServerResponse(type, response);

        if (response != null && response.length() != 0) {
            switch (type) {
                // The response for type 1606 holds the id of the saved email in its first object.
                // The id is passed on as "emailID" step data before the stored element is
                // confirmed.
                case 1606:
                    String emailId = response.optJSONObject(0).optString("_id");

                    Bundle args = new Bundle();
                    args.putString("emailID", emailId);
                    wishesView.addStepData(args);

                    wishesView.setSelectedElement(wishListElement);
                    wishesView.confirmSelection();
                    break;
                // The response for type 1600 supplies the title and subtitle for wishesView. It
                // also supplies the element, which is kept only when exactly one item is returned.
                case 1600:
                    JSONArray items = response.optJSONObject(0).optJSONArray("items");
                    if (items != null && items.length() == 1) {
                        wishListElement = new WishListElement().deserializeToClass(items.optJSONObject(0));
                    }
                    wishesView.setTitle(response.optJSONObject(0).optString("title"));
                    wishesView.setSubTitle(response.optJSONObject(0).optString("subTitle"));

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onServerError(int type, int errorCode) {
        super.onServerError(type, errorCode);
        // Only type 1600 shows a generic error. Other failed types are left to the base class.
        switch (type) {
            case 1600:
                pageCallbacks.showGenericError();
                break;
            default:
                break;
        }
    }

    private File fileFromUri(Uri uri) {
        if (!AppUtils.isContextValid(getActivity())) return null;

        if (uri != null) {
            // The file size is read from the provider's size column through a content query. The
            // file is then copied out of the provider's stream only if the limit is met.
            Cursor conn = getActivity().getContentResolver().query(uri, null, null, null, null);
            if (conn != null) {
                int sizeIndex = conn.getColumnIndex(OpenableColumns.SIZE);
                conn.moveToFirst();
                // Only an accepted file is added to totalAttachmentSize, and removing an
                // attachment takes it off again.
                long fileSize = conn.getLong(sizeIndex);
                conn.close();
                try {
                    // Byte count is divided by 1,000,000, so 4,999,999 bytes gives 4 and passes
                    // while 5,000,000 gives 5 and is refused. The total covers the attached files,
                    // so with two 2 MB pictures attached a third reaches 6 and returns null.
                    int size = (int)((totalAttachmentSize + fileSize) / 1000000);
                    File file = size < 5 ? ImageLoader.createFileFromStream(getActivity().getContentResolver().openInputStream(uri), getActivity().getContentResolver().getType(uri),
                            (BaseActivity)getActivity(), false) : null;
                    if (file != null) {
                        // The copied file's own length is added, and it is the same value that the
                        // remove handler later subtracts.
                        totalAttachmentSize += file.length();
                    }
                    return file;
                } catch (FileNotFoundException fne) {
                    Logger.error(TAG, fne.getMessage(), fne);
                }
            }
        }
        return null;
    }

    private void addAttachmentView(File file) {
        if (AppUtils.isContextValid(getContext())) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_wish_attachment, attachmentsLayout, false);
            if (v != null) {
                // The file is stored as the view's tag. A tap removes that file from the list,
                // subtracts its length and drops the view, so the next size check has room again.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = (File) v.getTag();
                        if (attachedFiles != null && attachedFiles.remove(f)) {
                            totalAttachmentSize -= f.length();
                        }
                        attachmentsLayout.removeView(v);
                    }
                });

                final ImageView imageView = v.findViewById(R.id.attached_image);
                // Glide decodes the file asynchronously and sets the drawable when it is ready, so
                // the tile can appear before its image.
                Glide.with(getContext()).asDrawable().load(file).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        imageView.setImageDrawable(resource);
                    }
                });

                v.setTag(file);

                attachmentsLayout.addView(v);
            }
        }
    }

    private void uploadAttachment(File attachment, int attachIndex, int totalAttachments) {
        // Does nothing unless the file still exists and the host is a BaseActivity. In that case
        // no callback arrives and the chain stops.
        if (attachment != null && attachment.exists() && getActivity() instanceof BaseActivity) {
            final int index = attachIndex;
            final int total = totalAttachments;
            ((BaseActivity)getActivity()).showLoadingIndicator();
            // The progress text appears after 500 ms, while the indeterminate progress is shown at
            // once; a step left meanwhile shows none.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof BaseActivity)
                        ((BaseActivity)getActivity()).setProgressMessage(getString(R.string.uploading_attachment_of, index + 1, total));
                }
            }, 500);

            final File file = attachment;
            ImageLoader.AttachmentUploader uploader = new ImageLoader.AttachmentUploader((BaseActivity) getActivity());
            try {
                ImageLoader.UploadListener listener = new ImageLoader.UploadListener((BaseActivity) getActivity(), file.getAbsolutePath(), this);
                // Success is reported through onUploaded on this fragment, which continues the
                // chain.
                uploader.upload(getActivity(), file, currentUser.getUserId(), listener);
            } catch (IllegalArgumentException iae) {
                Logger.error(TAG, iae.getMessage(), iae);
                ((BaseActivity) getActivity()).showSnackWithAction(R.string.error_upload_media, R.string.action_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseActivity) getActivity()).showLoadingIndicator();
                        try {
                            ImageLoader.UploadListener listener = new ImageLoader.UploadListener((BaseActivity) getActivity(), file.getAbsolutePath(), WishSendEmailFragment.this);
                            uploader.upload(getActivity(), file, currentUser.getUserId(), listener);
                        } catch (IllegalArgumentException retryError) {
                            Logger.error(TAG, iae.getMessage() + "\n\n2nd time in a row!", iae);
                            ((BaseActivity) getActivity()).showAlert(R.string.error_upload_media);
                            ((BaseActivity) getActivity()).hideLoading();
                        }
                    }
                });
                // The loading indicator is hidden as soon as the snackbar appears. The retry shows
                // it again.
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).hideLoading();
                }
            }
        }
    }

    @Override
    public void onUploaded(final String publicId, final String absoluteUrl) {
        if (wishEmail == null) return;

        if (getActivity() instanceof BaseActivity) {
            if (wishEmail.getAttachments() == null) {
                wishEmail.setAttachments(new ArrayList<>());
            }
            // The URL is appended in upload order, after the avatar URL if there is one.
            wishEmail.getAttachments().add(absoluteUrl);

            // Counts only uploaded photos. With the avatar and two photos, the first upload gives
            // a list of two and a count of 1, which is below 2, so photo index 1 is uploaded next.
            // The second upload gives a count of 2, and the email is sent.
            final int attachmentCount = wishEmail.isProfilePictureAttached() ? wishEmail.getAttachments().size() - 1 : wishEmail.getAttachments().size();

            // The next step runs on the UI thread because it touches views and starts another
            // upload.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (attachedFiles.size() == attachmentCount) {
                        ((BaseActivity)getActivity()).setProgressMessage(R.string.wish_saving_email);
                        ((BaseActivity)getActivity()).showLoadingIndicator();

                        sendWishEmail();
                        /* всё загружено, пора добавлять почту. */
                    } else {
                        // attachmentIndex is incremented before use, so the index passed on and
                        // the stored field stay equal.
                        uploadAttachment(attachedFiles.get(++attachmentIndex), attachmentIndex, attachedFiles.size());
                    }
                }
            });
        }
    }

    private void sendWishEmail() {
        Realm realm = null;
        Object[] messageData = null;
        try {
            // The local user is read from Realm to get the sender id for the message. The finally
            // block closes the Realm instance whether building succeeds or throws.
            realm = RealmUtils.getRealmInstance();
            HLUser localUser = new HLUser().readUser(realm);
            messageData = MessageBuilder.buildSendEmailMessage(localUser.getId(), wishEmail);
        } catch (JSONException jse) {
            jse.printStackTrace();
        } finally {
            RealmUtils.closeRealm(realm);
        }

        if (getActivity() instanceof BaseActivity) {
            // The result of this request arrives in onServerResponse, and a send failure arrives
            // in onRequestFailed.
            SocketManager.getInstance((HLApp) getActivity().getApplication()).sendMessage(this, (BaseActivity) getActivity(), messageData);
        }
    }
}
