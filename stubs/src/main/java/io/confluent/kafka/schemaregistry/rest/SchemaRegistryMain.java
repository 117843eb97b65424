// Stand-in for the registry host's REST layer, written from how this project calls it.
package io.confluent.kafka.schemaregistry.rest;

import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.sun.net.httpserver.HttpServer;

import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.rest.resources.RegistryResource;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryIdentity;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the registry host: builds the registry, loads the extensions named in
 * resource.extension.class and serves the REST API on the first of its listeners.
 * Usage: SchemaRegistryMain config.properties
 */
public class SchemaRegistryMain {

  private static final Logger log = LoggerFactory.getLogger(SchemaRegistryMain.class);

  private final SchemaRegistryConfig config;
  private final KafkaSchemaRegistry registry;
  private final List<SchemaRegistryResourceExtension> extensions = new ArrayList<>();
  private HttpServer server;

  public SchemaRegistryMain(SchemaRegistryConfig config) {
    this.config = config;
    this.registry = new KafkaSchemaRegistry(config);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: SchemaRegistryMain config.properties");
      System.exit(1);
    }
    SchemaRegistryMain app = new SchemaRegistryMain(new SchemaRegistryConfig(args[0]));
    app.start();
    Runtime.getRuntime().addShutdownHook(new Thread(app::stop));
    log.info("Registry listening on {}", app.baseUri());
  }

  public KafkaSchemaRegistry schemaRegistry() {
    return registry;
  }

  public void start() throws Exception {
    ResourceConfig resources = new ResourceConfig()
        .register(new JacksonJsonProvider(JacksonMapper.INSTANCE))
        .register(RestExceptionMapper.class)
        .register(new RegistryResource(registry));
    for (String className : config.getList(SchemaRegistryConfig.RESOURCE_EXTENSION_CONFIG)) {
      SchemaRegistryResourceExtension extension = (SchemaRegistryResourceExtension)
          Class.forName(className).getDeclaredConstructor().newInstance();
      extension.register(resources, config, registry);
      extensions.add(extension);
    }
    // This stub serves only the first listener in the list, while the registry's own server binds
    // every listener given.
    URI listener = URI.create(config.getList(SchemaRegistryConfig.LISTENERS_CONFIG).get(0))
        .resolve("/");
    server = JdkHttpServerFactory.createHttpServer(listener, resources);
    // This stub always names this node the leader, while the registry's own code elects a leader
    // within its group.
    registry.setMyIdentity(new SchemaRegistryIdentity(server.getAddress().getHostString(),
        server.getAddress().getPort(), true, listener.getScheme()));
  }

  /** The URL the REST API answers on, with the port it bound. */
  public URI baseUri() {
    return URI.create(registry.leaderIdentity().getUrl() + "/");
  }

  public void stop() {
    for (SchemaRegistryResourceExtension extension : extensions) {
      try {
        extension.close();
      } catch (IOException e) {
        log.warn("Closing an extension failed", e);
      }
    }
    if (server != null) {
      server.stop(0);
    }
  }
}
