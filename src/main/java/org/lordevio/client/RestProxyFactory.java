/*
 * Creates proxy instances of an annotated interface whose calls are handled by a RestProxy, built
 * around a new Client from the shared defaultClientConfig, around a supplied Client, or given
 * ready-made. Every overload ends in Proxy.newProxyInstance with the interface's own class loader.
 */
package org.lordevio.client;

import java.lang.reflect.Proxy;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.ClientConfig;

public class RestProxyFactory {


  public static final ClientConfig defaultClientConfig =
    new ClientConfig();

  public static <T> T getRestClientApi(Class<T> api, String baseURI) {
    return getRestClientApi(api, new RestProxy(api, baseURI, ClientBuilder.newClient(defaultClientConfig)));
  }

  public static <T> T getRestClientApi(Class<T> api, String baseURI, Client client) {
    return getRestClientApi(api, new RestProxy(api, baseURI, client));
  }

  public static <T> T getRestClientApi(Class<T> api, RestProxy proxy) {
    return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class[]{api}, proxy);
  }



}
