/*
 * Runs an eight-page guide of full-screen images in a ViewPager, with back and next buttons that
 * change the page. The page-change listener writes the shown position back into currentPage and
 * restyles the buttons, and onResume applies the same styling from currentPage. On the last page
 * the next button becomes activated. A click on it then marks the guide completed, writes a new
 * HLUser to realm and opens HomeActivity. The mode read from the launching intent decides whether
 * the bottom bar is shown.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_user_guide;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppPreferences;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

/**
 * This activity encapsulates user guide, shown first time the app is installed, or re-shown
 * uppon user request, through settings.
 */
public class UserGuideActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Stays null when the intent has no "extra_param_1" extra; onResume then shows the bottom bar,
	 * as for FIRST_OPEN.
	 */
	private GuideMode mode;

	/**
	 * Index of the shown page, 0 to 7; the last index 7 is hard-coded here, in onResume and in the
	 * listener, and must match getCount.
	 */
	int currentPage = 0;

	private ViewPager pager;

	private View bottomBar;

	private View backButton;

	private View nextButton;
	private TextView nextText;

	private Drawable backIcon;
	private Drawable nextIcon;

	public enum GuideMode {
		FIRST_OPEN,
		SETTINGS,
	}

	/**
	 * Reads in the guide mode, which is used by {@link UserGuideActivity} to
	 * determine if it was opened during first start of the app, or user requested
	 * showing of it through Settings section.
	 */
	protected void readGuideMode() {

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("extra_param_1"))
			mode = (GuideMode) intent.getSerializableExtra("extra_param_1");
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

			case R.id.btn_next:
				// Finishing needs both page 7 and the activated state, which the listener and
				// onResume set only on page 7; otherwise next advances one page, e.g. from 3 to 4.
				if (currentPage == 7 && view.isActivated()) {

					AppPreferences.setGuideCompleted(this, true);

					new HLUser().write(realm);

					Intent intent = new Intent(this, HomeActivity.class);
					startActivity(intent);
					// finish removes the guide from the back stack, so back from the home screen
					// does not return here; the override then fades the guide out with no enter
					// animation.
					finish();

					overridePendingTransition(0, R.anim.alpha_out);
				} else {
					pager.setCurrentItem(++currentPage);
				}
				break;

			case R.id.btn_back:
				// The back button is disabled on page 0, so this branch does not take currentPage
				// below 0.
				pager.setCurrentItem(--currentPage);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide_pager);
		setRootContent(R.id.root_content);

		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

		getWindow().getDecorView().setSystemUiVisibility(uiOptions);

		setFullScreen(true);

		readGuideMode();
		bottomBar = findViewById(R.id.bottom_bar);
		backButton = findViewById(R.id.btn_back);
		nextButton = findViewById(R.id.btn_next);

		// Index 0 of the relative compound drawables is the start drawable and index 2 the end
		// drawable; the layout must set both, since they are tinted later without a null check.
		backIcon = ((TextView) findViewById(R.id.btn_back_text)).getCompoundDrawablesRelative()[0];
		nextText = findViewById(R.id.btn_next_text);
		nextIcon = nextText.getCompoundDrawablesRelative()[2];
		pager = findViewById(R.id.pager);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				/* Zap current page in the pager, so we can disable navigation buttons properly. */
				currentPage = position;

				/* Disable back button when we're on first page. */
				backButton.setEnabled(position != 0);
				backButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
				nextButton.setActivated(position == 7);
				nextText.setText(position == 7 ? R.string.action_go_to_app : R.string.action_next);

				// Before Lollipop the next icon is tinted by a color filter, white on the last
				// page and accent otherwise; from Lollipop a color state list tints the compound
				// drawables instead.
				if (!AppUtils.hasLollipop()) {

					nextIcon.setColorFilter(AppUtils.getColor
							(UserGuideActivity.this, position == 7 ? R.color.white : R.color.colorAccent)
							, PorterDuff.Mode.SRC_ATOP);

				} else {

					nextText.setCompoundDrawableTintList(getResources()
							.getColorStateList(R.color.state_list_guide_button, null));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageScrollStateChanged(int state) { }
		});

		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {

				switch (position) {
					case 0: return GuideImageFragment.newInstance(R.drawable.user_guide_0);
					case 1: return GuideImageFragment.newInstance(R.drawable.user_guide_1);
					case 2: return GuideImageFragment.newInstance(R.drawable.user_guide_2);
					case 3: return GuideImageFragment.newInstance(R.drawable.user_guide_3);
					case 4: return GuideImageFragment.newInstance(R.drawable.user_guide_4);
					case 5: return GuideImageFragment.newInstance(R.drawable.user_guide_5);
					case 6: return GuideImageFragment.newInstance(R.drawable.user_guide_6);
					case 7: return GuideImageFragment.newInstance(R.drawable.user_guide_7);
					// The pager asks only for positions below getCount, so no other position is
					// expected.
					default: return null;
				}
			}

			@Override
			public int getCount() {
				return 8;
			}
		});
		pager.setCurrentItem(0);
	}

	@Override
	protected void onResume() {

		super.onResume();
		AnalyticsTracker.trackScreen(this, "UserGuide");

		// In SETTINGS mode the bottom bar is hidden; FIRST_OPEN and a null mode show it.
		bottomBar.setVisibility(mode == GuideMode.SETTINGS ? View.GONE : View.VISIBLE);
		backButton.setVisibility(currentPage == 0 ? View.INVISIBLE : View.VISIBLE);
		backButton.setEnabled(currentPage != 0);
		nextButton.setActivated(currentPage == 7);
		nextText.setText(currentPage == 7 ? R.string.action_go_to_app : R.string.action_next);

		if (!AppUtils.hasLollipop()) {

			nextIcon.setColorFilter(AppUtils.getColor
					(UserGuideActivity.this, currentPage == 7 ? R.color.white : R.color.colorAccent)
					, PorterDuff.Mode.SRC_ATOP);

			backIcon.setColorFilter(AppUtils.getColor(UserGuideActivity.this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

		} else {

			nextText.setCompoundDrawableTintList(getResources()
					.getColorStateList(R.color.state_list_guide_button, null));
		}
	}
}
