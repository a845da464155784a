/*
 * Entry screen that shows swipeable guide images on first launch and otherwise passes straight to
 * DisclaimerActivity. Whether the guide appears rests on the "isFirstIn" preference, which
 * checkLocale clears for non-Chinese locales and the enter button on the last page clears too. The
 * pages are built once in onCreate into pageViews, and GuidePagerAdapter hands those same views to
 * the ViewPager while CircleIndicator follows its position.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.milato.hihz.util.Prefs;
import com.milato.hihz.view.CircleIndicator;
import com.milato.hihz.vlc.VLCApplication;
import com.hza.dhihz.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GuideActivity extends Activity {

	ViewPager viewPager;
	CircleIndicator indicator;
	List<View> pageViews = new ArrayList<View>();
    
    /**
     * Drawable ids, one guide page per id in this order.
     */
    ArrayList<Integer> guideImageIds = new ArrayList<Integer>();

    class GuidePagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            if (pageViews == null || pageViews.size() <= 0) {
                return 0;
            }
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt page and returns it as its own key, so isViewFromObject's identity
            // check matches; destroyItem only detaches it, so it can be added again.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
	
	private void checkLocale() {
		Locale locale = null;
		// Android N and later expose a locale list whose first entry is the primary one; older
		// releases only have the single locale field.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
			locale = getResources().getConfiguration().getLocales().get(0);
		}else {
			locale = getResources().getConfiguration().locale;
		}
		String language = locale.getLanguage();
		// the guide pages are only shown for Chinese
		if (language != null
				&& !"zh".equals(language.toLowerCase().trim())) {
			// Clearing the flag before onCreate reads it sends non-Chinese users to the disclaimer
			// on this launch; the language code is lowercased and trimmed before comparing with
			// "zh".
			Prefs.put(this, "isFirstIn", false);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		checkLocale();
		viewPager = findViewById(R.id.guide_viewpager);
		indicator = findViewById(R.id.guide_indicator);

		boolean firstIn = (Boolean) Prefs.get(
				this, "isFirstIn", true);
		// Under one specific package name the guide and the disclaimer are both marked done, so
		// DisclaimerActivity forwards straight to MainActivity.
		if (firstIn && "com.gact.wificamera".equals(VLCApplication.getAppContext().getPackageName())) {
			Prefs.put(this, "isFirstIn", false);
			Prefs.put(this, "isAgreeIn", true);
			firstIn = false;
		}
		if (!firstIn) { // not first in
			Intent intent = new Intent(GuideActivity.this,
                    DisclaimerActivity.class);
			startActivity(intent);
			// No transition animation, so the hand-off looks like a single screen.
			overridePendingTransition(0, 0);
			GuideActivity.this.finish();
		}

		guideImageIds.add(R.drawable.guide_one);
		// When the app label starts with the prefix checked here, only the first guide image is
		// used.
		if(!getApplicationInfo().loadLabel(getPackageManager()).toString().startsWith("LCKT")){
			guideImageIds.add(R.drawable.guide_two);
			guideImageIds.add(R.drawable.guide_three);
			guideImageIds.add(R.drawable.guide_four);
		}
		for (int i = 0; i < guideImageIds.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.guide_frame, null);
			ImageView iv = view.findViewById(R.id.guide_image);
			iv.setBackgroundResource(guideImageIds.get(i));
			TextView button = view
					.findViewById(R.id.enter_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Prefs.put(GuideActivity.this, "isFirstIn", false);
					Intent intent = new Intent(GuideActivity.this,
                            DisclaimerActivity.class);
					GuideActivity.this.startActivity(intent);
					GuideActivity.this.overridePendingTransition(0, 0);
					GuideActivity.this.finish();
				}
			});
			pageViews.add(view);
			// Only the last page shows the enter button: with four images that is index 3, with
			// one image it is page 0.
			button.setVisibility((i == guideImageIds.size() - 1 ? View.VISIBLE:View.GONE));
		}

		viewPager.setAdapter(new GuidePagerAdapter());
		indicator.setViewPager(viewPager);
		viewPager.setCurrentItem(0);
	}

}
