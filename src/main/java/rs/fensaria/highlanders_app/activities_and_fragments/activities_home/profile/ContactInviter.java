package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.view.View;

import rs.fensaria.highlanders_app.models.ProfileContactToSend;

/**
 * Invites a contact of the phone to the app.
 */
public interface ContactInviter {

    /**
     * Shows the ways to send the invitation, anchored to the tapped view.
     */
    void showInviteMenu(View anchor, ProfileContactToSend contact);
}
