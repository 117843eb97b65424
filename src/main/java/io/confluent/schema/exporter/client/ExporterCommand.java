/*
 * Runs one exporter action per process. run builds the argparse4j parser from the ACTIONS pairs
 * and the option list, parses the arguments, then applies the cross-option rules in check that
 * argparse4j cannot express. Only after both pass does execute build an ExporterRestService with
 * the auth settings, read the optional properties file and dispatch on the action string to one
 * REST call. The returned object is printed as pretty JSON with the shared mapper, and run turns
 * every outcome into the exit code that main hands to System.exit.
 */
package io.confluent.schema.exporter.client;

import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import io.confluent.schema.exporter.client.rest.ExporterRestService;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo.ContextType;
import io.confluent.schema.exporter.client.rest.entities.UpdateExporterRequest;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.helper.HelpScreenException;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

/**
 * Manages schema exporters over a registry's exporter REST routes, one action per run, and prints
 * the answer as JSON. Exits with 0 on success and 1 on help, a usage error or a failed call.
 */
public class ExporterCommand {

  /**
   * Flat pairs: each even index is an action name, which becomes the flag --name and the constant
   * stored under dest action, and the next index is its help text. The length must stay even. Each
   * name must also match a case in execute, since any action without its own case falls through to
   * the default branch, which deletes the exporter.
   */
  private static final String[] ACTIONS = {
      "list", "List all schema exporters",
      "describe", "Describe a schema exporter",
      "get-config", "Get the config of a schema exporter",
      "get-status", "Get the status of a schema exporter",
      "get-cluster-link-config", "Get the cluster link configuration of a schema exporter",
      "create", "Create new schema exporter",
      "update", "Update a paused schema exporter",
      "put-config", "Replace the config of a paused schema exporter",
      "pause", "Pause a schema exporter",
      "resume", "Resume a schema exporter",
      "reset", "Reset the offset of a paused schema exporter",
      "delete", "Delete a paused schema exporter"
  };

  public static void main(String[] args) {
    System.exit(run(args));
  }

  private static int run(String[] args) {
    ArgumentParser parser = ArgumentParsers.newFor("exporter-command").build()
        .description("Manages schema exporters.");
    // Mutually exclusive and required, so exactly one action flag is accepted; all of them write
    // the same dest, so check and execute read a single string.
    MutuallyExclusiveGroup actions = parser.addMutuallyExclusiveGroup("actions").required(true);
    for (int i = 0; i < ACTIONS.length; i += 2) {
      actions.addArgument("--" + ACTIONS[i]).dest("action").action(Arguments.storeConst())
          .setConst(ACTIONS[i]).help(ACTIONS[i + 1]);
    }
    parser.addArgument("--schema.registry.url").dest("url").required(true)
        .help("URL of the source schema registry");
    parser.addArgument("--name").help("Name of the schema exporter");
    parser.addArgument("--subjects").nargs("+")
        .help("Subjects to export, wildcards allowed (default: all)");
    // The enum type makes argparse4j convert the value to a ContextType constant, so an unknown
    // name fails at parse time and check can compare constants with !=.
    parser.addArgument("--context-type").dest("type").type(ContextType.class)
        .help("How exported subjects are placed in a destination context (default: AUTO)");
    parser.addArgument("--context-name").dest("context")
        .help("Destination context, with context type CUSTOM or REPLACE");
    parser.addArgument("--subject-rename-format").dest("subjectFormat")
        .help("Destination subject name, ${subject} stands for the source subject");
    parser.addArgument("--kek-rename-format").dest("kekFormat")
        .help("Destination KEK name, ${kek} stands for the source KEK");
    parser.addArgument("--config-file").dest("file")
        .help("Properties file with the client config of the destination schema registry");
    parser.addArgument("--basic.auth.credentials.source").dest("basic").choices("USER_INFO", "URL")
        .help("Basic auth credentials: USER_INFO or the user info of the URL");
    parser.addArgument("--basic.auth.user.info").dest("userInfo").help("Basic auth user:password");
    parser.addArgument("--bearer.auth.credentials.source").dest("bearer")
        .help("Bearer auth credentials: STATIC_TOKEN");
    parser.addArgument("--bearer.auth.token").dest("token").help("Bearer auth token");
    Namespace ns;
    try {
      ns = parser.parseArgs(args);
      String error = check(ns);
      if (error != null) {
        // A rule broken in check is raised as a parser exception, so it is reported through the
        // same catch and format as a parse error.
        throw new ArgumentParserException(error, parser);
      }
    } catch (ArgumentParserException e) {
      // Help is printed by the parser; an error goes out unwrapped under the usage.
      if (!(e instanceof HelpScreenException)) {
        System.err.println(parser.formatUsage().trim());
        System.err.println("exporter-command: error: " + e.getMessage());
      }
      return 1;
    }
    try {
      Object result = execute(ns);
      // Only delete returns null, so it prints nothing and still exits 0.
      if (result != null) {
        System.out.println(
            JacksonMapper.INSTANCE.writerWithDefaultPrettyPrinter().writeValueAsString(result));
      }
      return 0;
    } catch (IOException | RestClientException e) {
      System.err.println("Error: " + e);
      return 1;
    }
  }

