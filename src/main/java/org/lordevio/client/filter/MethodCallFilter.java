/*
 * Client request filter that copies the name of the invoked interface method, stored by RestProxy
 * as a request property, into an X-Method-Call header; a request without that property passes
 * unchanged.
 */
package org.lordevio.client.filter;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

import org.lordevio.client.RestProxy;

public class MethodCallFilter implements ClientRequestFilter {

  @Override
  public void filter(ClientRequestContext requestContext) throws IOException {

    Object mObject = requestContext.getProperty(RestProxy.X_METHOD_CALL);
    if(mObject instanceof Method)
      requestContext.getHeaders().add(RestProxy.X_METHOD_CALL, ((Method) mObject).getName());
  }

}
