/*
 * Serializable callback contract for reporting a changed post by id and list position, an action
 * on a post item, and a bare action code.
 */
package rs.fensaria.highlanders_app.utility.image;

import java.io.Serializable;

import rs.fensaria.highlanders_app.models.Post;

public interface PostActionListener extends Serializable {

    void onPostChanged(String postId, int position);
    void onItemAction(Post item, int action);
    void onCodeAction(int action);
}
