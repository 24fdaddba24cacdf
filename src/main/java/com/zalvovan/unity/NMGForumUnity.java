/*
 * Static entry points for Unity that forward forum, guild, player and character requests to
 * ForumGuild and the forum web-view calls to ForumUIView and ForumWebView. Each request method
 * logs its arguments, turns any JSON text argument into a JSONObject wrapped in the matching
 * parameter type, and then calls the library. A handlerNum of zero passes a null listener; any
 * other value is captured by an anonymous listener that builds an NMGMessage with that number,
 * adds the reply's fields and hands it to NMGUnityPlayer.sendMessage. Two private helpers turn the
 * integer codes sent from Unity into library enums, and the class keeps no state besides its
 * constants.
 */
package com.zalvovan.unity;

import com.zalvovan.ForumArticleParameter;
import com.zalvovan.ForumCharacterParameter;
import com.zalvovan.ForumCommunityType;
import com.zalvovan.ForumGuild;
import com.zalvovan.ForumGuildParameter;
import com.zalvovan.ForumPlayerParameter;
import com.zalvovan.ForumUIView;
import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.forum.view.ForumWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and there are no instance fields, so callers reach every method through
 * the class without building an object.
 */
public class NMGForumUnity {

    public static final String VERSION = "1.4.1.4100.1";
    /**
     * Log tag shared by every method below, so each bridge call can be found in the log by this
     * name and its method name.
     */
    private static final String TAG = "NMGForumUnity";

