/*
 * Reads one guild's forum data from a JSON object and writes it back under the same five keys, so
 * a parameter built from toJSONObject's output holds the same values.
 */
package com.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A guild and its forum: masterCharacterId is the character that creates (and may update or close)
 * it. A null json gives empty values and a member count of 0.
 */
public class ForumGuildParameter {
    private String guildId;
    private String guildName;
    private String introduction;
    private String masterCharacterId;
    private int guildMemberCount;

    /**
     * Every field gets its empty value first, so none is ever null: a null json keeps them, and
     * optString and optInt fill "" and 0 for any key the json lacks.
     */
    public ForumGuildParameter(JSONObject json) {
        this.guildId = "";
        this.guildName = "";
        this.introduction = "";
        this.masterCharacterId = "";
        this.guildMemberCount = 0;

        if (json != null) {
            guildId = json.optString("guildId");
            guildName = json.optString("guildName");
            introduction = json.optString("introduction");
            masterCharacterId = json.optString("masterCharacterId");
            // optInt also gives 0 for a value it cannot read as a number.
            guildMemberCount = json.optInt("guildMemberCount");
        }
    }

    public String getGuildId() {
        return guildId;
    }

    public String getMasterCharacterId() {
        return masterCharacterId;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("guildId", guildId);
            jsonObject.put("guildName", guildName);
            jsonObject.put("introduction", introduction);
            jsonObject.put("masterCharacterId", masterCharacterId);
            jsonObject.put("guildMemberCount", guildMemberCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
