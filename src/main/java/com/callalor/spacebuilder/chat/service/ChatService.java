/*
 * Keeps one socket to the chat server for the logged-in user and exchanges newline-delimited JSON
 * over it. onStartCommand queues a connect-and-login step on a single-thread executor, and
 * sendMessage and socketLogout queue on the same executor, so these steps run one at a time in
 * submission order against the shared static socket and writer. A separate thread per connection
 * reads lines, parses each into a ChatSessionMessageBean and hands it to the listener. The running
 * instance is published statically in onCreate and cleared in onDestroy.
 */
package com.callalor.spacebuilder.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.callalor.library.utils.MLog;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.chat.b.UpdateChatListener;
import com.callalor.spacebuilder.core.bean.chatbean.AttachMessageModel;
import com.callalor.spacebuilder.core.bean.chatbean.ChatSessionMessageBean;
import com.callalor.spacebuilder.core.utils.UserContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 聊天服务：以当前用户连接聊天服务器（地址见设置 chat_server），收发消息。
 * 每行一个 JSON：login、send（type、from、to、content）、logout；服务器发回存下的消息。
 */
public class ChatService extends Service {

	/**
	 * Set in onCreate and null after onDestroy, so getChatService returns null whenever the
	 * service is not running.
	 */
	private static ChatService chatService;

	private static final Gson gson = new Gson();

	/** 连接与发送依次在此线程中进行 */
	private static final ExecutorService sender = Executors.newSingleThreadExecutor();

	/**
	 * Non-null while connected; the connect step skips when it is set, and logout clears it
	 * together with writer.
	 */
	private static Socket socket;

	private static PrintWriter writer;

	/**
	 * Read on the receiving thread for each message; while it is null, incoming messages are
	 * parsed and dropped.
	 */
	private UpdateChatListener updateChatListener;

	public static ChatService getChatService() {
		return chatService;
	}

	public void setUpdateChatListener(UpdateChatListener listener) {
		updateChatListener = listener;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		chatService = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Read on the calling thread before queuing, and it requires a logged-in user, since
		// getCurrentUser yields null when none is stored.
		final long userId = UserContext.getCurrentUser(this).getUserId();
		// The chat_server string is host:port; for a value like host:5000, address[0] is the host
		// and address[1] parses to port 5000.
		final String[] address = getString(R.string.chat_server).split(":");
		sender.execute(new Runnable() {

			@Override
			public void run() {
				// Repeated start commands reuse the existing connection instead of opening
				// another.
				if (socket != null) {
					return;
				}
				try {
					// The socket is also kept in a local so the reader thread holds its own
					// reference after socketLogout nulls the static field.
					final Socket s = new Socket(address[0], Integer.parseInt(address[1]));
					socket = s;
					// Auto-flush on println, so each JSON line is sent at once.
					writer = new PrintWriter(s.getOutputStream(), true);
					JsonObject login = new JsonObject();
					login.addProperty("op", "login");
					login.addProperty("userId", userId);
					// JsonObject.toString gives compact single-line JSON, which keeps the
					// one-message-per-line framing.
					writer.println(login);
					// Reading blocks, so it gets its own thread and the executor stays free for
					// sends and logout.
					new Thread(new Runnable() {

						@Override
						public void run() {
							receive(s);
						}
					}).start();
				} catch (IOException e) {
					// On failure socket stays null, so the next start command tries again.
					MLog.i("chat connect failed: " + e);
				}
			}
		});
		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand again and reconnects.
		return START_STICKY;
	}

	private void receive(Socket s) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			// The loop ends when the server closes the stream and readLine returns null, or when
			// the socket is closed locally and reading throws an IOException.
			while ((line = reader.readLine()) != null) {
				ChatSessionMessageBean bean = gson.fromJson(line, ChatSessionMessageBean.class);
				if (updateChatListener != null) {
					// This runs on the reader thread, not the main thread, so a listener that
					// touches views has to switch threads itself.
					updateChatListener.onUpdateChatListListener(bean, 0);
				}
			}
		} catch (IOException e) {
			MLog.i("chat connection closed: " + e);
		}
	}

	/**
	 * 发送消息，类型 16 文字、17 图片、18 语音
	 */
	public static void sendMessage(final byte type, final AttachMessageModel model) {
		// Queued behind any pending connect, so a send issued right after start waits for the
		// login; if there is no connection by then, the message is dropped.
		sender.execute(new Runnable() {

			@Override
			public void run() {
				if (writer != null) {
					// The model's from, to and content fields become JSON properties, and op and
					// type are added beside them, e.g. type 16 and content hi give from, to,
					// content hi, op send, type 16 in one object.
					JsonObject message = gson.toJsonTree(model).getAsJsonObject();
					message.addProperty("op", "send");
					message.addProperty("type", type);
					writer.println(message);
				}
			}
		});
	}

	/**
	 * 退出聊天服务器，断开连接
	 */
	public static void socketLogout() {
		sender.execute(new Runnable() {

			@Override
			public void run() {
				if (socket != null) {
					// Logout is written before closing, so the server receives it ahead of the
					// disconnect; writer is always set whenever socket is.
					writer.println("{\"op\":\"logout\"}");
					try {
						socket.close();
					} catch (IOException e) {
						MLog.i("chat close failed: " + e);
					}
					// Clearing both fields lets a later onStartCommand connect again.
					socket = null;
					writer = null;
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// Only queued here, so the logout can run after onDestroy has returned.
		socketLogout();
		chatService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, not bound; callers reach it through getChatService.
		return null;
	}
}
