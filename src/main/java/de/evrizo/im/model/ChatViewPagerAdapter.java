/*
 * Supplies a ViewPager with one ChatViewPage per dialog key, starting from DialogManager's today
 * dialogs and adding pages when a known key is looked up. Page lookups and changes lock on mPages,
 * and additions and key changes post notifyDataSetChanged through IMplusApp.mHandler. Each
 * instantiateItem reloads its page's messages and may restore a saved scroll position from
 * ChatListState. Because getItemPosition returns POSITION_NONE, the pager rebuilds its views on
 * each data change.
 */
package de.evrizo.im.model;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ChatViewPagerAdapter extends PagerAdapter {
	private final ArrayList<ChatViewPage> mPages = new ArrayList<ChatViewPage>();
	private Activity caller;

	public ChatViewPagerAdapter(Activity activity) {
		caller = activity;
		reinitPagerDialogs();
	}

	/**
	 * Replaces every page with fresh ones for DialogManager's today dialogs, in that order.
	 */
	public void reinitPagerDialogs() {
		synchronized (mPages) {
			try {
				mPages.clear();
			} catch (Exception e) {
				Logger.e("messageAdapter clear error");
			}
			ArrayList<String> keys = DialogManager.getTodayDialogs();
			for (int i = 0; i < keys.size(); i++) {
				mPages.add(new ChatViewPage(caller, keys.get(i)));
			}
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {

	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the ViewPager treat every page as changed, so each
		// notifyDataSetChanged destroys and re-instantiates them.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup pager, int position, Object view) {
		// Only the view is detached; its ChatViewPage stays in mPages for reuse.
		pager.removeView((View) view);
	}

	@Override
	public int getCount() {

		return mPages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup pager, int position) {

		ChatViewPage page = getItem(position);
		// Messages are reloaded each time the page's view is created.
		page.reinitList();
		View chatView = page.getView();
		ChatListState mListState = ChatListState.getInstance();
		// The saved scroll position applies only to the page with the saved dialog key and is
		// cleared after use, so it is restored once.
		if (mListState != null)
			if (mListState.isNotEmpty())
				if (StringUtils.equals(mListState.getDialogKey(), page.getDialogKey())) {
					page.getListView().setSelectionFromTop(mListState.getListFirstVisiblePosition(),
							mListState.getListTop());
					mListState.clear();
				}
		((ViewPager) pager).addView(chatView, 0);
		// The view itself is the key object that isViewFromObject compares against.
		return chatView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {

	}

	@Override
	public Parcelable saveState() {

		return null;
	}

	@Override
	public void startUpdate(ViewGroup container) {

	}

	public ChatViewPage getItem(int position) {
		ChatViewPage page = null;
		synchronized (mPages) {
			if (position >= 0 && position < mPages.size())
				page = mPages.get(position);
		}
		return page;
	}

	public String getDialogKeyForPosition(int position) {
		ChatViewPage item = getItem(position);
		return item == null ? null : item.getDialogKey();
	}

	/***
	 * Get position by dialog key from array list , create and add page if needed
	 * 
	 * @param dialogKey
	 * @return position
	 */
	public int getPositionForDialogKey(String dialogKey) {
		// Example: with three pages and no match, a key known to DialogManager gets a new page and
		// position 3, while an unknown key returns -1.
		synchronized (mPages) {
			for (int i = 0; i < mPages.size(); i++) {
				if (StringUtils.equals(mPages.get(i).getDialogKey(), dialogKey)) {
					Logger.i("Position for dialog key " + dialogKey + " was found" + i);
					return i;
				}
			}
			Logger.i("Position not found add dialog key " + dialogKey);
			if (addDialog(dialogKey)) {
				return mPages.size() - 1;
			} else
				return -1;
		}
	}

	public void replaceDialogKey(String newDialogKey, String oldDialogKey) {
		synchronized (mPages) {
			// This can itself add a page for oldDialogKey if none exists, since
			// getPositionForDialogKey falls back to addDialog.
			int actualPosition = getPositionForDialogKey(oldDialogKey);
			if (actualPosition != -1) {
				try {
					Logger.i("Key replaced in pager at position" + actualPosition + " old key=" + oldDialogKey
							+ " new key=" + newDialogKey);
					mPages.get(actualPosition).replaceDialogKey(newDialogKey);
				} catch (Exception e) {
					Logger.d("position " + actualPosition + " not exist in pages with size" + mPages.size()
							+ " -> strange behavior");
				}
			}
		}
		notifyAdapterThreadSafe();
	}

	private void notifyAdapterThreadSafe() {
		// Defers notifyDataSetChanged to IMplusApp.mHandler's thread, so callers on other threads
		// never call it directly.
		IMplusApp.mHandler.post(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();		
			}
		});
	}

	private boolean addDialog(String dialogKey) {
		// Only keys that DialogManager knows get a page; callers hold the mPages lock while this
		// appends.
		if (DialogManager.getDialogByKey(dialogKey) != null) {
			Logger.i("Dialog with key " + dialogKey + " exist in manager -> add to pager");
			mPages.add(new ChatViewPage(caller, dialogKey));
			notifyAdapterThreadSafe();
			return true;
		} else {
			Logger.e("Dialog with key " + dialogKey + " not exist in manager -> strange behavior");
			return false;
		}
	}

	public void findOrAddDialog(String dialogKey) {
		synchronized (mPages)
		{
			Logger.i("Try to find dialog in DialogPager with key " + dialogKey);
			int positionNotFound = -1;
			int position = -1;
			for (int i = 0; i < mPages.size(); i++) {
				if (StringUtils.equals(mPages.get(i).getDialogKey(), dialogKey)) {
					position = i;
					break;
				}
			}
			// Adds a page only when no page has this key; unlike getPositionForDialogKey, it
			// returns no position.
			if (position == positionNotFound) {
				Logger.i("Add new dialog to DialogPager with key " + dialogKey);
				addDialog(dialogKey);
			}
		}
	}

	public void removeDialog(String dialogKey) {
		synchronized (mPages) {
			for (int i = 0; i < mPages.size(); i++) {
				if (StringUtils.equals(mPages.get(i).getDialogKey(), dialogKey)) {
					// Stepping i back rechecks the element that shifted into this index, so every
					// page with the key is removed.
					mPages.remove(i--);
					Logger.i("Deleted pager dialog key " + dialogKey);
				}
			}
		}
	}
}
