package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.os.Bundle;
import android.widget.TextView;

import rs.fensaria.highlanders_app.models.HLWish;
import rs.fensaria.highlanders_app.models.WishListElement;

/**
 * Contract between the wishes host and its step fragments: fragments push title, selection and the
 * chosen wish, then call confirmSelection to move on.
 */
public interface WishesView {

    void setListener(WishesActivity.OnWishesEventListener listener);

    /**
     * Sets the element that confirmSelection will submit; call it before confirmSelection.
     */
    void setWish(WishListElement wishElement);

    /**
     * Turns the host's confirm state on or off for the current step.
     */
    void setSelected(boolean selected);

    void setTitle(String title);

    void setSubTitle(String subTitle);

    void restoreState(Bundle savedInstanceState);

    String getQuery();

    void setSelectedFriendId(String friendId);

    void loadElements(WishesActivity.ListType listType, boolean useCache);

    void showEmptyState();

    void showContent();

    void showLoading();

    void confirmSelection();

    HLWish getWish();

    WishesActivity.OnWishesEventListener getListener();

    void setRefreshing(boolean refreshing);

    void resetSearch();

    TextView getTitleView();

    TextView getHeaderView();

    boolean hasSelection();

    WishListElement getSelectedElement();

    void dismissDialog();

    void hideKeyboard();

    String getCode();

    void setCounter(int counter);

    void setHint(String hint);

    void setProgress(int progress);

    void setButtonEnabled(boolean enabled);
}
