package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import io.realm.Realm;

import rs.fensaria.highlanders_app.utility.realm.RealmUtils;

/**
 * Updates the user hearts count on all posts by the author of a comment whose hearts changed.
 */
 class HeartsUpdateTask implements Runnable {
	final String authorId;
	final int totHearts;
	final int delta;
	
	/**
	 * The activity argument is not stored, so the task does not hold a reference to the activity.
	 */
	HeartsUpdateTask(InteractionsViewerActivity activity, String authorId, int totHearts, int delta) {
		this.authorId = authorId;
		this.totHearts = totHearts;
		this.delta = delta;
	}
	
	@Override
	public void run() {
		Realm realm = null;
		try {
			// The task opens its own Realm instance and always closes it, even when the
			// transaction throws.
			realm = RealmUtils.getRealmInstance();
			realm.executeTransaction(new HeartsTransaction(this));
		
		} catch (Exception e) {
			e.printStackTrace();
		
		} finally {
			RealmUtils.closeRealm(realm);
		}
	}
}
