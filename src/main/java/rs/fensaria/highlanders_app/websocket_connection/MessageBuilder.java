package rs.fensaria.highlanders_app.websocket_connection;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.GenericUserFamilyRels;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.InteractionComment;
import rs.fensaria.highlanders_app.models.InteractionPost;
import rs.fensaria.highlanders_app.models.MarketPlace;
import rs.fensaria.highlanders_app.models.SettingsHelpElement;
import rs.fensaria.highlanders_app.models.WishEmail;
import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.models.chat.ChatMessage;
import rs.fensaria.highlanders_app.models.chat.ChatRoom;
import rs.fensaria.highlanders_app.models.enums.ActionTypeEnum;
import rs.fensaria.highlanders_app.models.enums.PrivacyPostVisibilityEnum;
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum;
import rs.fensaria.highlanders_app.models.enums.UnBlockUserEnum;
import rs.fensaria.highlanders_app.utility.image.MediaType;

/**
 * Builds the requests sent through {@link SocketManager}. Each request is
 * {@code Object[] { Integer actionCode, JSONObject params }}, the params holding the given values
 * under plain field names.
 */
public class MessageBuilder {

    public enum FollowType { FOLLOWING }

    public enum MessageTarget { POST }

    public enum ListAction { CREATE, ADD_POST, REMOVE_POST }

    /**
     * GET: the results of all types, in sections; GET_DETAIL: one page of the results of one type.
     */
    public enum MessageType { GET, GET_DETAIL }

    /**
     * The code is boxed into an Integer at index 0, and the params are at index 1.
     */
    private static Object[] message(int actionCode, JSONObject params) {
        return new Object[] { actionCode, params };
    }

    /**
     * Serializable values (the sign-up interest, the settings payload) travel as their fields.
     */
    private static JSONObject toJson(Object value) throws JSONException {
        // A null value gives null, and org.json's put then drops the key. Gson's default output
        // leaves out null fields as well.
        return value == null ? null : new JSONObject(new Gson().toJson(value));
    }

    /* +++ ACCOUNT +++ */

    public static Object[] buildLoginRequest(String email, String password) throws JSONException {
        // In every request below, a null value passed to put removes the key instead of sending a
        // JSON null.
        return message(1001, new JSONObject()
                .put("email", email)
                .put("password", password));
    }

    public static Object[] buildSignupRequest(Context context, String userName, String sessionToken,
                                              String email, String password, Date signupDate,
                                              Serializable interest, String hcode) throws JSONException {
        // signupDate is sent as epoch milliseconds, so one second past the epoch goes out as 1000.
        // A null date leaves the key out.
        return message(1000, new JSONObject()
                .put("userName", userName)
                .put("sessionToken", sessionToken)
                .put("email", email)
                .put("password", password)
                .put("signupDate", signupDate != null ? signupDate.getTime() : null)
                .put("interest", toJson(interest))
                .put("hcode", hcode));
    }

    public static Object[] buildHcodeRequest(String hcode) throws JSONException {
        return message(1006, new JSONObject().put("hcode", hcode));
    }

    public static Object[] buildPasswordReset(String email) throws JSONException {
        return message(1007, new JSONObject().put("email", email));
    }

    public static Object[] buildGetLanguagesRequest() throws JSONException {
        return message(1510, new JSONObject());
    }

    public static Object[] getIdentities(String userId) throws JSONException {
        return message(1420, new JSONObject().put("userID", userId));
    }

    public static Object[] buildLogoutRequest(String userId) throws JSONException {
        return message(1002, new JSONObject().put("userID", userId));
    }

    /**
     * The push messaging token of the app, for the user.
     */
    public static Object[] buildPushTokenRequest(String userId, String token) throws JSONException {
        return message(1004, new JSONObject()
                .put("userID", userId)
                .put("token", token));
    }

    public static Object[] getNotifications(String userId, int page) throws JSONException {
        return message(1416, new JSONObject()
                .put("userID", userId)
                .put("page", page));
    }

    public static Object[] getNotificationRequests(String userId, int page) throws JSONException {
        return message(1418, new JSONObject()
                .put("userID", userId)
                .put("page", page));
    }

    /**
     * The user's answer to a request notification (1419).
     */
    public static Object[] buildRequestAnswer(String userId, String notificationId, ActionTypeEnum action) throws JSONException {
        // action must not be null, because its toString() fills "actionType".
        return message(1419, new JSONObject()
                .put("userID", userId)
                .put("notificationID", notificationId)
                .put("actionType", action.toString()));
    }

