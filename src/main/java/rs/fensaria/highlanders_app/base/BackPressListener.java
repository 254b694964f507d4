package rs.fensaria.highlanders_app.base;

/**
 * Takes the back presses of the hosting activity while it is set there.
 */
public interface BackPressListener {

	/**
	 * Called for each back press that the hosting activity passes on.
	 */
	void onBackPressed();
}
