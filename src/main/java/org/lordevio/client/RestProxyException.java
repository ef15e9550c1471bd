/*
 * Unchecked error thrown by RestProxy when no media type is declared.
 */
package org.lordevio.client;

public class RestProxyException extends RuntimeException {

  public RestProxyException(String message) {
    super(message);
  }
}
