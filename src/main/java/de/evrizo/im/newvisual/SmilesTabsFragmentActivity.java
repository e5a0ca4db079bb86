/*
 * Shows a paged tab picker of smiley sets, as a full activity on phones or as a dialog on tablets,
 * with show choosing between them. Both paths read a "tr" char from the given bundle, build one
 * argument bundle per tab, and register tabs through a manager that links a TabHost to a
 * ViewPager. Selecting a tab moves the pager, and swiping the pager selects the tab. The
 * activity's TabManager creates fragments lazily from their class, while the dialog's
 * DialogTabManager takes ready-made fragments and inflates their views itself. The rage faces tab
 * exists only while the setting is enabled.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.ResultsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class SmilesTabsFragmentActivity extends BaseFragmentActivity {
    /**
     * Tags come from UIUtils.getFragmentTag with indexes 0 to 2. They key the TabHost tabs and the
     * manager maps, and they are the values stored under "selectedSmileTabTag".
     */
    public static String TRANSPORT_SMILES_TAB_TAG = UIUtils.getFragmentTag(0);
    public static String ALL_SMILES_TAB_TAG = UIUtils.getFragmentTag(1);
    public static String RAGE_FACES_TAB_TAG = UIUtils.getFragmentTag(2);

    /**
     * Passed to View.setMinimumHeight, which takes pixels.
     */
    private static final int MINIMUM_TAB_HEIGHT = 50;

    private TabHost mTabHost;
    private TabManager mTabsManager;

    /**
     * Transport identifier read from "tr". It picks the first tab's smiles and label and is
     * written back in onSaveInstanceState so it survives recreation.
     */
    private char trID;

    /**
     * Callers that are null or not a FragmentActivity are ignored. The dialog reads the bundle
     * with containsKey right away, so on tablets the bundle must be non-null.
     */
    public static void show(Activity activity, Bundle bundle) {
        if (activity != null && activity instanceof FragmentActivity) {
            if (IMplusApp.isTabletUI()) {
                SmilesTabsDialog dialog = new SmilesTabsDialog(bundle, (FragmentActivity) activity);
                dialog.show();
            } else {
                Intent intent = new Intent(activity.getApplicationContext(), SmilesTabsFragmentActivity.class);
                intent.putExtras(bundle);
                // The caller receives the result under request code RESULT_SELECT_SMILE_TAB.
                activity.startActivityForResult(intent, ResultsManager.RESULT_SELECT_SMILE_TAB);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.smiles_fragment_tabs_layout);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost not hosted by a TabActivity needs setup() before any tab is added.
        mTabHost.setup();

        ViewPager viewPager = (ViewPager) findViewById(R.id.smilepager);
        // The TabManager constructor registers itself as the pager adapter and as the listener on
        // both views, so it must exist before addTab runs.
        mTabsManager = new TabManager(this, mTabHost, viewPager);

        // On first creation the launch intent extras take the place of the saved state, so "tr"
        // and "currentSmileTabTag" are read from whichever bundle is present. An empty bundle is
        // used when neither exists.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
            if (savedInstanceState == null) {
                savedInstanceState = new Bundle();
            }
        }

        // Falls back to 63 when the bundle has no "tr" entry.
        trID = savedInstanceState.containsKey("tr") ? savedInstanceState.getChar("tr") : 63;

        Bundle trSmilesExtras = new Bundle();
        Bundle rageFacesExtras = new Bundle();
        Bundle allSmilesExstras = new Bundle();

        trSmilesExtras.putChar("tr", trID);
        trSmilesExtras.putString("selectedSmileTabTag", TRANSPORT_SMILES_TAB_TAG);

        allSmilesExstras.putChar("tr", '$');
        allSmilesExstras.putChar("default_transport_for_smiles", trID);
        allSmilesExstras.putString("selectedSmileTabTag", ALL_SMILES_TAB_TAG);

        // The tab-tag key is set under the same setting check that decides whether the rage faces
        // tab is added.
        rageFacesExtras.putChar("tr", '#');
        if (SettingsManager.isRageFacesEnabled()) {
            rageFacesExtras.putString("selectedSmileTabTag", RAGE_FACES_TAB_TAG);
        }

        // Tabs are appended in order, so the transport tab is position 0 and rage faces, when
        // enabled, is position 1 in both the TabHost and the pager. The label is upper-cased using
        // the default locale.
        addTab(TRANSPORT_SMILES_TAB_TAG, TransportManager.getTransportName(trID).toUpperCase(Locale.getDefault()), trSmilesExtras, SmilesFragment.class);
        if (SettingsManager.isRageFacesEnabled()) {
            addTab(RAGE_FACES_TAB_TAG, getResources().getString(R.string.rage_faces), rageFacesExtras, RageFacesFragment.class);
        }

        // Only the tab at index 0 gets the minimum height.
        mTabHost.getTabWidget().getChildTabViewAt(0).setMinimumHeight(MINIMUM_TAB_HEIGHT);

        // Restores the previously shown tab by tag. A missing or empty tag leaves the TabHost on
        // whatever tab it already selected.
        if (savedInstanceState != null) {
            String curTabTag = savedInstanceState.getString("currentSmileTabTag");
            if (StringUtils.isNotEmpty(curTabTag))
                mTabHost.setCurrentTabByTag(curTabTag);
        } else {
            mTabHost.setCurrentTabByTag(TRANSPORT_SMILES_TAB_TAG);
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resizing waits for window attachment, when the display can be queried and the tab views
        // already exist.
        resizeTabs();
    }

    private void resizeTabs() {
        // Runs only when Utils reports a version not above Honeycomb, or exactly Honeycomb. On
        // other versions the labels keep the layout from the XML.
        if ((!Utils.isGreaterHoneyComb() || Utils.isHoneyComb()) && mTabsManager != null && mTabHost != null) {
            int w = getWindowManager().getDefaultDisplay().getWidth();
            // Each label gets a third of the display width regardless of tab count. For example,
            // 720 px gives 240 px per label, even with only two tabs.
            int preferredTabWidth = w / 3;
            for (int ii = 0; ii < mTabsManager.getSize(); ii++) {
                View view = mTabHost.getTabWidget().getChildTabViewAt(ii);
                if (view != null) {
                    View label = view.findViewById(android.R.id.title);
                    if (label instanceof TextView) {
                        ((TextView) label).setGravity(Gravity.CENTER);
                        ((TextView) label).setSingleLine(true);
                        label.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                        label.getLayoutParams().width = preferredTabWidth;
                        ((TextView) label).setTextColor(ThemeUtils.getHoneyCombTabTextColor());
                    }
                }
            }
        }
    }

    /**
     * Builds the indicator view and spec for the tag. TabManager then attaches placeholder content
     * and records the fragment class and arguments under that tag.
     */
    private void addTab(String tag, String label, Bundle args, Class<?> fragClass) {
        View tabView = createTabView(label);
        TabSpec tspec = mTabHost.newTabSpec(tag);
        tspec.setIndicator(tabView);
        mTabsManager.addTab(tspec, fragClass, args);
    }

    private View createTabView(String text) {
        View view = ThemeUtils.getInflater(this).inflate(R.layout.ver6_smile_tab_item, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_title);
        tv.setText(text);
        return view;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && mTabHost != null) {
            // Both values are read back by onCreate when the activity is recreated.
            outState.putString("currentSmileTabTag", mTabHost.getCurrentTabTag());
            outState.putChar("tr", trID);
        }
    }

    /**
     * Keeps the TabHost and ViewPager in step. A pager position equals a tab index because
     * mTagIndex is appended in the same order as TabHost.addTab.
     */
    public static class TabManager extends FragmentPagerAdapter implements OnTabChangeListener, OnPageChangeListener{
        /**
         * mTabs maps a tag to its TabInfo, and mTagIndex turns a pager position into a tag. The
         * page count comes from the map's size.
         */
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        private final List<String> mTagIndex = new ArrayList<String>();
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final FragmentActivity mActivity;

        public TabManager(FragmentActivity activity, TabHost tabHost, ViewPager viewPager) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mTabHost = tabHost;
            mViewPager = viewPager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mTabHost.setOnTabChangedListener(this);
        }

        public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
            // The TabHost gets an empty placeholder, because the real content is the fragment page
            // shown by the pager.
            tabSpec.setContent(new DummyTabFactory(mActivity));
            TabInfo info = new TabInfo(clss, args);
            String tag = tabSpec.getTag();
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
            mTagIndex.add(tag);
            // Tells the pager the count has grown, so the new page becomes reachable.
            notifyDataSetChanged();
        }

        @Override
        public void onTabChanged(String tabId) {
            // Tab changes that arrive while the activity is finishing are ignored.
            if(mActivity != null && !mActivity.isFinishing()) {
                int position = mTabHost.getCurrentTab();
                mViewPager.setCurrentItem(position);
            }
        }

        public int getSize() {
            return mTabs != null ? mTabs.size() : 0;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            String tag = mTagIndex.get(position);
            TabInfo info = mTabs.get(tag);
            // The instance is cached in TabInfo, so repeated getItem calls for a position return
            // the same fragment. The first call instantiates the stored class with the stored
            // args, for example SmilesFragment with the "tr" and tag bundle.
            Fragment fragment = info.fragment;
            if (fragment == null) {
                fragment = Fragment.instantiate(mActivity, info.clss.getName(), info.args);
                info.fragment = fragment;
            }
            return fragment;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            // Blocking descendant focus while switching keeps the TabWidget from moving focus to
            // the newly selected indicator during a swipe, and the old setting is restored
            // afterwards. setCurrentTab fires onTabChanged, which sets the pager to the position
            // it is already on.
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public int getCount() {
            return getSize();
        }
    }

    /**
     * Dialog variant built on a plain PagerAdapter. Its pages are the views returned by calling
     * onCreateView on supplied fragment instances, with no FragmentManager involved.
     */
    public static class DialogTabManager extends PagerAdapter implements OnTabChangeListener, OnPageChangeListener{
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        private final List<String> mTagIndex = new ArrayList<String>();
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final Context mContext;

        public DialogTabManager(TabHost tabHost, ViewPager viewPager, Context context) {
            mTabHost = tabHost;
            mViewPager = viewPager;
            mContext = context;
            mViewPager.setAdapter(this);
            // Keeps up to two pages on each side of the current one alive, which covers every page
            // here since at most two tabs are added.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.setOnPageChangeListener(this);
            mTabHost.setOnTabChangedListener(this);
        }

        /**
         * The fragment comes ready-made, so TabInfo holds no class and nothing is instantiated by
         * name.
         */
        public void addTab(TabSpec tabSpec, Bundle args, Fragment fragment) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            TabInfo info = new TabInfo(null, args);
            info.fragment = fragment;
            String tag = tabSpec.getTag();
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
            mTagIndex.add(tag);
            notifyDataSetChanged();
        }

        @Override
        public void onTabChanged(String tabId) {
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }

        public int getSize() {
            return mTabs != null ? mTabs.size() : 0;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);

            // After syncing the tab, the page's args decide whether the choice is recorded. If the
            // tag key is present, ChatFragment and the saved setting both get the tag, and the
            // smile button image is refreshed. For example, swiping to position 1 with rage faces
            // enabled stores RAGE_FACES_TAB_TAG.
            String tag = mTagIndex.get(position);
            TabInfo info = mTabs.get(tag);
            Bundle bundle = info.args;
            if (bundle.containsKey("selectedSmileTabTag")) {
                String selectedTabTag = bundle.getString("selectedSmileTabTag");
                ChatFragment.getInstance().setCurrentTabTag(selectedTabTag);
                SettingsManager.setSelectedSmileTabTag(selectedTabTag);
                ChatFragment.getInstance().updateSmileButtonImage();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public int getCount() {
            return getSize();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // A page is identified by the View object that instantiateItem returned for it.
            return view.equals(obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String tag = mTagIndex.get(position);
            TabInfo info = mTabs.get(tag);
            Fragment fragment = info.fragment;
            // onCreateView is called directly with no container or saved state, and the resulting
            // view is inserted at index 0 of the pager.
            View view = fragment.onCreateView(ThemeUtils.getInflater(mContext), null, null);
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {}

    }

    /**
     * Gives each tab a zero-size placeholder view, because the TabHost needs content even though
     * the pager draws the real page.
     */
    public static class DummyTabFactory implements TabContentFactory {

        /**
         * Held weakly, so the factory kept by the TabHost does not keep the context alive. If the
         * context has been collected, createTabContent returns null.
         */
        private final WeakReference<Context> mContext;

        public DummyTabFactory(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public View createTabContent(String tag) {
            View v = null;
            Context context = mContext.get();
            if (context != null) {
                v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
            }
            return v;
        }
    }

    /**
     * Per-tab record holding a class and args for lazy creation (activity path) or a supplied
     * fragment (dialog path). The fragment field stays mutable so it can serve as a cache.
     */
    public static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;
        private Fragment fragment;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * Tablet counterpart of the activity. It builds the same tabs inside a dialog, using
     * DialogTabManager with fragments constructed up front that receive this dialog.
     */
    public static class SmilesTabsDialog extends SafeDialog {
        private Bundle bundle;
        private TabHost mTabHost;
        private DialogTabManager mTabsManager;
        private Context context;
        private char trID;

        public SmilesTabsDialog(Bundle bundle, FragmentActivity context) {
            super(context, ThemeUtils.getDialogStyle(), "Smiles dialog");
            this.bundle = bundle;
            this.context = context;
            // The content view is set first so that the findViewById calls below can resolve the
            // tab host and pager.
            setContentView(ThemeUtils.getInflater(context).inflate(R.layout.smiles_fragment_tabs_layout, null));

            mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            mTabHost.setup();

            ViewPager viewPager = (ViewPager) findViewById(R.id.smilepager);
            mTabsManager = new DialogTabManager(mTabHost, viewPager, context);

            // Falls back to 63 when "tr" is absent, as the activity does.
            trID = bundle.containsKey("tr") ? bundle.getChar("tr") : 63;

            Bundle trSmilesExtras = new Bundle();
            Bundle rageFacesExtras = new Bundle();
            Bundle allSmilesExstras = new Bundle();

            trSmilesExtras.putChar("tr", trID);
            trSmilesExtras.putString("selectedSmileTabTag", TRANSPORT_SMILES_TAB_TAG);

            allSmilesExstras.putChar("tr", '$');
            allSmilesExstras.putString("selectedSmileTabTag", ALL_SMILES_TAB_TAG);

            rageFacesExtras.putChar("tr", '#');
            if (SettingsManager.isRageFacesEnabled()) {
                rageFacesExtras.putString("selectedSmileTabTag", RAGE_FACES_TAB_TAG);
            }

            // Unlike the activity, the label is not upper-cased. Each fragment is built with the
            // transport id, its tab tag, the context and this dialog.
            addTab(TRANSPORT_SMILES_TAB_TAG, TransportManager.getTransportName(trID), trSmilesExtras, new SmilesFragment(trID, TRANSPORT_SMILES_TAB_TAG, context, this));
            if (SettingsManager.isRageFacesEnabled()) {
                addTab(RAGE_FACES_TAB_TAG, context.getResources().getString(R.string.rage_faces), rageFacesExtras, new RageFacesFragment('#', RAGE_FACES_TAB_TAG, this));
            }

            mTabHost.getTabWidget().getChildTabViewAt(0).setMinimumHeight(MINIMUM_TAB_HEIGHT);

            // The tab to show is restored from "currentSmileTabTag" in the caller's bundle. A
            // missing or empty tag leaves the default selection in place.
            if (bundle != null) {
                String curTabTag = bundle.getString("currentSmileTabTag");
                if (StringUtils.isNotEmpty(curTabTag)) {
                    mTabHost.setCurrentTabByTag(curTabTag);
                }
            } else {
                mTabHost.setCurrentTabByTag(TRANSPORT_SMILES_TAB_TAG);
            }

        }

        /**
         * Mirrors the activity's addTab, but hands over a fragment instance instead of a class.
         */
        private void addTab(String tag, String label, Bundle args, Fragment fragment) {
            View tabView = createTabView(label);
            TabSpec tspec = mTabHost.newTabSpec(tag);
            tspec.setIndicator(tabView);
            mTabsManager.addTab(tspec, args, fragment);
        }

        private View createTabView(String text) {
            View view = ThemeUtils.getInflater(context).inflate(R.layout.ver6_smile_tab_item, null);
            TextView tv = (TextView) view.findViewById(R.id.tab_title);
            tv.setText(text);
            return view;
        }

    }

}
