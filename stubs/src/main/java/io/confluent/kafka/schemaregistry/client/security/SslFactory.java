// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.security;

import javax.net.ssl.SSLContext;

/** Holds the TLS context of the host's outgoing connections; null when TLS is not set up. */
public class SslFactory {

  private final SSLContext sslContext;

  public SslFactory(SSLContext sslContext) {
    // This stub holds a context it is given, whereas the library's factory builds its context from
    // TLS settings.
    this.sslContext = sslContext;
  }

  public SSLContext sslContext() {
    return sslContext;
  }
}
