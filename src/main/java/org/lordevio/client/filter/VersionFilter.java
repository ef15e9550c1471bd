/*
 * Client request filter that tags each request with an X-RestClientApi-Version header, read from a
 * properties file on the classpath at META-INF/ followed by the interface's canonical name. The
 * version is looked up once, in the constructor; when none is found, the filter adds nothing.
 */
package org.lordevio.client.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class VersionFilter implements ClientRequestFilter {

  static Logger logger = LoggerFactory.getLogger(VersionFilter.class);
  final Class api;
  final String version;

  public VersionFilter(Class api) {
    this.api = api;
    this.version = findApiVersion(api);
  }

  @Override
  public void filter(ClientRequestContext requestContext) throws IOException {
    if(version==null)
      return;

    requestContext.getHeaders().add("X-RestClientApi-Version", version);
  }

  static final ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();
  public static String findApiVersion(Class api) {
    Properties properties = new Properties();

    try {
      // First attempt: the single resource that the classpath: prefix resolves to. Any failure,
      // such as a missing file, is swallowed and falls through to the second attempt, but a file
      // that loads without a version key returns null without trying again.
      Resource resource = resourceResolver.getResource("classpath:META-INF/" + api.getCanonicalName());
      try (InputStream in = resource.getInputStream()) { properties.load(in); }
      logger.debug("Found property file for " + api.getCanonicalName());
      return properties.getProperty("version", null);
    } catch (Throwable t) {}

    try {
      // Second attempt: classpath*: lists every match and only the first is read; an empty result
      // throws on [0], which is caught and ends in null.
      Resource resource = resourceResolver.getResources("classpath*:META-INF/" + api.getCanonicalName())[0];
      try (InputStream in = resource.getInputStream()) { properties.load(in); }
      logger.debug("Found property file for " + api.getCanonicalName());
      return properties.getProperty("version", null);

    } catch (Throwable t) {}
    logger.debug("Could not find Version Info for /META-INF/" + api.getCanonicalName());
    return null;
  }
}