  /**
   * Returns the message for the first rule the parsed options break, or null when they all pass;
   * the order of the tests decides which message wins when several rules are broken. Every action
   * except list needs a name, so execute can pass the name on unchecked.
   */
  private static String check(Namespace ns) {
    String action = ns.getString("action");
    Object type = ns.get("type");
    if ((ns.get("basic") != null || ns.get("userInfo") != null)
        && (ns.get("bearer") != null || ns.get("token") != null)) {
      return "basic and bearer auth are mutually exclusive";
    }
    if (ns.get("bearer") != null && !"STATIC_TOKEN".equals(ns.get("bearer"))) {
      return "bearer.auth.credentials.source must be STATIC_TOKEN";
    }
    if (!action.equals("list") && ns.get("name") == null) {
      return "--name is required with --" + action;
    }
    // A context name is refused unless the type is CUSTOM or REPLACE. On update without
    // --context-type the type is not known here, so the name alone passes and the stored type
    // applies. Example: --create --name x --context-name c fails because type is null, while
    // --update --name x --context-name c passes.
    if (ns.get("context") != null && (action.equals("create") || type != null)
        && type != ContextType.CUSTOM && type != ContextType.REPLACE) {
      return "--context-name needs --context-type CUSTOM or REPLACE";
    }
    if ((action.equals("create") || action.equals("put-config")) && ns.get("file") == null) {
      return "--config-file is required with --" + action;
    }
    // Without any field option every request field would stay unset, so at least one is demanded.
    if (action.equals("update") && type == null && ns.get("context") == null
        && ns.get("subjects") == null && ns.get("subjectFormat") == null
        && ns.get("kekFormat") == null && ns.get("file") == null) {
      return "--update needs at least one of --subjects, --context-type, --context-name, "
          + "--subject-rename-format, --kek-rename-format, --config-file";
    }
    return null;
  }

  /**
   * The auth map, the client and the config map are all built before the dispatch, so whenever
   * --config-file is given it is read, even for actions that ignore it, and an unreadable file
   * fails the run.
   */
  private static Object execute(Namespace ns) throws IOException, RestClientException {
    String url = ns.getString("url");
    Map<String, String> auth = new HashMap<>();
    String userInfo = "URL".equals(ns.get("basic"))
        ? URI.create(url.split(",")[0]).getUserInfo() : ns.getString("userInfo");
    if (userInfo != null) {
      auth.put("basic.auth.user.info", userInfo);
    }
    if (ns.get("token") != null) {
      auth.put("bearer.auth.token", ns.getString("token"));
    }
    // The auth map goes to the inherited configure right after construction, before any request is
    // sent.
    ExporterRestService rest = new ExporterRestService(url);
    rest.configure(auth);
    String name = ns.getString("name");
    List<String> subjects = ns.getList("subjects");
    ContextType type = ns.get("type");
    Map<String, String> config = config(ns.getString("file"));
    switch (ns.getString("action")) {
      case "list":
        return rest.listExporters();
      case "describe":
        return rest.getExporter(name);
      case "get-config":
        return rest.getExporterConfig(name);
      case "get-status":
        return rest.getExporterStatus(name);
      case "get-cluster-link-config":
        return rest.getClusterLinkConfig(name);
      case "create":
        return rest.createExporter(name, subjects, type, ns.getString("context"),
            ns.getString("kekFormat"), ns.getString("subjectFormat"), config);
      case "update":
        // Only the options given go into the request, so the others keep their stored values.
        UpdateExporterRequest request = new UpdateExporterRequest();
        if (subjects != null) {
          request.setSubjects(subjects);
        }
        if (type != null) {
          request.setContextType(type);
        }
        if (ns.get("context") != null) {
          request.setContext(ns.getString("context"));
        }
        if (ns.get("subjectFormat") != null) {
          request.setSubjectRenameFormat(ns.getString("subjectFormat"));
        }
        if (ns.get("kekFormat") != null) {
          request.setKekRenameFormat(ns.getString("kekFormat"));
        }
        if (config != null) {
          request.setConfig(config);
        }
        return rest.updateExporter(null, name, request);
      case "put-config":
        return rest.putExporterConfig(null, name, config);
      case "pause":
        return rest.pauseExporter(name);
      case "resume":
        return rest.resumeExporter(name);
      case "reset":
        return rest.resetExporter(name);
      default:
        rest.deleteExporter(name);
        return null;
    }
  }

  /**
   * Returns null when no file was given, which execute treats as no config. An empty file gives an
   * empty, non-null map, so update still sets a config field. try-with-resources closes the reader
   * even when load fails, and a missing or unreadable file raises an IOException, which run
   * reports with exit 1.
   */
  private static Map<String, String> config(String file) throws IOException {
    if (file == null) {
      return null;
    }
    Properties props = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(file))) {
      props.load(reader);
    }
    Map<String, String> config = new HashMap<>();
    props.stringPropertyNames().forEach(key -> config.put(key, props.getProperty(key)));
    return config;
  }
}
