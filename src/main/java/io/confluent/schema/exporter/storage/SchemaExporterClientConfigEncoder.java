/*
 * Turns a client config into its stored form and back. Encoding swaps each sensitive value for a
 * reference plus one AES-GCM ciphertext per configured secret. Decoding swaps references back by
 * trying every stored ciphertext against every secret, drops the encoder's own entries, and lets
 * Kafka's AbstractConfig resolve what remains. The current secret is listed before the old one, so
 * values decrypt under either while secrets are rotated.
 */
package io.confluent.schema.exporter.storage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.errors.InvalidConfigurationException;

/**
 * Keeps the sensitive values of an exporter's client config encrypted at rest. A sensitive value
 * is stored as the reference {@code ${encoder:<key>}}, and its ciphertext, one per configured
 * secret, under {@code config.providers.encoder.param.encrypted.<key>}. Decoding restores the
 * values, then resolves the tenant's own config providers.
 */
public class SchemaExporterClientConfigEncoder {

  public static final String CONFIG_PROVIDERS = SchemaExporterClientConfig.CONFIG_PROVIDERS;
  public static final String ENCODER_PREFIX = CONFIG_PROVIDERS + ".encoder.";
  private static final String ENCRYPTED_PREFIX = ENCODER_PREFIX + "param.encrypted.";
  /**
   * A ciphertext is laid out as salt, then IV, then the GCM output, and decrypt slices it with
   * these same lengths; changing them makes stored values unreadable.
   */
  private static final int SALT_LENGTH = 16;
  private static final int IV_LENGTH = 12;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final List<String> secrets = new ArrayList<>();
  /**
   * Only the current secret allows encoding. With just the old secret set, stored values still
   * decode, but new sensitive values are refused.
   */
  private final boolean hasSecret;
  private final boolean configProvidersDisallowed;

  public SchemaExporterClientConfigEncoder(SchemaExporterServerConfig config) {
    Password secret = config.getPassword(SchemaExporterServerConfig.PASSWORD_ENCODER_SECRET);
    Password oldSecret =
        config.getPassword(SchemaExporterServerConfig.PASSWORD_ENCODER_OLD_SECRET);
    this.hasSecret = secret != null;
    if (hasSecret) {
      secrets.add(secret.value());
    }
    if (oldSecret != null) {
      secrets.add(oldSecret.value());
    }
    this.configProvidersDisallowed = config.isConfigProvidersDisallowed();
  }

  private static boolean isTenantConfigProviderKey(String key) {
    // The encoder prefix itself starts with "config.providers.", so it is excluded here to keep
    // the encoder's entries from counting as the tenant's.
    return key.equals(CONFIG_PROVIDERS)
        || key.startsWith(CONFIG_PROVIDERS + ".") && !key.startsWith(ENCODER_PREFIX);
  }

  private static String reference(String key) {
    return "${encoder:" + key + "}";
  }

  /** The tenant's config provider keys in a config, sorted; the encoder's own are not counted. */
  public static List<String> tenantConfigProviderKeys(Map<String, String> config) {
    if (config == null) {
      return Collections.emptyList();
    }
    return config.keySet().stream()
        .filter(SchemaExporterClientConfigEncoder::isTenantConfigProviderKey)
        .sorted()
        .collect(Collectors.toList());
  }

  public Map<String, String> encode(Map<String, String> config) {
    Map<String, String> encoded = new HashMap<>();
    config.forEach((key, value) -> {
      // Rejecting the encoder prefix stops a client config from supplying its own ciphertexts or
      // encoder provider entries.
      if (key.startsWith(ENCODER_PREFIX)) {
        throw new InvalidConfigurationException("Reserved exporter config: " + key);
      }
      if (!SchemaExporterClientConfig.isSensitive(key)) {
        encoded.put(key, value);
        return;
      }
      if (!hasSecret) {
        throw new InvalidConfigurationException(
            "Sensitive exporter config " + key + " needs password.encoder.secret to be set");
      }
      encoded.put(key, reference(key));
      // Each secret encrypts with its own fresh salt and IV. With both secrets set, the stored
      // value is two Base64 strings joined by a comma, a character Base64 never produces.
      encoded.put(ENCRYPTED_PREFIX + key, secrets.stream()
          .map(secret -> encrypt(secret, value))
          .collect(Collectors.joining(",")));
    });
    return encoded;
  }