    public static Object[] buildDeleteAccountMessage(String userId, String reason) throws JSONException {
        return message(1819, new JSONObject()
                .put("userID", userId)
                .put("reason", reason));
    }

    /* +++ CONTACTS AND SEARCH +++ */

    /**
     * One page of the users of a circle of the user, the reply holding the circle under "lists".
     */
    public static Object[] getInnerCircle(String userId, String circleName, int page) throws JSONException {
        return message(1200, new JSONObject()
                .put("userID", userId)
                .put("name", circleName)
                .put("page", page));
    }

    public static Object[] search(String userId, SearchTypeEnum type, String query, int page) throws JSONException {
        // With no filter, the "filter" key is left out.
        return search(userId, type, query, null, page);
    }

    /**
     * A search within the circle (INNER_CIRCLE) or for the user (INTERESTS) named by filter.
     */
    public static Object[] search(String userId, SearchTypeEnum type, String query, String filter, int page) throws JSONException {
        // type must not be null, because its name fills "type".
        return message(4000, new JSONObject()
                .put("userID", userId)
                .put("type", type.toString())
                .put("query", query)
                .put("filter", filter)
                .put("page", page));
    }

    /**
     * Builds {@link #search} for the user of the activity and sends it.
     */
    public static void sendSearchRequest(BaseActivity activity, String query, SearchTypeEnum type, String filter,
                                         int page, ServerMessageListener listener) {
        Object[] message = null;
        try {
            // The user id comes from the activity's current user, not from a parameter.
            message = search(activity.getCurrentUser().getId(), type, query, filter, page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketManager.getInstance((HLApp) activity.getApplication()).sendMessage(listener, activity, message);
    }

    public static Object[] buildGlobalSearchRequest(String userId, String query, MessageType messageType,
                                                    String searchType, int page) throws JSONException {
        // messageType must not be null, because its name fills "messageType".
        return message(4003, new JSONObject()
                .put("userID", userId)
                .put("query", query)
                .put("messageType", messageType.toString())
                .put("searchType", searchType)
                .put("page", page));
    }

    public static Object[] requestLegacyContact(String userId, String contactId) throws JSONException {
        return message(1700, new JSONObject()
                .put("userID", userId)
                .put("contactID", contactId));
    }

    public static Object[] getBlockedUsers(String userId) throws JSONException {
        return message(1813, new JSONObject().put("userID", userId));
    }

    public static Object[] blockUnblockUser(String userId, String targetId, UnBlockUserEnum action) throws JSONException {
        return message(1812, new JSONObject()
                .put("userID", userId)
                .put("targetID", targetId)
                .put("action", action.toString()));
    }

    /* +++ POSTS +++ */

    /**
     * Share link of a post, or of a chat message when isChat.
     */
    public static Object[] buildShareLinkRequest(String postOrMessageId, String userId, boolean isChat) throws JSONException {
        // The id's key depends on isChat: "messageID" for a chat message, "postID" otherwise.
        // isChat is also sent as a field.
        return message(5002, new JSONObject()
                .put(isChat ? "messageID" : "postID", postOrMessageId)
                .put("userID", userId)
                .put("isChat", isChat));
    }

    /**
     * A new post of the user (1106): a text post (no media type) holds its text as content, a photo
     * or video post the URL of its uploaded media, with the text as caption. A wish's post stays out
     * of the feeds. The reply holds the stored post as the only element.
     */
    public static Object[] buildCreatePostRequest(String userId, MediaType mediaType, String content, String caption,
                                                  boolean wish) throws JSONException {
        // A null mediaType is sent as type "text", and any other value as its name.
        return message(1106, new JSONObject()
                .put("userID", userId)
                .put("type", mediaType != null ? mediaType.toString() : "text")
                .put("content", content)
                .put("caption", caption)
                .put("wish", wish));
    }

    /**
     * New content of a post of the user (1107), as in {@link #buildCreatePostRequest}; the reply
     * holds the changed post as the only element.
     */
    public static Object[] buildEditPostRequest(String userId, String postId, MediaType mediaType, String content,
                                                String caption) throws JSONException {
        return message(1107, new JSONObject()
                .put("userID", userId)
                .put("postID", postId)
                .put("type", mediaType != null ? mediaType.toString() : "text")
                .put("content", content)
                .put("caption", caption));
    }

    public static Object[] buildDeletePost(String userId, String postId) throws JSONException {
        return message(1812, new JSONObject()
                .put("userID", userId)
                .put("postID", postId));
    }

    public static Object[] buildReport(MessageTarget target, String userId, String postId, String reason) throws JSONException {
        return message(1112, new JSONObject()
                .put("target", target.toString())
                .put("userID", userId)
                .put("postID", postId)
                .put("reason", reason));
    }

    public static Object[] buildFollow(FollowType type, String userId, String targetId) throws JSONException {
        // Following and unfollowing share code 1506. Only the "follow" flag tells the two apart.
        return follow(type, userId, targetId, true);
    }

    public static Object[] buildUnfollow(FollowType type, String userId, String targetId) throws JSONException {
        return follow(type, userId, targetId, false);
    }

    private static Object[] follow(FollowType type, String userId, String targetId, boolean follow) throws JSONException {
        return message(1506, new JSONObject()
                .put("type", type.toString())
                .put("userID", userId)
                .put("targetID", targetId)
                .put("follow", follow));
    }

    /**
     * One page (-1: the first) of the comments (1101), shares (1102) or hearts (1103) of a post.
     */
    public static Object[] buildInteractionsMessage(HLUser user, String postId, InteractionPost.Type type, int page) throws JSONException {
        // Any type other than COMMENT or SHARE, hearts included, maps to 1103.
        int actionCode = type == InteractionPost.Type.COMMENT ? 1101 :
                type == InteractionPost.Type.SHARE ? 1102 : 1103;
        return message(actionCode, new JSONObject()
                .put("userID", user.getId())
                .put("postID", postId)
                .put("type", type.toString())
                .put("page", page));
    }

    public static Object[] buildDeleteCommentMessage(InteractionComment comment, HLUser user, String postId) throws JSONException {
        return message(1111, new JSONObject()
                .put("commentID", comment.getId())
                .put("userID", user.getId())
                .put("postID", postId));
    }

    /**
     * youLiked is the state before the click: true takes the heart back, false gives one.
     */
    public static Object[] buildCommentHeartMessage(InteractionComment comment, HLUser user, String postId,
                                                    boolean youLiked) throws JSONException {
        // The flag is sent as it is, and the server decides from it whether to add or remove the
        // heart.
        return message(1113, new JSONObject()
                .put("commentID", comment.getId())
                .put("userID", user.getId())
                .put("postID", postId)
                .put("youLiked", youLiked));
    }

    public static Object[] buildListMessage(ListAction action, String userId, Bundle extras) throws JSONException {
        // userID is put first, so an extra with the key "userID" replaces it.
        JSONObject params = new JSONObject().put("userID", userId);
        for (String key : extras.keySet()) {
            // Each Bundle value is put under its own key. A null value drops that key.
            params.put(key, extras.get(key));
        }
        // Any action other than CREATE or ADD_POST, that is REMOVE_POST, maps to 1302.
        return message(action == ListAction.CREATE ? 1300 : action == ListAction.ADD_POST ? 1301 : 1302, params);
    }

    /* +++ TIMELINE +++ */

    /**
     * A page of a feed (1100), from skip on: the posts of the user's timeline, the public posts for
     * a guest (null userId), a diary or a global search result, as the filters (the values the
     * feed was opened with) tell.
     */
    public static Object[] buildFeedRequest(TimelineFragment.FeedRequest request, String userId, Bundle filters,
                                            int skip) throws JSONException {
        // The fixed fields go in first, so a filter with the key "request", "userID" or "skip"
        // overrides them.
        JSONObject params = new JSONObject()
                .put("request", request.toString())
                .put("userID", userId)
                .put("skip", skip);
        // A null filters Bundle throws here. Pass an empty Bundle when the feed has no filters.
        for (String key : filters.keySet()) {
            params.put(key, filters.get(key));
        }
        return message(1100, params);
    }

    /**
     * One post (1109), the reply holding it as the only element.
     */
    public static Object[] buildSinglePostRequest(String userId, String postId) throws JSONException {
        return message(1109, new JSONObject()
                .put("userID", userId)
                .put("postID", postId));
    }

    /**
     * A heart from the user to a post (1110); the reply holds the post with its new counts.
     */
    public static Object[] buildPostHeartMessage(HLUser user, String postId) throws JSONException {
        return message(1110, new JSONObject()
                .put("userID", user.getId())
                .put("postID", postId));
    }

    /**
     * A new comment on a post, or a reply to parentCommentId (1104); the reply is
     * [{"commentID": …}].
     */
    public static Object[] buildCommentMessage(HLUser user, String postId, String parentCommentId,
                                               String text) throws JSONException {
        return message(1104, new JSONObject()
                .put("userID", user.getId())
                .put("postID", postId)
                .put("parentCommentID", parentCommentId)
                .put("message", text));
    }

    /**
     * A new text for the user's comment (1105); the reply is [{"commentID": …}].
     */
    public static Object[] buildEditCommentMessage(HLUser user, String postId, String commentId,
                                                   String parentCommentId, String text) throws JSONException {
        return message(1105, new JSONObject()
                .put("userID", user.getId())
                .put("postID", postId)
                .put("commentID", commentId)
                .put("parentCommentID", parentCommentId)
                .put("message", text));
    }

    /* +++ CHAT +++ */

    public static Object[] buildInitializeChatRoomRequest(ChatRoom room) throws JSONException {
        // The room must have its id, owner and participant ids set, because these are the whole
        // request.
        return message(1900, new JSONObject()
                .put("chatRoomID", room.getChatRoomID())
                .put("ownerID", room.getOwnerID())
                .put("participantIDs", new JSONArray(room.getParticipantIDs())));
    }

    public static Object[] buildChatEventRequest(ChatRoomValidator.EventType type, String userId, String chatRoomId,
                                                 String messageId) throws JSONException {
        return message(1901, new JSONObject()
                .put("type", type.toString())
                .put("userID", userId)
                .put("chatRoomID", chatRoomId)
                .put("messageID", messageId));
    }

    /**
     * The rooms of the user, each with its other participant and its count of unread messages.
     */
    public static Object[] buildGetChatRoomsRequest(String userId) throws JSONException {
        return message(1902, new JSONObject().put("userID", userId));
    }

    /**
     * The messages of the room; the server counts them as read by the user.
     */
    public static Object[] buildGetChatMessagesRequest(String userId, String chatRoomId) throws JSONException {
        return message(1903, new JSONObject()
                .put("userID", userId)
                .put("chatRoomID", chatRoomId));
    }

    /**
     * A new message of the user, which the server delivers to the other participants of its room.
     */
    public static Object[] buildSendChatMessageRequest(ChatMessage message) throws JSONException {
        return message(1904, new JSONObject()
                .put("userID", message.getSenderID())
                .put("messageID", message.getMessageID())
                .put("chatRoomID", message.getChatRoomID())
                .put("text", message.getText())
                .put("creationDate", message.getCreationDate()));
    }

    /**
     * What the user is doing in the room (e.g. "typing…"), or no text when nothing; passed on to
     * the other participants.
     */
    public static Object[] buildChatActivityRequest(String userId, String chatRoomId, String text) throws JSONException {
        return message(1905, new JSONObject()
                .put("userID", userId)
                .put("chatRoomID", chatRoomId)
                .put("text", text));
    }

    /* +++ PROFILE +++ */

    /**
     * The profile of a user or of an interest (1400), the reply holding it as the only element:
     * {"_id", "name", "avatarURL", "followers" (their count), "following" (whether the user
     * follows it), "posts" (their count)}.
     */
    public static Object[] buildProfileRequest(String userId, String profileId, boolean interest) throws JSONException {
        return message(1400, new JSONObject()
                .put("userID", userId)
                .put("profileID", profileId)
                .put("interest", interest));
    }

    /**
     * The lists of posts of the user (1303), each with its first posts, as PostList objects.
     */
    public static Object[] getDiaryLists(String userId) throws JSONException {
        return message(1303, new JSONObject().put("userID", userId));
    }

    public static Object[] buildFamilyRelationsRequest(String userId) throws JSONException {
        return message(1417, new JSONObject().put("userID", userId));
    }

    public static Object[] buildFamilyRelationParams(HLUser user, GenericUserFamilyRels member,
                                                     String relationshipId, String relationshipName) throws JSONException {
        return message(1003, new JSONObject()
                .put("userID", user.getId())
                .put("memberID", member.getId())
                .put("relationshipID", relationshipId)
                .put("relationshipName", relationshipName));
    }

    public static Object[] buildGetInterestsMessage() throws JSONException {
        return message(1406, new JSONObject());
    }

    public static Object[] getUserInterests(String userId) throws JSONException {
        return message(1408, new JSONObject().put("userID", userId));
    }

    public static Object[] getInterestFollowers(String userId, String interestId, int page) throws JSONException {
        return message(1504, new JSONObject()
                .put("userID", userId)
                .put("interestID", interestId)
                .put("page", page));
    }

    public static Object[] buildInterestsByCategoryRequest(String userId, String categoryId, int page) throws JSONException {
        return message(1508, new JSONObject()
                .put("userID", userId)
                .put("categoryID", categoryId)
                .put("page", page));
    }

    public static Object[] buildSimilarInterestsRequest(String interestId) throws JSONException {
        return message(1503, new JSONObject().put("interestID", interestId));
    }

    /* +++ SETTINGS +++ */

    public static Object[] buildElementsRequest(SettingsHelpElement helpElement) throws JSONException {
        return message(1820, new JSONObject().put("helpElementID", helpElement.getId()));
    }

    public static Object[] buildSetRequest(String userId, String helpElementId, ActionTypeEnum actionType,
                                           String email, String feedback) throws JSONException {
        return message(1821, new JSONObject()
                .put("userID", userId)
                .put("helpElementID", helpElementId)
                .put("actionType", actionType != null ? actionType.toString() : null)
                .put("email", email)
                .put("feedback", feedback));
    }

    /**
     * The users (1810) or the circles (1811) to pick for the post visibility.
     */
    public static Object[] buildSelectionListRequest(String userId, PrivacyPostVisibilityEnum visibility) throws JSONException {
        // Any visibility other than ONLY_SELECTED_CIRCLES asks for the user list, 1810.
        return message(visibility == PrivacyPostVisibilityEnum.ONLY_SELECTED_CIRCLES ? 1811 : 1810,
                new JSONObject()
                        .put("userID", userId)
                        .put("visibility", visibility.toString()));
    }

    public static Object[] buildSettingsSetRequest(String userId, int entry, Serializable payload,
                                                   Enum<?> operation) throws JSONException {
        // operation must not be null, because its toString() fills "operation". A null payload
        // drops "payload".
        return message(1809, new JSONObject()
                .put("userID", userId)
                .put("entry", entry)
                .put("payload", toJson(payload))
                .put("operation", operation.toString()));
    }

    /**
     * The marketplaces (5000) where the hearts of the identity can be redeemed, as MarketPlace
     * objects.
     */
    public static Object[] getMarketPlaces(String identityId) throws JSONException {
        return message(5000, new JSONObject().put("identityID", identityId));
    }

    public static Object[] buildRedeemRequest(String identityId, MarketPlace marketPlace, long amount) throws JSONException {
        return message(5001, new JSONObject()
                .put("identityID", identityId)
                .put("marketPlaceID", marketPlace.getId())
                .put("amount", amount));
    }

    /* +++ WISHES +++ */

    /**
     * The elements of the wizard step that the chosen element leads to (the first list for the
     * root): [{title, subTitle, items}].
     */
    public static Object[] getWishElements(String userId, WishListElement element, boolean showAll) throws JSONException {
        return message(1600, new JSONObject()
                .put("userID", userId)
                .put("element", toJson(element))
                .put("showAll", showAll));
    }

    /**
     * Stores the wish, a new one when wishId is null: its name and, for each step, the chosen
     * element with the data the step added under "data".
     */
    public static Object[] buildSaveWish(String userId, String wishId, String name, List<WishListElement> elements,
                                         List<Bundle> stepData) throws JSONException {
        JSONArray steps = new JSONArray();
        // stepData is read by the same index as elements. It needs at least elements.size()
        // entries, and any extra entries are ignored.
        for (int i = 0; i < elements.size(); i++) {
            JSONObject data = new JSONObject();
            for (String key : stepData.get(i).keySet())
                data.put(key, JSONObject.wrap(stepData.get(i).get(key)));
            // Each element must not be null, or toJson returns null and put fails. The "data" key
            // replaces any "data" field the element already had.
            steps.put(toJson(elements.get(i)).put("data", data));
        }
        return message(1610, new JSONObject()
                .put("userID", userId)
                .put("wishID", wishId)
                .put("name", name)
                .put("steps", steps));
    }

    public static Object[] buildGetSavedWishes(String userId) throws JSONException {
        return message(1612, new JSONObject().put("userID", userId));
    }

    public static Object[] buildDeleteWish(String wishId) throws JSONException {
        return message(1614, new JSONObject().put("wishID", wishId));
    }

    /**
     * The configuration data the wishes depend on (hearts, legacy contact, preferred interest).
     */
    public static Object[] getWishesSummary(String userId) throws JSONException {
        return message(1822, new JSONObject().put("userID", userId));
    }

    public static Object[] buildSendEmailMessage(String userId, WishEmail email) throws JSONException {
        return message(1606, new JSONObject()
                .put("userID", userId)
                .put("email", toJson(email)));
    }

    public static Object[] validateCallerId(String userId, String completeName) throws JSONException {
        return message(1607, new JSONObject()
                .put("userID", userId)
                .put("completeName", completeName));
    }

    public static Object[] checkCallerId(String userId) throws JSONException {
        return message(1608, new JSONObject().put("userID", userId));
    }
}
