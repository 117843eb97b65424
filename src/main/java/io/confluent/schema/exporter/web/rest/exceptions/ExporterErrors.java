/*
 * Builds the REST exceptions that the exporter API reports, each pairing a message template with a
 * numeric error code. Each factory only formats its argument into the template and returns a new
 * exception, so the caller must throw it itself. Not-found errors use RestNotFoundException.
 * Invalid input and exporter-state errors use RestConflictException. The IP-address and
 * config-provider rejections build a plain RestException with HTTP status 400.
 */
package io.confluent.schema.exporter.web.rest.exceptions;

import io.confluent.rest.exceptions.RestException;
import io.confluent.rest.exceptions.RestNotFoundException;

/**
 * A stateless holder of constants and static factories, with no instance state, so it can be
 * called from any thread.
 */
public class ExporterErrors {
  public static final String EXPORTER_NOT_FOUND_MESSAGE_FORMAT = "Exporter '%s' not found.";
  public static final int EXPORTER_NOT_FOUND_ERROR_CODE = 40450;
  /**
   * For example, a name of "foo" gives the message "Exporter 'foo' not found." with code 40450. A
   * null name is formatted by String.format as the text null.
   */
  public static RestException exporterNotFoundException(String name) {
    return new RestNotFoundException(String.format(EXPORTER_NOT_FOUND_MESSAGE_FORMAT, name),
        EXPORTER_NOT_FOUND_ERROR_CODE
    );
  }

  public static final String MISSING_OR_INVALID_EXPORTER_NAME_FORMAT =
      "Missing or invalid exporter name: '%s'.";
  public static final int MISSING_OR_INVALID_EXPORTER_NAME_CODE = 40950;
  /**
   * Codes 40950 to 40953 cover missing or malformed request input. The argument is placed inside
   * single quotes in the message, so an empty string shows as ''.
   */
  public static RestException invalidOrMissingExporterName(String name) {
    return new RestConflictException(
        String.format(MISSING_OR_INVALID_EXPORTER_NAME_FORMAT, name),
        MISSING_OR_INVALID_EXPORTER_NAME_CODE
    );
  }

  public static final String MISSING_OR_INVALID_EXPORTER_CONFIG_FORMAT =
      "Missing or invalid exporter config: '%s'.";
  public static final int MISSING_OR_INVALID_EXPORTER_CONFIG_CODE = 40951;
  public static RestException invalidOrMissingExporterConfig(String name) {
    return new RestConflictException(
        String.format(MISSING_OR_INVALID_EXPORTER_CONFIG_FORMAT, name),
        MISSING_OR_INVALID_EXPORTER_CONFIG_CODE
    );
  }

  public static final String INVALID_EXPORTER_SUBJECTS_FORMAT =
      "Exporter subjects must be of size 1 if containing a wildcard: '%s'.";
  public static final int INVALID_EXPORTER_SUBJECTS_CODE = 40952;
  /**
   * The argument fills the quoted slot after the fixed rule about wildcard subjects, so the caller
   * decides what identifying text appears there.
   */
  public static RestException invalidExporterSubjects(String name) {
    return new RestConflictException(
        String.format(INVALID_EXPORTER_SUBJECTS_FORMAT, name),
        INVALID_EXPORTER_SUBJECTS_CODE
    );
  }

  public static final String MISSING_OR_INVALID_EXPORTER_CONTEXT_FORMAT =
      "Missing or invalid context: '%s'.";
  public static final int MISSING_OR_INVALID_EXPORTER_CONTEXT_CODE = 40953;
  public static RestException invalidOrMissingContext(String name) {
    return new RestConflictException(
        String.format(MISSING_OR_INVALID_EXPORTER_CONTEXT_FORMAT, name),
        MISSING_OR_INVALID_EXPORTER_CONTEXT_CODE
    );
  }

  public static final String ALREADY_EXISTS_MESSAGE_FORMAT = "Exporter '%s' already exists.";
  public static final int ALREADY_EXISTS_ERROR_CODE = 40960;
  /**
   * Codes 40960 to 40963 report conflicts with an exporter's existing or current state, such as a
   * duplicate name, a run in progress, a start not yet finished, or an exporter that is not
   * paused.
   */
  public static RestException alreadyExistsException(String name) {
    return new RestConflictException(String.format(ALREADY_EXISTS_MESSAGE_FORMAT, name),
                                     ALREADY_EXISTS_ERROR_CODE
    );
  }

  public static final String ALREADY_RUNNING_MESSAGE_FORMAT = "Exporter '%s' is already running.";
  public static final int ALREADY_RUNNING_ERROR_CODE = 40961;
  public static RestException alreadyRunningException(String name) {
    return new RestConflictException(String.format(ALREADY_RUNNING_MESSAGE_FORMAT, name),
                                     ALREADY_RUNNING_ERROR_CODE
    );
  }

  public static final String ALREADY_STARTING_MESSAGE_FORMAT =
      "Exporter '%s' must finish starting.";
  public static final int ALREADY_STARTING_ERROR_CODE = 40962;
  public static RestException alreadyStartingException(String name) {
    return new RestConflictException(String.format(ALREADY_STARTING_MESSAGE_FORMAT, name),
                                     ALREADY_STARTING_ERROR_CODE
    );
  }

  public static final String NOT_PAUSED_MESSAGE_FORMAT = "Exporter '%s' must be paused first.";
  public static final int NOT_PAUSED_ERROR_CODE = 40963;
  public static RestException notPausedException(String name) {
    return new RestConflictException(String.format(NOT_PAUSED_MESSAGE_FORMAT, name),
                                     NOT_PAUSED_ERROR_CODE
    );
  }

  public static final String TOO_MANY_EXPORTERS_MESSAGE_FORMAT =
      "A maximum of %d exporters already exist.";
  public static final int TOO_MANY_EXPORTERS_ERROR_CODE = 40964;
  /**
   * The template uses %d, so the limit is formatted as a decimal integer; for example, 10 gives "A
   * maximum of 10 exporters already exist."
   */
  public static RestException tooManyExportersException(int maxExporters) {
    return new RestConflictException(
        String.format(TOO_MANY_EXPORTERS_MESSAGE_FORMAT, maxExporters),
        TOO_MANY_EXPORTERS_ERROR_CODE
    );
  }

  public static final String IP_ADDRESS_NOT_ALLOWED_FORMAT =
      "IP addresses are not allowed for '%s'.";
  public static final int IP_ADDRESS_NOT_ALLOWED_CODE = 40965;
  /**
   * Unlike the conflict factories above, this passes HTTP status 400 explicitly together with code
   * 40965. The argument names the config that held the address.
   */
  public static RestException ipAddressNotAllowed(String config) {
    return new RestException(
        String.format(IP_ADDRESS_NOT_ALLOWED_FORMAT, config),
        400,
        IP_ADDRESS_NOT_ALLOWED_CODE
    );
  }

  public static final String CONFIG_PROVIDERS_NOT_ALLOWED_FORMAT =
      "Config providers are not allowed in exporter config: '%s'.";
  public static final int CONFIG_PROVIDERS_NOT_ALLOWED_CODE = 40966;
  /**
   * This also passes status 400 explicitly, with code 40966, and quotes the offending config key
   * in the message.
   */
  public static RestException configProvidersNotAllowed(String key) {
    return new RestException(
        String.format(CONFIG_PROVIDERS_NOT_ALLOWED_FORMAT, key),
        400,
        CONFIG_PROVIDERS_NOT_ALLOWED_CODE
    );
  }

}
