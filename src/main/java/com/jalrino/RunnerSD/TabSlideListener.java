/*
 * Slides tab content on each tab change. The old view moves out and the new view moves in, in a
 * direction found by comparing the new tab index with the previous one. Switching to tab 1 first
 * calls the activity's setupMap; if that returns false, the handler stops before any animation or
 * state update.
 */
package com.jalrino.RunnerSD;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

public class TabSlideListener implements TabHost.OnTabChangeListener {
	/**
	 * Content view of the last tab handled; seeded with the host's current view at construction.
	 */
	private View previousView;
	private View currentView;
	private RunSD activity;
	private TabHost tabHost;
	/**
	 * Starts at 0, the int default, so the first move to any higher tab counts as moving right.
	 */
	private int lastTabIndex;

	public TabSlideListener(RunSD activity, TabHost tabHost) {
		this.tabHost = tabHost;
		this.previousView = tabHost.getCurrentView();
		this.activity = activity;
	}

	private Animation slideInFromLeft() {
		Animation sa;
		// X runs from one parent width to the left into place; Y stays put.
		sa = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		return applyTabAnimation(sa);
	}

	private Animation slideInFromRight() {
		Animation sa;
		sa = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		return applyTabAnimation(sa);
	}

	private Animation slideOutToLeft() {
		Animation sa;
		sa = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		return applyTabAnimation(sa);
	}

	private Animation slideOutToRight() {
		Animation sa;
		sa = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		return applyTabAnimation(sa);
	}

	private Animation applyTabAnimation(Animation sa) {
		// 240 ms with acceleration, shared by all four slides.
		sa.setDuration(240);
		sa.setInterpolator(new AccelerateInterpolator());
		return sa;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabHost.getCurrentTab() == 1) {//執行切換
			if (!activity.setupMap()) {
				return;
			}
		}
		this.currentView = tabHost.getCurrentView();

		// Example: going from tab 0 to tab 2, the old content leaves to the left and the new
		// content enters from the right. An equal index takes the else branch.
		if (tabHost.getCurrentTab() > lastTabIndex) {
			// it is lastTab's content.(left to right)
			previousView.setAnimation(slideOutToLeft());
			currentView.setAnimation(slideInFromRight());
		} else {
			// it is lastTab's content.(right to left)
			previousView.setAnimation(slideOutToRight());
			currentView.setAnimation(slideInFromLeft());
		}

		previousView = currentView;
		lastTabIndex = tabHost.getCurrentTab();
	}
}
