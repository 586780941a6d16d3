/*
 * Home screen: five bottom buttons, four of which swap fragments inside fragment_layout, plus a
 * publish overlay pinned to the bottom of the main layout. The overlay's shape and click actions
 * depend on which of the microblog, journal and albums modules PermissionManager reports as
 * enabled. initElement must look up the views before initData and setListeners use them.
 * changeFragment and nowFragmentName together track which fragment is on screen. The activity also
 * runs an optional update check and uses a double back press to exit.
 */
package com.callalor.spacebuilder.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.callalor.library.utils.ReflectUtil;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.chat.service.ChatService;
import com.callalor.spacebuilder.core.BaseActivity;
import com.callalor.spacebuilder.core.PermissionManager;
import com.callalor.spacebuilder.core.SpaceBuilderApplication;
import com.callalor.spacebuilder.core.e.ModuleType;
import com.callalor.spacebuilder.core.utils.IntentUtil;
import com.callalor.spacebuilder.core.utils.UserContext;
import com.callalor.spacebuilder.ui.fragment.FindFragment;
import com.umeng.update.UmengUpdateAgent;

import lt.lemonlabs.android.expandablebuttonmenu.ExpandableButtonMenu.MenuButton;
import lt.lemonlabs.android.expandablebuttonmenu.ExpandableButtonMenu.OnMenuButtonClick;
import lt.lemonlabs.android.expandablebuttonmenu.ExpandableMenuOverlay;

/**
 * 首页
 */
public class HomeActivity extends BaseActivity {

	/**
	 * Each tab constant is a fragment class name, used both to create the fragment by reflection
	 * and as its fragment manager tag.
	 */
	private static final String PACKAGE_USER_STRING = "com.callalor.spacebuilder.user.fragment.MyFragment";
	private static final String PACKAGE_PUBLISH = "";
	/**
	 * Unlike the other tabs, the find tab's name comes from a class known at compile time.
	 */
	final static String PACKAGE_FIND = FindFragment.class.getCanonicalName();
	private static final String PACKAGE_MESSAGE = "com.callalor.spacebuilder.chat.fragment.NewsFragment";
	private static final String PACKAGE_DYNAMIC = "com.callalor.spacebuilder.user.fragment.DynamicFragment";
	private ImageButton dynamicImageButton, messageImageButton, publishImageButton, findImageButton, myImageButton;
	/**
	 * Time of the back press that last showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	private RelativeLayout mainLayout;
	ExpandableMenuOverlay sendMenuOverlay;
	/**
	 * Tag of the fragment now shown; null until the first changeFragment call.
	 */
	private String nowFragmentName;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void initElement() {
		// All later methods use these views, so this lookup has to happen before initData and
		// setListeners.
		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
				
		dynamicImageButton = (ImageButton) findViewById(R.id.dynamic);
		messageImageButton = (ImageButton) findViewById(R.id.message);
		publishImageButton = (ImageButton) findViewById(R.id.publish);
		findImageButton = (ImageButton) findViewById(R.id.find);
		myImageButton = (ImageButton) findViewById(R.id.me);
		
	}

	@Override
	protected void initData() {
		initMenu();
		// Stores the current user's id in this activity's own intent, where any code reading
		// getIntent() can find it.
		getIntent().putExtra("userId", UserContext.getCurrentUser(self).getUserId());
		
		// changeFragment clears the selected state of the other four buttons only, so the publish
		// button stays selected.
		publishImageButton.setSelected(true);		
		changeFragment(dynamicImageButton, PACKAGE_DYNAMIC);
	}

