package de.evrizo.im.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.sicher.R;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A link in a chat that can't be loaded from a server on this machine gets the failure image
 * through MediaCache.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void linkThatFailsShowsTheFailureImage() throws Exception {
		String url = base + "/pics/gone.jpg";
		View preview = loadPreview(url);

		assertEquals(url, ((TextView) preview.findViewById(R.id.media_text_view)).getText().toString());
		Bitmap failed = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(),
				ThemeUtils.getMediaImageFailed());
		assertTrue(failed.sameAs(previewBitmap(preview)));
	}

	/**
	 * Asks MediaCache for the preview as a chat does, waits for the download and returns the view
	 * the chat shows afterwards.
	 */
	private View loadPreview(final String url) throws InterruptedException {
		final CountDownLatch downloaded = new CountDownLatch(1);
		MediaListener listener = new MediaListener() {
			@Override
			public void mediaDownloaded(String dialogKey, String mediaUrl) {
				if (url.equals(mediaUrl) && "dlg".equals(dialogKey)) {
					downloaded.countDown();
				}
			}
		};
		MediaCache.getInstance().addMediaListener(listener);
		MediaCache.getInstance().setPreviewForMediaInDialog(new LinearLayout(IMplusApp.getInstance()), url, "dlg");
		assertTrue(downloaded.await(20, TimeUnit.SECONDS));
		MediaCache.getInstance().removeMediaListener(listener);

		LinearLayout layout = new LinearLayout(IMplusApp.getInstance());
		MediaCache.getInstance().setPreviewForMediaInDialog(layout, url, "dlg");
		assertEquals(1, layout.getChildCount());
		return layout.getChildAt(0);
	}

	private static Bitmap previewBitmap(View preview) {
		return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.message_media_preview)).getDrawable()).getBitmap();
	}
}
