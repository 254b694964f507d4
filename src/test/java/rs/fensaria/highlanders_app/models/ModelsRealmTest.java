/*
 * Checks that model classes filled from JSON shaped like the server's keep their values after
 * being written to Realm and read back, under Robolectric. Each test works on the default Realm
 * instance, emptied in a transaction before the test and closed after it, so no test sees
 * another's rows. The tests cover the signed-in user with its identities, a timeline post with its
 * comments, and a chat message.
 */
package rs.fensaria.highlanders_app.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.models.chat.ChatMessage;
import rs.fensaria.highlanders_app.models.enums.PostTypeEnum;

/**
 * Models read from server JSON, stored in Realm and read back keep their values.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsRealmTest {

    /**
     * Opened fresh before each test and shared by the test and its after method.
     */
    private Realm realm;

    @Before
    public void openRealm() {
        realm = Realm.getDefaultInstance();
        // deleteAll must run in a transaction; emptying first makes counts such as the single
        // HLUser exact.
        realm.executeTransaction(r -> r.deleteAll());
    }

    @After
    public void closeRealm() {
        realm.close();
    }

    @Test
    public void userFromLogInJsonIsStoredAndReadBack() throws Exception {
        new HLUser().write(realm);
        // An empty HLUser written as for a guest must come back from readUser as not valid.
        assertFalse("a guest is not signed in", new HLUser().readUser(realm).isValid());

        // Shaped like the log-in reply: two identities, the first with the user's own id u1, the
        // second an interest with its own avatar.
        JSONObject json = new JSONObject()
                .put("_id", "u1")
                .put("completeName", "Ann Lee")
                .put("avatarURL", "http://127.0.0.1/ann.png")
                .put("email", "ann@example.com")
                .put("folders", new JSONArray().put("Holidays"))
                .put("identities", new JSONArray()
                        .put(new JSONObject().put("_id", "u1").put("name", "Ann Lee"))
                        .put(new JSONObject().put("_id", "i1").put("name", "Jazz").put("interest", true)
                                .put("avatarURL", "http://127.0.0.1/jazz.png")));
        new HLUser().deserializeToClass(json).write(realm);

        HLUser user = new HLUser().readUser(realm);
        assertTrue(user.isValid());
        assertEquals("u1", user.getId());
        assertEquals("Ann Lee", user.getCompleteName());
        assertEquals("ann@example.com", user.getEmail());
        assertEquals("Holidays", user.getFolders().get(0));
        assertEquals(2, user.getIdentities().size());
        // One row after both the guest write and the user write, so they do not add up to two.
        assertEquals(1, realm.where(HLUser.class).count());

        // acting as the interest identity
        HLIdentity interest = user.getIdentities().get(1);
        // Setters on a managed Realm object must run in a transaction; both the id and the
        // identity object are set.
        realm.executeTransaction(r -> {
            user.setSelectedIdentityId(interest.getId());
            user.setSelectedIdentity(interest);
        });
        HLUser again = new HLUser().readUser(realm);
        // Read back while acting as the interest, the user reports the interest's id i1 and
        // avatar, while getUserId still gives the account id u1.
        assertTrue(again.isActingAsInterest());
        assertEquals("i1", again.getId());
        assertEquals("u1", again.getUserId());
        assertEquals("http://127.0.0.1/jazz.png", again.getAvatarURL());
    }

    @Test
    public void timelinePostIsStoredAndReadBack() throws Exception {
        // One photo post with a heart count, a list, a tag and a web link.
        JSONArray data = new JSONArray().put(new JSONObject()
                .put("_id", "p1")
                .put("type", "photo")
                .put("content", "http://127.0.0.1/p1.jpg")
                .put("authorId", "u2")
                .put("countHeartsPost", 7)
                .put("lists", new JSONArray().put("Holidays"))
                .put("tags", new JSONArray().put(new JSONObject().put("_id", "u3").put("name", "Bo")))
                .put("webLink", new JSONObject().put("link", "http://127.0.0.1/page")));

        HLPosts posts = HLPosts.getInstance();
        // getInstance returns a shared object, so its collections are reset before the post is
        // set.
        posts.resetCollectionsForSwitch(realm);
        posts.setPosts(data, realm, TimelineFragment.FeedRequest.TIMELINE, true);

        Post stored = realm.where(Post.class).equalTo("id", "p1").findFirst();
        assertEquals(PostTypeEnum.PHOTO, stored.getTypeEnum());
        assertTrue(stored.isPicturePost());
        assertEquals("http://127.0.0.1/p1.jpg", stored.getContent());
        assertEquals(7, stored.getCountHeartsPost());
        assertEquals("Holidays", stored.getLists().get(0));
        assertEquals("Bo", stored.getTags().get(0).getUserName());
        assertEquals("http://127.0.0.1/page", stored.getWebLinkUrl());
        // The timeline skip is 1 after one post has been set.
        assertEquals(1, posts.getFeedPostsSkip(TimelineFragment.FeedRequest.TIMELINE));

        // The comments arrive reply first: c2 is a level-1 reply to c1 and has the earlier
        // creation date, 2000 against 3000.
        posts.setInteractionsComments(new JSONArray()
                        .put(new JSONObject().put("_id", "c2").put("authorId", "u1").put("level", 1)
                                .put("parentCommentID", "c1").put("creationDate", 2000))
                        .put(new JSONObject().put("_id", "c1").put("authorId", "u2").put("creationDate", 3000)),
                "p1", realm, posts.isPostToBePersisted("p1"));
        posts.sortComments("p1", realm);
        Post again = realm.where(Post.class).equalTo("id", "p1").findFirst();
        // After sorting, the top-level c1 comes before its reply c2 despite c2's earlier date, so
        // the order follows the thread and not the date alone.
        assertEquals("c1", again.getInteractionsComments().get(0).getId());
        assertEquals("c2", again.getInteractionsComments().get(1).getId());
        // u1 wrote the reply c2, so checkYouLeftComments finds a comment by u1.
        assertTrue(again.checkYouLeftComments("u1"));
    }

    @Test
    public void chatMessageIsStoredAndReadBack() throws Exception {
        // The status goes in as the enum's own getValue, and getStatusEnum must map it back to
        // READ.
        JSONObject json = new JSONObject()
                .put("messageID", "m1")
                .put("chatRoomID", "r1")
                .put("senderID", "u2")
                .put("text", "Hello")
                .put("location", "45.1;19.8")
                .put("status", ChatMessage.Status.READ.getValue())
                .put("creationDate", 1000L);
        // The message built from the JSON is copied into Realm in a transaction; the query below
        // reads the managed copy.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(ChatMessage.Companion.getMessage(json)));

        ChatMessage message = realm.where(ChatMessage.class).equalTo("messageID", "m1").findFirst();
        assertEquals("r1", message.getChatRoomID());
        assertEquals("Hello", message.getText());
        assertEquals("45.1;19.8", message.getLocation());
        assertEquals(ChatMessage.Status.READ, message.getStatusEnum());
        // The sender is u2, so the message is incoming for user u1.
        assertEquals(ChatMessage.DirectionType.INCOMING, message.getDirectionType("u1"));
        // A creationDate of 1000 becomes a Date 1000 ms after the epoch.
        assertEquals(1000L, message.getCreationDateObj().getTime());
    }
}
