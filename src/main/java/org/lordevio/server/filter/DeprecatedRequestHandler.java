/*
 * Server response filter that marks responses to deprecated interface methods. The constructor
 * collects the interface's public methods that carry @Deprecated, and filter adds
 * X-Deprecated-Call: true when the request's X-Method-Call header names one of them.
 */
package org.lordevio.server.filter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class DeprecatedRequestHandler implements ContainerResponseFilter {

  static Logger logger = LoggerFactory.getLogger(DeprecatedRequestHandler.class);
  final Class api;
  final String baseUrl;
  final List<Method> methods;

  public DeprecatedRequestHandler(Class api) {
    this.api = api;
    // The interface must carry @Path, since its value is read without a null check.
    Path p = (Path)api.getAnnotation(Path.class);
    baseUrl = p.value();
    methods = new ArrayList<>();
    for(Method method : api.getMethods()) {
      if(method.getAnnotation(Deprecated.class)!=null) {
        methods.add(method);
      }
    }
  }

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
    for (Method method : methods) {
      String methodNameHeader = requestContext.getHeaderString("X-Method-Call");

      // Matching is by name only, so if one overload is deprecated every call sharing that name is
      // flagged; returning at the first match adds the header only once.
      if(methodNameHeader!=null && methodNameHeader.equals(method.getName())) {
        logger.debug("Found a deprecated method call: "+method.getName());
        responseContext.getHeaders().add("X-Deprecated-Call", "true");
        return;
      }
    }
  }

}
