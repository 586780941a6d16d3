/*
 * Runs a one-to-one chat screen that shows the conversation with toUserId and sends text, picture
 * and voice messages through ChatService. initData wires the adapter and starts the service, and
 * setListeners attaches every input control, but only when a non-zero toUserId arrived in the
 * Intent. Pictures and voice clips are prepared on a background thread or by a touch gesture, then
 * passed back through mHandler, which uploads them with UploadAttachmentAsyncTask and sends the
 * returned attachment path as a message. The static chatList feeds the adapter and is both
 * replaced by GetSessionListAsyncTask results and appended to by onUpdateChatListListener. The
 * face pager and the session loader both write nowPageIndex.
 */
package com.callalor.spacebuilder.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.threew.widget.PullToRefreshBase;
import com.threew.widget.PullToRefreshListView;
import com.callalor.library.AudioHelper;
import com.callalor.library.utils.MLog;
import com.callalor.spacebuilder.chat.R;
import com.callalor.spacebuilder.chat.a.ChatAdapter;
import com.callalor.spacebuilder.chat.b.UpdateChatListener;
import com.callalor.spacebuilder.chat.service.ChatService;
import com.callalor.spacebuilder.chat.thread.GetSessionListAsyncTask;
import com.callalor.spacebuilder.chat.thread.UploadAttachmentAsyncTask;
import com.callalor.spacebuilder.core.BaseActivity;
import com.callalor.spacebuilder.core.bean.AttachmentBean;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.bean.chatbean.AttachMessageModel;
import com.callalor.spacebuilder.core.bean.chatbean.ChatSessionMessageBean;
import com.callalor.spacebuilder.core.interfaces.TaskListener;
import com.callalor.spacebuilder.core.utils.PathUtil;
import com.callalor.spacebuilder.core.utils.UserContext;
import com.callalor.spacebuilder.core.utils.face.EmotionUtil;
import com.callalor.spacebuilder.core.utils.face.FaceModel;
import com.callalor.spacebuilder.core.view.MGridView;
import com.callalor.spacebuilder.core.view.MViewPager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 聊天Activity
 * 
 */
