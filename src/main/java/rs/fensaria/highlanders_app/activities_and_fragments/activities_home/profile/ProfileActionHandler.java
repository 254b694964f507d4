package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import rs.fensaria.highlanders_app.models.GenericUserFamilyRels;
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum;

/**
 * The pages {@link ProfileActivity} opens for its fragments. The three strings most pages take
 * are the id, the name and the picture of the user or interest the page is about.
 */
public interface ProfileActionHandler {

    /**
     * The interests a user follows, as {@link #openFollowNewInterestPage}.
     */
    void openProfileFragment(String userId, String name, String avatarURL);

    /**
     * The posts of a user or interest, from the list named listName (all when null), scrolled to
     * postId.
     */
    void openDiary(String listName, String postId, String userId, String name, String avatarURL);

    /**
     * The user's family members, to add a family relation.
     */
    void openMembers(String firstScreenName, String secondScreenName, String secondAvatarPath);

    void openSearch(String query, SearchTypeEnum type, String firstFilter, String secondFilter, String imageUrl);

    void openInterestCategory(String categoryId, String categoryName);

    /**
     * The profile of a user or interest.
     */
    void openRelation(ProfileNavigation.RelationType relationType, String id);

    /**
     * The interests similar to one that has no posts yet.
     */
    void openSimilarDiary(String interestId, String name, String avatarURL);

    void openSimilarInterests(String interestId, String name, String avatarURL);

    /**
     * The interests to follow.
     */
    void openNewInterest(String userId, String name, String avatarURL);

    /**
     * The interests a user follows.
     */
    void openFollowNewInterestPage(String userId, String name, String avatarURL);

    void openFollowers(String interestId, String name, String avatarURL);

    void openCircles(String userId, String name, String avatarURL);

    /**
     * The members of one circle of the user, page by page.
     */
    void openProfileList(String title, String circleId, String circleName, String pictureUrl);

    /**
     * The user's own lists of posts.
     */
    void openPage(String listName);

    /**
     * The posts of one of the user's lists (all when null).
     */
    void openTagList(String listName);

    /**
     * The relationships the user may have with a family member, to pick one.
     */
    void openFamilyRelations(GenericUserFamilyRels member);
}
