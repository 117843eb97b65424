/*
 * Models one licence as a type and a deployment scope, and converts it to and from JSON and the
 * key-prefixed attribute string a registry carries. The constructor derives the key once, so it
 * always matches the type and scope. Parsing an attribute recomputes the key from the JSON and
 * rejects a string whose stated key differs. Equality and hashing use only type and scope, since
 * the key follows from them.
 */
package io.confluent.schema.exporter.licensing.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * A licence as a registry reports it in its deployment attributes, in the form
 * {@code <key>:<json>}. The key is "license_v1_" followed by the lowercase hex SHA-256 of
 * "TYPE:SCOPE", so it follows from the type and scope and is never read from input.
 */
public class V1License {

  private static final String KEY_PREFIX = "license_v1_";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final LicenseType licenseType;
  private final DeploymentScope deploymentScope;
  private final String key;

  @JsonCreator
  public V1License(@JsonProperty("licenseType") LicenseType licenseType,
                   @JsonProperty("deploymentScope") DeploymentScope deploymentScope) {
    // Rejecting null here keeps computeKey from failing on name() and ensures every instance has a
    // key.
    if (licenseType == null || deploymentScope == null) {
      throw new IllegalArgumentException("License type and deployment scope cannot be null");
    }
    this.licenseType = licenseType;
    this.deploymentScope = deploymentScope;
    this.key = computeKey(licenseType, deploymentScope);
  }

  private static String computeKey(LicenseType licenseType, DeploymentScope deploymentScope) {
    try {
      // The hashed text is the two enum names joined by a colon, such as ENTERPRISE:CP.
      // HexFormat.of() writes the 32-byte digest as 64 lowercase hex characters.
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(
          (licenseType.name() + ":" + deploymentScope.name()).getBytes(StandardCharsets.UTF_8));
      return KEY_PREFIX + HexFormat.of().formatHex(hash);
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 is required on every Java platform, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  public LicenseType getLicenseType() {
    return licenseType;
  }

  public DeploymentScope getDeploymentScope() {
    return deploymentScope;
  }

  @JsonIgnore
  public String getKey() {
    return key;
  }

  public String toJson() {
    try {
      // Writes licenseType and deploymentScope from their getters as enum names, and @JsonIgnore
      // leaves the key out.
      return MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Failed to serialize V1License to JSON", e);
    }
  }

  /** Reads a licence from JSON; a "key" field in it is ignored. */
  public static V1License fromJson(String json) {
    try {
      return MAPPER.readValue(json, V1License.class);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Failed to deserialize V1License from JSON: " + e.getMessage(), e);
    }
  }

  public String toAttributeString() {
    return key + ":" + toJson();
  }

  /**
   * Parses {@code <key>:<json>}. Throws IllegalArgumentException when the string has no colon,
   * when the key lacks the prefix, or when the key differs from the one the JSON gives.
   */
  public static V1License fromAttributeString(String attribute) {
    if (attribute == null || !attribute.contains(":")) {
      throw new IllegalArgumentException("Invalid attribute string format");
    }
    // A limit of 2 splits only at the first colon. The hex key has no colon, while the JSON has
    // several, and those stay in the second part.
    String[] parts = attribute.split(":", 2);
    if (!parts[0].startsWith(KEY_PREFIX)) {
      throw new IllegalArgumentException("Not a V1License attribute string");
    }
    V1License license = fromJson(parts[1]);
    // The key recomputed from the parsed type and scope must equal the stated one, so an attribute
    // whose key or JSON was changed on its own is rejected.
    if (!license.key.equals(parts[0])) {
      throw new IllegalArgumentException("Key mismatch in attribute string");
    }
    return license;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    V1License that = (V1License) o;
    return licenseType == that.licenseType && deploymentScope == that.deploymentScope;
  }

  @Override
  public int hashCode() {
    return Objects.hash(licenseType, deploymentScope);
  }

  @Override
  public String toString() {
    return "V1License{key=" + key + ", licenseType=" + licenseType
        + ", deploymentScope=" + deploymentScope + "}";
  }
}
