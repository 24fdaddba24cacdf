/*
 * Carries the author character ID, title and content of a board article, read from JSON with
 * optString so absent keys become empty strings, and written back under the same three keys by
 * toJSONObject for a request body.
 */
package com.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article a character writes on its guild's board. A null json gives empty values.
 */
public class ForumArticleParameter {
    private String characterId;
    private String title;
    private String content;

    public ForumArticleParameter(JSONObject json) {
        this.characterId = "";
        this.title = "";
        this.content = "";

        if (json != null) {
            // An absent key gives an empty string here, which ForumGuild's require then reports as
            // an empty characterId or title.
            characterId = json.optString("characterId");
            title = json.optString("title");
            content = json.optString("content");
        }
    }

    public String getCharacterId() {
        return characterId;
    }

    public String getTitle() {
        return title;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("characterId", characterId);
            jsonObject.put("title", title);
            jsonObject.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
