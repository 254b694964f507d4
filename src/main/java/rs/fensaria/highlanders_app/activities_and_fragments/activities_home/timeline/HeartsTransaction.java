/*
 * Realm transaction run by HeartsUpdateTask: from the posts cached in HLPosts it keeps those
 * passing AuthorPostFilter and hands each one to PostHeartsUpdater, which writes through the same
 * Realm.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import com.annimon.stream.Stream;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.Post;

 class HeartsTransaction implements Realm.Transaction {
	final HeartsUpdateTask heartsUpdateTask;
	
	HeartsTransaction(HeartsUpdateTask heartsUpdateTask) {
		this.heartsUpdateTask = heartsUpdateTask;
	}
	
	@Override
	public void execute(final Realm realm) {
		// Iterates a copy, not the cached list itself.
		List<Post> allPosts = new ArrayList<>(HLPosts.getInstance().getPosts());
		
		Stream.of(allPosts)
		.filter(new AuthorPostFilter(this))
		.forEach(new PostHeartsUpdater(this, realm));
	}
}
