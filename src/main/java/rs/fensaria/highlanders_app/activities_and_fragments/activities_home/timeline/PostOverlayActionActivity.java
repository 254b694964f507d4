/*
 * Comment overlay for a post. onCreate reads the post, the mode and the comment ids from the
 * intent, fills in the current text when editing, and registers for server replies. Sending builds
 * either an edit message or a new-comment message, the latter with a parent comment only in reply
 * mode. A reply with code 1104 or 1105 finishes the activity with RESULT_OK and the reply's JSON
 * text. An error on those codes shows a generic error without finishing, and a tap on the
 * background cancels.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.InteractionComment;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * Overlay for writing a comment on a post ("extra_param_1"): a new comment (mode 19 in
 * "extra_param_2", or no mode, as the feed opens it), a reply to the comment "extra_param_3"
 * (mode 6) or an edit of it (mode 5, "extra_param_4" its parent comment for a sub-comment). When the
 * server confirms, it returns RESULT_OK with the reply, [{"commentID": …}], in "extra_param_1".
 */
public class PostOverlayActionActivity extends BaseActivity implements View.OnClickListener {

    private String postId;
    /**
     * 19 is the new-comment mode; it is also used when the intent has no mode extra.
     */
    private int mode = 19;
    private String commentId;
    /**
     * Used only for edits, where it is null for a comment that has no parent.
     */
    private String parentCommentId;

    private EditText commentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_overlay);

        Intent intent = getIntent();
        postId = intent.getStringExtra("extra_param_1");
        mode = intent.getIntExtra("extra_param_2", 19);
        commentId = intent.getStringExtra("extra_param_3");
        parentCommentId = intent.getStringExtra("extra_param_4");

        commentEdit = findViewById(R.id.comment_et);

        // An edit starts from the comment's current text.
        if (mode == 5) {
            // The comment is looked up in the HLPosts cache; if it is not there, the field starts
            // empty and the edit sends whatever is typed.
            InteractionComment comment = HLPosts.getInstance().getCommentInteractionById(postId, commentId);
            if (comment != null) {
                commentEdit.setText(comment.getMessage());
            }
        }

        findViewById(R.id.root_content).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);

        // Created here so that the reply to the send, handled in onServerResponse, reaches this
        // activity.
        serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.root_content:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_send:
                sendComment();
                break;
        }
    }

    private void sendComment() {
        String text = commentEdit.getText().toString().trim();
        // The text is trimmed before the check, so leading and trailing spaces never reach the
        // server.
        if (!AppUtils.isStringValid(text)) return;

        Object[] message = null;
        try {
            // Mode 6 with commentId "c1" sends a reply under c1. Mode 19, or any mode other than 5
            // and 6, sends a new comment with no parent.
            message = mode == 5 ?
                    MessageBuilder.buildEditCommentMessage(getCurrentUser(), postId, commentId, parentCommentId, text) :
                    MessageBuilder.buildCommentMessage(getCurrentUser(), postId, mode == 6 ? commentId : null, text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A failed build leaves message null, so nothing is sent and the activity does not finish.
        if (message != null) {
            SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, message);
        }
    }

    @Override
    public void onServerResponse(int code, JSONArray response) {
        super.onServerResponse(code, response);

        if (code == 1104 || code == 1105) {
            Intent result = new Intent();
            result.putExtra("extra_param_1", response != null ? response.toString() : null);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onServerError(int code, int errorCode) {
        super.onServerError(code, errorCode);

        if (code == 1104 || code == 1105) {
            showGenericError();
        }
    }
}
