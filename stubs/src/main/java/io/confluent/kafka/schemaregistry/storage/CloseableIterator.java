// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import java.io.Closeable;
import java.util.Iterator;

/** An iterator over store values that is closed when the walk is done. */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {

  @Override
  void close();
}
