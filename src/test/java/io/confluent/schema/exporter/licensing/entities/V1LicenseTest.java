/*
 * Exercises V1License as a value built from a license type and a deployment scope. Its key is
 * derived from those two fields alone, and both JSON and the colon-joined attribute string must
 * round-trip back to an equal object. Each malformed input must fail with its own exception
 * message. Keys are expected to be the prefix license_v1_ followed by 64 lowercase hex characters,
 * the same for equal inputs and different when the type changes. The attribute string is the key,
 * a colon, then the toJson output; parsing it checks the prefix and the key before the result is
 * accepted.
 */
package io.confluent.schema.exporter.licensing.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * Test suite for V1License entity class.
 *
 * Tests cover:
 * - Constructor validation and key generation
 * - JSON serialization and deserialization with Jackson
 * - Attribute string format and parsing
 * - Error handling and edge cases
 * - Equality and hashing consistency
 */
public class V1LicenseTest {

  @Test
  public void testConstructorAndGetters() {
    LicenseType licenseType = LicenseType.ENTERPRISE;
    DeploymentScope deploymentScope = DeploymentScope.CP;

    V1License license = new V1License(licenseType, deploymentScope);

    assertEquals(licenseType, license.getLicenseType());
    assertEquals(deploymentScope, license.getDeploymentScope());
    // The key is already set right after construction, with no further call needed, so any code
    // reading it can rely on it being present.
    assertNotNull(license.getKey());
    assertTrue(license.getKey().startsWith("license_v1_"));
  }

  @Test
  public void testConstructorWithNullLicenseType() {
    DeploymentScope deploymentScope = DeploymentScope.CP;

    // A null in either argument produces the same message, so the text alone does not tell a
    // caller which of the two was missing.
    IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> {
      new V1License(null, deploymentScope);
    });

