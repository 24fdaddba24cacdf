/*
 * Converts between the SDK's Talk, ChannelTalk, TCPSession, TalkConfiguration and TalkAppSupport
 * objects and org.json values for the Unity bridge classes. Many methods come as overload pairs
 * with the same name. The overloads that take a List or Map build a JSONArray or JSONObject by
 * calling each element's toJSONObject, and those that take a JSONArray or JSONObject rebuild typed
 * lists and maps through the model constructors. Apart from makeResult, each converter returns
 * null for null input. In the JSON-reading overloads an element that fails to parse is printed and
 * skipped, so the result can be shorter than the input. toJSON and makeRequestParams handle
 * untyped nested values by recursing through maps and iterables.
 */
package com.zalvovan.unity;

import com.zalvovan.ChannelTalk;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.talk.TalkData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMGTalkUtilsUnity {

    public static final String RESPONSE_TYPE = "ResponseType";

    /**
     * Flattens a Result into the domain, code, detailCode and message fields; result must be
     * non-null. A null domain or message simply leaves that field out, because JSONObject.put with
     * null removes the key.
     */
    public static JSONObject makeResult(Result result) {
        JSONObject jsonDictionary = new JSONObject();

        try {
            jsonDictionary.put("domain", result.getDomain());
            jsonDictionary.put("code", result.getCode());
            jsonDictionary.put("detailCode", result.getDetailCode());
            jsonDictionary.put("message", result.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonDictionary;
    }

    /**
     * Copies the strings into a JSONArray in list order.
     */
    public static JSONArray makeSessionIDList(List<String> sessionIDList) {
        if (sessionIDList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (String sessionID : sessionIDList) {
            jsonArray.put(sessionID);
        }

        return jsonArray;
    }

    /**
     * Keeps list order. Elements must be non-null, since toJSONObject is called on each one and
     * nothing here catches a failure.
     */
    public static JSONArray makeTalkRoomIDList(List<Talk.TalkRoomID> talkRoomIDList) {
        if (talkRoomIDList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (Talk.TalkRoomID talkRoomID : talkRoomIDList) {
            jsonArray.put(talkRoomID.toJSONObject());
        }

        return jsonArray;
    }

    public static JSONArray makeTalkRoomList(List<Talk.TalkRoom> talkRoomList) {
        if (talkRoomList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (Talk.TalkRoom talkRoom: talkRoomList) {
            jsonArray.put(talkRoom.toJSONObject());
        }

        return jsonArray;
    }

    public static JSONArray makeTalkMessageList(List<Talk.TalkMessage> talkMessageList) {
        if (talkMessageList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (Talk.TalkMessage talkMessage : talkMessageList) {
            jsonArray.put(talkMessage.toJSONObject());
        }

        return jsonArray;
    }

    /**
     * Reading counterpart of makeTalkUserList(List). Each array element must be a JSON object, and
     * an element that is not one, or that makes the TalkUser constructor throw JSONException, is
     * skipped. For example [{...}, 3, {...}] gives a two-element list.
     */
    public static List<Talk.TalkUser> makeTalkUserList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<Talk.TalkUser> talkUserList = new ArrayList<>();

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                talkUserList.add(new Talk.TalkUser(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return talkUserList;
    }

    /**
     * The overload is chosen by the static argument type: a List goes to JSON and a JSONArray
     * comes back as a List. A literal null argument would be ambiguous between the two.
     */
    public static JSONArray makeTalkUserList(List<Talk.TalkUser> talkUserList) {
        if (talkUserList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (Talk.TalkUser talkUser : talkUserList) {
            jsonArray.put(talkUser.toJSONObject());
        }

        return jsonArray;
    }

    public static JSONArray makeFailedTalkUserList(List<Talk.FailedTalkUser> failedTalkUserList) {
        if (failedTalkUserList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (Talk.FailedTalkUser failedTalkUser : failedTalkUserList) {
            jsonArray.put(failedTalkUser.toJSONObject());
        }

        return jsonArray;
    }

    public static JSONArray makeChannelTalkRoomIDList(List<ChannelTalk.ChannelTalkRoomID> channelTalkRoomIDList) {
        if (channelTalkRoomIDList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (ChannelTalk.ChannelTalkRoomID channelTalkRoomID : channelTalkRoomIDList) {
            jsonArray.put(channelTalkRoomID.toJSONObject());
        }

        return jsonArray;
    }

    public static JSONArray makePropertyList(List<TCPSession.Property> propertyList) {
        if (propertyList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (TCPSession.Property property : propertyList) {
            jsonArray.put(property.toJSONObject());
        }

        return jsonArray;
    }

    /**
     * Same skip-on-error reading as makeTalkUserList(JSONArray), with TCPSession.Property built
     * from each object.
     */
    public static List<TCPSession.Property> makePropertyList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<TCPSession.Property> propertyList = new ArrayList<>();

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                propertyList.add(new TCPSession.Property(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return propertyList;
    }

    /**
     * Reads PolicyNumber, Sec and Count from each object with optInt, so a missing or non-numeric
     * field becomes 0 and does not drop the policy. For example {"PolicyNumber":2,"Count":5}
     * yields SpamPolicy(2, 0, 5). Only an element that getJSONObject rejects is skipped.
     */
    public static List<TalkConfiguration.SpamPolicy> makeSpamPolicyList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<TalkConfiguration.SpamPolicy> spamPolicyList = new ArrayList<>();

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject != null) {
                    int policyNumber = jsonObject.optInt("PolicyNumber");
                    int sec = jsonObject.optInt("Sec");
                    int count = jsonObject.optInt("Count");

                    spamPolicyList.add(new TalkConfiguration.SpamPolicy(policyNumber, sec, count));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return spamPolicyList;
    }

    public static JSONArray makeSpamPolicyList(List<TalkConfiguration.SpamPolicy> spamPolicyList) {
        if (spamPolicyList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (TalkConfiguration.SpamPolicy spamPolicy : spamPolicyList) {
            jsonArray.put(spamPolicy.toJSONObject());
        }

        return jsonArray;
    }

    public static JSONArray makePolicyNumberList(List<Integer> policyNumberList) {
        if (policyNumberList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (Integer policyNumber : policyNumberList) {
            jsonArray.put(policyNumber);
        }

        return jsonArray;
    }

    /**
     * getInt coerces numeric values, so 3.7 becomes 3 and "5" becomes 5; an element it cannot read
     * as a number is skipped.
     */
    public static List<Integer> makePolicyNumberList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<Integer> policyNumberList = new ArrayList<>();

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                policyNumberList.add(jsonArray.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return policyNumberList;
    }

    /**
     * Each value is read with getInt, so a non-numeric value leaves its key out and a fractional
     * one is truncated. For example {"a":1,"b":"x","c":2.9} gives {a=1, c=2}.
     */
    public static Map<String, Integer> makeRoomTagMapOfChannelTalk(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        Map<String, Integer> roomTagMapOfChannelTalk = new HashMap<>();

        String key;
        int value;

        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
            key = iter.next();

            try {
                value = jsonObject.getInt(key);

                roomTagMapOfChannelTalk.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return roomTagMapOfChannelTalk;
    }

    /**
     * Values must be non-null: intValue on a null throws NullPointerException, which the
     * JSONException catch does not handle.
     */
    public static JSONObject makeRoomTagMapOfChannelTalk(Map<String, Integer> roomTagMapOfChannelTalk) {
        if (roomTagMapOfChannelTalk == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        for (String key : roomTagMapOfChannelTalk.keySet()) {
            try {
                jsonObject.put(key, roomTagMapOfChannelTalk.get(key).intValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * Same rule as makeRoomTagMapOfChannelTalk(Map): string keys are kept and values must be
     * non-null Integers.
     */
    public static JSONObject makeRoomTagMapOfTalk(Map<String, Integer> roomTagMapOfTalk) {
        if (roomTagMapOfTalk == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        for (String key : roomTagMapOfTalk.keySet()) {
            try {
                jsonObject.put(key, roomTagMapOfTalk.get(key).intValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * JSON object keys are strings, so each Integer key is written with String.valueOf: {3=10}
     * becomes {"3":10}. makeRoomTypeMapOfTalk(JSONObject) reverses this.
     */
    public static JSONObject makeRoomTypeMapOfTalk(Map<Integer, Integer> roomTypeMapOfTalk) {
        if (roomTypeMapOfTalk == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        for (Integer key : roomTypeMapOfTalk.keySet()) {
            try {
                jsonObject.put(String.valueOf(key), roomTypeMapOfTalk.get(key).intValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * Reads every value with getInt; a non-numeric value leaves its key out.
     */
    public static Map<String, Integer> makeRoomTagMapOfTalk(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        Map<String, Integer> roomTagMapOfTalk = new HashMap<>();

        String key;
        int value;

        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
            key = iter.next();

            try {
                value = jsonObject.getInt(key);

                roomTagMapOfTalk.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return roomTagMapOfTalk;
    }

    /**
     * Reverses makeRoomTypeMapOfTalk(Map) by parsing each key back to an int and reading each
     * value with getInt. A non-numeric key is skipped by the NumberFormatException catch before
     * its value is read, and a numeric key with a non-numeric value is skipped by the
     * JSONException catch. For example {"3":10,"a":1,"4":"x"} gives {3=10}.
     */
    public static Map<Integer, Integer> makeRoomTypeMapOfTalk(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        Map<Integer, Integer> roomTypeMapOfTalk = new HashMap<>();

        String strKey;
        int key;
        int value;

        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
            strKey = iter.next();

            try {
                key = Integer.valueOf(strKey);

                try {
                    value = jsonObject.getInt(strKey);

                    roomTypeMapOfTalk.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return roomTypeMapOfTalk;
    }

    /**
     * Elements that getString rejects are skipped, and the others keep their array order.
     */
    public static List<String> makeTalkTypeList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<String> talkTypeList = new ArrayList<>();

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                talkTypeList.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return talkTypeList;
    }

    public static List<String> makeChannelTalkRoomTagList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<String> channelTalkRoomTagList = new ArrayList<>();

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                channelTalkRoomTagList.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return channelTalkRoomTagList;
    }

    public static List<String> makeTalkRoomTagList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<String> roomTagList = new ArrayList<>();

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                roomTagList.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return roomTagList;
    }

    /**
     * Same coercion as makePolicyNumberList(JSONArray): numeric elements become ints, truncated if
     * fractional, and the rest are skipped.
     */
    public static List<Integer> makeTalkRoomTypeList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<Integer> roomTypeList = new ArrayList<>();

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                roomTypeList.add(jsonArray.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return roomTypeList;
    }

    /**
     * Reading counterpart of makeTalkRoomIDList(List): an element that is not a JSON object, or
     * that the TalkRoomID constructor rejects with JSONException, is skipped.
     */
    public static List<Talk.TalkRoomID> makeTalkRoomIDList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        List<Talk.TalkRoomID> talkRoomIDList = new ArrayList<>();

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                talkRoomIDList.add(new Talk.TalkRoomID(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return talkRoomIDList;
    }


    public static JSONArray makeBlockHistoryList(List<TalkConfiguration.BlockHistory> blockHistoryList) {
        if (blockHistoryList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (TalkConfiguration.BlockHistory history : blockHistoryList) {
            jsonArray.put(history.toJSONObject());
        }

        return jsonArray;
    }

    public static JSONArray makeSimpleTalkRoomList(List<TalkAppSupport.SimpleTalkRoom> simpleTalkRoomList) {
        if (simpleTalkRoomList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (TalkAppSupport.SimpleTalkRoom simpleTalkRoom : simpleTalkRoomList) {
            jsonArray.put(simpleTalkRoom.toJSONObject());
        }

        return jsonArray;
    }

    public static JSONArray makeFailedTalkRoomIDList(List<Talk.FailedTalkRoomID> failedTalkRoomIDList) {
        if (failedTalkRoomIDList == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (Talk.FailedTalkRoomID failedTalkRoomID : failedTalkRoomIDList) {
            jsonArray.put(failedTalkRoomID.toJSONObject());
        }

        return jsonArray;
    }

    /**
     * Used by the Talk listener for its requestParams entry. propertyList is converted as a list
     * of TCPSession.Property, and every other value goes through toJSON. A propertyList of the
     * wrong type is caught as ClassCastException and left out, while the other branch has no cast
     * to fail because toJSON accepts any object.
     */
    public static JSONObject makeRequestParams(Map<String, Object> requestParams) {
        if (requestParams == null) {
            return null;
        }

        JSONObject jsonDictionary = new JSONObject();
        Object requestParam;

        for (String key : requestParams.keySet()) {
            // Matched ignoring case, like the listener's own keys, so PropertyList also takes this
            // branch.
            if (key.equalsIgnoreCase("propertyList")) {
                requestParam = requestParams.get(key);

                try {
                    jsonDictionary.put(key, NMGTalkUtilsUnity.makePropertyList((List<TCPSession.Property>) requestParam));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    jsonDictionary.put(key, NMGTalkUtilsUnity.toJSON(requestParams.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonDictionary;
    }


    /**
     * Recursively turns a Map into a JSONObject, an Iterable into a JSONArray and a TalkData into
     * its toJSONObject; anything else, including null, strings and numbers, is returned unchanged.
     * Map is tested first, so an object that is both a Map and TalkData is converted as a Map. For
     * example {a=[1, {b=2}]} becomes {"a":[1,{"b":2}]}.
     */
    public static Object toJSON(Object object) {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                try {
                    // key.toString() turns non-string keys into text, so the Integer 3 becomes
                    // "3". A JSONException from put drops only that entry.
                    json.put(key.toString(), toJSON(map.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object subObject : ((Iterable) object)) {
                json.put(toJSON(subObject));
            }
            return json;
        } else if (object instanceof TalkData) {
            return ((TalkData) object).toJSONObject();
        } else {
            return object;
        }
    }
}
