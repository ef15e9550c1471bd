/*
 * Turns calls on a JAX-RS annotated interface into HTTP requests through a dynamic proxy. invoke
 * hands each interface call to processRequest, which builds the URL from the interface and method
 * @Path values with @PathParam arguments filled in, adds @QueryParam arguments, picks GET or POST
 * and an Accept type from annotations, and sends any remaining argument as a JSON body. The
 * invoked Method travels with the request as a property under X_METHOD_CALL, where client filters
 * can read it. A successful response is read into the method's generic return type.
 */
package org.lordevio.client;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestProxy implements InvocationHandler {

  final String baseURI;
  final Client client;
  final Class api;
  static final Logger logger = LoggerFactory.getLogger(RestProxy.class);
  /**
   * Request property key under which processRequest stores the invoked Method; MethodCallFilter
   * copies it into a header of the same name, which the server-side DeprecatedRequestHandler
   * reads.
   */
  public static final String X_METHOD_CALL = "X-Method-Call";

  public RestProxy(Class api, String baseURI, Client client) {
    this.baseURI = baseURI;
    this.client = client;
    this.api = api;
  }

  /**
   * Builds a new Client that only this proxy uses.
   */
  public RestProxy(Class api, String baseURI) {
    this(api, baseURI, ClientBuilder.newClient());
  }

  /**
   * Process the desired call
   * 
   * - determine the ENDPOINT via the method Annotations
   * - determine the HTTP method: GET vs. POST
   * - determine the MediaType
   * - get query params
   * - get path params
   * - get the body entity
   * 
   * - make the call!
   *
   */
  public <Q> Q processRequest(Method method, Object[] args) {
    logger.debug(String.format("Processing Request method %s with args %s",
          method.getName(),
          Arrays.toString(args)));

    // getMethodEndpoint has already resolved the path templates, so this only re-parses the path
    // before it is appended to baseURI.
    UriBuilder uriBuilder = UriBuilder.fromUri(getMethodEndpoint(method, args));
    String uriString = String.format("%s%s", getBaseURI(), uriBuilder.toString());
    logger.debug("Constructed URL: "+uriString);

    String httpMethod = getHttpMethod(method);
    MediaType mediaType = getMediaType(method);

    WebTarget target = getClient()
      .target(uriString);

    // WebTarget is immutable, so each queryParam call returns a new target that must be
    // reassigned.
    Map<String, Object> queryParams = getQueryParams(method, args);
    for(String param : queryParams.keySet()) {
      target = target.queryParam(param, queryParams.get(param));
    }

    Invocation.Builder builder = target.request()
      .accept(mediaType);

    // Computed on every call but sent only on POST; the GET branch ignores it.
    Entity e = getBodyEntity(method, args);

    logger.debug("Adding " + method.getName() +" to " + X_METHOD_CALL);
    // Stored as a property rather than a header, so it reaches client filters but goes on the wire
    // only if a filter such as MethodCallFilter copies it.
    builder.property(X_METHOD_CALL, method);

    logger.debug("Sending "+httpMethod+" request");
    Response response; 

    if(httpMethod.equals("POST")) 
      response = builder.post(e);
    else
      response = builder.get();

    // An error status is thrown with its response, not read as a result.
    if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL)
      throw new WebApplicationException(response);

    // The generic return type keeps type arguments, so a method returning List<User> is read as
    // List<User> rather than a raw List; the unchecked cast then yields the caller's Q.
    return (Q) response.readEntity(new GenericType(method.getGenericReturnType()));
  }

  public Map<String, Object> getPathParams(Method method, Object[] args) {
    HashMap<String, Object> pathParams = new HashMap<>();

    if (args==null || args.length==0)
      return pathParams;

    // getParameterAnnotations has one entry per declared parameter in the same order as args, so
    // index i pairs an annotation with its value.
    for (int i = 0; i < method.getParameterAnnotations().length; i++) {

      Annotation[] annotations = method.getParameterAnnotations()[i];
      for (int j = 0; j < annotations.length; j++) {
        Annotation annotation = annotations[j];
        if (annotation instanceof PathParam) {
          PathParam pp = (PathParam)annotation;
          logger.debug(String.format("Found PathParam %s=%s", pp.value(), args[i]));
          pathParams.put(pp.value(), args[i]);
        }
      }
    }
    return pathParams;
  }

  public Map<String, Object> getQueryParams(Method method, Object[] args) {
    HashMap<String, Object> queryParams = new HashMap<>();

    if (args==null || args.length==0)
      return queryParams;

    for (int i = 0; i < method.getParameterAnnotations().length; i++) {

      Annotation[] annotations = method.getParameterAnnotations()[i];
      for (int j = 0; j < annotations.length; j++) {
        Annotation annotation = annotations[j];
        if (annotation instanceof QueryParam) {
          QueryParam qp = (QueryParam)annotation;
          logger.debug(String.format("Found QueryParam %s=%s", qp.value(), args[i]));
          queryParams.put(qp.value(), args[i]);
        }
      }
    }
    return queryParams;
  }

  public Entity getBodyEntity(Method method, Object[] args) {
    Parameter[] parameters = method.getParameters();
    Entity e = null;
    if (parameters.length==0) {
      return null;
    }

    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];

      Annotation param;
      param = parameter.getAnnotation(PathParam.class);
      if(param!=null)
        continue;

      param = parameter.getAnnotation(QueryParam.class);
      if(param!=null)
        continue;

        logger.debug(String.format("Found BodyEntity at position %s (%s)", i, parameter));
        e = Entity.json(args[i]);
    }
    return e;
  }

  public String getHttpMethod(Method method) {
    for (Annotation a : method.getAnnotations()) {
      if(a instanceof GET)
        return "GET";
    }
    return "POST";
  }

  public MediaType getMediaType(Method method) {
    // Accept is what the server produces: @Produces of the method, else the interface, before
    // @Consumes.
    for (Annotation a : method.getAnnotations()) {
      // Only the first listed type is used, e.g. @Produces({"application/json", "text/xml"}) gives
      // application/json.
      if(a instanceof Produces)
        return MediaType.valueOf(((Produces) a).value()[0]);
    }

    for (Annotation a : getApi().getAnnotations()) {
      if(a instanceof Produces)
        return MediaType.valueOf(((Produces) a).value()[0]);
    }

    for (Annotation a : method.getAnnotations()) {
      if(a instanceof Consumes)
        return MediaType.valueOf(((Consumes) a).value()[0]);
    }

    for (Annotation a : getApi().getAnnotations()) {
      if(a instanceof Consumes)
        return MediaType.valueOf(((Consumes) a).value()[0]);
    }
    // Reached only when neither the method nor the interface names a media type.
    throw new RestProxyException("Unknown MediaType on "+method.getName());
  }

  public String getMethodEndpoint(Method method, Object[] args) {
    try {
      UriBuilder uriBuilder = UriBuilder.fromResource(getApi());

      Map<String, Object> pathParams = getPathParams(method, args);

      return uriBuilder.path(method)
        .resolveTemplates(pathParams)
        .toString();

    } catch (Throwable t) {
      // Any failure, such as an interface or method lacking @Path, is rethrown wrapped in an
      // unchecked exception.
      throw new RuntimeException(t);
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // equals, hashCode and toString send no request: equals is identity, the others the handler's.
    if (method.getDeclaringClass() == Object.class)
      return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
    // Every other interface method, default ones included, becomes an HTTP request.
    return processRequest(method, args);
  }

  public Client getClient() { return this.client; }
  public String getBaseURI() { return this.baseURI; }
  public Class getApi() { return this.api; }
}
