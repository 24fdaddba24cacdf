/*
 * Bridges Unity calls to WorldTalk, converting between JSON text and the Java maps WorldTalk uses.
 * The listener method registers a callback that turns each response dictionary into a JSONObject
 * and sends it, with the response type, to Unity under the caller's handlerNum, while execute
 * parses a JSON argument string into a parameter map. Known keys such as result, talkMessage,
 * propertyList and requestParams are matched case-insensitively and converted through
 * NMGTalkUtilsUnity or Talk.TalkMessage; other values are copied as they are.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.WorldTalk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGWorldTalkUnity {
	
	private final static String TAG = NMGWorldTalkUnity.class.getSimpleName();

	public static void nmg_worldtalk_setWorldTalkListener(final int handlerNum) {
		Log.i(TAG, "nmg_worldtalk_setWorldTalkListener " + handlerNum);

		// A zero handlerNum registers nothing and returns after a warning.
		if (handlerNum == 0) {
			Log.w(TAG, "handlerNum is '0'");
			return;
		}

		WorldTalk.setWorldTalkListener(new WorldTalk.WorldTalkListener() {
			@Override
			public void onReceived(int responseType, Map<String, Object> responseDictionary) {
				NMGMessage message = new NMGMessage(handlerNum);
				message.put("responseType", responseType);

				JSONObject jsonObject = new JSONObject();

				// Each key is converted on its own: a value of the wrong type throws
				// ClassCastException and a rejected value throws JSONException, and either way
				// only that key is left out while the loop goes on.
				for (String key : responseDictionary.keySet()) {
					Object object = responseDictionary.get(key);

					try {
						if (key.equalsIgnoreCase("result")) {
							try {
								jsonObject.put(key, NMGTalkUtilsUnity.makeResult((Result) object));
							} catch (ClassCastException e) {
								e.printStackTrace();
							}
						} else if (key.equalsIgnoreCase("talkMessage")) {
							try {
								jsonObject.put(key, ((Talk.TalkMessage) object).toJSONObject());
							} catch (ClassCastException e) {
								e.printStackTrace();
							}
						} else if (key.equalsIgnoreCase("propertyList")) {
							try {
								jsonObject.put(key, NMGTalkUtilsUnity.makePropertyList((List) object));
							} catch (ClassCastException e) {
								e.printStackTrace();
							}
						} else if (key.equalsIgnoreCase("requestParams")) {
							try {
								jsonObject.put(key, NMGTalkUtilsUnity.makeRequestParams((Map) object));
							} catch (ClassCastException e) {
								e.printStackTrace();
							}
						} else {
							// Other values are stored as they are; with org.json a null value
							// leaves the key absent.
							jsonObject.put(key, object);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				message.put("responseDictionary", jsonObject);

				NMGUnityPlayer.sendMessage(message);
			}
		});
	}

	public static boolean nmg_worldtalk_removeWorldTalkListener() {
		Log.i(TAG, "nmg_worldtalk_removeWorldTalkListener");

		return WorldTalk.removeWorldTalkListener();
	}

	public static int nmg_worldtalk_execute(int identifier, String args) {
		Log.i(TAG, "nmg_worldtalk_execute");

		// A null args reads as an empty object. If args is not a JSON object, the exception is
		// logged and execute runs with an empty map. If parsing stops partway, keys read so far
		// are kept.
		Map<String, Object> params = new HashMap<>();

		try {
			JSONObject argsJson = new JSONObject(args != null ? args : "{}");
			Iterator<String> iterator = argsJson.keys();

			while (iterator.hasNext()) {
				String key = iterator.next();

				// talkMessage must be a JSON object and propertyList a JSON array; if not, the
				// inner catch drops just that key and the loop continues.
				if (key.equalsIgnoreCase("talkMessage")) {
					try {
						params.put(key, new Talk.TalkMessage(argsJson.getJSONObject(key)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (key.equalsIgnoreCase("propertyList")) {
					try {
						params.put(key, NMGTalkUtilsUnity.makePropertyList(argsJson.getJSONArray(key)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					params.put(key, argsJson.get(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The map is passed even when empty or partial, and WorldTalk's int result is returned
		// unchanged.
		return WorldTalk.execute(identifier, params);
	}
}
