package de.evrizo.im.newvisual;

import android.app.Activity;
import android.widget.TabHost;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTabsTmp {
	@Test
	public void tabs() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(de.evrizo.sicher.R.layout.smiles_fragment_tabs_layout);
		TabHost h = (TabHost) a.findViewById(android.R.id.tabhost);
		h.setup();
		TabHost.TabSpec t = h.newTabSpec("x");
		t.setIndicator(new TextView(a));
		t.setContent(new TabHost.TabContentFactory() { public View createTabContent(String tag) { return new View(a); } });
		h.addTab(t);
		System.out.println("SCRATCH count=" + h.getTabWidget().getChildCount() + " tabCount=" + h.getTabWidget().getTabCount() + " at0=" + h.getTabWidget().getChildTabViewAt(0) + " childAt0=" + h.getTabWidget().getChildAt(0));
	}
}
