/*
 * Stand-in for the absent Login module (stubs/): signs a user of the stand-in server's data in, as
 * that module would, which leaves the unexpired .ASPXAUTH cookie in CookieUtil and the signed-in
 * user where UserContext reads it.
 */
package standin;

import android.content.Context;

import com.callalor.library.HttpHelper;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.bean.UserBean;
import com.callalor.spacebuilder.core.utils.UrlUtil;
import com.callalor.spacebuilder.core.utils.UserContext;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;

public class SignIn {

	/**
	 * @return the signed-in user, or null when the server refuses
	 */
	public static UserBean signIn(Context context, long userId) {
		MessageDataBean<UserBean> answer = (MessageDataBean<UserBean>) HttpHelper.getInstance(context).get(
				UrlUtil.getFullUrl(context, R.string.url_login),
				Collections.singletonMap("userId", String.valueOf(userId)),
				new TypeToken<MessageDataBean<UserBean>>() {
				}.getType());
		if (answer == null || !answer.getSuccess()) {
			return null;
		}
		UserContext.setCurrentUser(context, answer.getData());
		return answer.getData();
	}
}
