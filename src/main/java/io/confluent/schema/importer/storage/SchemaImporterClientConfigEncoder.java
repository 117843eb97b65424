/*
 * Encrypts the sensitive values of an importer's client config on write and decrypts them on read;
 * transform copies every other value through unchanged. Each ciphertext carries its own random
 * salt and IV, and cipher turns the salt, a secret and the server config's iteration count, key
 * length and cipher choice into a ready cipher. The secrets list, current first and old second, is
 * fixed at construction and drives both directions.
 */
package io.confluent.schema.importer.storage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.errors.InvalidConfigurationException;

/**
 * Keeps the sensitive values of an importer's client config encrypted at rest: the credential
 * keys and the {@code config.providers} keys. A value is stored as one ciphertext per configured
 * secret (the secret, then the old one), so it decodes with either secret alone. A ciphertext
 * holds the key derivation salt, the IV, and the value behind a run of zero bytes that tells a
 * right secret from a wrong one.
 */
public class SchemaImporterClientConfigEncoder {

  private static final String CONFIG_PROVIDERS = "config.providers";
  private static final int SALT_LENGTH = 16;
  private static final int IV_LENGTH = 16;
  /**
   * Each decoded ciphertext starts with these 32 bytes: the 16-byte salt, then the 16-byte IV.
   */
  private static final int HEADER = SALT_LENGTH + IV_LENGTH;
  /**
   * Eight bytes, all zero as allocated, put before the plaintext; a decryption that does not give
   * them back counts as a wrong secret.
   */
  private static final byte[] CHECK = new byte[8];
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SchemaImporterServerConfig config;
  private final List<String> secrets;

  public SchemaImporterClientConfigEncoder(SchemaImporterServerConfig config) {
    this.config = config;
    // Unset secrets are dropped, so the list holds zero, one or two values.
    this.secrets = Stream.of(config.passwordEncoderSecret(), config.passwordEncoderOldSecret())
        .flatMap(Optional::stream).map(Password::value).collect(Collectors.toList());
  }

  static boolean isSensitive(String key) {
    // Matches credential keys with or without the prefix, config.providers itself, and any key
    // under config.providers. such as config.providers.file.class, but not a key that merely
    // begins with the same letters.
    return SchemaImporterClientConfig.isPassword(key) || key.equals(CONFIG_PROVIDERS)
        || key.startsWith(CONFIG_PROVIDERS + ".");
  }

  /** Encrypts the sensitive values; the others stay as they are. */
  public Map<String, String> encode(Map<String, String> plain) {
    // With both secrets set, a value is stored as two comma-joined Base64 strings; Base64 output
    // never holds a comma, so decrypt can split them again.
    return transform(plain, value -> secrets.stream()
        .map(secret -> encrypt(secret, value)).collect(Collectors.joining(",")));
  }

  /** Decrypts the sensitive values of an encoded config. */
  public Map<String, String> decode(Map<String, String> encoded) {
    return transform(encoded, this::decrypt);
  }

  /** The client config of an encoded config, with its config provider variables resolved. */
  public SchemaImporterClientConfig clientConfig(Map<String, String> encoded) {
    return new SchemaImporterClientConfig(decode(encoded));
  }

  private Map<String, String> transform(Map<String, String> config,
                                        UnaryOperator<String> op) {
    Map<String, String> result = new HashMap<>();
    config.forEach((key, value) -> {
      if (value != null && isSensitive(key)) {
        // Thrown only when a non-null sensitive value is met with no secret, which fails the whole
        // map; configs without sensitive values need no secret.
        if (secrets.isEmpty()) {
          throw new InvalidConfigurationException(
              "Sensitive importer config " + key + " needs password.encoder.secret to be set");
        }
        value = op.apply(value);
      }
      result.put(key, value);
    });
    return result;
  }

  private Cipher cipher(int mode, String secret, byte[] header) throws GeneralSecurityException {
    String algorithm = config.passwordEncoderCipherAlgorithm();
    PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(),
        Arrays.copyOfRange(header, 0, SALT_LENGTH), config.passwordEncoderIterations(),
        config.passwordEncoderKeyLength());
    byte[] key = SecretKeyFactory.getInstance(
        config.passwordEncoderKeyFactoryAlgorithm().orElse("PBKDF2WithHmacSHA512"))
        .generateSecret(spec).getEncoded();
    byte[] iv = Arrays.copyOfRange(header, SALT_LENGTH, HEADER);
    // The default AES/CBC/PKCS5Padding takes a plain IV; a GCM transformation gets a 128-bit tag.
    AlgorithmParameterSpec params = algorithm.contains("GCM")
        ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
    Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(mode, new SecretKeySpec(key, algorithm.split("/")[0]), params);
    return cipher;
  }

  private String encrypt(String secret, String value) {
    byte[] header = new byte[HEADER];
    // A fresh salt and IV per call make two encodings of one value differ.
    RANDOM.nextBytes(header);
    byte[] data = value.getBytes(StandardCharsets.UTF_8);
    try {
      // Encrypts marker plus value; with the default cipher a 5-byte value gives 13 bytes, padded
      // to 16, so the stored bytes number 48 and the Base64 text has 64 characters.
      byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, secret, header).doFinal(
          ByteBuffer.allocate(CHECK.length + data.length).put(CHECK).put(data).array());
      return Base64.getEncoder().encodeToString(
          ByteBuffer.allocate(HEADER + encrypted.length).put(header).put(encrypted).array());
    } catch (GeneralSecurityException e) {
      throw new InvalidConfigurationException("Could not encrypt importer config: " + e);
    }
  }

  private String decrypt(String ciphertexts) {
    for (String ciphertext : ciphertexts.split(",")) {
      byte[] bytes = Base64.getDecoder().decode(ciphertext);
      for (String secret : secrets) {
        try {
          byte[] data = cipher(Cipher.DECRYPT_MODE, secret, bytes)
              .doFinal(bytes, HEADER, bytes.length - HEADER);
          int n = CHECK.length;
          // A wrong key can still yield valid padding under CBC; the marker check rejects such
          // output and the loop moves on to the next secret.
          if (data.length >= n && Arrays.equals(data, 0, n, CHECK, 0, n)) {
            return new String(data, n, data.length - n, StandardCharsets.UTF_8);
          }
        } catch (GeneralSecurityException e) {
          // Encrypted under another secret.
        }
      }
    }
    throw new InvalidConfigurationException(
        "Could not decrypt an importer config with the configured secrets");
  }
}