    assertEquals("License type and deployment scope cannot be null", exception.getMessage());
  }

  @Test
  public void testConstructorWithNullDeploymentScope() {
    LicenseType licenseType = LicenseType.TRIAL;

    IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> {
      new V1License(licenseType, null);
    });

    assertEquals("License type and deployment scope cannot be null", exception.getMessage());
  }

  @Test
  public void testKeyGenerationIsDeterministic() {
    LicenseType licenseType = LicenseType.ENTERPRISE;
    DeploymentScope deploymentScope = DeploymentScope.CP;

    V1License license1 = new V1License(licenseType, deploymentScope);
    V1License license2 = new V1License(licenseType, deploymentScope);

    // Two separate instances with the same inputs must give the same key; the key-mismatch check
    // in fromAttributeString depends on keys being reproducible from type and scope.
    assertEquals(license1.getKey(), license2.getKey());
  }

  @Test
  public void testKeyGenerationDifferentForDifferentParameters() {
    LicenseType licenseType1 = LicenseType.ENTERPRISE;
    LicenseType licenseType2 = LicenseType.TRIAL;
    DeploymentScope deploymentScope = DeploymentScope.CP;

    V1License license1 = new V1License(licenseType1, deploymentScope);
    V1License license2 = new V1License(licenseType2, deploymentScope);

    // Only the license type differs between the two instances; a change of scope alone is not
    // covered by this test.
    assertNotEquals(license1.getKey(), license2.getKey());
  }

  @Test
  public void testJsonSerialization() throws JsonProcessingException {
    LicenseType licenseType = LicenseType.ENTERPRISE;
    DeploymentScope deploymentScope = DeploymentScope.CP;
    V1License originalLicense = new V1License(licenseType, deploymentScope);

    String json = originalLicense.toJson();

    assertNotNull(json);
    // Enums are written by their constant names. These exact substrings also tie the test to
    // compact output with no space after each colon.
    assertTrue(json.contains("\"licenseType\":\"ENTERPRISE\""));
    assertTrue(json.contains("\"deploymentScope\":\"CP\""));
  }

  @Test
  public void testJsonDeserialization() {
    String json = "{\"licenseType\":\"TRIAL\",\"deploymentScope\":\"CP_FOR_CC\"}";

    V1License license = V1License.fromJson(json);

    assertEquals(LicenseType.TRIAL, license.getLicenseType());
    assertEquals(DeploymentScope.CP_FOR_CC, license.getDeploymentScope());
    // The input JSON carries no key field, so the key has to be derived during deserialization
    // rather than read from the input.
    assertNotNull(license.getKey());
  }

  @Test
  public void testJsonSerializationRoundTrip() {
    V1License originalLicense = new V1License(LicenseType.FREE_TIER, DeploymentScope.UNKNOWN);

    String json = originalLicense.toJson();
    V1License deserializedLicense = V1License.fromJson(json);

    // Equality and key both survive the round trip, so equals is based on the license's values
    // rather than on object identity.
    assertEquals(originalLicense, deserializedLicense);
    assertEquals(originalLicense.getKey(), deserializedLicense.getKey());
  }

  @Test
  public void testFromJsonWithInvalidJson() {
    String invalidJson = "{ invalid json }";

    // Malformed JSON surfaces as an unchecked RuntimeException whose message contains this text,
    // not as Jackson's checked JsonProcessingException.
    RuntimeException exception = assertThrows(RuntimeException.class, () -> {
      V1License.fromJson(invalidJson);
    });

    assertTrue(exception.getMessage().contains("Failed to deserialize V1License from JSON"));
  }

  @Test
  public void testToAttributeString() {
    V1License license = new V1License(LicenseType.CSFLE, DeploymentScope.CP);

    String attributeString = license.toAttributeString();

    assertNotNull(attributeString);
    assertTrue(attributeString.startsWith("license_v1_"));
    assertTrue(attributeString.contains(":"));

    // A limit of 2 splits only at the first colon, which is needed because the JSON half contains
    // colons of its own. For example, key:{"licenseType":"CSFLE",...} yields exactly two parts:
    // the key and the whole JSON.
    String[] parts = attributeString.split(":", 2);
    assertEquals(license.getKey(), parts[0]);
    assertEquals(license.toJson(), parts[1]);
  }

  @Test
  public void testFromAttributeString() {
    V1License originalLicense = new V1License(LicenseType.OPEN_SOURCE, DeploymentScope.CP_FOR_CC);
    String attributeString = originalLicense.toAttributeString();

    V1License parsedLicense = V1License.fromAttributeString(attributeString);

    assertEquals(originalLicense, parsedLicense);
  }

  @Test
  public void testFromAttributeStringRoundTrip() {
    V1License originalLicense = new V1License(LicenseType.ENTERPRISE, DeploymentScope.UNKNOWN);

    String attributeString = originalLicense.toAttributeString();
    V1License parsedLicense = V1License.fromAttributeString(attributeString);

    assertEquals(originalLicense, parsedLicense);
    assertEquals(originalLicense.getKey(), parsedLicense.getKey());
    assertEquals(originalLicense.getLicenseType(), parsedLicense.getLicenseType());
    assertEquals(originalLicense.getDeploymentScope(), parsedLicense.getDeploymentScope());
  }

  @Test
  public void testFromAttributeStringWithNullInput() {
    IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> {
      // A null input gets the same format error as a string with no colon, instead of a
      // NullPointerException.
      V1License.fromAttributeString(null);
    });

    assertEquals("Invalid attribute string format", exception.getMessage());
  }

  @Test
  public void testFromAttributeStringWithoutColon() {
    String invalidAttributeString = "license_v1_somehash";

    IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> {
      V1License.fromAttributeString(invalidAttributeString);
    });

    assertEquals("Invalid attribute string format", exception.getMessage());
  }

  @Test
  public void testFromAttributeStringWithWrongKeyPrefix() {
    // This string contains license_v1_ but does not start with it, so the prefix check must anchor
    // at the start; a contains check would let it through.
    String wrongKeyPrefix = "otherlicense_v1_hash:{\"licenseType\":\"TRIAL\",\"deploymentScope\":\"CP\"}";

    IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> {
      V1License.fromAttributeString(wrongKeyPrefix);
    });

    assertEquals("Not a V1License attribute string", exception.getMessage());
  }

  @Test
  public void testFromAttributeStringWithKeyMismatch() {
    V1License license = new V1License(LicenseType.TRIAL, DeploymentScope.CP);
    String json = license.toJson();

    // Create attribute string with wrong key
    String wrongKey = "license_v1_wronghash:" + json;

    // The prefix and the JSON are both valid, so parsing gets as far as comparing the given key
    // with one derived from the parsed type and scope, and fails only there.
    IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> {
      V1License.fromAttributeString(wrongKey);
    });

    assertEquals("Key mismatch in attribute string", exception.getMessage());
  }

  @Test
  public void testEquals() {
    V1License license1 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license2 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license3 = new V1License(LicenseType.TRIAL, DeploymentScope.CP);

    assertEquals(license1, license2);
    assertNotEquals(license1, license3);
    // equals must return false for null and for objects of other types instead of throwing.
    assertNotEquals(license1, null);
    assertNotEquals(license1, "not a license");
    assertEquals(license1, license1); // reflexive
  }

  @Test
  public void testHashCode() {
    V1License license1 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license2 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);

    // Equal licenses must hash equally so they behave correctly as keys in hash-based maps, which
    // the policy test utilities use.
    assertEquals(license1.hashCode(), license2.hashCode());
  }

  @Test
  public void testToString() {
    V1License license = new V1License(LicenseType.FREE_TIER, DeploymentScope.CP_FOR_CC);

    String toString = license.toString();

    assertNotNull(toString);
    // The toString format includes the class name, the key and both enum names; only these
    // fragments are checked, not the full layout.
    assertTrue(toString.contains("V1License{"));
    assertTrue(toString.contains("key="));
    assertTrue(toString.contains("licenseType=FREE_TIER"));
    assertTrue(toString.contains("deploymentScope=CP_FOR_CC"));
  }

  @Test
  public void testAllLicenseTypesAndDeploymentScopes() {
    // Test all combinations to ensure robust handling
    for (LicenseType licenseType : LicenseType.values()) {
      for (DeploymentScope deploymentScope : DeploymentScope.values()) {
        // Every pairing of enum constants, UNKNOWN values included, must construct and round-trip.
        // A constant added to either enum is therefore covered without editing this test.
        V1License license = new V1License(licenseType, deploymentScope);

        assertNotNull(license.getKey());
        assertEquals(licenseType, license.getLicenseType());
        assertEquals(deploymentScope, license.getDeploymentScope());

        // Test JSON round-trip
        String json = license.toJson();
        V1License deserialized = V1License.fromJson(json);
        assertEquals(license, deserialized);

        // Test attribute string round-trip
        String attributeString = license.toAttributeString();
        V1License parsed = V1License.fromAttributeString(attributeString);
        assertEquals(license, parsed);
      }
    }
  }

  @Test
  public void testKeyFormat() {
    V1License license = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);

    String key = license.getKey();

    assertTrue(key.startsWith("license_v1_"));
    String hashPart = key.substring("license_v1_".length());
    // The part after the prefix must be exactly 64 lowercase hex characters; an uppercase or
    // shorter encoding fails these two checks.
    assertEquals(64, hashPart.length()); // 64 hex chars
    assertTrue(hashPart.matches("[0-9a-f]+")); // All lowercase hex
  }

  @Test
  public void testJsonSerializationWithObjectMapper() throws JsonProcessingException {
    // A plain ObjectMapper with no extra configuration must be able to write and read the class.
    // This is separate from the toJson and fromJson helpers.
    ObjectMapper mapper = new ObjectMapper();
    V1License license = new V1License(LicenseType.TRIAL, DeploymentScope.UNKNOWN);

    String json = mapper.writeValueAsString(license);
    V1License deserialized = mapper.readValue(json, V1License.class);

    assertEquals(license, deserialized);
  }

  @Test
  public void testConfluentSecurityPluginsJsonOfV1License() {
    String json = "{"
        + "\"licenseType\":\"ENTERPRISE\","
        + "\"deploymentScope\":\"CP\","
        + "\"key\":\"license_v1_138aa8eb530db18f90a1f9d97764c3698d733f4f04b95d180a88fa3163475e0b\""
        + "}";

    // The input has an extra key field in the key format, and parsing must tolerate it. Only type
    // and scope are asserted; the key field's value is not checked.
    V1License license = V1License.fromJson(json);
    assertEquals(LicenseType.ENTERPRISE, license.getLicenseType());
    assertEquals(DeploymentScope.CP, license.getDeploymentScope());
  }
}
