package com.bririrel.daily_planner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.am.adlib.Ad;
import com.am.adlib.BannerWebView;

/**
 * Launcher activity: the host's part of the ad banner library, as Ad asks it of the app.
 */
public class MainActivity extends Activity {
	private RelativeLayout layout;
	private BannerWebView banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new RelativeLayout(this);
		Ad ad = Ad.start(this, layout);
		// stands for the planner's own screens, which are not part of this code
		ad.setContentView(new View(this));
		banner = ad.createBannerWebView(this, layout);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Ad.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ad.resume(this, layout);
		banner.start();
	}

	@Override
	protected void onPause() {
		banner.stop();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Ad.onStop(this);
		super.onStop();
	}
}
