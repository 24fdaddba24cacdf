/*
 * Bridges the Talk API to a Unity caller in both directions. nmg_talk_setTalkListener registers a
 * listener that turns each Talk callback dictionary into JSON and sends it through NMGUnityPlayer,
 * tagged with the caller's handler number. nmg_talk_execute parses a JSON parameter string into a
 * typed map and passes it to Talk.execute. In both directions known keys are matched ignoring case
 * and converted with NMGTalkUtilsUnity, while any other key's value is copied as it is. When one
 * key fails to convert, the error is printed and only that key is dropped, so the rest of the
 * message or request still goes through.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGTalkUnity {

    private static final String TAG = NMGTalkUnity.class.getSimpleName();

    /**
     * Registers a Talk listener that forwards every callback to the Unity handler given by
     * handlerNum. A value of 0 is only logged as a warning: Talk is not called, so any listener
     * already set stays in place.
     */
    public static void nmg_talk_setTalkListener(final int handlerNum) {
        Log.i(TAG, "nmg_talk_setTalkListener " + handlerNum);

        if (handlerNum == 0) {
            Log.w(TAG, "handlerNum is \'0\'");
            return;
        }

        // handlerNum is captured by the anonymous listener, so every callback's message goes to
        // the handler number given at registration until another listener replaces this one.
        Talk.setTalkListener(new Talk.TalkListener() {

            @Override
            public void onReceived(int responseType, Map<String, Object> dictionary) {
                // Each callback builds a new message holding responseType plus a
                // responseDictionary object that carries the JSON form of each entry in
                // dictionary.
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("responseType", responseType);

                JSONObject jsonDictionary = new JSONObject();
                Object object;

                // Keys are matched ignoring case, so TalkRoom and talkRoom take the same branch,
                // but the JSON key keeps the spelling from the dictionary.
                for (String key : dictionary.keySet()) {
                    object = dictionary.get(key);

                    // The outer catch handles a JSONException from put, and the inner catches
                    // handle a value whose runtime type does not fit its key. Either way only that
                    // entry is skipped and the loop goes on with the next key.
                    try {
                        if (key.equalsIgnoreCase("result")) {
                            try {
                                jsonDictionary.put(key, NMGTalkUtilsUnity.makeResult((Result) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("talkRoom")) {
                            try {
                                jsonDictionary.put(key, ((Talk.TalkRoom) object).toJSONObject());
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("failedTalkUserList")) {
                            try {
                                // The List cast is unchecked, so only the outer List type is
                                // tested here. A wrong element type throws ClassCastException
                                // inside the converter's loop, and this same catch handles it.
                                jsonDictionary.put(key, NMGTalkUtilsUnity.makeFailedTalkUserList((List<Talk.FailedTalkUser>) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("talkRoomID")) {
                            try {
                                jsonDictionary.put(key, ((Talk.TalkRoomID) object).toJSONObject());
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("talkMessage")) {
                            try {
                                jsonDictionary.put(key, ((Talk.TalkMessage) object).toJSONObject());
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("talkRoomIDList")) {
                            try {
                                jsonDictionary.put(key, NMGTalkUtilsUnity.makeTalkRoomIDList((List<Talk.TalkRoomID>) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("talkRoomList")) {
                            try {
                                jsonDictionary.put(key, NMGTalkUtilsUnity.makeTalkRoomList((List<Talk.TalkRoom>) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("talkMessageList")) {
                            try {
                                jsonDictionary.put(key, NMGTalkUtilsUnity.makeTalkMessageList((List<Talk.TalkMessage>) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("talkUserList")) {
                            try {
                                jsonDictionary.put(key, NMGTalkUtilsUnity.makeTalkUserList((List<Talk.TalkUser>) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("propertyList")) {
                            try {
                                jsonDictionary.put(key, NMGTalkUtilsUnity.makePropertyList((List<TCPSession.Property>) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("talkUser")) {
                            try {
                                jsonDictionary.put(key, ((Talk.TalkUser) object).toJSONObject());
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("failedTalkRoomIDList")) {
                            try {
                                jsonDictionary.put(key, NMGTalkUtilsUnity.makeFailedTalkRoomIDList((List<Talk.FailedTalkRoomID>) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else if (key.equalsIgnoreCase("requestParams")) {
                            try {
                                // Delegates to makeRequestParams, which converts a propertyList
                                // entry and recursively turns maps, iterables and TalkData values
                                // into JSON.
                                jsonDictionary.put(key, NMGTalkUtilsUnity.makeRequestParams((Map<String, Object>) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Any other value is put unchanged. A null value leaves the key out,
                            // because JSONObject.put with null removes the key, and a NaN or
                            // infinite Double makes put throw, so the key is dropped.
                            jsonDictionary.put(key, object);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The message is sent only after every key has been handled, so each callback
                // produces exactly one sendMessage call.
                message.put("responseDictionary", jsonDictionary);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * Returns the result of Talk.removeTalkListener unchanged; it does not check whether a
     * listener was set through this class.
     */
    public static boolean nmg_talk_removeTalkListener() {
        Log.i(TAG, "nmg_talk_removeTalkListener");
        return Talk.removeTalkListener();
    }

    public static String nmg_talk_getISO2LanguageCode() {
        Log.i(TAG, "nmg_talk_getISO2LanguageCode");
        return Talk.getISO2LanguageCode();
    }

    /**
     * Parses params as a JSON object, turns known keys into Talk model objects or lists, and
     * returns whatever Talk.execute returns for type and that map. A key whose value has the wrong
     * JSON shape is left out, so Talk.execute can receive a partial map: for example
     * {"talkRoomID":5,"text":"hi"} yields a map holding only text, because getJSONObject throws on
     * 5.
     */
    public static int nmg_talk_execute(int type, String params) {
        Log.i(TAG, "nmg_talk_execute");
        Map<String, Object> dictionary = new HashMap<String, Object>();

        try {
            // A null params string reads as an empty object; a malformed one throws JSONException
            // here, caught below, so Talk.execute gets an empty map.
            JSONObject jsonObj = new JSONObject(params != null ? params : "{}");
            Iterator<String> itr = jsonObj.keys();
            String key;

            while (itr.hasNext()) {
                key = itr.next();

                // The match ignores case, but the map key keeps the caller's spelling, so
                // Talk.execute receives TalkRoom if that is what was sent.
                if (key.equalsIgnoreCase("talkRoom")) {
                    try {
                        dictionary.put(key, new Talk.TalkRoom(jsonObj.getJSONObject(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (key.equalsIgnoreCase("talkUserList")) {
                    try {
                        dictionary.put(key, NMGTalkUtilsUnity.makeTalkUserList(jsonObj.getJSONArray(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (key.equalsIgnoreCase("talkRoomID")) {
                    try {
                        dictionary.put(key, new Talk.TalkRoomID(jsonObj.getJSONObject(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (key.equalsIgnoreCase("talkMessage")) {
                    try {
                        dictionary.put(key, new Talk.TalkMessage(jsonObj.getJSONObject(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (key.equalsIgnoreCase("talkRoomIDList")) {
                    try {
                        dictionary.put(key, NMGTalkUtilsUnity.makeTalkRoomIDList(jsonObj.getJSONArray(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (key.equalsIgnoreCase("talkUser")) {
                    try {
                        dictionary.put(key, new Talk.TalkUser(jsonObj.getJSONObject(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (key.equalsIgnoreCase("lastReadMessageIndex")) {
                    try {
                        // lastReadMessageIndex and index are read with getLong, so they arrive as
                        // Long even when a small number would otherwise come back from get as
                        // Integer. A numeric string such as "12" is also coerced to 12L.
                        dictionary.put(key, jsonObj.getLong(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (key.equalsIgnoreCase("index")) {
                    try {
                        dictionary.put(key, jsonObj.getLong(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Other values go in as the JSON library's parsed types, such as String,
                    // Integer, Long, Double, Boolean, JSONObject or JSONArray, not as Java maps or
                    // lists.
                    dictionary.put(key, jsonObj.get(key));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Talk.execute is reached on every path, and its return value is passed back unchanged.
        return Talk.execute(type, dictionary);
    }
}
