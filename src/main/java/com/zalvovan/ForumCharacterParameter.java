package com.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game character of the signed-in player. guildId is the guild it joins (createGuildMember) and
 * is "" when it belongs to none. A null json gives empty values and level 0.
 */
public class ForumCharacterParameter {
    private String characterId;
    private String nickname;
    private String guildId;
    private int level;

    public ForumCharacterParameter(JSONObject json) {
        this.characterId = "";
        this.nickname = "";
        this.guildId = "";
        this.level = 0;

        if (json != null) {
            characterId = json.optString("characterId");
            nickname = json.optString("nickname");
            guildId = json.optString("guildId");
            level = json.optInt("level");
        }
    }

    public String getCharacterId() {
        return characterId;
    }

    public String getGuildId() {
        return guildId;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("characterId", characterId);
            jsonObject.put("nickname", nickname);
            jsonObject.put("guildId", guildId);
            jsonObject.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
