/*
 * Registry extension that, on register, builds a catalog REST client from the catalog settings in
 * the registry's original properties. It applies the configured timeouts and, when the registry
 * has an SSL context, its socket factory and hostname verifier. It then installs a
 * RemoteCatalogRuleSetHandler that shares that client. The client is owned by this extension and
 * released in close.
 */
package io.confluent.schema.metadata.handler;

import io.confluent.catalog.client.rest.CatalogRestService;
import io.confluent.kafka.schemaregistry.client.security.SslFactory;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.RestConfigException;

import java.io.IOException;

import jakarta.ws.rs.core.Configurable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaMetadataHandlerResourceExtension implements SchemaRegistryResourceExtension {
    private static final Logger LOG = LoggerFactory.getLogger(
        SchemaMetadataHandlerResourceExtension.class
    );

    private CatalogRestService catalogRestService;
    protected KafkaSchemaRegistry schemaRegistry;

    @Override
    public void register(
        Configurable<?> configurable,
        SchemaRegistryConfig schemaRegistryConfig,
        SchemaRegistry schemaRegistry
    ) throws SchemaRegistryException {
        try {
            LOG.info("Registering SchemaMetadataHandler extension");
            // The registry passed in must be a KafkaSchemaRegistry, because the handler and the
            // SSL lookups need its methods. Any other type fails this cast.
            this.schemaRegistry = (KafkaSchemaRegistry) schemaRegistry;
            SchemaMetadataHandlerConfig config =
                new SchemaMetadataHandlerConfig(schemaRegistryConfig.originalProperties());
            catalogRestService = new CatalogRestService(
                config.streamCatalogAddress());
            catalogRestService.setHttpConnectTimeoutMs(
                    config.getInt(SchemaMetadataHandlerConfig.CATALOG_CONNECT_TIMEOUT_MS_CONFIG));
            catalogRestService.setHttpReadTimeoutMs(
                    config.getInt(SchemaMetadataHandlerConfig.CATALOG_READ_TIMEOUT_MS_CONFIG));
            SslFactory sslFactory = this.schemaRegistry.getSslFactory();
            // SSL is applied only when a factory with a built context exists. Otherwise the client
            // keeps its own defaults.
            if (sslFactory != null && sslFactory.sslContext() != null) {
                catalogRestService.setSslSocketFactory(sslFactory.sslContext().getSocketFactory());
                catalogRestService.setHostnameVerifier(this.schemaRegistry.getHostnameVerifier());
            }
            // Replaces the registry's rule set handler with one that uses this extension's client.
            this.schemaRegistry.setRuleSetHandler(
                new RemoteCatalogRuleSetHandler(this.schemaRegistry, catalogRestService));

        } catch (RestConfigException e) {
            // Only configuration errors are caught and wrapped. Other failures propagate
            // unchanged.
            LOG.error("Error registering SchemaMetadataHandler extension", e);
            throw new SchemaRegistryException(e);
        }
        LOG.info("Done registering SchemaMetadataHandler extension");
    }

    @Override
    public void close() throws IOException {
        // The client is null when register never ran or failed before creating it.
        if (catalogRestService != null) {
            catalogRestService.close();
        }
    }

}
