/*
 * Splash screen that, 1.5 seconds after setup, chooses between the home screen and the login
 * module. It checks the stored cookies for an unexpired one whose name starts with ".ASPXAUTH". A
 * valid cookie starts ChatService and opens HomeActivity. Otherwise the cookies are cleared,
 * ChatService is stopped and the login module is started for a result. onActivityResult then opens
 * HomeActivity or simply finishes.
 */
package com.callalor.spacebuilder.ui;

import android.content.Intent;
import android.os.Handler;

import com.callalor.library.http.cookie.CookieUtil;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.chat.service.ChatService;
import com.callalor.spacebuilder.core.BaseActivity;
import com.callalor.spacebuilder.core.e.ModuleType;
import com.callalor.spacebuilder.core.utils.IntentUtil;
import com.callalor.spacebuilder.core.utils.face.EmotionUtil;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class WelcomeActivity extends BaseActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_welcome);
	}

	@Override
	protected void initData() {
		EmotionUtil.getEmotionUtils(self);
	}

	@Override
	protected void setMoreAction() {
		// Delay in milliseconds before jumpRunnable runs; onBackPressed cancels it, so leaving
		// during the delay opens neither login nor home.
		handler.postDelayed(jumpRunnable, 1500);
	}

	@Override
	protected void initElement() {

	}

	@Override
	protected void setListeners() {

	}

	private Handler handler = new Handler();
	private Runnable jumpRunnable = new Runnable() {

		@Override
		public void run() {
			CookieUtil cookieUtil = CookieUtil.getInstance(self);
			List<Cookie> beans = cookieUtil.getCookies();
			boolean ok = false;
			if (beans != null && beans.size() > 0) {
				// only the first auth cookie decides whether the session is still valid
				for (Cookie bean : beans) {
					if (bean.getName().startsWith(".ASPXAUTH")) {
						if (!bean.isExpired(new Date())) {
							ok = true;
						}
						break;
					}
				}
				// Also reached when cookies exist but none has the auth prefix, since ok then
				// stays false and the user is sent to login.
				if (!ok) {

					cookieUtil.clear();
					WelcomeActivity.this.stopService(new Intent(self, ChatService.class));
					try {
						WelcomeActivity.this.startActivityForResult(IntentUtil.getModelIntent(self, ModuleType.Login), 1);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						showToastForLong("模块不存在，或者已禁用");
					}

				} else {

					WelcomeActivity.this.startService(new Intent(self, ChatService.class));
					startActivity(new Intent(self, HomeActivity.class));
					finish();
				}

			} else {
				cookieUtil.clear();
				WelcomeActivity.this.stopService(new Intent(self, ChatService.class));
				try {
					WelcomeActivity.this.startActivityForResult(IntentUtil.getModelIntent(self, ModuleType.Login), 1);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					showToastForLong("模块不存在，或者已禁用");
				}
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as backing out of login, only closes this screen.
		if (resultCode == RESULT_OK) {
			startActivity(new Intent(self, HomeActivity.class));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		handler.removeCallbacks(jumpRunnable);
		super.onBackPressed();
	}

}
