/*
 * Starts the example's Jersey server once on loopback, with a Recorder provider that stores each
 * incoming request in the static field last, then calls it through RestProxyFactory proxies and
 * plain JAX-RS clients and asserts on the recorded method, URI, media type and headers. Every
 * assertion reads whatever request arrived most recently, so checks must follow the call they
 * inspect and the tests rely on calls running one at a time. start() registers MethodCallFilter on
 * the factory's shared default config, so proxies built without their own Client send
 * X-Method-Call. logOf captures System.err around a call for the deprecation warning checks.
 */
package org.lordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordevio.client.RestProxy;
import org.lordevio.client.RestProxyException;
import org.lordevio.client.RestProxyFactory;
import org.lordevio.client.filter.DeprecatedResponseHandler;
import org.lordevio.client.filter.MethodCallFilter;
import org.lordevio.client.filter.VersionFilter;
import org.lordevio.example.Example;
import org.lordevio.example.Example.Item;
import org.lordevio.example.Example.ShopApi;

import com.sun.net.httpserver.HttpServer;

/** One test for each job in JOBS.md, against the example's Jersey server on loopback. */
class RestProxyTest {

  @Path("/shop")
  @Consumes("application/json")
  public interface OtherApi {
    @GET
    @Path("/items")
    @Consumes("application/vnd.shop+json")
    List<Item> items();

    // Neither @GET nor a body argument: a POST with no entity (the server only has GET here).
    @Path("/greeting")
    Item post();
  }

  @Path("/shop")
  public interface NoMediaApi {
    @GET
    @Path("/items")
    List<Item> items();

    @GET
    @Path("/items")
    @Produces("application/json")
    List<Item> produced();
  }

  /** Keeps the last request that reached the server. */
  @PreMatching
  public static class Recorder implements ContainerRequestFilter {
    @Override
    public void filter(ContainerRequestContext request) {
      // As a @PreMatching filter it runs before resource matching, so requests that match no
      // resource method, like the POST to /greeting answered 405, are still recorded.
      last = request;
    }
  }

  static HttpServer server;
  static String base;
  /**
   * Volatile because server threads write it and the test thread reads it.
   */
  static volatile ContainerRequestContext last;

  @BeforeAll
  static void start() {
    server = Example.startServer(new Recorder());
    // startServer binds port 0, so the real port must be read from the bound address.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // Changes the shared static config for the whole class; ownClientIsUsedInsteadOfDefaultConfig
    // relies on this header being present on default proxies.
    RestProxyFactory.defaultClientConfig.register(MethodCallFilter.class);
  }

  @AfterAll
  static void stop() {
    Example.stopServer(server);
  }

  static URI uri() {
    // Throws NullPointerException if no request has reached the server yet.
    return last.getUriInfo().getRequestUri();
  }

  @Test
  void getFillsPathAndQuery() {
    ShopApi shop = RestProxyFactory.getRestClientApi(ShopApi.class, base);
    Item item = shop.greet("Ada", 3);
    assertEquals("GET", last.getMethod());
    assertEquals("/shop/greet/Ada", uri().getPath());
    assertEquals("count=3", uri().getQuery());
    assertEquals("Hello Ada", item.name);
    assertEquals(3, item.count);

    // With a null count the test expects no query string at all, so null query parameters are
    // dropped rather than sent empty.
    shop.greet("Bob", null);
    assertNull(uri().getQuery());

    // Object's methods are answered locally, without a request.
    assertTrue(shop.equals(shop));
    assertFalse(shop.equals(RestProxyFactory.getRestClientApi(ShopApi.class, base)));
    assertEquals(shop.hashCode(), shop.hashCode());
    assertTrue(shop.toString().startsWith(RestProxy.class.getName()));
    // The path is still that of the greet("Bob") call, showing that equals, hashCode and toString
    // sent no request.
    assertEquals("/shop/greet/Bob", uri().getPath());
  }

  @Test
  void postSendsBodyAndReadsGenericList() {
    ShopApi shop = RestProxyFactory.getRestClientApi(ShopApi.class, base);
    Item added = shop.add(new Item("plum", 1));
    assertEquals("POST", last.getMethod());
    assertEquals("application/json", last.getMediaType().toString());
    assertEquals("plum", added.name);
    // Shop.add returns count + 1, so 1 comes back as 2.
    assertEquals(2, added.count);

    List<Item> items = shop.items("red");
    // Shop.items prefixes the color, so index 1 is "red pear".
    assertEquals("red pear", items.get(1).name);

    OtherApi other = RestProxyFactory.getRestClientApi(OtherApi.class, base);
    // The server has only GET on /greeting, so Jersey answers 405 and the proxy is expected to
    // throw with that response.
    WebApplicationException e = assertThrows(WebApplicationException.class, other::post);
    assertEquals(405, e.getResponse().getStatus());
    assertEquals("POST", last.getMethod());
    assertEquals("/shop/greeting", uri().getPath());
    assertNull(last.getMediaType());
    // With no entity, the length is 0 or -1 when unknown.
    assertTrue(last.getLength() <= 0);
  }

