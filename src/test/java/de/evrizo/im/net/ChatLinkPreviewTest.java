package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.sicher.R;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A received message with an image link shows the image's preview in the open chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatLinkPreviewTest extends ChatScreenSupport {

	@Test
	public void receivedImageLinkShowsItsPreview() throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		final byte[] body = png.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			Pair p = new Pair();
			ChatFragmentActivity chat = openChat(TransportManager.findAndUpdateDialogProperties(p.bob(), null));
			String text = "look http://127.0.0.1:" + server.getAddress().getPort() + "/pics/cat.png";
			p.b.sendMessage(p.a, text);
			Message shown = awaitShown(chat, text);

			View preview = null;
			for (int i = 0; i < 300 && preview == null; i++) {
				settle();
				preview = preview(chat, shown);
			}
			assertEquals("cat.png", ((TextView) preview.findViewById(R.id.message_media_title_view)).getText().toString());
			Bitmap bitmap = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.message_media_preview)).getDrawable()).getBitmap();
			assertEquals(40, bitmap.getWidth());
		} finally {
			server.stop(0);
		}
	}

	/** The row the chat draws for the message; its preview once the image is loaded. */
	private static View preview(ChatFragmentActivity chat, Message m) {
		ChatMessageAdapter adapter = fragment(chat).getMessageAdapter();
		View row = adapter.getView(adapter.getPosition(m), null, new ListView(chat));
		ViewGroup media = (ViewGroup) row.findViewById(R.id.message_media);
		if (media.getChildCount() == 0 || media.getVisibility() != View.VISIBLE)
			return null;
		View v = media.getChildAt(0);
		return v.findViewById(R.id.media_text_view).getVisibility() == View.GONE ? v : null;
	}
}
