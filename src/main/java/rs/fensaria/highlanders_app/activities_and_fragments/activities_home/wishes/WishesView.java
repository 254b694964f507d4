/*
 * Defines the calls a wish-creation host offers its step fragments. In the fragments shown, each
 * step registers itself with setListener to receive onNext, sends its title, subtitle and
 * Next-button state, asks for its elements with loadElements, and hands back its choice with
 * setSelectedElement followed by confirmSelection.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.os.Bundle;
import android.widget.TextView;

import rs.fensaria.highlanders_app.models.HLWish;
import rs.fensaria.highlanders_app.models.WishListElement;

public interface WishesView {

    void setListener(WishesActivity.OnWishesEventListener listener);

    void setSelectedElement(WishListElement wishElement);

    void setSelected(boolean selected);

    void setTitle(String title);

    void setSubTitle(String subTitle);

    void addStepData(Bundle values);

    void setSelectedFriendId(String friendId);

    /**
     * The fragments shown call this with ListType.ELEMENTS and false, both on resume and on
     * pull-to-refresh.
     */
    void loadElements(WishesActivity.ListType listType, boolean showAll);

    void showContent();

    void showLoading();

    /**
     * Callers shown set the element with setSelectedElement first, then call this.
     */
    void confirmSelection();

    HLWish getWish();

    WishesActivity.OnWishesEventListener getListener();

    void setRefreshing(boolean refreshing);

    TextView getTitleView();

    TextView getHeaderView();

    boolean isEditingWish();

    WishListElement getSelectedElement();

    void setToolbarTitle(int titleRes);

    void setWishName(String name);

    void setProgress(int progress);

    void setCreatingPost(boolean creatingPost);

    /**
     * Shows again the host's title, subtitle, Next button and summary for the current step.
     */
    void refreshViews();

    void updateNextButton();

    void updateSummary();

    String getAddedString();
}