public class ChatActivity extends BaseActivity implements
		UpdateChatListener {

	// 布局相关

	private RelativeLayout backRelativeLayout;
	private RelativeLayout searchRelativeLayout;
	private RelativeLayout messageRelativeLayout;
	private RelativeLayout settingRelativeLayout;
	/**
	 * Text input row; it and voiceChatLinearLayout are toggled so only one input mode is visible
	 * at a time.
	 */
	RelativeLayout textChatRelativeLayout = null;
	LinearLayout voiceChatLinearLayout = null;
	private LinearLayout titleLayout;
	private TextView titleTextView;
	private Button sendButton;

	/**
	 * Pull-to-refresh wrapper; mListView is its inner list and is the one given the adapter and
	 * touch listener.
	 */
	PullToRefreshListView mPullToRefreshListView = null;
	ListView mListView = null;

	private ImageView tovoiceImageView = null;
	private ImageView addmoreImageView = null;
	Button sendMessageButton = null;
	EditText messageEditText = null;
	LinearLayout addImageLinearLayout = null;

	private MViewPager facePager;
	private LinearLayout pointLayout;

	private ImageView toKeyboardImageView = null;
	private ImageView voiceMoreImageView = null;
	private Button voiceSendButton = null;
	private ImageView faceMoreImageView;
	private ImageView pictureMoreImageView;
	private ImageView takePictureImageView;

	View faceView;

	LinearLayout recordPopLayout;
	LinearLayout tooShortLayout;	
	LinearLayout recordLoadingLayout;
	LinearLayout recorcingLayout;
	private ImageView volumeImageView;
	
	// 消息
	private final int GET_SESSION_LIST = 120;
	private final int MORE_SESSION_LIST = 121;
	private final int UPLOAD_PIC = 122;
	private final int UPLOAD_AUDIO = 123;

	/**
	 * Written to 1 by getSessionList and to the selected page by the face pager listener;
	 * getSessionList's success callback reads it to decide whether to show the last-page toast.
	 */
	private int nowPageIndex;
	private String otherUserAvatar;
	long toUserId;
	/**
	 * Static, so every ChatActivity instance shares this list; initData clears it and
	 * getSessionList may replace the reference entirely.
	 */
	static List<ChatSessionMessageBean> chatList = new ArrayList<ChatSessionMessageBean>();
	ChatAdapter chatAdapter;

	/**
	 * viewPagerList, mFaceList and mNumberViews are filled in step by loadPagerViews, so index i
	 * in each refers to the same face page.
	 */
	List<MGridView> viewPagerList = new ArrayList<MGridView>();
	List<List<FaceModel>> mFaceList = new ArrayList<List<FaceModel>>();
	List<ImageView> mNumberViews = new ArrayList<ImageView>();

	private static final int INTENT_TAKE_PHOTO = 100;
	private static final int INTENT_GET_PHOTO = 101;

	/**
	 * Created during construction on the main thread, so work posted here (uploads, list updates,
	 * the volume poll) runs on the UI thread even when sent from the photo worker threads.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			// The picture case takes the small copy's path from the message, or null when the
			// picture could not be read; the audio case reads voicePath, which the sender sets.
			switch (msg.what) {
			case UPLOAD_PIC: {
				if (msg.obj == null) {
					showLoadingLayout();
					showToastForLong("发送图片失败，稍后重试");
				} else {
					uploadPicture((String) msg.obj);
				}
			}
				break;
			case UPLOAD_AUDIO:
				uploadAudio(voicePath);
				break;
			default:
				break;
			}
		}

	};

	boolean isNeedRecord;

	// 录音按下、开始和结束的时间
	long pushBtRcdT;
	long startVoiceT;
	long endVoiceT;
	
	/**
	 * Milliseconds between volume icon refreshes while recording.
	 */
	private static final int POLL_INTERVAL = 300;

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	/**
	 * Self-rescheduling poll started by start() and cancelled by stop(); without stop() removing
	 * it, it would keep posting every 300 ms after recording ends.
	 */
	Runnable mPollTask = new Runnable() {
		public void run() {
			// 按当前录音音量刷新音量图标
			int amp = AudioHelper.getInstance().getAmplitude() / 1500;
			
			if(amp>1){
				isNeedRecord = true;
			}

			// Worked example: an amplitude of 9000 gives 9000 / 1500 = 6, which updateVolumeDisplay
			// maps to the fourth volume icon; anything from 18000 up reaches the default icon.
			updateVolumeDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * Pages are the MGridView instances built in loadPagerViews; a grid is bound to its face list
	 * each time it is instantiated.
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		public int getCount() {
			return viewPagerList.size();
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(viewPagerList.get(position));
		}

		// Tags the grid with its page index and attaches a fresh FaceAdapter over the matching
		// mFaceList entry before adding it to the pager.
		public Object instantiateItem(View container, int position) {
			MGridView gvFace = viewPagerList.get(position);
			gvFace.setTag(position);
			gvFace.setAdapter(new FaceAdapter(self, mFaceList.get(position)));
			((ViewPager) container).addView(viewPagerList.get(position), 0);
			return viewPagerList.get(position);
		}
	};

	/**
	 * Set on each press of the voice button and read when UPLOAD_AUDIO is handled.
	 */
	String voicePath;
	/**
	 * Set either to the camera output file before launch or to the gallery file's resolved path;
	 * saveToSDCard names the small copy, which is what uploadPicture sends, after it.
	 */
	String chatPicturePath;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_chat);
	}

	/**
	 * Reuses the shared title bar layout, hiding every action except back, which simply finishes
	 * the activity.
	 */
	private void initTitleView() {
        titleLayout =(LinearLayout) findViewById(R.id.title);
		backRelativeLayout = (RelativeLayout) findViewById(R.id.include_layout_title_back);
		titleTextView = (TextView) findViewById(R.id.include_textview_title_name);
		searchRelativeLayout = (RelativeLayout) findViewById(R.id.include_layout_title_search);
		messageRelativeLayout = (RelativeLayout) findViewById(R.id.include_layout_title_message);
		settingRelativeLayout = (RelativeLayout) findViewById(R.id.include_layout_title_setting);
		sendButton = (Button) findViewById(R.id.include_button_title_send);
		
		titleTextView.setText(R.string.chat_text_top);
		searchRelativeLayout.setVisibility(View.GONE);
		messageRelativeLayout.setVisibility(View.GONE);
		settingRelativeLayout.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);
		
		backRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

	}

	/**
	 * Looks up all views once; the voice row starts hidden so the text row is the default input
	 * mode.
	 */
	@Override
	protected void initElement() {

		// 标题栏
		initTitleView();

		/* **** 初始化View **** */
		// 文本相关View
		textChatRelativeLayout = (RelativeLayout) findViewById(R.id.relativelayout_chat_text);
		voiceChatLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_chat_voice);
		voiceChatLinearLayout.setVisibility(View.GONE);

		// 聊天消息列表
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview_chat_list);
		// The list inside the pull-to-refresh view, used for the adapter, scrolling to the newest
		// item and the dismiss-panels touch.
		mListView = mPullToRefreshListView.getRefreshableView();

		tovoiceImageView = (ImageView) findViewById(R.id.imageview_chat_record);
		addmoreImageView = (ImageView) findViewById(R.id.imageview_chat_more);
		sendMessageButton = (Button) findViewById(R.id.button_chat_send);
		messageEditText = (EditText) findViewById(R.id.edittext_chat_msg);
		addImageLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_chat_add_image);

		facePager = (MViewPager) findViewById(R.id.viewpager_chat_face);
		faceView = findViewById(R.id.layout_chat_face);
		pointLayout = (LinearLayout) findViewById(R.id.layout_chat_size);

		toKeyboardImageView = (ImageView) findViewById(R.id.imageview_chat_tokeyboard);
		voiceMoreImageView = (ImageView) findViewById(R.id.imageview_chat_voice_more);
		voiceSendButton = (Button) findViewById(R.id.button_chat_voice_send);
		faceMoreImageView = (ImageView) findViewById(R.id.imageview_chat_more_faces);
		pictureMoreImageView = (ImageView) findViewById(R.id.imageview_chat_more_picture);
		takePictureImageView = (ImageView) findViewById(R.id.imageview_chat_take_picture);
		
		// 语音录制提示布局
        recordPopLayout = (LinearLayout)findViewById(R.id.include_linearlayout_chat_record_popup);
        recordLoadingLayout= (LinearLayout)findViewById(R.id.include_linearlayout_chat_voice_loading);
        recorcingLayout= (LinearLayout)findViewById(R.id.include_linearlayout_chat_voice_recording);
        tooShortLayout= (LinearLayout)findViewById(R.id.include_linearlayout_chat_voice_tooshort);
        volumeImageView = (ImageView)findViewById(R.id.include_imageview_chat_audio_volume);
	}

	@Override
	protected void initData() {
		
		// Called only for its side effect of creating the AudioHelper singleton before recording
		// or playback.
		AudioHelper.getInstance();		
		//启动消息服务
		startChatService();
		// The activity is registered as ChatService's update listener only after this 2000 ms
		// delay, so onUpdateChatListListener callbacks cannot arrive before then.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// A screen closed within the delay is not registered.
				if (!isFinishing()) {
					ChatService.getChatService().setUpdateChatListener(ChatActivity.this);
				}
				
			}
		}, 2000);
		
		//接收对方的id和头像
		toUserId = getIntent().getLongExtra("toUserId", 0);
		otherUserAvatar = getIntent().getStringExtra("otherUserAvatar");
		chatAdapter = new ChatAdapter(self);
		chatAdapter.setAvatar(otherUserAvatar);
		chatAdapter.setToUserId(toUserId);
		// Integer arithmetic, for example a 1080-pixel-wide display gives 1080 / 4 = 270, times 3
		// = 810.
		chatAdapter.setMaxWidth(this.getWindowManager().getDefaultDisplay().getWidth()/4 * 3);
		mListView.setAdapter(chatAdapter);
		// Clears the shared static list so messages from a previous chat screen are not shown
		// here.
		chatList.clear();
		// With toUserId 0 no input or refresh listener is attached, so the screen stays inert.
		if (toUserId != 0) {
			setListeners();
			
		}
		
		//加载表情页
		loadPagerViews();
		// Attached after loadPagerViews has built the grids so getCount reflects the full page
		// list.
		facePager.setAdapter(pagerAdapter);
		mPullToRefreshListView.setModel(1);
	}

	@Override
	protected void setListeners() {
		// Pull-to-refresh of type 1 reloads the session; the same listener is set again further
		// down and that later registration is the one in effect.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				int refreshType = mPullToRefreshListView.getRefreshType();
				if (refreshType == 1) {
					getSessionList();
				}
			}
		});

		// Switches to voice mode: hides the text row, the attachment and face panels, and the
		// keyboard.
		tovoiceImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				textChatRelativeLayout.setVisibility(View.INVISIBLE);
				voiceChatLinearLayout.setVisibility(View.VISIBLE);
				addImageLinearLayout.setVisibility(View.GONE);
				faceView.setVisibility(View.GONE);
				setKeyBoardInvisible();
			}
		});

		// Opens the attachment panel and gives focus to the text box so the keyboard can be shown.
		addmoreImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addImageLinearLayout.setVisibility(View.VISIBLE);
				messageEditText.requestFocus();
				setKeyBoardVisible();
			}
		});
		
		voiceMoreImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				voiceChatLinearLayout.setVisibility(View.GONE);
				textChatRelativeLayout.setVisibility(View.VISIBLE);
				messageEditText.requestFocus();
				setKeyBoardVisible();
			}
		});

		// Sends trimmed text as a chat message; whitespace-only input is not sent and is left in
		// the box.
		sendMessageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String temp = messageEditText.getText().toString().trim();
				if (temp.length() > 0) {
					ChatService.sendMessage((byte) 16, new AttachMessageModel(
							UserContext.getCurrentUser(self).getUserId(), toUserId, temp));
					
					messageEditText.setText("");
				}
			}
		});

		// Returns from voice mode to text mode, same steps as voiceMoreImageView.
		toKeyboardImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				voiceChatLinearLayout.setVisibility(View.GONE);
				textChatRelativeLayout.setVisibility(View.VISIBLE);
				messageEditText.requestFocus();
				setKeyBoardVisible();
			}
		});

		faceMoreImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addImageLinearLayout.setVisibility(View.GONE);
				faceView.setVisibility(View.VISIBLE);
			}
		});

		// Opens the gallery picker; the result arrives in onActivityResult under INTENT_GET_PHOTO.
		pictureMoreImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 跳转到照片选择
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, INTENT_GET_PHOTO);
			}
		});

		takePictureImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 跳转拍照
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Needs mounted external storage because the camera writes into the app's external
				// pictures directory.
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					File baseDir = ChatActivity.this
							.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					// Photos go into a topar subfolder with a random UUID name, so repeated shots
					// never overwrite each other.
					File photoDir = new File(baseDir, "topar");
					File out = new File(baseDir, "topar/" + UUID.randomUUID().toString()
							+ ".jpg");

					// mkdir creates only the last folder, so this relies on the pictures directory
					// already existing.
					if (!photoDir.exists()) {
						photoDir.mkdir();
					}
					Uri uri = Uri.fromFile(out);
					// Saved before launching because the camera writes to EXTRA_OUTPUT and
					// onActivityResult reads the file back from this path.
					chatPicturePath = out.getAbsolutePath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, INTENT_TAKE_PHOTO);
				} else {
					showToastForLong("SD卡不可用");
				}
			}
		});

		// Touching the message list closes the attachment and face panels and the keyboard;
		// returning false lets the list still scroll.
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				addImageLinearLayout.setVisibility(View.GONE);
				faceView.setVisibility(View.GONE);
				setKeyBoardInvisible();
				return false;
			}
		});

		voiceSendButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				String voiceName;
				
				// Press-and-hold gesture: down starts recording, move updates the hint, up or
				// cancel stops and decides whether to upload.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Press time kept so release can measure how long the button was held.
					pushBtRcdT = System.currentTimeMillis();
					MLog.i("1390 按下时间是" + pushBtRcdT);
					voiceSendButton.setPressed(true);
					recordPopLayout.setVisibility(View.VISIBLE);
					recordLoadingLayout.setVisibility(View.VISIBLE);
					tooShortLayout.setVisibility(View.GONE);
					recorcingLayout.setVisibility(View.GONE);

					// Each press gets a new UUID file name, so each recording is a separate file
					// in the chat voice directory.
					voiceName = UUID.randomUUID().toString() + ".loc";
					voicePath = PathUtil.getInstence().getChatVoicePath(self) + voiceName;
					start(voicePath);
					return true;
				}
				case MotionEvent.ACTION_MOVE: {
					// A negative y means the finger has slid above the top of the button, which
					// switches the popup to tooShortLayout instead of the recording view.
					if (event.getY() < 0) {
						recordLoadingLayout.setVisibility(View.GONE);
						recorcingLayout.setVisibility(View.GONE);
						tooShortLayout.setVisibility(View.VISIBLE);
					} else {
						recordLoadingLayout.setVisibility(View.GONE);
						tooShortLayout.setVisibility(View.GONE);
						recorcingLayout.setVisibility(View.VISIBLE);
					}
					return true;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					voiceSendButton.setPressed(false);
					stop();
					recordPopLayout.setVisibility(View.GONE);
					// Held time is endVoiceT minus pushBtRcdT; for example a press at 10000 ms
					// released at 11200 ms gives 1200, under 1500, so nothing is uploaded.
					endVoiceT = System.currentTimeMillis();

					if (endVoiceT - pushBtRcdT < 1500){
						
						return true;
					}
					recordLoadingLayout.setVisibility(View.GONE);

					// The upload is posted 200 ms later, after stop() has already run.
					mHandler.sendEmptyMessageDelayed(UPLOAD_AUDIO, 200);

					return true;
				}
				default:
					return true;
				}
			}
		});

		// Tapping the text box closes the attachment and face panels; returning false keeps normal
		// focus and cursor handling.
		messageEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				addImageLinearLayout.setVisibility(View.GONE);
				faceView.setVisibility(View.GONE);
				return false;
			}
		});

		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Visibility follows the raw length, so a space alone shows the send button even
				// though the click handler will not send it.
				if (s.length() > 0) {
					sendMessageButton.setVisibility(View.VISIBLE);
				} else {
					sendMessageButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						if (mPullToRefreshListView.getRefreshType() == 1) {
							getSessionList();
						}
					}
				});

		facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Starts at 0, matching the dot that loadPagerViews marks as selected for the first
			// page.
			private int lastIndex; // 上一个选中的页码

			@Override
			public void onPageSelected(int arg0) {
				nowPageIndex = arg0;
				// Moves the highlight from the previous dot to the new page's dot, then remembers
				// the new index for the next change.
				mNumberViews.get(lastIndex).setImageResource(
						R.drawable.icon_slide_point_unselect);
				mNumberViews.get(arg0).setImageResource(
						R.drawable.icon_slide_point_select);
				lastIndex = arg0;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	@Override
	protected void setMoreAction() {
		getSessionList();

	}

	/* **** 功能性方法 **** */

	/**
	 * 启动消息服务
	 */
	protected void startChatService() {
		Intent intent = new Intent(self, ChatService.class);
		startService(intent);
	}

	/**
	 * HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
	 */
	public void setKeyBoardInvisible() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageEditText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void setKeyBoardVisible() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 获取会话的消息列表
	 */
	final void getSessionList() {
		// Always requests page 1 with last id 0, so each call reloads the session rather than
		// appending to it.
		nowPageIndex = 1;

		GetSessionListAsyncTask getSessionListAsyncTask = new GetSessionListAsyncTask(
				self,
				new TaskListener<MessageDataBean<List<ChatSessionMessageBean>>>() {

					@Override
					public void onStop(boolean success) {
						mPullToRefreshListView.onRefreshComplete();
						
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish(
							MessageDataBean<List<ChatSessionMessageBean>> data) {
						// A null result or an unsuccessful flag shows the no-network toast and
						// ends the refresh spinner.
						if (data == null || !data.getSuccess()) {
							showToastForLong(R.string.tap_no_network);
							mPullToRefreshListView.onRefreshComplete();
						} else {
							// Clears the old list and then replaces the static reference with the
							// new data, so the adapter is handed the new list.
							chatList.clear();
							chatList = data.getData();
							if (chatAdapter != null) {
								chatAdapter.notifyDataSetInvalidated();
								chatAdapter.setData(chatList);
								chatAdapter.notifyDataSetChanged();
								
								
							}

							mPullToRefreshListView.onRefreshComplete();
							
							showLoadingLayout();
							// nowPageIndex was set to 1 above, so the last-page toast shows unless
							// a face page change has written it meanwhile.
							if (nowPageIndex == 1) {
								showToastForShort(R.string.tap_isinlast);
							}
						}

					}
				}, nowPageIndex, toUserId, 0);
		getSessionListAsyncTask.execute();
	}

	/**
	 * Loads older messages by passing the id of the first item in chatList as the anchor; an empty
	 * list just stops the refresh spinner.
	 */
	final void loadMoreSessionList() {
		if (chatList.size() <= 0) {
			mPullToRefreshListView.onRefreshComplete();
			return;
		}
		
		GetSessionListAsyncTask getSessionListAsyncTask = new GetSessionListAsyncTask(
				self,
				new TaskListener<MessageDataBean<List<ChatSessionMessageBean>>>() {

					@Override
					public void onStop(boolean success) {
						mPullToRefreshListView.onRefreshComplete();
						showToastForShort(R.string.tap_no_network);
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish(
							MessageDataBean<List<ChatSessionMessageBean>> data) {
						if (data == null || !data.getSuccess()) {
							showToastForLong(R.string.tap_no_network);
							mPullToRefreshListView.onRefreshComplete();
						} else {
							if (chatAdapter != null) {
								chatAdapter.notifyDataSetInvalidated();
								chatAdapter.setData(chatList);
							}

							mPullToRefreshListView.onRefreshComplete();
							showLoadingLayout();
							if (nowPageIndex == 1) {
								showToastForShort(R.string.tap_isinlast);
							}
						}
					}
				}, nowPageIndex, toUserId,chatList.get(0).getMessageId());
		getSessionListAsyncTask.execute();
	}

	/**
	 * Splits the emoticon list into pages of 20, each with its own grid and indicator dot.
	 */
	private void loadPagerViews() {
		List<FaceModel> FilterEmojis = EmotionUtil
				.getEmotionUtils(self);

		viewPagerList.clear();
		pointLayout.removeAllViews();

		// With no emoticons the method returns before any page or dot exists, so the
		// select-first-dot step is never reached.
		if (FilterEmojis == null || FilterEmojis.size() == 0) {
			return;
		}

		List<FaceModel> mlist = null;
		// Worked example: 45 emoticons start pages at i = 0, 20 and 40, giving two pages of 20
		// plus a null and a last page of 5 plus a null.
		for (int i = 0; i < FilterEmojis.size(); i++) {
			// 每页20个表情
			if (i % 20 == 0) {
				// Closing the previous page: a null is appended after its 20 faces before it is
				// stored in mFaceList.
				if (mlist != null) {
					mlist.add(null);
					mFaceList.add(mlist);
				}

				mlist = new ArrayList<FaceModel>();
				MGridView gvFace = (MGridView) LayoutInflater.from(self)
						.inflate(R.layout.item_face_gridview, null);
				viewPagerList.add(gvFace);

				ImageView numImageView = (ImageView) LayoutInflater
						.from(self).inflate(R.layout.item_face_point, null);

				mNumberViews.add(numImageView);
				pointLayout.addView(numImageView);
			}

			mlist.add(FilterEmojis.get(i));

			// The last page gets its trailing null here, since no later multiple of 20 will close
			// it.
			if (i == FilterEmojis.size() - 1) {
				mlist.add(null);
			}
		}

		// Marks the first page's dot as selected to match the pager's starting page.
		mNumberViews.get(0).setImageResource(R.drawable.icon_slide_point_select);

		// The last page is only added here, after the loop, because the loop adds a page only when
		// the next one starts.
		mFaceList.add(mlist);
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed pickers are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case INTENT_TAKE_PHOTO:
				showLoading(R.string.tap_loading);
				// Decoding and compressing run off the UI thread; the upload is handed back to
				// mHandler once the small copy exists.
				new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap bitmapBitmap = BitmapFactory.decodeFile(chatPicturePath);
						// No picture (nothing written, or no path): a failed send is shown.
						if (bitmapBitmap == null) {
							mHandler.sendEmptyMessage(UPLOAD_PIC);
							return;
						}
						String file_small = saveToSDCard(comp(bitmapBitmap));

						// saveToSDCard returns the small-copy path, which is non-empty here
						// because it always includes the small-picture directory.
						if (file_small.length() != 0) {
							mHandler.obtainMessage(UPLOAD_PIC, file_small).sendToTarget();
						}

					}
				}).start();
				break;
			case INTENT_GET_PHOTO:
				// The gallery result carries the chosen image as a content Uri.
				final Uri originalUri = data.getData(); 
				
				MLog.i("uri="+originalUri.toString());
				
				showLoading(R.string.tap_loading);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Turns the content Uri into a file path through MediaStore so
						// BitmapFactory can decode it.
						String urlpath = getRealPathFromURI(originalUri);

						MLog.i("urlpath=" + urlpath);

						// Stored so saveToSDCard names the small copy after this gallery file.
						chatPicturePath = urlpath;
						Bitmap bitmapBitmap = BitmapFactory.decodeFile(urlpath);
						if (bitmapBitmap == null) {
							mHandler.sendEmptyMessage(UPLOAD_PIC);
							return;
						}
						String file_small = saveToSDCard(comp(bitmapBitmap));
						if (file_small.length() != 0) {
							mHandler.obtainMessage(UPLOAD_PIC, file_small).sendToTarget();
						}
					}
				}).start();
				break;
			}
		}
	}

	/**
	 * Re-encodes as JPEG and lowers quality until the bytes are at most 100 KB or the quality has
	 * run out.
	 */
	private Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// Worked example: the first pass still uses quality 100, then 97, 94 and so on down to 1;
		// after 1 the quality becomes -2 and the loop breaks.
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 3;// 每次都减少3
			if (options < 0) {
				break;
			}
		}
		// The final JPEG bytes are decoded back into a new Bitmap, which the caller receives.
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(bais, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

	/**
	 * 先按尺寸缩小图片，再按质量压缩
	 */
	public Bitmap comp(Bitmap image) {

		// Encoding at quality 100 first measures the size; above 1024 KB it is re-encoded at
		// quality 50.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// 大于1M时先压缩一半
		if (baos.toByteArray().length / 1024 > 1024) {
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		}
		// A bounds-only decode reads the width and height without allocating pixels.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 只读取图片尺寸
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float ww = 300f;
		// Sample size is width / 200; for a 1000-pixel width this is 5, which BitmapFactory rounds
		// down to the power of two 4, and a width under 400 gives 0 or 1, which decode as full
		// size.
		newOpts.inSampleSize = newOpts.outWidth / 200;
		if (w > ww) {
			newOpts.outWidth = (int) ww;
			newOpts.outHeight = (int) (ww / w * h);
		}
		// The full decode reads a fresh stream from the same bytes, because the bounds pass
		// consumed the first one.
		Bitmap bitmap = BitmapFactory.decodeStream(
				new ByteArrayInputStream(baos.toByteArray()), null, newOpts);
		return compressImage(bitmap);
	}

	/**
	 * 将bitmap数据保存到SDCard
	 * 
	 * @param bitmapBitmap
	 */
	final String saveToSDCard(Bitmap bitmapBitmap) {
		// 保存图片路径
		String fileName = "";

		// Takes the name from the last slash onward, slash included; for example /x/y/abc.jpg
		// gives /abc.jpg, appended to the small-picture directory.
		if (chatPicturePath != null) {
			fileName = chatPicturePath.substring(chatPicturePath
					.lastIndexOf('/'));
		}

		File imageFile = new File(PathUtil.getInstence().getChatSmallPicPath(self)
				+ fileName);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bitmap is written as lossless PNG at quality 100, whatever the extension of the
		// original name.
		bitmapBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		FileOutputStream outStream;

		// Write errors are only printed; the path below is returned either way.
		try {
			outStream = new FileOutputStream(imageFile);
			outStream.write(baos.toByteArray());
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String path = PathUtil.getInstence().getChatSmallPicPath(self)
				+ fileName;

		return path;
	}

	/**
	 * Get the real path of media file from URI
	 * 
	 * @param contentUri
	 * @return
	 */
	final String getRealPathFromURI(Uri contentUri) {
		// Queries MediaStore for the DATA column of the given Uri and reads it from the first row;
		// null when the provider gives no cursor, no such column or no row.
		String proj[] = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null) {
			return null;
		}
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
	}

	/**
	 * 开始录音并定时刷新音量
	 */
	final void start(String name) {
		// Recording starts, then the first volume poll is queued 300 ms later.
		AudioHelper.getInstance().startRecord(name);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * 停止录音
	 */
	final void stop() {
		// Removes pending poll and sleep callbacks before stopping the recorder, then resets the
		// icon to the lowest level.
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		AudioHelper.getInstance().stop();
		volumeImageView.setImageResource(R.drawable.voice_rcd_amp1);
	}

	/**
	 * 根据音量等级切换音量图标
	 */
	final void updateVolumeDisplay(int signalEMA) {
		// Two amplitude levels per icon: 0–1 first icon, 2–3 second, up to 10–11 sixth, and 12 or
		// more the seventh.
		switch (signalEMA) {
		case 0:
		case 1:
			volumeImageView.setImageResource(R.drawable.voice_rcd_amp1);
			break;
		case 2:
		case 3:
			volumeImageView.setImageResource(R.drawable.voice_rcd_amp2);
			break;
		case 4:
		case 5:
			volumeImageView.setImageResource(R.drawable.voice_rcd_amp3);
			break;
		case 6:
		case 7:
			volumeImageView.setImageResource(R.drawable.voice_rcd_amp4);
			break;
		case 8:
		case 9:
			volumeImageView.setImageResource(R.drawable.voice_rcd_amp5);
			break;
		case 10:
		case 11:
			volumeImageView.setImageResource(R.drawable.voice_rcd_amp6);
			break;
		default:
			volumeImageView.setImageResource(R.drawable.voice_rcd_amp7);
			break;
		}
	}

	/**
	 * 上传图片附件并发送图片消息
	 */
	final void uploadPicture(String path) {

		// Success sends the first attachment's server path to toUserId as a picture message;
		// failure or an empty list only shows a toast.
		TaskListener<MessageDataBean<List<AttachmentBean>>> taskListener = new TaskListener<MessageDataBean<List<AttachmentBean>>>() {
			@Override
			public void onStop(boolean success) {
				showToastForLong(R.string.tap_no_network);
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish(MessageDataBean<List<AttachmentBean>> data) {
				if (data == null || !data.getSuccess()) {
					showToastForLong("发送图片失败，稍后重试");
				} else {
					List<AttachmentBean> attachments = data.getData();
					if (attachments == null || attachments.size() == 0) {
						showToastForLong(R.string.tap_no_info);
					} else {
						AttachmentBean attachment = attachments.get(0);
						if (attachment != null) {
							AttachMessageModel attachMessageModel = new AttachMessageModel(
									UserContext.getCurrentUser(self).getUserId(), toUserId, attachment.getAttachmentPath());
							ChatService.sendMessage((byte) 17, attachMessageModel);
						}
					}
				}
			}
		};

		// Uploads the file at the given path; the type code is sent both here as a string and to
		// sendMessage as a byte.
		UploadAttachmentAsyncTask asyncTask = new UploadAttachmentAsyncTask(
				self, taskListener, "17", toUserId + "", path, true);
		asyncTask.execute();
	}

	/**
	 * 上传语音附件并发送语音消息
	 */
	final void uploadAudio(String path) {

		// Same flow as uploadPicture, but with the voice failure text and the audio type code.
		TaskListener<MessageDataBean<List<AttachmentBean>>> taskListener = new TaskListener<MessageDataBean<List<AttachmentBean>>>() {
			@Override
			public void onStop(boolean success) {
				showToastForLong(R.string.tap_no_network);
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish(MessageDataBean<List<AttachmentBean>> data) {
				if (data == null || !data.getSuccess()) {
					showToastForLong("发送语音失败，请稍后重试");
				} else {
					List<AttachmentBean> attachments = data.getData();
					if (attachments == null || attachments.size() == 0) {
						showToastForLong(R.string.tap_no_info);
					} else {
						AttachmentBean attachment = attachments.get(0);
						if (attachment != null) {
							AttachMessageModel attachMessageModel = new AttachMessageModel(
									UserContext.getCurrentUser(self).getUserId(), toUserId, attachment.getAttachmentPath());
							ChatService.sendMessage((byte) 18, attachMessageModel);
						}
					}
				}
			}
		};

		// Uploads the recording at the given path, with the flag argument false where the picture
		// upload passes true.
		UploadAttachmentAsyncTask asyncTask = new UploadAttachmentAsyncTask(
				self, taskListener, "18", toUserId + "", path, false);
		asyncTask.execute();
	}

	@Override
	public void onUpdateChatListListener(final ChatSessionMessageBean bean, int status) {
		
		// The callback may come from the service on another thread, so the list change is posted
		// to mHandler to run on the UI thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Appends to the shared list and hands it back to the adapter, then scrolls past
				// the last index so the newest message is visible.
				chatList.add(bean);
				chatAdapter.setData(chatList);
				mListView.setSelection(chatList.size());
				
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Stops any voice clip that is still playing before the screen closes.
		if(AudioHelper.getInstance().isAudioPlaying()){
			AudioHelper.getInstance().stopPlayAudio();
		}
		
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may run while this screen is recreated; its output path must outlive it.
		outState.putString("chatPicturePath", chatPicturePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		chatPicturePath = savedInstanceState.getString("chatPicturePath");
	}

	@Override
	protected void onDestroy() {
		// A closed screen takes no more of the service's messages.
		if (ChatService.getChatService() != null) {
			ChatService.getChatService().setUpdateChatListener(null);
		}
		super.onDestroy();
	}
}
