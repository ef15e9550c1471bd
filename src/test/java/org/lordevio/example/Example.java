package org.lordevio.example;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.lordevio.client.RestProxyFactory;
import org.lordevio.client.filter.DeprecatedResponseHandler;
import org.lordevio.client.filter.MethodCallFilter;
import org.lordevio.client.filter.VersionFilter;
import org.lordevio.server.filter.DeprecatedRequestHandler;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves ShopApi with Jersey on 127.0.0.1 (the server's part) and calls it through a proxy from
 * RestProxyFactory (the caller's part).
 */
public class Example {

  @Path("/shop")
  @Consumes("application/json")
  public interface ShopApi {
    @GET
    @Path("/greet/{name}")
    Item greet(@PathParam("name") String name, @QueryParam("count") Integer count);

    @GET
    @Path("/items")
    List<Item> items(@QueryParam("color") String color);

    @POST
    @Path("/items")
    Item add(Item item);

    /**
     * The test shows only calls naming this method are flagged with X-Deprecated-Call.
     */
    @Deprecated
    @GET
    @Path("/greeting")
    Item greeting(@QueryParam("name") String name);
  }

  public static class Item {
    public String name;
    public int count;
    /** The headers that reached the server. */
    public String seen;

    public Item() {}

    public Item(String name, int count) {
      this.name = name;
      this.count = count;
    }

    @Override
    public String toString() {
      return name + " x" + count + " (server saw " + seen + ")";
    }
  }

  /** The server's side: answers from what it received. */
  public static class Shop implements ShopApi {
    /**
     * Shop is registered as a class, so Jersey creates it per request and injects that request's
     * headers here.
     */
    @Context
    HttpHeaders headers;

    Item answer(String name, int count) {
      Item item = new Item(name, count);
      // A missing header appears as the text "null".
      item.seen = "X-Method-Call=" + headers.getHeaderString("X-Method-Call")
        + ", X-RestClientApi-Version=" + headers.getHeaderString("X-RestClientApi-Version");
      return item;
    }

    public Item greet(String name, Integer count) {
      // A null count defaults to 1, so greet("Bob", null) answers "Hello Bob" x1.
      return answer("Hello " + name, count == null ? 1 : count);
    }

    public List<Item> items(String color) {
      // A null color gives plain "apple" and "pear"; "red" gives "red apple" and "red pear".
      String prefix = color == null ? "" : color + " ";
      return Arrays.asList(answer(prefix + "apple", 3), answer(prefix + "pear", 5));
    }

    public Item add(Item item) {
      // Echoes the name with the count raised by one: plum x1 comes back as plum x2.
      return answer(item.name, item.count + 1);
    }

    public Item greeting(String name) {
      // Answers like greet with a null count, e.g. "Hello Cy" x1.
      return greet(name, null);
    }
  }

  /** Serves Shop on a free port of 127.0.0.1, with the extra providers given. */
  public static HttpServer startServer(Object... providers) {
    return JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/"),
        new ResourceConfig(Shop.class).register(new DeprecatedRequestHandler(ShopApi.class))
          .registerInstances(providers));
  }

  public static void stopServer(HttpServer server) {
    server.stop(0);
    // Jersey gives the server a thread pool of its own, which stop() leaves running.
    ((ExecutorService) server.getExecutor()).shutdown();
  }

  public static void main(String[] args) {
    HttpServer server = startServer();
    String baseURI = "http://127.0.0.1:" + server.getAddress().getPort();

    // The static default config is shared by every proxy later built without its own Client.
    RestProxyFactory.defaultClientConfig
      .register(MethodCallFilter.class)
      .register(new VersionFilter(ShopApi.class))
      .register(DeprecatedResponseHandler.class);
    ShopApi shop = RestProxyFactory.getRestClientApi(ShopApi.class, baseURI);

    System.out.println(shop.greet("Ada", 3));
    System.out.println(shop.greet("Bob", null));
    System.out.println(shop.items("red"));
    System.out.println(shop.items("green"));
    System.out.println(shop.add(new Item("plum", 1)));
    System.out.println(shop.add(new Item("fig", 9)));
    // The greeting calls hit the @Deprecated method, so DeprecatedResponseHandler logs a warning
    // for each.
    System.out.println(shop.greeting("Cy"));
    System.out.println(shop.greeting("Dee"));

    stopServer(server);
  }
}
