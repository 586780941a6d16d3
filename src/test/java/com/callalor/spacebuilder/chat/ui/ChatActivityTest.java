/*
 * Exercises the chat screen as user 1, with a second socket logged in as user 2 on the chat
 * server. open signs in, connects that socket, builds ChatActivity addressed to user 2, starts the
 * services it asked for and waits until its adapter shows the shared message list. Each test then
 * drives the screen: typing, camera and gallery results, the held voice button or face pages.
 * arrives waits for the expected last message in the static chatList and checks that the same body
 * reached the other socket. close logs the service out and closes the socket.
 */
package com.callalor.spacebuilder.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalor.library.AudioHelper;
import com.callalor.library.http.cookie.CookieUtil;
import com.callalor.spacebuilder.Site;
import com.callalor.spacebuilder.chat.R;
import com.callalor.spacebuilder.chat.service.ChatService;
import com.callalor.spacebuilder.core.bean.chatbean.ChatSessionMessageBean;
import com.callalor.spacebuilder.core.utils.PathUtil;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The chat, between user 1 on this screen and user 2 on another device */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest {

	/**
	 * Kept so a test can recreate the activity, after which chat must be read from it again.
	 */
	ActivityController<ChatActivity> controller;

	ChatActivity chat;

	/**
	 * The other user's raw connection; reads on it give up after 10 s because of the timeout set
	 * in open.
	 */
	Socket other;

	BufferedReader otherReader;

	@Before
	public void open() throws Exception {
		Site.signIn(1);
		other = new Socket(Site.chatServer()[0], Integer.parseInt(Site.chatServer()[1]));
		other.setSoTimeout(10000);
		// One JSON object per line, with auto-flush so the login leaves before the screen is
		// built.
		new PrintWriter(other.getOutputStream(), true).println("{\"op\":\"login\",\"userId\":2}");
		otherReader = new BufferedReader(new InputStreamReader(other.getInputStream(), "UTF-8"));
		controller = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("toUserId", 2L)
				.putExtra("otherUserAvatar", chatSite() + "img/avatar2.png")).setup();
		chat = controller.get();
		// Robolectric only records the services asked for during setup; this creates and starts
		// them.
		Site.startServices();
		ready();
	}

	/** the screen takes the service's messages and has its session */
	void ready() throws Exception {
		// Moves the fake clock 2 s so the screen's delayed work runs, then polls until the
		// adapter's count equals the list size.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// chatList is static and shared by every ChatActivity instance, so a recreated screen
		// counts as ready only once its adapter has caught up with the list.
		Site.waitFor(() -> chat.chatAdapter.getCount() == ChatActivity.chatList.size());
	}

	@After
	public void close() throws Exception {
		ChatService.socketLogout();
		other.close();
	}

	static String chatSite() {
		return Site.app().getString(R.string.url_siteUrl);
	}

	/**
	 * The newest message; callers must make sure chatList is not empty.
	 */
	ChatSessionMessageBean last() {
		return ChatActivity.chatList.get(ChatActivity.chatList.size() - 1);
	}

	/** waits for a message of this type to come back to this screen and to the other user */
	void arrives(int type, String body) throws Exception {
		// A null body accepts any body, for pictures and voice, whose URLs are not known in
		// advance.
		Site.waitFor(() -> !ChatActivity.chatList.isEmpty() && last().getMessageType() == type
				&& (body == null || body.equals(last().getBody())));
		assertEquals(1, last().getSenderUserId());
		// readLine blocks until the other side receives a line or the socket times out, so the
		// message must reach both the screen and the other user.
		assertEquals(last().getBody(), JsonParser.parseString(otherReader.readLine()).getAsJsonObject().get("body").getAsString());
	}

	@Test
	public void textIsTrimmedSentAndReachesBothSides() throws Exception {
		chat.messageEditText.setText("  你好 ");
		chat.sendMessageButton.performClick();
		// Leading and trailing spaces are trimmed before sending, and the field is cleared after
		// the send.
		arrives(16, "你好");
		assertEquals("", chat.messageEditText.getText().toString());

		// A blank entry is not sent, and the field keeps what was typed.
		chat.messageEditText.setText("   ");
		chat.sendMessageButton.performClick();
		assertEquals("   ", chat.messageEditText.getText().toString());
	}

	@Test
	public void pullDownReloadsTheSession() throws Exception {
		chat.messageEditText.setText("reload me");
		chat.sendMessageButton.performClick();
		arrives(16, "reload me");
		// Compared by identity: a reload replaces the list object, so the wait ends only when a
		// new list is set, not when the old one changes.
		Object before = ChatActivity.chatList;
		ShadowToast.reset();
		// A 300 px downward drag at the top of the list reloads the session, and the screen then
		// shows the tap_isinlast toast.
		Site.pull(chat.mPullToRefreshListView, 300);
		Site.waitFor(() -> ChatActivity.chatList != before);
		assertEquals("reload me", last().getBody());
		assertEquals(chat.getString(R.string.tap_isinlast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraPictureIsReducedUploadedAndSent() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		chat.findViewById(R.id.imageview_chat_take_picture).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its picture where it was asked to
		File shot = new File(chat.chatPicturePath);
		// A 600x400 solid-colour JPEG is written to the path the screen handed the camera, so the
		// result handler has a real file to reduce.
		Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// the screen is recreated while the camera runs
		chat = controller.recreate().get();
		ready();
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		// A progress dialog shows while the upload runs and is closed once the message is sent.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		arrives(17, null);
		// The body is a URL under the site's files path; it is downloaded and compared byte for
		// byte with the reduced copy, which has the same file name.
		assertTrue(last().getBody().startsWith(chatSite() + "files/"));
		// the small copy is what is uploaded
		File small = new File(PathUtil.getInstence().getChatSmallPicPath(chat) + shot.getName());
		try (InputStream sent = new URL(last().getBody()).openStream()) {
			assertArrayEquals(Files.readAllBytes(small.toPath()), sent.readAllBytes());
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void picturesThatCannotBeReadToastAFailedSend() throws Exception {
		// the camera wrote nothing
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		chat.findViewById(R.id.imageview_chat_take_picture).performClick();
		// Nothing was written at the camera path, so the send fails with the failure toast and no
		// dialog stays open.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Site.waitFor(() -> "发送图片失败，稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the gallery's provider gives no cursor
		ShadowToast.reset();
		// With picture null the provider's query returns null, covering a picked image whose
		// cursor cannot be read.
		Gallery.picture = null;
		Robolectric.setupContentProvider(Gallery.class, "media");
		chat.findViewById(R.id.imageview_chat_more_picture).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Site.waitFor(() -> "发送图片失败，稍后重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** the gallery's MediaStore: one picture */
	public static class Gallery extends ContentProvider {

		/** null: no cursor */
		static String picture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (picture == null) {
				return null;
			}
			// One row holding only the file path, whatever columns the caller names, so the caller
			// must ask for exactly one column or addRow rejects the row.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { picture });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void galleryPictureIsSent() throws Exception {
		// A real 80x60 PNG in a temporary file; its path is what the provider reports for the
		// picked URI.
		File picked = File.createTempFile("gallery", ".png");
		Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.picture = picked.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		chat.findViewById(R.id.imageview_chat_more_picture).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		arrives(17, null);
		// The reduced copy is stored in the small-picture directory under the picked file's name.
		assertTrue(new File(PathUtil.getInstence().getChatSmallPicPath(chat) + picked.getName()).length() > 0);
	}

	@Test
	public void failedUploadToasts() throws Exception {
		File voice = File.createTempFile("voice", ".loc");
		// Clearing the cookies signs the session out, so the upload fails and the voice failure
		// toast is expected.
		CookieUtil.getInstance(chat).clear();
		// Uploads an empty file directly, without the record button.
		chat.uploadAudio(voice.getPath());
		Site.waitFor(() -> "发送语音失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * A touch at (10, 10) whose down time and event time are both now.
	 */
	MotionEvent touch(int action) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 10, 10, 0);
	}

	@Test
	public void heldVoiceIsRecordedUploadedSentAndPlayed() throws Exception {
		View button = chat.findViewById(R.id.button_chat_voice_send);
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertEquals(View.VISIBLE, chat.recordPopLayout.getVisibility());
		// what the microphone records
		try (FileOutputStream out = new FileOutputStream(chat.voicePath)) {
			// Gives the recording path a few bytes, so the upload has a non-empty file.
			out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
		}
		// The press is held 1.6 s of real time; shortHoldIsDropped releases at once and nothing is
		// sent, so the hold length decides whether the recording is kept.
		Thread.sleep(1600);
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertEquals(View.GONE, chat.recordPopLayout.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		arrives(18, null);

		String url = last().getBody();
		// Registers a 2000 ms duration for the uploaded URL so the shadow media player can prepare
		// and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		int row = ChatActivity.chatList.size() - 1;
		// Builds the last message's row straight from the adapter and taps its text to start
		// playback.
		LinearLayout view = (LinearLayout) chat.chatAdapter.getView(row, null, chat.mListView);
		((TextView) view.findViewById(R.id.item_chat_text)).performClick();
		assertTrue(AudioHelper.getInstance().isAudioPlaying());
		// Back both stops playback and finishes the screen.
		chat.onBackPressed();
		assertFalse(AudioHelper.getInstance().isAudioPlaying());
		assertTrue(chat.isFinishing());
	}

	@Test
	public void shortHoldIsDropped() throws Exception {
		ShadowToast.reset();
		View button = chat.findViewById(R.id.button_chat_voice_send);
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A press released at once leaves no pending handler message with what 123 and shows no
		// toast.
		assertFalse(chat.mHandler.hasMessages(123));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facesFillPagesOfTwentyWithADeleteCell() throws Exception {
		chat.findViewById(R.id.imageview_chat_more).performClick();
		chat.findViewById(R.id.imageview_chat_more_faces).performClick();
		assertEquals(View.VISIBLE, chat.faceView.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// Faces come in pages of 20 plus a null delete cell at index 20; here that is 2 pages of
		// 21 and 5 entries, with one indicator view per page.
		assertEquals(2, chat.mFaceList.size());
		assertEquals(21, chat.mFaceList.get(0).size());
		assertNull(chat.mFaceList.get(0).get(20));
		assertEquals(5, chat.mFaceList.get(1).size());
		assertEquals(2, ((LinearLayout) chat.findViewById(R.id.layout_chat_size)).getChildCount());

		GridView page = chat.viewPagerList.get(0);
		page.getAdapter().getView(0, null, page).performClick();
		page.getAdapter().getView(1, null, page).performClick();
		// Taps on the first two cells append their faces in order.
		assertEquals("😀😁", chat.messageEditText.getText().toString());
		page.getAdapter().getView(20, null, page).performClick();
		// The null cell removes the last face as a whole: the two-char emoji goes, not half of it.
		assertEquals("😀", chat.messageEditText.getText().toString());
	}
}
