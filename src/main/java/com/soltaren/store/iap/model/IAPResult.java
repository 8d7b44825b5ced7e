package com.soltaren.store.iap.model;

import com.soltaren.store.iap.IAPManager;

/**
 * The outcome of an IAPManager operation: a response code and a message. Without a message, the
 * code's description stands for it.
 */
public class IAPResult {
  private int response;
  private String message;

  public IAPResult(int response, String message) {
    this.response = response;
    this.message = message == null ? IAPManager.getResponseDesc(response) : message;
  }

  public int getResponse() {
    return this.response;
  }

  public String getMessage() {
    return this.message;
  }

  public boolean isSuccess() {
    return this.response == IAPManager.IAPMANAGER_RESULT_OK;
  }
}
