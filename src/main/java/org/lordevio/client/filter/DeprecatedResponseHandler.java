/*
 * Client response filter that logs a warning with the request URI whenever the response carries an
 * X-Deprecated-Call header, which DeprecatedRequestHandler adds on the server; only the header's
 * presence is checked, not its value.
 */
package org.lordevio.client.filter;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeprecatedResponseHandler implements ClientResponseFilter {

  Logger logger = LoggerFactory.getLogger(DeprecatedResponseHandler.class);

  @Override
  public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
    if (responseContext.getHeaderString("X-Deprecated-Call")!=null) {
      logger.warn("You are making a call to a deprecated endpoint: " + requestContext.getUri().toASCIIString());
    }
  }
}
