/*
 * Shows a horizontal strip of the device's newest images and videos for the create-post screen,
 * and reports the user's choice of photo or video to the host activity. Views are bound in
 * onCreateView, the layout manager and adapter are built in onActivityCreated, and onResume joins
 * them, so it depends on both having run first. The fragment is handed to ImageLoader.loadGallery
 * and also acts as the cursor loader callbacks, whose MediaStore rows reach the adapter through
 * swapCursor. A granted permission result restarts the load, and the host must implement the
 * listener interface or attaching throws.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.adapters.GalleryAdapter;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.MediaType;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * Create Post gallery fragment.
 */
public class GalleryFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set from the host in onAttach and cleared in onDetach, so it is null whenever the fragment
     * is detached.
     */
    private OnGalleryFragmentInteractionListener listener;
    private GalleryAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    public GalleryFragment() {}

    /**
     * The arguments bundle stays empty; nothing in this fragment reads it.
     */
    public static GalleryFragment newInstance() {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and sets the same layout manager and adapter again, which needs
        // recyclerView from onCreateView and both objects from onActivityCreated.
        setupRecyclerView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Horizontal and not reversed, so the first adapter item sits at the left edge.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        adapter = new GalleryAdapter(getActivity());

        // The load starts only for BaseActivity hosts; with any other host the adapter is never
        // given a cursor here.
        if (getActivity() instanceof BaseActivity) {
            ImageLoader.loadGallery((BaseActivity) getActivity(), this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // The popup is anchored to the clicked view, which is the gallery button wired in
        // initViews.
        ImageLoader.showPopupMenu(getContext(), R.menu.popup_menu_gallery, v, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.choose_picture:
                        notifyMediaChosen(MediaType.PHOTO);
                        return true;

                    case R.id.choose_video:
                        notifyMediaChosen(MediaType.VIDEO);
                        return true;

                    // Returning false marks any other menu item as not handled.
                    default:
                        return false;
                }
            }
        });
    }

    protected void initViews(View v) {
        recyclerView = v.findViewById(R.id.custom_gallery_rv);
        v.findViewById(R.id.gallery_btn).setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cpost_fragment_gallery, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both onAttach overloads perform the same check, so the host fails fast no matter which
        // one the platform calls.
        if (context instanceof OnGalleryFragmentInteractionListener) {
            listener = (OnGalleryFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnGalleryFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnGalleryFragmentInteractionListener) {
            listener = (OnGalleryFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnGalleryFragmentInteractionListener");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (AppUtils.isContextValid(getActivity())) {
            if (getActivity() instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) getActivity();
                // Passes only for this request code with exactly one result that is
                // PERMISSION_GRANTED; a denial or a different request code leaves the gallery
                // unloaded.
                if (requestCode == 6
                        && grantResults.length > 0
                        && grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ImageLoader.loadGallery(baseActivity, this);

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback interface for all interaction performed in Gallery Fragment.
     */
    public interface OnGalleryFragmentInteractionListener {
        /**
         * notifyMediaChosen calls both methods, onMediaSelected first and then onMediaPicked, with
         * the same media type.
         */
        void onMediaSelected(MediaType mediaType);
        void onMediaPicked(MediaType mediaType);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
        };

        // Keeps only rows whose media type is image or video, so other files in the external
        // volume are dropped.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        // The limit rides on the sort argument, so the query returns only the 50 newest rows,
        // giving the order text "date_added DESC limit 50 ".
        String sortAndLimitOrder = String.format("%s limit 50 ", MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

        if (getActivity() != null) {
            // Queries the external files collection, which holds both images and videos in a
            // single table, so one loader serves both kinds.
            return new CursorLoader(getActivity(),
                    MediaStore.Files.getContentUri("external"),
                    projection,
                    selection,
                    null,
                    sortAndLimitOrder);
        } else {
            // With no activity there is no context for the loader, so null is returned instead.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The guard covers a load that finishes before onActivityCreated has created the adapter.
        if (adapter != null) adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter let go of the old cursor before the loader closes it.
        if (adapter != null) adapter.swapCursor(null);
    }

    private void notifyMediaChosen(MediaType mediaType) {
        listener.onMediaSelected(mediaType);
        listener.onMediaPicked(mediaType);
    }
}
