/*
 * Keeps only non-null posts whose author ID equals the authorId of the HeartsUpdateTask behind the
 * given HeartsTransaction.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import com.annimon.stream.function.Predicate;

import rs.fensaria.highlanders_app.models.Post;

 class AuthorPostFilter implements Predicate<Post> {
	final HeartsTransaction transaction;
	
	AuthorPostFilter(HeartsTransaction transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public boolean test(Post post) {
		return null != post && post.getAuthorId().equals(transaction.heartsUpdateTask.authorId);
	}
}
