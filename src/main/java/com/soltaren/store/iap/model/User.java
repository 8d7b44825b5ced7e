/*
 * User identity read from and written to a JSON object with userId and username; fromJSONObject
 * requires both keys and throws JSONException if either is missing, and toJSONObject writes the
 * same two keys back.
 */
package com.soltaren.store.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
  private String userId;
  private String username;

  public String getUsername() {
    return this.username;
  }

  public String getUserId() {
    return this.userId;
  }

  public static User fromJSONObject(JSONObject json) throws JSONException {
    User o = new User();

    o.userId = json.getString("userId");
    o.username = json.getString("username");

    return o;
  }

  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("userId", userId);
      json.put("username", username);
      return json;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
