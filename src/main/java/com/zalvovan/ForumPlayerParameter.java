package com.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game player as the forum knows it. A null json (Unity sent text that is not JSON) gives empty
 * values, which ForumGuild rejects before any request.
 */
public class ForumPlayerParameter {
    private String nickname;
    private String profileImageUrl;

    public ForumPlayerParameter(JSONObject json) {
        this.nickname = "";
        this.profileImageUrl = "";

        if (json != null) {
            nickname = json.optString("nickname");
            profileImageUrl = json.optString("profileImageUrl");
        }
    }

    public String getNickname() {
        return nickname;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nickname", nickname);
            jsonObject.put("profileImageUrl", profileImageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
