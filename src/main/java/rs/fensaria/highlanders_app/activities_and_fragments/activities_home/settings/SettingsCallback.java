package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import rs.fensaria.highlanders_app.models.HLIdentity;
import rs.fensaria.highlanders_app.models.MarketPlace;
import rs.fensaria.highlanders_app.models.SettingsHelpElement;
import rs.fensaria.highlanders_app.models.enums.PrivacyPostVisibilityEnum;

/**
 * Callback contract between settings screens and their host; it declares only signatures, so
 * ordering, threading and null handling are left to each implementation.
 */
public interface SettingsCallback {

    void goBackDelayed();
    void showPrivacySection();
    void showLegacyContactTrigger();
    void openIdentityAssignment();
    void showDeleteAccount();
    void openSecuritySettings();
    void openCircles();
    void openFolders();
    void showBlockedUsers();
    void setAvatar(Drawable avatarImage);
    /**
     * The privacy entry is passed with the label it is listed under.
     */
    void showPrivacyOption(Fragment fragment, int entry, String label);
    void updateContactInfo(String phoneNumber, String emailAddress);
    void updatePrivacyVisibility(PrivacyEntrySettings.SettingsPayload settings, PrivacyPostVisibilityEnum privacyPostVisibility);
    void openIdentitySettings(HLIdentity identity);
    /**
     * The amount is passed separately from the identity and the marketplace.
     */
    void updateMarketPlaceIdentity(HLIdentity identity, MarketPlace marketPlace, double amount);
    void openHelpElement(SettingsHelpElement item);
    /**
     * The e-mail address the feedback is sent with and the settings type travel together with the
     * help item.
     */
    void openHelpElementWithAction(SettingsHelpElement item, String emailAddress, HelpYesNoFragment.SettingsType type);
    void setSelectedCategories(boolean isSelected, ArrayList<String> categoryList);
    void openHelp(SettingsHelpElement item);
    void openNotificationSettings();
    void setToolbarVisible(boolean visible);
    void setTopPaddingEnabled(boolean enabled);

    void openUserGuide();
    void setToolbarTitle(int stringRes);
    void setToolbarTitle(String title);
    void setToolbarImage(String avatarUrl);

    void openSupport();
    void openFolderDiary(String folderName);
    void showSecuritySection();
    void openPersonalDetails();
}