  @Test
  void acceptComesFromProducesElseConsumes() {
    // ShopApi.items has no @Produces or method @Consumes, so Accept falls back to the interface's
    // application/json.
    RestProxyFactory.getRestClientApi(ShopApi.class, base).items(null);
    assertEquals("application/json", last.getHeaderString("Accept"));
    RestProxyFactory.getRestClientApi(OtherApi.class, base).items();
    assertEquals("application/vnd.shop+json", last.getHeaderString("Accept"));

    NoMediaApi none = RestProxyFactory.getRestClientApi(NoMediaApi.class, base);
    RestProxyException e = assertThrows(RestProxyException.class, none::items);
    assertEquals("Unknown MediaType on items", e.getMessage());
    none.produced();
    assertEquals("application/json", last.getHeaderString("Accept"));
  }

  @Test
  void ownClientIsUsedInsteadOfDefaultConfig() {
    RestProxyFactory.getRestClientApi(ShopApi.class, base).items(null);
    // The default config carries MethodCallFilter from start(); the header holds the called
    // method's name.
    assertEquals("items", last.getHeaderString("X-Method-Call"));

    Client client = ClientBuilder.newClient().register(new VersionFilter(ShopApi.class));
    // A passed Client replaces the default config entirely, so this request has the version header
    // but not X-Method-Call.
    RestProxyFactory.getRestClientApi(ShopApi.class, base, client).items(null);
    assertEquals("1.2", last.getHeaderString("X-RestClientApi-Version"));
    assertNull(last.getHeaderString("X-Method-Call"));
  }

  @Test
  void methodCallHeaderOnlyOnProxyCalls() {
    Client client = ClientBuilder.newClient().register(MethodCallFilter.class);
    // This overload takes an already built RestProxy rather than a base URI.
    ShopApi shop = RestProxyFactory.getRestClientApi(ShopApi.class, new RestProxy(ShopApi.class, base, client));
    shop.greet("Ada", null);
    assertEquals("greet", last.getHeaderString("X-Method-Call"));

    // The same client, used without a proxy, must not add the header.
    client.target(base + "/shop/items").request().get().close();
    assertNull(last.getHeaderString("X-Method-Call"));
  }

  @Test
  void versionHeaderOnlyWithVersionFile() {
    Client client = ClientBuilder.newClient().register(new VersionFilter(ShopApi.class));
    client.target(base + "/shop/items").request().get().close();
    assertEquals("1.2", last.getHeaderString("X-RestClientApi-Version"));

    client = ClientBuilder.newClient().register(new VersionFilter(NoMediaApi.class));
    client.target(base + "/shop/items").request().get().close();
    // The test expects VersionFilter to add no header for NoMediaApi.
    assertNull(last.getHeaderString("X-RestClientApi-Version"));
  }

  @Test
  void serverFlagsOnlyDeprecatedMethods() {
    Client client = ClientBuilder.newClient();
    // The server's DeprecatedRequestHandler decides from the X-Method-Call name: the same path
    // with "greet" below is not flagged.
    Response answer = client.target(base + "/shop/greeting").request().header("X-Method-Call", "greeting").get();
    assertEquals("true", answer.getHeaderString("X-Deprecated-Call"));

    answer = client.target(base + "/shop/greeting").request().header("X-Method-Call", "greet").get();
    assertNull(answer.getHeaderString("X-Deprecated-Call"));
  }

  @Test
  void clientWarnsOnlyOnDeprecatedCalls() {
    Client client = ClientBuilder.newClient().register(MethodCallFilter.class).register(DeprecatedResponseHandler.class);
    ShopApi shop = RestProxyFactory.getRestClientApi(ShopApi.class, base, client);
    assertEquals("", logOf(() -> shop.greet("Cy", null)));
    // The warning carries the full request URI including its query string.
    assertTrue(logOf(() -> shop.greeting("Cy"))
        .endsWith("WARN org.lordevio.client.filter.DeprecatedResponseHandler - "
          + "You are making a call to a deprecated endpoint: " + base + "/shop/greeting?name=Cy\n"));
  }

  /** What the logger (slf4j-simple, on System.err) wrote during the call. */
  static String logOf(Runnable call) {
    // Saved so the finally block restores it even if the call throws.
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer right away.
    System.setErr(new PrintStream(log, true));
    try {
      call.run();
    } finally {
      System.setErr(err);
    }
    // Decoded with the platform's default charset.
    return log.toString();
  }
}
