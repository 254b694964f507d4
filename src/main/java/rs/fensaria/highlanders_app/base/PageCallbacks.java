package rs.fensaria.highlanders_app.base;

/**
 * Interface for implementing loading mechanism within different host containers.
 * Used with {@link BaseFragment} derived classes.
 */
public interface PageCallbacks {

	/**
	 * Show the loading indicator.
	 */
	public void showLoading2();

	/**
	 * Hide teh loading indicator.
	 */
	public void hideLoading();

	/**
	 * Show error message with the given text.
	 */
	public void showMessage(String text);

	/**
	 * Show error message with the given string resource.
	 */
	public void showMessage(int rStringRes);

	/**
	 * Clear content from the page.
	 */
	public void clearContent();

	/**
	 * Sets the progress.
	 */
	public void setProgress(int progress);
}
