package de.evrizo.im.model.listeners;

import android.support.v4.view.ViewPager;

/**
 * Every method is empty, so subclasses override only the events they care about.
 */
public class ChatPageListener implements ViewPager.OnPageChangeListener {

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	public void onPageSelected(int position) {}

	public void onPageScrollStateChanged(int state) {}
}
