/*
 * Checked exception that carries an IAPResult; all four constructors funnel into the one that
 * stores the result and takes the exception message from r.getMessage().
 */
package com.soltaren.store.iap.model;

public class IAPException extends Exception {
  IAPResult mResult;

  public IAPException(IAPResult r) {
    this(r, null);
  }

  public IAPException(int response, String message) {
    this (new IAPResult(response, message));
  }

  public IAPException(IAPResult r, Exception cause) {
    super(r.getMessage(), cause);
    mResult = r;
  }

  public IAPException(int response, String message, Exception cause) {
    this (new IAPResult(response, message), cause);
  }

  public IAPResult getResult() {
    return mResult;
  }
}
