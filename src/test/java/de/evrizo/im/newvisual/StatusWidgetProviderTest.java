package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows the status and the unread count; its status area opens the status screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusWidgetProviderTest {

	@Test
	public void widgetShowsStatusAndUnreadAndOpensStatusScreen() throws Exception {
		QaApp.account();
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		AppWidgetProviderInfo installed = new AppWidgetProviderInfo();
		installed.provider = new ComponentName(app, StatusWidgetProvider.class);
		widgets.addInstalledProvider(installed);
		int id = widgets.createWidget(StatusWidgetProvider.class, R.layout.status_appwidget);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, StatusWidgetProvider.class)));
		QaApp.idle();

		View widget = widgets.getViewFor(id);
		assertEquals(app.getString(R.string.st_offline), ((TextView) widget.findViewById(R.id.status)).getText().toString());
		assertEquals(View.GONE, widget.findViewById(R.id.unread).getVisibility());

		// three messages arrive: the count's change updates the widget
		MainActivity.incTotalNewMessageCount(3, true);
		for (int i = 0; i < 10 && widgets.getViewFor(id).findViewById(R.id.unread).getVisibility() != View.VISIBLE; i++)
			QaApp.idle();
		assertEquals("3", ((TextView) widgets.getViewFor(id).findViewById(R.id.unread)).getText().toString());

		widgets.getViewFor(id).findViewById(R.id.statusandtransportlayout).performClick();
		QaApp.idle();
		Intent started = QaApp.nextStarted();
		assertEquals(StatusWidgetActivity.class.getName(), started.getComponent().getClassName());
		StatusWidgetActivity screen = org.robolectric.Robolectric.buildActivity(StatusWidgetActivity.class, started).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.create_new_statuses).getVisibility());
		assertTrue(((android.widget.ListView) screen.findViewById(R.id.statuseslist)).getAdapter().getCount() > 0);
	}
}
