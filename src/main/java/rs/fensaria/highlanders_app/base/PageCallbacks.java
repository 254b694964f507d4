package rs.fensaria.highlanders_app.base;

/**
 * Interface for implementing loading mechanism within different host containers.
 * Used with {@link BaseFragment} derived classes.
 */
public interface PageCallbacks {

	/**
	 * Show the loading indicator.
	 */
	public void showLoadingIndicator();

	/**
	 * Hide teh loading indicator.
	 */
	public void hideLoading();

	/**
	 * Show error message with the given text.
	 */
	public void showAlert(String text);

	/**
	 * Show error message with the given string resource.
	 */
	public void showAlert(int rStringRes);

	/**
	 * Clear content from the page.
	 */
	public void clearContent();

	/**
	 * Show the generic error message.
	 */
	public void showGenericError();

	/**
	 * Sets the progress.
	 */
	public void setProgress(int progress);
}