	/**初始化发布菜单 */
	private void initMenu() {
		// The flags are final so the anonymous click listeners below can capture them; they are
		// read once and are not refreshed later.
		final boolean microblogEnabled = PermissionManager.getInstance(self).isModuleEnabled(ModuleType.Microblog);
		final boolean journalEnabled = PermissionManager.getInstance(self).isModuleEnabled(ModuleType.Journal);
		final boolean albumsEnabled = PermissionManager.getInstance(self).isModuleEnabled(ModuleType.Albums);
		// All three modules enabled: a three-button menu where LEFT opens the microblog screen,
		// MID the journal screen and RIGHT the albums screen.
		if (microblogEnabled && journalEnabled && albumsEnabled) {
			sendMenuOverlay = new ExpandableMenuOverlay(self, 0.2f, 0.2f, 0.01f, 0.2f, 0.3f, 0, 
					R.drawable.accesory_menu_microblog_btn,
					R.drawable.accesory_menu_photo_btn,
					R.drawable.accesory_menu_file_btn, "发微博", "发照片", "发日志");
			
			// A zero-size base with bottom and horizontal-centre rules pins the overlay at the
			// bottom centre of the relative layout.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			sendMenuOverlay.setLayoutParams(lp);
			sendMenuOverlay.setBackgroundDrawable(null);
			sendMenuOverlay.setOnMenuButtonClickListener(new OnMenuButtonClick() {
				@Override
				public void onClick(MenuButton button) {
					switch (button) {
					case MID:
						// Each branch toggles the menu closed before it starts the screen. If
						// getModelIntent throws ClassNotFoundException, the exception is only
						// printed, so the menu closes and nothing opens.
						sendMenuOverlay.getButtonMenu().toggle();
						try {
							Intent intent = IntentUtil.getModelIntent(self,
									ModuleType.Journal, ".ui.SendLogActivity");
							startActivity(intent);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						break;
					case LEFT:
						sendMenuOverlay.getButtonMenu().toggle();
						try {
							Intent intent = IntentUtil.getModelIntent(self,
									ModuleType.Microblog, ".ui.PublishWeblogActivity");
							startActivity(intent);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						break;
					case RIGHT:
						sendMenuOverlay.getButtonMenu().toggle();
						try {
							Intent intent = IntentUtil.getModelIntent(self,
									ModuleType.Albums, ".ui.SendPictureActivity");
							startActivity(intent);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			});
		} else if ((microblogEnabled == false && albumsEnabled == true && journalEnabled == true) ||
				(microblogEnabled == true && albumsEnabled == false && journalEnabled == true) ||
				(microblogEnabled == true && albumsEnabled == true && journalEnabled == false)) {
			int left = 0;
			int right = 0;
			String textForLeft = "";
			String textForRight = "";
			// The disabled module picks the pair. For example, with microblog off, LEFT gets
			// journal and RIGHT gets albums, which matches firstIntent and secondIntent in the
			// listener.
			if (microblogEnabled == false) {
				textForLeft = "发日志";
				textForRight = "发照片";
				left = R.drawable.accesory_menu_file_btn;
				right = R.drawable.accesory_menu_photo_btn;
			} else if (albumsEnabled == false) {
				textForLeft = "发微博";
				textForRight = "发日志";
				left = R.drawable.accesory_menu_microblog_btn;
				right = R.drawable.accesory_menu_file_btn;
			} else if (journalEnabled == false) {
				textForLeft = "发微博";
				textForRight = "发照片";
				left = R.drawable.accesory_menu_microblog_btn;
				right = R.drawable.accesory_menu_photo_btn;
			}
			// The third image is 0 and its label is empty, so only two labelled buttons carry an
			// action.
			sendMenuOverlay = new ExpandableMenuOverlay(self, 0.2f, 0.2f, 0.01f, 0.2f, 0.2f, 0, 
					left, right, 0, textForLeft, textForRight, "");
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			sendMenuOverlay.setLayoutParams(lp);
			sendMenuOverlay.setBackgroundDrawable(null);
			sendMenuOverlay.setOnMenuButtonClickListener(new OnMenuButtonClick() {
				@Override
				public void onClick(MenuButton button) {
					// Both intents are resolved again on each click. If resolving throws, the
					// intent is still null when the switch below runs, and its slot opens nothing.
					Intent firstIntent = null;
					Intent secondIntent = null;
					try {
						if (microblogEnabled == false) {
							firstIntent = IntentUtil.getModelIntent(self,
									ModuleType.Journal, ".ui.SendLogActivity");
							secondIntent = IntentUtil.getModelIntent(self,
									ModuleType.Albums, ".ui.SendPictureActivity");
						} else if (albumsEnabled == false) {
							firstIntent = IntentUtil.getModelIntent(self,
									ModuleType.Microblog, ".ui.PublishWeblogActivity");
							secondIntent = IntentUtil.getModelIntent(self,
									ModuleType.Journal, ".ui.SendLogActivity");
						} else {
							firstIntent = IntentUtil.getModelIntent(self,
									ModuleType.Microblog, ".ui.PublishWeblogActivity");
							secondIntent = IntentUtil.getModelIntent(self,
									ModuleType.Albums, ".ui.SendPictureActivity");
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					switch (button) {
					// In this two-button layout, MID only closes the menu.
					case MID:
						sendMenuOverlay.getButtonMenu().toggle();
						break;
					case LEFT:
						sendMenuOverlay.getButtonMenu().toggle();
						if (firstIntent != null) {
							startActivity(firstIntent);
						}
						break;
					case RIGHT:
						sendMenuOverlay.getButtonMenu().toggle();
						if (secondIntent != null) {
							startActivity(secondIntent);
						}
						break;
					}
				}
			});
		} else {
			String text = "发";
			int right = 0;
			if (microblogEnabled) {
				text = "发微博";
				right = R.drawable.accesory_menu_microblog_btn;
			} else if (albumsEnabled) {
				text = "发照片";
				right = R.drawable.accesory_menu_photo_btn;
			}else if (journalEnabled) {
				text = "发日志";
				right = R.drawable.accesory_menu_file_btn;
			}
			// Only the third image and label are filled in, and the listener below launches
			// something from MID only.
			sendMenuOverlay = new ExpandableMenuOverlay(self, 0.2f, 0.2f, 0.01f, 0.2f, 0.3f, 0, 
					0, 0, right, "", "", text);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			sendMenuOverlay.setLayoutParams(lp);
			sendMenuOverlay.setBackgroundDrawable(null);
			sendMenuOverlay.setOnMenuButtonClickListener(new OnMenuButtonClick() {
				@Override
				public void onClick(MenuButton button) {
					switch (button) {
					case MID:
						sendMenuOverlay.getButtonMenu().toggle();
						try {
							// Checked in the same order as the label above. When neither microblog
							// nor albums is enabled, this falls through to the journal screen.
							if (microblogEnabled) {
								Intent intent = IntentUtil.getModelIntent(self,
										ModuleType.Microblog, ".ui.PublishWeblogActivity");
								startActivity(intent);
							} else if (albumsEnabled) {
								Intent intent = IntentUtil.getModelIntent(self,
										ModuleType.Albums, ".ui.SendPictureActivity");
								startActivity(intent);
							} else {
								Intent intent = IntentUtil.getModelIntent(self,
										ModuleType.Journal, ".ui.SendLogActivity");
								startActivity(intent);
							}
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						break;
					case LEFT:
						sendMenuOverlay.getButtonMenu().toggle();
						break;
					case RIGHT:
						sendMenuOverlay.getButtonMenu().toggle();
						break;
					}
				}
			});
		}
		// Every branch assigns sendMenuOverlay, so the overlay is always added.
		mainLayout.addView(sendMenuOverlay);
	}

	@Override
	protected void setListeners() {
		dynamicImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeFragment(v, PACKAGE_DYNAMIC);
			}
		});
		messageImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeFragment(v, PACKAGE_MESSAGE);
			}
		});
		publishImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		findImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeFragment(v, PACKAGE_FIND);
			}
		});
		myImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeFragment(v, PACKAGE_USER_STRING);
			}
		});
		
	}

	/**
	 * Updates the selection highlight on the buttons, then hides the fragment tagged
	 * nowFragmentName and shows the fragment tagged name, creating it first if needed. Example:
	 * dynamic, then message, then dynamic again hides message on the third call and shows the
	 * dynamic fragment that already exists, without creating it again.
	 */
	final void changeFragment(View v, String name){
		dynamicImageButton.setSelected(false);
		messageImageButton.setSelected(false);
		findImageButton.setSelected(false);
		myImageButton.setSelected(false);
		v.setSelected(true);
		
		// The publish button is kept out of the fragment switch.
		if(v.getId() != publishImageButton.getId()){
			FragmentManager mFragmentManager = getSupportFragmentManager();
			FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
			
			// The current fragment is hidden rather than removed, so it keeps its state and can be
			// shown again later.
			Fragment fragment = mFragmentManager.findFragmentByTag(nowFragmentName);
			if(fragment != null){
				mFragmentTransaction.hide(fragment);
			}
			fragment = mFragmentManager.findFragmentByTag(name);
			// Creates the fragment through its no-argument constructor and adds it under name as
			// its tag, so the next lookup by that tag finds it. If reflection fails, nothing is
			// added, yet the transaction is still committed and nowFragmentName is still set to
			// name.
			if(fragment == null||!fragment.isAdded()){
				try {
					fragment = (Fragment)(ReflectUtil.getClass(name).newInstance());
					mFragmentTransaction.add(R.id.fragment_layout, fragment, name);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				mFragmentTransaction.show(fragment);
			}
			// commitAllowingStateLoss does not throw if the activity state has already been saved,
			// though the change can then be lost when the activity is restored.
			mFragmentTransaction.commitAllowingStateLoss();
			nowFragmentName = name;
		}
	
	}
	
	@Override
	protected void setMoreAction() {
		// The update check runs unless isCheckVersions in the "setting" preferences has been set
		// to false. With auto popup on, UmengUpdateAgent shows its own prompt.
		SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
		if (sharedPreferences.getBoolean("isCheckVersions", true)) {
			UmengUpdateAgent.setUpdateAutoPopup(true);
			UmengUpdateAgent.update(self);
		}
	}

	/**
	 * 当点击返回键时，若在 2 秒内连续点击两次，就程序退出
	 */
	@Override
	public void onBackPressed() {
		// Example: a press at time t shows the toast and records t; a second press before t+2000
		// ms exits, and a press at t+2500 ms shows the toast again.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(this, "再按一次,退出程序", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
			// The chat socket is logged out and ChatService stopped only when isMessagePush is
			// false. Its default is true, so without that setting the service is left running
			// after exit.
			if (!sharedPreferences.getBoolean("isMessagePush", true)) {
				ChatService.socketLogout();
				Intent service = new Intent(self,ChatService.class);
				stopService(service);
			}
			// Exit is delegated to the application class; this activity does not call finish()
			// itself.
			SpaceBuilderApplication.exitApp();
		}
	}
}
