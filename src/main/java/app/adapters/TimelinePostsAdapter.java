/*
 * Renders timeline posts with one view holder class per post kind and manages their audio and
 * video players across attach, detach and recycle. View types are fixed codes: 0 picture, 1 video,
 * 2 audio, 3 text and 4 web link. Binding runs only while the resolved host Activity is neither
 * finishing nor destroyed. When a video row attaches while the fragment is visible, its load task,
 * player view and play button are remembered. stopMedia and stopPlayback then act on that most
 * recently attached video.
 */
package app.adapters;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.global_search.GlobalSearchActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.SinglePostActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings.SettingsActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.widgets.PlayerViewNoController;

import us.highlanders.app.R;

public class TimelinePostsAdapter extends RecyclerView.Adapter<PostHolder> {

    //MARK: private properties
    private final List<Post> posts;
    private final TimelineContract listener;
    private MediaPlayer mediaPlayer;
    private AsyncTask pendingLoadTask, pendingPlayTask;
    private PlayerViewNoController playerView;
    private TimelineFragment fragment;
    /**
     * Resolved once in the constructor, so the fragment must already be attached to its activity
     * then. If it is not, or the activity is none of the five listed types, host stays null and
     * onBindViewHolder binds nothing.
     */
    @Nullable private final BaseActivity host;
    private View playerContainer;

    //MARK: Lifecycle
    public TimelinePostsAdapter(TimelineFragment fragment, List<Post> posts, @Nullable TimelineContract listener) {

        this.fragment = fragment;
        this.host = resolveHost();
        this.posts = posts;
        this.listener = listener;
    }

