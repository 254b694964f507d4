/*
 * Applied inside HeartsTransaction to each post by the task's author: adds the task's delta to the
 * post's user heart count and saves the post through HLPosts in the open transaction.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import com.annimon.stream.function.Consumer;

import io.realm.Realm;

import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.Post;

 class PostHeartsUpdater implements Consumer<Post> {
	final HeartsTransaction transaction;
	final Realm realm;
	
	PostHeartsUpdater(HeartsTransaction transaction, Realm realm) {
		this.transaction = transaction;
		this.realm = realm;
	}
	
	@Override
	public void accept(Post post) {
		// Posts already at the new total are skipped.
		if (post.getCountHeartsUser() != transaction.heartsUpdateTask.totHearts) {
			post.setCountHeartsUser(post.getCountHeartsUser() +
					transaction.heartsUpdateTask.delta);
			HLPosts.getInstance().setBackupPostInTransaction(post, realm);
		}
	}
}
