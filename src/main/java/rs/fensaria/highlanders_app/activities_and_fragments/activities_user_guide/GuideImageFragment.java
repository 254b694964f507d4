/*
 * Shows one drawable resource full-screen in an ImageView built in code, for use as a pager page.
 * newInstance stores the resource ID under "extra_param_1". onCreateView reads it back from saved
 * state or arguments before it builds the view, and onSaveInstanceState writes it under the same
 * key. onResume then hands the ID to Glide once the view exists.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_user_guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

/**
 * This fragment shows an image from the resources.
 */
public class GuideImageFragment extends BaseFragment {

	/**
	 * The image is loaded in onResume (see below), so the view must exist by then.
	 */
	private ImageView imageView;

	/**
	 * Zero means no image, and loadImage then does nothing.
	 */
	int imageResId;

	public static GuideImageFragment newInstance(int imageResId) {

		Bundle args = new Bundle();
		args.putInt("extra_param_1", imageResId);

		GuideImageFragment fragment = new GuideImageFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onResume() {

		super.onResume();
		loadImage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Saved state is used instead of the original arguments when present; if neither holds the
		// key, imageResId keeps its current value.
		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
		readArguments(args);

		imageView = new ImageView(inflater.getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		imageView.setBackgroundColor(AppUtils.getColor(inflater.getContext(), R.color.colorAccent));
		imageView.setLayoutParams(imageParams);

		return imageView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt("extra_param_1", imageResId);
	}

	/**
	 * Loads the image based on the ID passed in arguments.
	 */
	protected void loadImage() {

		// An ID of 0 is skipped, so a fragment created without arguments shows only the accent
		// background.
		if (imageResId != 0)
			Glide.with(imageView).load(imageResId).dontAnimate().into(imageView);
	}

	protected void readArguments(Bundle args) {

		if (args != null && args.containsKey("extra_param_1"))
			imageResId = args.getInt("extra_param_1", 0);
	}
}
