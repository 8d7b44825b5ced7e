package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Play services' client, a sign-in service whose package the registries don't serve.
 * connect() leaves it connected until disconnect().
 */
public class GoogleApiClient {
  private boolean connected;

  public void connect() {
    connected = true;
  }

  public void disconnect() {
    connected = false;
  }

  public boolean isConnected() {
    return connected;
  }

  public static class Builder {
    public Builder(Context context) {
    }

    public Builder addApi(String api) {
      return this;
    }

    public Builder addScope(String scope) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient();
    }
  }
}
