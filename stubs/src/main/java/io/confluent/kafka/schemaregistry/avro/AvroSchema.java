// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;

import org.apache.avro.Schema;

/** An Avro schema, parsed by Apache Avro. */
public class AvroSchema implements ParsedSchema {

  private final Schema schema;
  private Metadata metadata;
  private RuleSet ruleSet;

  public AvroSchema(String schemaString) {
    this.schema = new Schema.Parser().parse(schemaString);
  }

  @Override
  public String schemaType() {
    return AvroSchemaProvider.AVRO;
  }

  @Override
  public String canonicalString() {
    return schema.toString();
  }

  @Override
  public Metadata metadata() {
    return metadata;
  }

  @Override
  public RuleSet ruleSet() {
    return ruleSet;
  }

  @Override
  public ParsedSchema copy(Metadata metadata, RuleSet ruleSet) {
    AvroSchema copy = new AvroSchema(canonicalString());
    copy.metadata = metadata;
    copy.ruleSet = ruleSet;
    return copy;
  }

  @Override
  public Set<String> tags() {
    try {
      // This stub collects only members named "tags", while Avro schemas in the registry write
      // inline tags under "confluent:tags".
      return ParsedSchema.inlineTags(JacksonMapper.INSTANCE.readTree(canonicalString()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
