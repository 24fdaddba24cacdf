package com.zalvovan.talk;

import org.json.JSONObject;

/**
 * A talk value that travels as JSON: the Unity bridges and the talk session write it with
 * toJSONObject, and each implementation reads the same keys back in its JSON constructor.
 */
public interface TalkData {
    JSONObject toJSONObject();
}
