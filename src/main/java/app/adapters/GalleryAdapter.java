/*
 * Shows media from a MediaStore cursor as a grid of image and video thumbnails, each with a
 * 1-based counter, and reports the file path of a tapped item to a GalleryListener. The cursor is
 * the only data source. swapCursor installs a new one, refreshes the list and closes the old one.
 * Item count, view type, thumbnail loading and clicks all move that one cursor to the position
 * they need before reading it. The view type comes from the MEDIA_TYPE column, 0 for images and 1
 * for videos, and thumbnails load through Glide from the DATA path as a file URI.
 */
package app.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;

import us.highlanders.app.R;

public class GalleryAdapter extends RecyclerView.Adapter {

    private static final String TAG = GalleryAdapter.class.getSimpleName();

    private GalleryListener listener;
    private final Activity activity;
    private Cursor cursor;

    /**
     * Set in each bind to position + 1, so it holds the number shown by the last bound row, not
     * the item count.
     */
    public int counter = 0;


    public GalleryAdapter(Activity activity) {
        this.activity = activity;

        // The activity becomes the listener only when it implements GalleryListener; otherwise
        // clicks find no listener and are dropped.
        if (activity instanceof GalleryListener) {
            listener = (GalleryListener) activity;
        }
    }

    public GalleryAdapter(Activity activity, GalleryListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Returns the replaced cursor, or null when the same cursor is passed again, with no refresh.
     * In that case swapCursor has nothing to close, so it never closes the cursor it keeps.
     */
    private Cursor replaceCursor(Cursor cursor) {
        if (this.cursor == cursor)
            return null;
        Cursor old = this.cursor;
        this.cursor = cursor;
        // Passing null clears the list too: getItemCount then reports 0.
        notifyDataSetChanged();
        return old;
    }

    private Uri getUriAt(int position) {
        try {
            int col = this.cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            this.cursor.moveToPosition(position);
            return Uri.parse("file://" + this.cursor.getString(col));
        } catch (NullPointerException e) {
            Logger.error(TAG, "Null Pointer Exception at  " + position);
            return null;
        }
    }

    private void onItemClick(int position) {
        // the file path is read from the cursor only when an item is clicked
        try {
            final int columnIndex = this.cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            final int dataIndex = this.cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            this.cursor.moveToPosition(position);
            String dataPath = this.cursor.getString(dataIndex);
            if (AppUtils.isStringValid(dataPath) && listener != null) {
                // Only image and video rows are reported; any other media type is ignored.
                switch (this.cursor.getInt(columnIndex)) {
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                        this.listener.onImageSelected(dataPath);
                        break;
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                        this.listener.onVideoSelected(dataPath);
                        break;
                }
            }
        } catch (NullPointerException e) {
            Logger.error(TAG, "Null Pointer Exception at" + position);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 inflates the picture row and 1 the video row, matching the values getItemViewType
        // returns for images and videos.
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_gallery_picture, parent, false);
                return new ImageViewHolder(view);
            case 1:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_gallery_video, parent, false);
                return new VideoViewHolder(view2);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the shared cursor; every other reader here positions it again before reading.
        final int COL = this.cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);

        this.cursor.moveToPosition(position);
        switch (this.cursor.getInt(COL)) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return 0;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return 1;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as empty, so nothing tries to read a closed cursor.
        return this.cursor != null && !this.cursor.isClosed() ? this.cursor.getCount() : 0;
    }


    /**
     * The previous cursor is closed only after the new one is installed and the list refreshed;
     * the adapter owns every cursor passed here.
     */
    public void swapCursor(Cursor newCursor) {
        Cursor old = replaceCursor(newCursor);
        if (old != null) {
            old.close();
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int VIEW_TYPE = holder.getItemViewType();
        // Example: position 0 shows 1 and position 9 shows 10.
        counter = position + 1;

        ImageView imageView = null;

        switch (VIEW_TYPE) {
            case 0:
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

                imageView = imageViewHolder.imageView;
                imageViewHolder.counterText.setText(String.valueOf(counter));
                break;
            case 1:
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;

                imageView = videoViewHolder.imageView;
                videoViewHolder.counterText.setText(String.valueOf(counter));
                break;
        }

        // Stays null for a view type other than 0 or 1, and such a row gets no thumbnail.
        if (imageView != null) {
            Uri uri = getUriAt(position);

            // thumbnail(0.5f) has Glide load a copy at half the target size alongside the full
            // image.
            com.bumptech.glide.Glide.with(this.activity)
                    .load(uri)
                    .thumbnail(0.5f)
                    .into(imageView);
        }
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView counterText;
        ImageView imageView;

        VideoViewHolder(View view) {
            super(view);

            this.imageView = view.findViewById(R.id.video_image_view);
            this.imageView.setOnClickListener(this);

            ImageView videoView = view.findViewById(R.id.video_icon);
            this.counterText = view.findViewById(R.id.counter);
        }


        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the holder's current position, so clicks read the matching
            // cursor row even after the list has changed.
            onItemClick(getAdapterPosition());
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView counterText;
        ImageView imageView;

        ImageViewHolder(View view) {
            super(view);

            this.imageView = view.findViewById(R.id.image_view);
            this.counterText = view.findViewById(R.id.counter);

            this.imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            onItemClick(getAdapterPosition());
        }
    }


    public interface GalleryListener {

        void onImageSelected(String filePath);

        void onVideoSelected(String filePath);
    }
}