    private BaseActivity resolveHost() {
        if (fragment != null) {
            Activity activity = fragment.getActivity();
            if      (activity instanceof HomeActivity)           return (HomeActivity)activity;
            else if (activity instanceof SinglePostActivity)     return (SinglePostActivity)activity;
            else if (activity instanceof ProfileActivity)        return (ProfileActivity)activity;
            else if (activity instanceof SettingsActivity)       return (SettingsActivity)activity;
            else if (activity instanceof GlobalSearchActivity)   return (GlobalSearchActivity)activity;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Guards an empty or null list. A null post yields 0 and any other post its hashCode.
        if (posts == null || posts.isEmpty()) return 0;
        Post post = posts.get(position);
        if (post != null) return post.hashCode();
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        Post post = posts.get(position);
        if (post != null) {
            // Audio is tested first, so a post that reports several kinds takes the earliest
            // match. A null post, or one that matches none, falls back to the base type 0, which
            // is the picture layout.
            if (post.isAudioPost())         return 2;
            else if (post.isPicturePost())  return 0;
            else if (post.isVideoPost())    return 1;
            else if (post.isTextPost())     return 3;
            else if (post.isWebLinkPost())  return 4;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull PostHolder holder, int position) {
        if ((host == null) || host.isFinishing() || host.isDestroyed()) return;

        Post post = posts.get(position);
        if (post == null) return;

        holder.setItemPosition(position);
        holder.bindPost(post);
    }

    @NonNull
    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        PostHolder postHolder;

        // The text layout is inflated up front and kept only for type 3 and unknown types; every
        // other case inflates its own layout in its place.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_post_text, parent, false);

        switch (viewType) {

            case 0:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_post_picture, parent, false);
                postHolder = new PhotoViewHolder(view, fragment, listener);
                break;
            case 1:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_post_video_to_use, parent, false);
                postHolder = new VideoPostViewHolder(view, fragment, listener);
                break;
            case 2:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_post_audio, parent, false);
                postHolder = new AudioPlayerHolder(view, fragment, listener);
                break;
            case 4:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_post_weblink, parent, false);
                postHolder = new WebLinkPostHolder(view, fragment, listener);
                break;
            case 3:
            default:
                postHolder = new SimplePostViewHolder(view, fragment, listener);
                break;
        }
        return postHolder;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onViewRecycled(@NonNull PostHolder holder) {
        super.onViewRecycled(holder);
        // Each holder resets itself first, and the adapter then frees the players by holder type.
        holder.onRecycled();

        if (holder instanceof AudioPlayerHolder) {
            AudioPlayerHolder audioPlayerHolder = (AudioPlayerHolder) holder;

            // The audio load task is cancelled with interruption. The player is then stopped if
            // playing, released and detached from the holder, so the next use needs a new player.
            if (audioPlayerHolder.getLoadTask() != null && !audioPlayerHolder.getLoadTask().isCancelled())
                audioPlayerHolder.getLoadTask().cancel(true);


            MediaPlayer mediaPlayer = audioPlayerHolder.getPlayer();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                audioPlayerHolder.setPlayer(null);
            }

        } else if (holder instanceof VideoPostViewHolder) {
            VideoPostViewHolder videoHolder = (VideoPostViewHolder) holder;

            if (videoHolder.getLoadTask() != null && !videoHolder.getLoadTask().isCancelled())
                videoHolder.getLoadTask().cancel(true);

            // The source, thumbnail, buffering message and failure flag are reset so a reused row
            // starts in the loading state. After that the player view is paused and released.
            videoHolder.setMediaSource(null);
            videoHolder.getThumbnail().setImageResource(R.color.transparent);
            videoHolder.getProgressMessage().setText(R.string.buffering_video);
            videoHolder.setPlaybackFailed(false);

            PlayerViewNoController playerView = videoHolder.getPlayerView();
            if (playerView != null) {
                if (playerView.isPlaying())
                    playerView.pause();

                playerView.release();
            }

        } else if (holder instanceof PhotoViewHolder) {
            // For photo rows, only a root view that is an ImageView has its Glide request cleared.
            View rootView = holder.mainView;
            if (rootView instanceof ImageView)
                Glide.with(rootView).clear(holder.mainView);
        }

    }

    @Override
    public void onViewAttachedToWindow(@NonNull PostHolder holder) {
        super.onViewAttachedToWindow(holder);

        //Update timeline item position
        int position = holder.getAdapterPosition();

        // getAdapterPosition returns -1 while the position is unknown, and then neither the
        // listener nor the holder's post is updated.
        if (position > -1 && posts != null && posts.size() > position) {
            if (listener != null) listener.setLastPostPosition(position);
            holder.setPost(posts.get(position));
            holder.onAttached(posts.get(position));
        }

        //Auto play video if are in view
        if (AppUtils.isContextValid(host) && fragment.getUserVisibleHint()) {

            //resetting the data about the playing fields
            pendingPlayTask = null;
            // These are reset on every attach that passes the check above. Attaching a non-video
            // row therefore drops the tracked video, and stopMedia no longer reaches it.
            playerView = null;
            playerContainer = null;

            // Autoplay also needs the host user's feed autoplay setting, but the player tracking
            // below happens whether or not autoplay ran.
            if (holder instanceof VideoPostViewHolder && fragment.getUserVisibleHint()) {

                //Auto play only if the feed autoplay setting allows it
                if (host.getCurrentUser().feedAutoplayAllowed(host))
                    ((VideoPostViewHolder) holder).autoplayIfVisible();

                final VideoPostViewHolder videoHolder = (VideoPostViewHolder) holder;

                //Setting the current playing player's data
                pendingPlayTask = videoHolder.getLoadTask();
                playerView = videoHolder.getPlayerView();
                playerContainer = videoHolder.getPlayButton();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull PostHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof AudioPlayerHolder) {
            AudioPlayerHolder audioHolder = (AudioPlayerHolder) holder;

            // Detaching stops the audio and saves its position but, unlike recycling, does not
            // release the player.
            if (audioHolder.isPlaying() && audioHolder.getPlayer() != null) {
                audioHolder.getPlayer().stop();
                audioHolder.savePosition();
            }

        } else if (holder instanceof VideoPostViewHolder) {
            VideoPostViewHolder videoHolder = (VideoPostViewHolder) holder;

            // A playing video is paused, its position saved and its source cleared. A video that
            // is not playing is left as it is.
            if (videoHolder.isPlaying() && videoHolder.getPlayerView() != null) {
                videoHolder.getPlayerView().pause();
                videoHolder.savePosition();
                videoHolder.setMediaSource(null);
            }
        }
    }

    /**
     * With release false, the audio is only stopped and the video paused; with true, both players
     * are also released and the audio reference is cleared. Exceptions from either player are
     * printed, not thrown.
     */
    public void stopMedia(boolean release) {

        //free loading timeline progress thread
        if (pendingLoadTask != null && !pendingLoadTask.isCancelled())
            pendingLoadTask.cancel(true);

        //stop audio that might be playing
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();

                if (release) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        //free video player timeline progress thread
        if (pendingPlayTask != null && !pendingPlayTask.isCancelled())
            pendingPlayTask.cancel(true);

        //pause video playback
        if (playerView != null) {
            try {
                if (playerView.isPlaying())
                    playerView.pause();

                if (release)
                    playerView.release();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Posting the visibility change makes it run on the view's thread after the current work.
        if (playerContainer != null)
            playerContainer.post(() -> playerContainer.setVisibility(View.VISIBLE));
    }

    public void stopPlayback() {
        // Acts only on a prepared player. playerContainer cannot be null here, because it is
        // assigned and cleared together with playerView.
        if (playerView != null && playerView.isPrepared()) {
            playerView.setPlaying(true);
            playerContainer.setVisibility(View.GONE);
        }
    }
}