    /**
     * Unity sends the community as an int, and getForumCommunityType turns it into the enum before
     * the call; the reply carries the news count and the isNews flag alongside the Result.
     */
    public static void nmg_forum_isNews(final int forumCommunityType, String characterId, final int handlerNum) {
        Log.i(TAG, "nmg_forum_isNews (forumCommunityType: " + forumCommunityType + ", characterId: " + characterId + ")");
        // A handlerNum of zero means the caller wants no reply, so a null listener is passed and
        // nothing is ever sent back; every request method in this class follows the same split.
        if (handlerNum == 0) {
            ForumGuild.isNews(getForumCommunityType(forumCommunityType), characterId, null);
        } else {
            ForumGuild.isNews(getForumCommunityType(forumCommunityType), characterId, new ForumGuild.IsNewsListener() {
                @Override
                public void onReceived(Result result, int count, boolean isNews) {
                    // The final handlerNum captured here is the only link between this
                    // asynchronous reply and the Unity request that caused it, so it must reach
                    // NMGMessage unchanged.
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("count", count);
                    message.put("isNews", isNews);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Expects forumArticleParameter to be the text of a JSON object; the reply reports the new
     * article's id and the bbsId as longs.
     */
    public static void nmg_forum_createGuildArticle(String guildId, String forumArticleParameter, final int handlerNum) {
        Log.i(TAG, "nmg_forum_createGuildArticle (guildId: " + guildId + ", forumArticleParameter: " + forumArticleParameter + ")");
        JSONObject forumArticleParams = null;
        try {
            forumArticleParams = new JSONObject(forumArticleParameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ForumArticleParameter articleParameter = new ForumArticleParameter(forumArticleParams);
        if (handlerNum == 0) {
            ForumGuild.createGuildArticle(guildId, articleParameter, null);
        } else {
            ForumGuild.createGuildArticle(guildId, articleParameter, new ForumGuild.CreateArticleListener() {
                @Override
                public void onReceived(Result result, long articleId, long bbsId) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("articleId", articleId);
                    message.put("bbsId", bbsId);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Registers a game player from JSON text; the reply holds only the Result, with no extra
     * fields.
     */
    public static void nmg_forum_createGamePlayer(String forumPlayerParameter, final int handlerNum) {
        Log.i(TAG, "nmg_forum_createGamePlayer (forumPlayerParameter: " + forumPlayerParameter + ")");
        JSONObject forumPlayerParams = null;
        try {
            forumPlayerParams = new JSONObject(forumPlayerParameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ForumPlayerParameter playerParameter = new ForumPlayerParameter(forumPlayerParams);
        if (handlerNum == 0) {
            ForumGuild.createGamePlayer(playerParameter, null);
        } else {
            ForumGuild.createGamePlayer(playerParameter, new ForumGuild.CreateGamePlayerListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Same parsing path as nmg_forum_createGamePlayer, but the ForumPlayerParameter goes to
     * updateGamePlayer, so both methods depend on the same JSON shape.
     */
    public static void nmg_forum_updateGamePlayer(String forumPlayerParameter, final int handlerNum) {
        Log.i(TAG, "nmg_forum_updateGamePlayer (forumPlayerParameter: " + forumPlayerParameter + ")");
        JSONObject forumPlayerParams = null;
        try {
            forumPlayerParams = new JSONObject(forumPlayerParameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ForumPlayerParameter playerParameter = new ForumPlayerParameter(forumPlayerParams);
        if (handlerNum == 0) {
            ForumGuild.updateGamePlayer(playerParameter, null);
        } else {
            ForumGuild.updateGamePlayer(playerParameter, new ForumGuild.UpdateGamePlayerListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Takes no input besides the handler; the reply puts the returned player, serialized through
     * toJSONObject, under the key "player", so Unity gets a nested JSON object rather than a
     * string.
     */
    public static void nmg_forum_requestGamePlayer(final int handlerNum) {
        Log.i(TAG, "nmg_forum_requestGamePlayer");
        if (handlerNum == 0) {
            ForumGuild.requestGamePlayer(null);
        } else {
            ForumGuild.requestGamePlayer(new ForumGuild.RequestGamePlayerListener() {
                @Override
                public void onReceived(Result result, ForumPlayerParameter player) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("player", player.toJSONObject());
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * guildMemberCount is passed to the library unchanged; only the character JSON is parsed here,
     * into the same ForumCharacterParameter type used by the game-character methods.
     */
    public static void nmg_forum_createGuildMember(String forumCharacterParameter, int guildMemberCount, final int handlerNum) {
        Log.i(TAG, "nmg_forum_createGuildMember (forumCharacterParameter: " + forumCharacterParameter + ", guildMemberCount: " + guildMemberCount + ")");
        JSONObject forumCharacterParams = null;
        try {
            forumCharacterParams = new JSONObject(forumCharacterParameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ForumCharacterParameter characterParameter = new ForumCharacterParameter(forumCharacterParams);
        if (handlerNum == 0) {
            ForumGuild.createGuildMember(characterParameter, guildMemberCount, null);
        } else {
            ForumGuild.createGuildMember(characterParameter, guildMemberCount, new ForumGuild.CreateGuildMemberListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Works on plain id strings, so no JSON parsing happens; the count is passed through as given,
     * and the reply holds only the Result.
     */
    public static void nmg_forum_withdrawGuildMember(String guildId, String characterId, int guildMemberCount, final int handlerNum) {
        Log.i(TAG, "nmg_forum_withdrawGuildMember (guildId: " + guildId + ", characterId: " + characterId + ", guildMemberCount: " + guildMemberCount + ")");
        if (handlerNum == 0) {
            ForumGuild.withdrawGuildMember(guildId, characterId, guildMemberCount, null);
        } else {
            ForumGuild.withdrawGuildMember(guildId, characterId, guildMemberCount, new ForumGuild.WithdrawUserListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * The reply adds the boolean isGuild, which tells Unity whether the guild id exists.
     */
    public static void nmg_forum_checkGuildExistence(String guildId, final int handlerNum) {
        Log.i(TAG, "nmg_forum_checkGuildExistence (guildId: " + guildId + ")");
        if (handlerNum == 0) {
            ForumGuild.checkGuildExistence(guildId, null);
        } else {
            ForumGuild.checkGuildExistence(guildId, new ForumGuild.CheckGuildExistenceListener() {
                @Override
                public void onReceived(Result result, boolean isGuild) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("isGuild", isGuild);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Parses guild JSON into a ForumGuildParameter; nmg_forum_updateGuild reads the same shape.
     */
    public static void nmg_forum_createGuild(String forumGuildParameter, final int handlerNum) {
        Log.i(TAG, "nmg_forum_createGuild (forumGuildParameter: " + forumGuildParameter + ")");
        JSONObject forumGuildParams = null;
        try {
            forumGuildParams = new JSONObject(forumGuildParameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ForumGuildParameter guildParameter = new ForumGuildParameter(forumGuildParams);
        if (handlerNum == 0) {
            ForumGuild.createGuild(guildParameter, null);
        } else {
            ForumGuild.createGuild(guildParameter, new ForumGuild.CreateGuildListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Same guild parsing as nmg_forum_createGuild, but the listener type here is
     * UpdateGuildInfoListener, and the reply holds only the Result.
     */
    public static void nmg_forum_updateGuild(String forumGuildParameter, final int handlerNum) {
        Log.i(TAG, "nmg_forum_updateGuild (forumGuildParameter: " + forumGuildParameter + ")");
        JSONObject forumGuildParams = null;
        try {
            forumGuildParams = new JSONObject(forumGuildParameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ForumGuildParameter guildParameter = new ForumGuildParameter(forumGuildParams);
        if (handlerNum == 0) {
            ForumGuild.updateGuild(guildParameter, null);
        } else {
            ForumGuild.updateGuild(guildParameter, new ForumGuild.UpdateGuildInfoListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Closes a guild identified by guildId together with the characterId of the caller's
     * character; both strings go through unchanged.
     */
    public static void nmg_forum_closeGuild(String guildId, String characterId, final int handlerNum) {
        Log.i(TAG, "nmg_forum_closeGuild (guildId: " + guildId + ", characterId: " + characterId + ")");
        if (handlerNum == 0) {
            ForumGuild.closeGuild(guildId, characterId, null);
        } else {
            ForumGuild.closeGuild(guildId, characterId, new ForumGuild.CloseGuildListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Builds the same ForumCharacterParameter as nmg_forum_createGuildMember, so a change to that
     * type's JSON keys affects both calls.
     */
    public static void nmg_forum_createGameCharacter(String forumCharacterParameter, final int handlerNum) {
        Log.i(TAG, "nmg_forum_createGameCharacter (forumCharacterParameter: " + forumCharacterParameter + ")");
        JSONObject forumCharacterParams = null;
        try {
            forumCharacterParams = new JSONObject(forumCharacterParameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ForumCharacterParameter characterParameter = new ForumCharacterParameter(forumCharacterParams);
        if (handlerNum == 0) {
            ForumGuild.createGameCharacter(characterParameter, null);
        } else {
            ForumGuild.createGameCharacter(characterParameter, new ForumGuild.CreateGameCharacterListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Mirrors nmg_forum_createGameCharacter, but the parsed character goes to updateGameCharacter.
     */
    public static void nmg_forum_updateGameCharacter(String forumCharacterParameter, final int handlerNum) {
        Log.i(TAG, "nmg_forum_updateGameCharacter (forumCharacterParameter: " + forumCharacterParameter + ")");
        JSONObject forumCharacterParams = null;
        try {
            forumCharacterParams = new JSONObject(forumCharacterParameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ForumCharacterParameter characterParameter = new ForumCharacterParameter(forumCharacterParams);
        if (handlerNum == 0) {
            ForumGuild.updateGameCharacter(characterParameter, null);
        } else {
            ForumGuild.updateGameCharacter(characterParameter, new ForumGuild.UpdateGameCharacterListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Only the character id is needed, so there is no JSON step; the reply holds only the Result.
     */
    public static void nmg_forum_deleteGameCharacter(String characterId, final int handlerNum) {
        Log.i(TAG, "nmg_forum_deleteGameCharacter (characterId: " + characterId + ")");
        if (handlerNum == 0) {
            ForumGuild.deleteGameCharacter(characterId, null);
        } else {
            ForumGuild.deleteGameCharacter(characterId, new ForumGuild.DeleteGameCharacterListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * The reply nests the returned character, serialized by toJSONObject, under the key
     * "character".
     */
    public static void nmg_forum_requestGameCharacter(String characterId, final int handlerNum) {
        Log.i(TAG, "nmg_forum_requestGameCharacter (characterId: " + characterId + ")");
        if (handlerNum == 0) {
            ForumGuild.requestGameCharacter(characterId, null);
        } else {
            ForumGuild.requestGameCharacter(characterId, new ForumGuild.RequestGameCharacterListener() {
                @Override
                public void onReceived(Result result, ForumCharacterParameter character) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("character", character.toJSONObject());
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * The reply carries the official cafe id as a string under "cafeId".
     */
    public static void nmg_forum_officialCafeId(final int handlerNum) {
        Log.i(TAG, "nmg_forum_officialCafeId");
        if (handlerNum == 0) {
            ForumGuild.officialCafeId(null);
        } else {
            ForumGuild.officialCafeId(new ForumGuild.OfficialCafeIdListener() {
                @Override
                public void onReceived(Result result, String cafeId) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("cafeId", cafeId);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Unlike the request methods, this listener can send several messages for one call, one per
     * lifecycle event, all with the same handlerNum; Unity tells them apart by uiviewState: 0
     * opened, 1 closed, 2 failed, 3 rewarded.
     */
    public static void nmg_forum_showForumWebView(final int handlerNum) {
        Log.i(TAG, "nmg_forum_showForumWebView");
        if (handlerNum == 0) {
            ForumUIView.showForumWebView(null);
        } else {
            ForumUIView.showForumWebView(new UIView.UIViewListener() {
                @Override
                public void onOpened() {
                    // UI events bring no Result, so the message is built from the handler number
                    // alone, and uiviewState is its only field.
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("uiviewState", 0);
                    NMGUnityPlayer.sendMessage(message);
                }

                @Override
                public void onClosed() {
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("uiviewState", 1);
                    NMGUnityPlayer.sendMessage(message);
                }

                @Override
                public void onFailed() {
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("uiviewState", 2);
                    NMGUnityPlayer.sendMessage(message);
                }

                @Override
                public void onRewarded() {
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("uiviewState", 3);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Same as nmg_forum_showForumWebView but opens the view for the given guild; the uiviewState
     * codes 0 to 3 must stay the same in both methods, since Unity reads both with one mapping.
     */
    public static void nmg_forum_showForumWebViewWithGuildId(String guildId, final int handlerNum) {
        Log.i(TAG, "nmg_forum_showForumWebViewWithGuildId (guildId: " + guildId + ")");
        if (handlerNum == 0) {
            ForumUIView.showForumWebView(guildId, null);
        } else {
            ForumUIView.showForumWebView(guildId, new UIView.UIViewListener() {
                @Override
                public void onOpened() {
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("uiviewState", 0);
                    NMGUnityPlayer.sendMessage(message);
                }

                @Override
                public void onClosed() {
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("uiviewState", 1);
                    NMGUnityPlayer.sendMessage(message);
                }

                @Override
                public void onFailed() {
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("uiviewState", 2);
                    NMGUnityPlayer.sendMessage(message);
                }

                @Override
                public void onRewarded() {
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("uiviewState", 3);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Maps the int sent from Unity to a community type: 0 gives OFFICIAL and 1 gives GUILD. Any
     * other value, such as 5, matches no case and keeps the OFFICIAL default.
     */
    private static ForumCommunityType getForumCommunityType(int forumCommunityType) {
        // Setting the default before the switch is what covers unknown codes, because the switch
        // has no default branch.
        ForumCommunityType forumCommunity = ForumCommunityType.OFFICIAL;
        switch (forumCommunityType) {
            case 0:
                forumCommunity = ForumCommunityType.OFFICIAL;
                break;
            case 1:
                forumCommunity = ForumCommunityType.GUILD;
                break;
        }
        return forumCommunity;
    }

    /**
     * Reads a JSON object of view options, falls back to the local defaults where reading stops,
     * builds a ForumViewConfiguration and applies it. Nothing is sent back to Unity.
     */
    public static void nmg_forum_setViewConfiguration(String forumViewConfiguration) {
        Log.i(TAG, "nmg_forum_setViewConfiguration  (configuration: " + forumViewConfiguration + ")");

        // These defaults are the values used for every option the JSON parsing below does not
        // reach.
        boolean useTitleBar = true;
        boolean useDetailTitleBar = true;
        String strokeColor = "#FFCC00";
        boolean useDim = false;
        boolean useControllerBar = false;
        ForumViewConfiguration.ControllerBarConfiguration controllerBarConfiguration = new ForumViewConfiguration.ControllerBarConfiguration();
        boolean useRotation = true;
        boolean useProgressBar = true;
        boolean useNotShowToday = false;
        boolean useLocalData = false;
        ForumViewConfiguration.ImmersiveMode useImmersiveSticky = ForumViewConfiguration.ImmersiveMode.NONE;

        // The org.json getters throw JSONException on a missing key or a wrong type, so parsing
        // stops at the first bad key. For example, if "useDim" is missing, useTitleBar,
        // useDetailTitleBar and strokeColor take the JSON values, and everything from useDim on
        // keeps its default.
        try {
            JSONObject config = new JSONObject(forumViewConfiguration);
            useTitleBar = config.getBoolean("useTitleBar");
            useDetailTitleBar = config.getBoolean("useDetailTitleBar");
            strokeColor = config.getString("strokeColor");
            useDim = config.getBoolean("useDim");
            useControllerBar = config.getBoolean("useControllerBar");
            // The nested object must also be complete. The five flags are set on
            // controllerBarConfiguration one by one, so if a flag is missing, the ones before it
            // stay applied and the rest keep whatever the no-argument constructor set.
            JSONObject jsonControllerConfig = config.getJSONObject("controllerBarConfiguration");
            controllerBarConfiguration.setUseBack(jsonControllerConfig.getBoolean("useBack"));
            controllerBarConfiguration.setUseForward(jsonControllerConfig.getBoolean("useForward"));
            controllerBarConfiguration.setUseRefresh(jsonControllerConfig.getBoolean("useRefresh"));
            controllerBarConfiguration.setUseBrowser(jsonControllerConfig.getBoolean("useBrowser"));
            controllerBarConfiguration.setUseShare(jsonControllerConfig.getBoolean("useShare"));
            useRotation = config.getBoolean("useRotation");
            useProgressBar = config.getBoolean("useProgressBar");
            useNotShowToday = config.getBoolean("useNotShowToday");
            useLocalData = config.getBoolean("useLocalData");
            // The immersive mode arrives as an int and goes through getImmersiveMode, so an
            // unknown number becomes NONE instead of failing.
            useImmersiveSticky = getImmersiveMode(config.getInt("useImmersiveSticky"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every option is passed to the builder, whether it came from the JSON or from a default,
        // so a partly parsed input still yields a full configuration.
        ForumViewConfiguration configuration =
                new ForumViewConfiguration.Builder()
                        .setUseTitleBar(useTitleBar)
                        .setUseDetailTitleBar(useDetailTitleBar)
                        .setStrokeColor(strokeColor)
                        .setUseDim(useDim)
                        .setUseControllerBar(useControllerBar)
                        .setControllerBarConfiguration(controllerBarConfiguration)
                        .setUseRotation(useRotation)
                        .setUseProgressBar(useProgressBar)
                        .setUseNotShowToday(useNotShowToday)
                        .setUseLocalData(useLocalData)
                        .setUseImmersiveSticky(useImmersiveSticky)
                        .build();
        // The built configuration is handed to ForumUIView; the parsed values are not kept
        // anywhere in this class.
        ForumUIView.setViewConfiguration(configuration);
    }

    /**
     * A builder with no setters called gives the library's own defaults, which are serialized to
     * JSON text for Unity. The local fallbacks written in nmg_forum_setViewConfiguration play no
     * part here.
     */
    public static String nmg_forum_getDefaultValue() {
        ForumViewConfiguration defaultConfiguration =
                new ForumViewConfiguration.Builder()
                        .build();

        String viewConfiguration = defaultConfiguration.toJSONObject().toString();

        Log.i(TAG, "nmg_forum_getDefaultValue  (configuration: " + viewConfiguration + ")");
        return viewConfiguration;
    }

    /**
     * Orientation is set directly on the ForumWebView singleton, not through
     * ForumViewConfiguration, so nmg_forum_setViewConfiguration does not change it.
     */
    public static void nmg_forum_setUseOrientation(boolean useOrientation) {
        Log.i(TAG, "nmg_forum_setUseOrientation  (useOrientation: " + useOrientation + ")");
        ForumWebView.getInstance().setUseOrientation(useOrientation);
    }

    /**
     * Maps Unity's int to the immersive mode: 0 gives NONE, 1 gives USE and 2 gives NOT_USE.
     * Anything else, such as -1 or 3, keeps the NONE default.
     */
    private static ForumViewConfiguration.ImmersiveMode getImmersiveMode(int immersiveModeType) {
        ForumViewConfiguration.ImmersiveMode immersiveMode = ForumViewConfiguration.ImmersiveMode.NONE;
        switch (immersiveModeType) {
            case 0: immersiveMode = ForumViewConfiguration.ImmersiveMode.NONE; break;
            case 1: immersiveMode = ForumViewConfiguration.ImmersiveMode.USE; break;
            case 2: immersiveMode = ForumViewConfiguration.ImmersiveMode.NOT_USE; break;
        }
        return immersiveMode;
    }

}
