/*
 * Bridges Unity calls to the web view module: nmg_webView_show turns a contents name plus a JSON
 * payload of type and param into a Contents object, then, on the current activity's UI thread,
 * builds a WebViewConfig from configJson and shows the view with a listener that forwards each
 * event to Unity as an NMGMessage tagged with the caller's handlerNum. nmg_webView_setConfig maps
 * the same names to classes and hands WebView a config for that class. nmg_webView_close closes
 * the open view, and nmg_webView_checkChinaRNAuth forwards its check result the same way. Every
 * JSON string goes through toJson, which yields null instead of throwing.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.ChinaRNAuth;
import com.zalvovan.uiview.contents.CommonWebView;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.SelfCertification;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGWebViewUnity {

	private static final String TAG = NMGWebViewUnity.class.getSimpleName();

    public static final String VERSION = "4.6.0.1.1";

	/**
	 * 웹뷰 호출
	 */
	public static void nmg_webView_show(final String contentsName, final String contentsDataJson, final String configJson, final int handlerNum) {
		Log.i(TAG, "nmg_webView_show (contentsName:" + contentsName + ", contentsDataJson:" + contentsDataJson + ", config:" + configJson + ")");

		// An empty or null name stops here, which also keeps the switch below from getting null,
		// since switching on a null String throws NullPointerException.
		if (TextUtils.isEmpty(contentsName)) {
			Log.e(TAG, "contentsName is null");
			return;
		}

		// optString gives an empty string for a missing key, so type and param stay null only when
		// contentsDataJson is empty or not a JSON object; for example {"type":"faq"} gives type
		// faq and param "".
		JSONObject jsonObject = toJson(contentsDataJson);
		String type = null;
		String param = null;
		if (jsonObject != null) {
			type = jsonObject.optString("type");
			param = jsonObject.optString("param");
		}

		Contents contents = null;
		switch (contentsName) {
			case "ChannelConnect":
				// A null type skips the inner switch; an empty or unknown type matches no case, so
				// contents stays null and the call ends at the check below.
				if (type == null) { break; }
				switch (type) {
					case "guest":
						contents = new ChannelConnect.Guest();
						break;
					case "link":
						contents = new ChannelConnect.Link();
						break;
					case "default":
						contents = new ChannelConnect.Default();
						break;
				}
				break;
			case "ChinaRNAuth":
				JSONObject authData = null;
				// A missing or unparseable param hands ChinaRNAuth a null object rather than
				// aborting the show.
				if (!TextUtils.isEmpty(param)) {
					try {
						authData = new JSONObject(param);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				contents = new ChinaRNAuth(authData);
				break;
			case "CommonWebView":
				// param may be null or empty here and is passed on as it is.
				contents = new CommonWebView(param);
				break;
			case "Coupon":
				contents = new Coupon();
				break;
			case "GameGuide":
				contents = new GameGuide(param);
				break;
			case "SelfCertification":
				contents = new SelfCertification();
				break;
			case "Forum":
				if (type == null) { break; }
				switch (type) {
					case "guild":
						contents = new Forum.Guild(param);
						break;
					case "official":
						contents = new Forum.Official();
						break;
				}
				break;
			case "Notice":
				if (type == null) { break; }
				switch (type) {
					case "intro":
						contents = new Notice.Intro();
						break;
					case "ingame":
						contents = new Notice.InGame();
						break;
				}
				break;
			case "CustomerSupport":
				if (type == null) { break; }
				switch (type) {
					case "home":
						contents = new CustomerSupport.Home();
						break;
					case "faq":
						contents = new CustomerSupport.Faq();
						break;
					case "inquiry":
						contents = new CustomerSupport.Inquiry();
						break;
					case "inquiryHistory":
						contents = new CustomerSupport.InquiryHistory();
						break;
					case "guide":
						contents = new CustomerSupport.Guide();
						break;
				}
				break;
		}

		// Any name or type pair not listed above ends here, with nothing shown and no message sent
		// to Unity.
		if (contents == null) {
			Log.e(TAG, "contents is null");
			return;
		}

		// Copied to a final local so the anonymous Runnable can capture it.
		final Contents fContents = contents;
		// Config parsing, view creation and show all run inside this Runnable on the UI thread, so
		// the method returns before the view appears.
		NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = toJson(configJson);
				WebViewConfig webViewConfig = new WebViewConfig().update(jsonObject);

				WebView.contents(fContents).config(webViewConfig).listener(new OnWebViewEventListener() {
					@Override
					public void onEvent(WebViewState state, WebViewResult result) {
						// Each event becomes one message tagged with handlerNum; null result data
						// is sent as an empty string, otherwise as its toString form.
						NMGMessage message = new NMGMessage(handlerNum);
						message.put("webViewState", state.getValue());
						message.put("resultCode", result.getResultCode());
						message.put("message", result.getMessage());
						message.put("data", result.getData() == null ? "" : result.getData().toString());
						NMGUnityPlayer.sendMessage(message);
					}
				}).show();
			}
		});
	}

    /**
     * 웹뷰 설정 값 변경
     *
     * @param contentsName 컨텐츠명
     * @param configJson 설정 값 Json String
     */
	public static void nmg_webView_setConfig(String contentsName, String configJson) {
		Log.i(TAG, "nmg_webView_setConfig (contentsName:" + contentsName+ ", config:" + configJson + ")");

		Class cls = null;
		// The key is the top-level class only, with no type split such as Forum's guild or
		// official that the show path makes.
		switch (contentsName) {
			case "ChannelConnect":
				cls = ChannelConnect.class;
				break;
			case "ChinaRNAuth":
				cls = ChinaRNAuth.class;
				break;
			case "CommonWebView":
				cls = CommonWebView.class;
				break;
			case "Coupon":
				cls = Coupon.class;
				break;
			case "GameGuide":
				cls = GameGuide.class;
				break;
			case "SelfCertification":
				cls = SelfCertification.class;
				break;
			case "Forum":
				cls = Forum.class;
				break;
			case "Notice":
				cls = Notice.class;
				break;
			case "CustomerSupport":
				cls = CustomerSupport.class;
				break;
		}

		// An unrecognised name logs and returns without handing any config to WebView.
		if (cls == null) {
			Log.e(TAG, "cls is null");
			return;
		}

		JSONObject jsonObject = toJson(configJson);
		WebViewConfig webViewConfig = new WebViewConfig().update(jsonObject);
		WebView.setConfig(cls, webViewConfig);
	}

	/**
	 * 열려 있는 웹뷰 닫기
	 *
	 */
	public static void nmg_webView_close() {
		Log.i(TAG, "nmg_webView_close");

		WebView.close();
	}

	/**
	 * 중국향 실명인증 여부를 확인
	 *
	 */
	public static void nmg_webView_checkChinaRNAuth(final int handlerNum) {
		Log.i(TAG, "nmg_webView_checkChinaRNAuth (handlerNum:" + handlerNum + ")");

		// The listener sends one message per callback, and String.valueOf turns a null resultData
		// into the text null rather than an empty string.
		ChinaRNAuth.checkAuthentication(new ChinaRNAuth.OnCheckAuthenticationListener() {
			@Override
			public void onCheckedAuthentication(WebViewResult result, JSONObject resultData) {
				NMGMessage message = new NMGMessage(handlerNum);
				message.put("resultCode", result.getResultCode());
				message.put("message", result.getMessage());
				message.put("data", String.valueOf(resultData));
				NMGUnityPlayer.sendMessage(message);
			}
		});
	}

	/**
	 * Returns null for a null, empty or unparseable string, printing the parse error's stack trace
	 * instead of throwing, so every caller must tolerate a null result.
	 */
	private static JSONObject toJson(String json) {
		JSONObject jsonObject = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				jsonObject = new JSONObject(json);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonObject;
	}

}
