/*
 * Each test writes its own properties file and realms through config, runs the jar as a separate
 * process through gkcadm, and checks the exit code, the captured output and the realm state
 * through ADMIN. Every test works against the same server and nothing deletes the realms, so realm
 * and file names differ per test. migrationsFolder runs first and builds the folder that puts the
 * demo migration on the jar's class path.
 */
package dk.welvanex.keycloak.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.representations.idm.RealmRepresentation;

/**
 * Runs the built gkcadm.jar as a user does, against the Keycloak 10.0.1 that the build starts, with the migration
 * demo.V1__set_display_name (scope demo) in a folder of its own on the class path.
 */
class GkcadmIT {

    static final String URL = System.getProperty("keycloak.url");
    /**
     * The working folder for migrations, configuration files and captured output, under the
     * build's target folder.
     */
    static final Path DIR = Path.of("target", "it");
    /**
     * A master realm admin client that creates realms and reads results, apart from the jar's own
     * login.
     */
    static final Keycloak ADMIN = Keycloak.getInstance(URL, "master", "admin", "admin", "admin-cli");

    @BeforeAll
    static void migrationsFolder() throws Exception {
        // The compiled classes of package demo, which the build puts under test-classes.
        Path classes = Path.of("target", "test-classes", "demo");
        Files.createDirectories(DIR.resolve("migrations/META-INF"));
        Files.createDirectories(DIR.resolve("migrations/demo"));
        try (Stream<Path> files = Files.list(classes)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Copied under demo/ to match the package, so the class loads as
                // demo.V1__set_display_name from the folder root.
                Files.copy(f, DIR.resolve("migrations/demo").resolve(f.getFileName()), REPLACE_EXISTING);
            }
        }
        // A beans.xml in META-INF makes the folder a CDI bean archive, so the container scans it
        // for the migration bean.
        Files.copy(Path.of("src", "main", "resources", "META-INF", "beans.xml"), DIR.resolve("migrations/META-INF/beans.xml"),
                REPLACE_EXISTING);
    }

    /**
     * Writes a configuration file with the location "demo" (scope demo) and any further lines, and creates its realms.
     */
    static String config(String name, String realms, String... lines) throws Exception {
        // Each name in realms becomes a new enabled realm on the server before the file is
        // written.
        for (String realm : realms.split(",")) {
            RealmRepresentation r = new RealmRepresentation();
            r.setRealm(realm);
            r.setEnabled(true);
            ADMIN.realms().create(r);
        }
        // Location demo gets the realms and the scope demo; the extra lines follow and may add
        // keys such as scripts or the realms of location other.
        List<String> all = new ArrayList<>(List.of("gkcadm.locations=demo", "gkcadm.location.demo.realms=" + realms,
                "gkcadm.location.demo.scopes=demo"));
        all.addAll(List.of(lines));
        // Both demo and other get the server URL and the admin login, so a test only has to name
        // other's realms to use that location.
        for (String location : List.of("demo", "other")) {
            all.add("gkcadm.location." + location + ".url=" + URL);
            all.add("gkcadm.location." + location + ".username=admin");
            all.add("gkcadm.location." + location + ".password=admin");
        }
        // Returns the file's path for -c; name picks the file, so each test needs a name of its
        // own.
        return Files.write(DIR.resolve(name + ".properties"), all).toString();
    }

    /**
     * @return exit code, standard output, standard error
     */
    static String[] gkcadm(String... args) throws Exception {
        // Runs Main from the built jar with the migrations folder after it on the class path;
        // plain java is found on the PATH.
        List<String> command = new ArrayList<>(List.of("java", "-cp",
                "target/gkcadm.jar" + File.pathSeparator + DIR.resolve("migrations"), Main.class.getName()));
        command.addAll(List.of(args));
        File out = DIR.resolve("out").toFile(), err = DIR.resolve("err").toFile();
        // Output goes to files rather than pipes, so a chatty process cannot block on a full pipe;
        // each call overwrites both files.
        int code = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
        return new String[] {String.valueOf(code), Files.readString(out.toPath()), Files.readString(err.toPath())};
    }

    static Map<String, String> attributes(String realm) {
        return ADMIN.realm(realm).toRepresentation().getAttributes();
    }

    @Test
    void infoShowsPendingThenApplied() throws Exception {
        String c = config("info", "info1,info2");
        // One run does info, migrate and info on each realm in turn, so the output holds each
        // realm's pending listing and then its applied one.
        String[] before = gkcadm("-c", c, "info", "migrate", "info");
        // The error output is the assertion message, so a failure shows what the jar printed.
        assertEquals("0", before[0], before[2]);
        for (String realm : List.of("info1", "info2")) {
            assertTrue(before[1].contains("Realm " + realm + " (location demo)\n  1 set display name: pending\n"), before[1]);
            // (?s) lets .* span lines, and the 20 prefix only checks that a timestamp follows
            // "applied".
            assertTrue(before[1].matches("(?s).*Realm " + realm + " \\(location demo\\)\n  1 set display name: applied 20\\d\\d-.*"), before[1]);
        }
    }

    @Test
    void migrateAppliesOnceToEachRealm() throws Exception {
        String c = config("migrate", "migrate1,migrate2");
        String[] first = gkcadm("-c", c, "migrate");
        assertEquals("0", first[0], first[2]);
        assertEquals("Migrated migrate1", ADMIN.realm("migrate1").toRepresentation().getDisplayName());
        assertEquals("Migrated migrate2", ADMIN.realm("migrate2").toRepresentation().getDisplayName());
        // The second run finds the history attribute on both realms and migrates nothing.
        String[] second = gkcadm("-c", c, "migrate");
        assertEquals("Realm migrate1 is up to date\nRealm migrate2 is up to date\n", second[1]);
    }

    @Test
    void dryRunChangesNothing() throws Exception {
        String[] run = gkcadm("-c", config("dryrun", "dryrun1"), "dry-run");
        // The exact output is one line per pending migration and nothing else.
        assertEquals("Would migrate realm dryrun1 to version 1: set display name\n", run[1]);
        // A new realm's display name stays null unless it is set, so null shows that the migration
        // did not run.
        assertNull(ADMIN.realm("dryrun1").toRepresentation().getDisplayName());
        assertFalse(attributes("dryrun1").containsKey("gkcadm.migration.1"));
    }

    @Test
    void optionsPickLocationsFilesAndOutput() throws Exception {
        String options = config("options", "options1,other1");
        // A second file that gives location other its realm; the URL and login for other come from
        // the first file through config.
        String other = Files.write(DIR.resolve("other.properties"), List.of("gkcadm.location.other.realms=other1")).toString();
        // --locations=other leaves demo out, and -o stderr sends the listing to standard error,
        // hence the empty standard output.
        String[] run = gkcadm("--configFiles=" + options + "," + other, "--locations=other", "-i", "-o", "stderr", "info");
        assertEquals("0", run[0], run[2]);
        assertEquals("", run[1]);
        assertTrue(run[2].contains("Realm other1 (location other)\n"), run[2]);
        assertFalse(run[2].contains("location demo"), run[2]);
    }

    @Test
    void migrationOfNoLocationsScopeStopsTheRun() throws Exception {
        // Selecting only location other, which has no scopes, leaves the demo-scoped migration
        // without a location, and the jar reports this as a configuration error while the realm
        // stays unmigrated.
        String[] run = gkcadm("-c", config("scope", "scope1", "gkcadm.location.other.realms=scope1"), "-l", "other", "migrate");
        assertEquals("1", run[0]);
        assertTrue(run[2].contains("Migration defined but never used: 'class demo.V1__set_display_name' (scope=\"demo\")"), run[2]);
        assertTrue(run[2].contains("1 configuration error(s); nothing was run"), run[2]);
        assertFalse(attributes("scope1").containsKey("gkcadm.migration.1"));
    }

    @Test
    void mistakesPrintTheUsage() throws Exception {
        // With no arguments the usage goes to standard error after a blank line.
        String[] none = gkcadm();
        assertEquals("1", none[0]);
        assertTrue(none[2].startsWith("\nUsage: gkcadm"), none[2]);
        // An unknown command ends the run with exit code 1, and its name comes before the usage.
        String[] unknown = gkcadm("info", "upgrade");
        assertEquals("1", unknown[0]);
        assertTrue(unknown[2].startsWith("Unkown command: upgrade\nUsage: gkcadm"), unknown[2]);
        // A location named with -l that has no keys in the file fails, and the message quotes its
        // name.
        String[] unconfigured = gkcadm("-c", config("mistakes", "mistakes1"), "-l", "nowhere", "-i", "migrate");
        assertEquals("1", unconfigured[0]);
        assertTrue(unconfigured[2].contains("No configuration for location: 'nowhere'"), unconfigured[2]);
    }

    @Test
    void scriptMigrationRunsAfterTheJavaOne() throws Exception {
        // The scripts folder of location demo holds a version 2 script named add role.
        String[] run = gkcadm("-c", config("script", "script1", "gkcadm.location.demo.scripts=target/test-classes/scripts"),
                "info", "migrate", "info");
        assertEquals("0", run[0], run[2]);
        // info lists both migrations as pending in version order, and migrate then runs them in
        // that order.
        assertTrue(run[1].contains("  1 set display name: pending\n  2 add role: pending\n"
                + "Migrating realm script1 to version 1: set display name\nMigrating realm script1 to version 2: add role\n"), run[1]);
        // Unlike the bean, whose checksum stays null, the script's record carries a numeric
        // checksum.
        assertTrue(run[1].matches("(?s).*\n  2 add role: applied 20\\S+, checksum \\d+\n"), run[1]);
        // The role the script creates shows that it ran against this realm.
        assertEquals("scripted", ADMIN.realm("script1").roles().get("scripted").toRepresentation().getName());
    }

    @Test
    void failingScriptStopsMigrateUnrecorded() throws Exception {
        String[] run = gkcadm("-c", config("failing", "failing1", "gkcadm.location.demo.scripts=target/test-classes/failing"), "migrate");
        assertEquals("1", run[0]);
        // The failure message names the script file and its exit code.
        assertTrue(run[2].contains("V2__broken.java exited with code 1"), run[2]);
        // Version 2 gets no history entry, so a later migrate would try it again.
        assertFalse(attributes("failing1").containsKey("gkcadm.migration.2"));
    }

    @Test
    void cleanMakesEveryMigrationPending() throws Exception {
        String c = config("clean", "clean1");
        assertEquals("0", gkcadm("-c", c, "migrate")[0]);
        // clean and info in one run: the info after clean shows the applied migration as pending
        // again.
        String[] run = gkcadm("-c", c, "clean", "info");
        assertTrue(run[1].endsWith("  1 set display name: pending\n"), run[1]);
    }

    @Test
    void lockLeftByAKilledRunStopsMigrateUntilAbort() throws Exception {
        String c = config("lock", "lock1");
        RealmRepresentation realm = ADMIN.realm("lock1").toRepresentation();
        // A lock set by hand, as a run killed during migrate would leave it; its value shows up in
        // the error.
        realm.getAttributes().put("gkcadm.lock", "killed");
        ADMIN.realm("lock1").update(realm);
        String[] locked = gkcadm("-c", c, "migrate");
        assertEquals("1", locked[0]);
        assertTrue(locked[2].contains("Realm lock1 is locked since killed by a migration that did not end; run abort"), locked[2]);
        // abort and migrate in one run clear the lock and apply the migration, and migrate removes
        // its own lock at the end.
        assertEquals("0", gkcadm("-c", c, "abort", "migrate")[0]);
        assertEquals("Migrated lock1", ADMIN.realm("lock1").toRepresentation().getDisplayName());
        assertFalse(attributes("lock1").containsKey("gkcadm.lock"));
    }

    @Test
    void loggerOutputLogsEachLineOnce() throws Exception {
        // -o logger sends the output through the log, so standard output is empty and standard
        // error holds one log record per output line.
        String[] run = gkcadm("-c", config("logger", "logger1"), "-o", "logger", "info");
        assertEquals("", run[1]);
        // The second record keeps the two-space indent of the info line, so the text reaches the
        // log unchanged.
        assertEquals("INFO LogOutputStream - Realm logger1 (location demo)\nINFO LogOutputStream -   1 set display name: pending\n", run[2]);
    }
}