  /** Restores the encrypted values and resolves the tenant's config providers. */
  public Map<String, String> decode(Map<String, String> encoded) {
    Map<String, String> plain = new HashMap<>();
    encoded.forEach((key, value) -> {
      // Encoder entries never reach the output. When config providers are disallowed, the tenant's
      // provider keys are dropped too, so AbstractConfig has no tenant providers to resolve with.
      if (key.startsWith(ENCODER_PREFIX)
          || configProvidersDisallowed && isTenantConfigProviderKey(key)) {
        return;
      }
      // Only a value exactly equal to its own key's reference is decrypted; if its ciphertext
      // entry is missing, decrypt gets null and throws.
      plain.put(key, reference(key).equals(value)
          ? decrypt(key, encoded.get(ENCRYPTED_PREFIX + key)) : value);
    });
    // Building an AbstractConfig over an empty ConfigDef, with logging off, is what resolves
    // provider variables; originalsStrings then returns the resolved map.
    return new AbstractConfig(new ConfigDef(), plain, false).originalsStrings();
  }

  public SchemaExporterClientConfig clientConfig(Map<String, String> encoded) {
    return new SchemaExporterClientConfig(decode(encoded));
  }

  private static byte[] key(String secret, byte[] salt) throws GeneralSecurityException {
    // PBKDF2 with HMAC-SHA256, 10000 iterations and a 256-bit output yields an AES-256 key; the
    // random salt gives each ciphertext a different key even under one secret.
    PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, 10000, 256);
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
  }

  private static Cipher cipher(int mode, String secret, byte[] salt, byte[] iv)
      throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key(secret, salt), "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }

  private static String encrypt(String secret, String value) {
    byte[] salt = new byte[SALT_LENGTH];
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(salt);
    RANDOM.nextBytes(iv);
    try {
      byte[] data = cipher(Cipher.ENCRYPT_MODE, secret, salt, iv)
          .doFinal(value.getBytes(StandardCharsets.UTF_8));
      // A 10-byte value encrypts to 10 bytes plus a 16-byte tag, so the buffer holds 16 + 12 + 26
      // = 54 bytes, which encode to 72 Base64 characters.
      return Base64.getEncoder().encodeToString(
          ByteBuffer.allocate(salt.length + iv.length + data.length)
              .put(salt).put(iv).put(data).array());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Could not encrypt exporter config", e);
    }
  }

  private String decrypt(String key, String ciphertexts) {
    if (ciphertexts != null) {
      // Tries each ciphertext in stored order against each secret and returns the first pair whose
      // GCM tag checks out; a wrong secret fails the tag check, so only when every pair fails does
      // the exception below fire.
      for (String ciphertext : ciphertexts.split(",")) {
        byte[] bytes = Base64.getDecoder().decode(ciphertext);
        for (String secret : secrets) {
          try {
            byte[] data = cipher(Cipher.DECRYPT_MODE, secret,
                Arrays.copyOfRange(bytes, 0, SALT_LENGTH),
                Arrays.copyOfRange(bytes, SALT_LENGTH, SALT_LENGTH + IV_LENGTH))
                .doFinal(bytes, SALT_LENGTH + IV_LENGTH, bytes.length - SALT_LENGTH - IV_LENGTH);
            return new String(data, StandardCharsets.UTF_8);
          } catch (GeneralSecurityException e) {
            // Encrypted under another secret.
          }
        }
      }
    }
    throw new InvalidConfigurationException(
        "Could not decrypt exporter config " + key + " with the configured secrets");
  }
}
