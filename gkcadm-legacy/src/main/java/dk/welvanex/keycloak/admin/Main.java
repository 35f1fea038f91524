/*
 * Command-line entry point that parses an optional config-file list and one or more command words
 * with args4j, then runs the commands in order against one KeycloakMigrate instance. main splits
 * "--configFiles=value" into two tokens, fills the fields, and calls doMain. doMain sets the
 * config list as a system property before the migrator is constructed. Any exception prints its
 * message and the usage, then exits with status 1.
 */
package dk.welvanex.keycloak.admin;

import dk.welvanex.keycloak.migration.KeycloakMigrate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.ParserProperties;

public class Main {

    /**
     * When given, this is copied into the "configFiles" system property; otherwise that property
     * is left untouched.
     */
    @Option(name = "-c", aliases = "--configFiles", usage = "(Optional) Comma list of configuration files.")
    private String configFiles;

    @Argument
    private List<String> commands = new ArrayList<>();

    private int doMain() throws Exception {
        if (configFiles != null) {
            System.setProperty("configFiles", configFiles);
        }
        if (commands.isEmpty()) {
            // The empty message still reaches the catch in main, which prints the usage text.
            throw new CmdLineException("");
        }
        // Every word is checked before any command runs, so "migrate foo" fails without migrating;
        // repeated valid words run repeatedly.
        final List<String> invalidCommands = new ArrayList<>(commands);
        invalidCommands.removeAll(Arrays.asList("migrate", "info", "clean"));
        if (!invalidCommands.isEmpty()) {
            throw new CmdLineException("Unkown command: " + invalidCommands.get(0));
        }
        // The migrator is closed after the last command or as soon as one throws.
        try (final KeycloakMigrate km = new KeycloakMigrate()) {
            for (String cmd : commands) {
                switch (cmd) {
                    case "info" -> km.info();
                    case "migrate" -> km.migrate();
                    case "clean" -> km.clean();
                }
            }
        }
        return 0;
    }

    public static void main(String[] args) throws Exception {
        // Split "--option=value" into separate option and value arguments
        final Set<String> equalArgs = new HashSet<>(Arrays.asList("--configFiles"));
        final List<String> expanded = new ArrayList<>();
        for (String arg : args) {
            int idx = arg.indexOf('=');
            // The split is at the first '=', so "--configFiles=a.conf,b.conf" becomes
            // "--configFiles" and "a.conf,b.conf"; idx > 0 leaves an argument starting with '='
            // whole.
            if (idx > 0 && equalArgs.contains(arg.substring(0, idx))) {
                expanded.add(arg.substring(0, idx));
                expanded.add(arg.substring(idx + 1));
            } else {
                expanded.add(arg);
            }
        }
        Main app = new Main();
        CmdLineParser parser = new CmdLineParser(app, ParserProperties.defaults().withUsageWidth(120));
        try {
            parser.parseArgument(expanded.toArray(new String[0]));
            // With the "test" property set, a successful run does not end the JVM, though a
            // failure still exits with status 1.
            if (System.getProperty("test") == null) {
                System.exit(app.doMain());
            } else {
                app.doMain();
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            System.err.println("Usage: gkcadm [options] migrate|clean|info arguments....");
            parser.printUsage(System.err);
            System.exit(1);
        }
    }
}
