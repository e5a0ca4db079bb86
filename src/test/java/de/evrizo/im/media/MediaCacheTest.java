/*
 * A loopback HttpServer on a free port serves a generated 40×30 PNG at one path and 404 at every
 * other path. loadPreview calls MediaCache twice. The first call starts the download and the test
 * waits on a listener latch. The second call, on a fresh layout after the download, returns the
 * finished preview view. The image test checks the hidden text view, the file-name title and the
 * bitmap size. The failure test checks that the URL is shown as text and that the theme's failure
 * image is drawn.
 */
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An image link in a chat gets its preview through MediaCache from a server on this machine; a
 * link that can't be loaded gets the failure image.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Only the size is compared later, so a blank image is enough.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system pick a free port, and a backlog of 0 means the default. The
		// server listens on loopback only.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Only this exact path succeeds, so /pics/gone.jpg gets 404.
				boolean found = exchange.getRequestURI().getPath().equals("/pics/cat.png");
				// A length of -1 sends no body; body.length sets the content length of the PNG.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				if (found) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		// Built from the port actually bound, read after start.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void imageLinkShowsItsPreview() throws Exception {
		View preview = loadPreview(base + "/pics/cat.png");

		assertEquals(View.GONE, preview.findViewById(R.id.media_text_view).getVisibility());
		// The title is the last segment of the link's path.
		assertEquals("cat.png", ((TextView) preview.findViewById(R.id.message_media_title_view)).getText().toString());
		Bitmap bitmap = previewBitmap(preview);
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
	}

	@Test
	public void linkThatFailsShowsTheFailureImage() throws Exception {
		String url = base + "/pics/gone.jpg";
		View preview = loadPreview(url);

		// A failed link keeps its URL visible as text.
		assertEquals(url, ((TextView) preview.findViewById(R.id.media_text_view)).getText().toString());
		Bitmap failed = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(),
				ThemeUtils.getMediaImageFailed());
		// sameAs compares pixels against the failure resource, decoded the same way.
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
				// Filters on both URL and dialog key, so other downloads can't release the latch.
				if (url.equals(mediaUrl) && "dlg".equals(dialogKey)) {
					downloaded.countDown();
				}
			}
		};
		MediaCache.getInstance().addMediaListener(listener);
		// This layout is thrown away: the call only starts the download.
		MediaCache.getInstance().setPreviewForMediaInDialog(new LinearLayout(IMplusApp.getInstance()), url, "dlg");
		// Waits up to 20 seconds, so a download that never ends fails the test instead of hanging
		// it.
		assertTrue(downloaded.await(20, TimeUnit.SECONDS));
		// Removed so that later tests don't count downloads against this latch.
		MediaCache.getInstance().removeMediaListener(listener);

		LinearLayout layout = new LinearLayout(IMplusApp.getInstance());
		MediaCache.getInstance().setPreviewForMediaInDialog(layout, url, "dlg");
		// After the download, one preview view is expected per call.
		assertEquals(1, layout.getChildCount());
		return layout.getChildAt(0);
	}

	private static Bitmap previewBitmap(View preview) {
		return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.message_media_preview)).getDrawable()).getBitmap();
	}
}
