/*
 * execute reads one location's settings under gkcadm.location.<location>. and gathers its
 * migrations once. Then, realm by realm, it logs in with a new Context and runs the commands in
 * the given order. Each command rereads the realm's attributes, because an earlier command in the
 * list may have changed them, and those attributes alone decide what is pending. Every write goes
 * through update, which fetches the realm again, applies one change to a copy of its attributes
 * and sends the realm back. migrate holds the lock attribute around the pending migrations and
 * records each one after it succeeds.
 */
package dk.welvanex.keycloak.migration;

import dk.welvanex.keycloak.admin.ApplicationConfiguration;
import dk.welvanex.keycloak.migration.annotation.Migration;
import dk.welvanex.keycloak.migration.core.Context;
import dk.welvanex.keycloak.migration.core.DefaultContext;
import dk.welvanex.keycloak.migration.core.JavaMigration;
import dk.welvanex.keycloak.migration.core.configuration.MigrateConfiguration;
import dk.welvanex.keycloak.migration.core.script.ScriptMigration;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.jboss.weld.inject.WeldInstance;
import org.keycloak.representations.idm.RealmRepresentation;

/**
 * Runs the commands on each realm of a location. Each applied migration is recorded as the realm attribute
 * gkcadm.migration.&lt;version&gt; = "&lt;when&gt;;&lt;checksum&gt;"; gkcadm.lock is set while migrate runs.
 */
@Dependent
public class KeycloakMigrate {

    /**
     * The prefix of the history keys; the version number follows it, e.g. gkcadm.migration.2, and
     * clean removes every key that starts with it.
     */
    static final String HISTORY = "gkcadm.migration.";

    /**
     * The value is the instant the lock was taken, which the error quotes when a later migrate
     * finds it.
     */
    static final String LOCK = "gkcadm.lock";

    @Inject
    private ApplicationConfiguration application;

    @Inject
    private CompositeConfiguration configuration;

    /**
     * Every JavaMigration bean the container knows; migrations filters them by scope before
     * creating any instance.
     */
    @Inject
    private WeldInstance<JavaMigration> beans;

    public void execute(String location, List<String> commands) throws Exception {
        // E.g. location demo reads gkcadm.location.demo.scopes, .scripts, .realms, .url, .username
        // and .password.
        String key = "gkcadm.location." + location + ".";
        // Built once per location, so the same migration objects run against every realm. A
        // missing scopes key gives an empty list, which admits only beans without a scope.
        List<JavaMigration> migrations = migrations(configuration.getList(String.class, key + "scopes", Collections.emptyList()),
                configuration.getString(key + "scripts"));
        PrintStream out = application.getOutput();

        // Realms are handled one after another, each with its own login; a command list such as
        // info,migrate runs fully on the first realm before the second one starts.
        for (String realm : configuration.getList(String.class, key + "realms")) {
            MigrateConfiguration settings = new MigrateConfiguration(configuration.getString(key + "url"),
                    configuration.getString(key + "username"), configuration.getString(key + "password"), realm);
            // try-with-resources closes the admin client after the realm's last command, also when
            // a command throws; that exception leaves execute and skips the remaining realms.
            try (Context context = new DefaultContext(settings)) {
                for (String command : commands) {
                    // Read afresh for each command, so that in info,migrate,info the second info
                    // sees what migrate recorded.
                    Map<String, String> attributes = attributes(context.realm().toRepresentation());
                    // Pending means there is no history key for the version, whatever checksum was
                    // recorded. The order follows migrations, which is sorted by version.
                    List<JavaMigration> pending = migrations.stream()
                            .filter(m -> !attributes.containsKey(HISTORY + m.getVersion())).collect(Collectors.toList());
                    switch (command) {
                        case "info":
                            out.printf("Realm %s (location %s)%n", realm, location);
                            for (JavaMigration m : migrations) {
                                String applied = attributes.get(HISTORY + m.getVersion());
                                // A record "<when>;42" prints as "applied <when>, checksum 42". A
                                // record "<when>;" from a null checksum does not match
                                // replaceFirst, which needs a character after the semicolon, and
                                // replace then drops the bare semicolon, giving "applied <when>".
                                out.printf("  %d %s: %s%n", m.getVersion(), m.getDescription(), applied == null ? "pending"
                                        : "applied " + applied.replaceFirst(";(.+)", ", checksum $1").replace(";", ""));
                            }
                            break;
                        // Lists the pending migrations without writing anything to the realm.
                        case "dry-run":
                            for (JavaMigration m : pending) {
                                out.printf("Would migrate realm %s to version %d: %s%n", realm, m.getVersion(), m.getDescription());
                            }
                            break;
                        case "migrate":
                            migrate(context, attributes, pending, out);
                            break;
                        case "clean":
                            // Only history keys are removed; other attributes, a lock among them,
                            // stay.
                            update(context, a -> a.keySet().removeIf(k -> k.startsWith(HISTORY)));
                            out.printf("Removed the migration history of realm %s%n", realm);
                            break;
                        case "abort":
                            // Removes the lock whether or not a run holds it; this is how GkcadmIT
                            // clears a lock left by a killed run, with abort before migrate.
                            update(context, a -> a.remove(LOCK));
                            out.printf("Removed the lock of realm %s%n", realm);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the pending migrations in version order under the realm lock. The lock check uses
     * the attributes read for this command, and every later step writes through update.
     */
    private void migrate(Context context, Map<String, String> attributes, List<JavaMigration> pending, PrintStream out) throws Exception {
        String realm = context.configuration().getRealm();
        // A lock means a run is active or one ended without reaching its finally block, so migrate
        // stops here and migrates nothing.
        if (attributes.containsKey(LOCK)) {
            throw new IllegalStateException(String.format("Realm %s is locked since %s by a migration that did not end; "
                    + "run abort to remove the lock", realm, attributes.get(LOCK)));
        }
        // Written before the first migration, so a migrate that starts later on the same realm
        // stops at the check above.
        update(context, a -> a.put(LOCK, Instant.now().toString()));
        try {
            for (JavaMigration m : pending) {
                out.printf("Migrating realm %s to version %d: %s%n", realm, m.getVersion(), m.getDescription());
                // If this throws, the loop stops: earlier versions stay recorded and this one is
                // not, so a later migrate starts again with it.
                m.migrate(context);
                // Recorded right after each success as "<when>;<checksum>", with nothing after the
                // semicolon when the checksum is null. update rereads the realm, so the changes
                // the migration made are kept.
                update(context, a -> a.put(HISTORY + m.getVersion(), Instant.now() + ";" + (m.getChecksum() == null ? "" : m.getChecksum())));
            }
            // The realm counts as up to date only when nothing was pending at the start.
            if (pending.isEmpty()) {
                out.printf("Realm %s is up to date%n", realm);
            }
        } finally {
            update(context, a -> a.remove(LOCK));
        }
    }

    /**
     * The location's migrations in version order: the beans in one of its scopes or in none, and its scripts.
     */
    List<JavaMigration> migrations(List<String> scopes, String scripts) throws Exception {
        List<JavaMigration> migrations = new ArrayList<>();
        for (WeldInstance.Handler<JavaMigration> handler : beans.handlers()) {
            // handler.get creates an instance only for the beans that the location's scopes admit.
            if (inScope(handler.getBean().getBeanClass(), scopes)) {
                migrations.add(handler.get());
            }
        }
        if (scripts != null) {
            // Only the folder's direct entries are listed. A name such as V2__add_role.java
            // qualifies, while V2_x.java or files of other types are skipped.
            try (Stream<Path> files = Files.list(Path.of(scripts))) {
                files.filter(f -> f.getFileName().toString().matches("V\\d+__.+\\.java"))
                        .forEach(f -> migrations.add(ScriptMigration.fromPath(f)));
            }
        }
        // Beans and scripts share one numbering, so a bean V1 runs before a script V2. The sort is
        // stable, so entries with equal versions keep the bean-before-script order; they also
        // share one history key, and recording either one makes both count as applied.
        migrations.sort(Comparator.comparingInt(JavaMigration::getVersion));
        return migrations;
    }

    static boolean inScope(Class<?> type, List<String> scopes) {
        // E.g. scope demo is in for scopes [demo] and out for [other]; a class with no annotation
        // or a blank scope is in for every location.
        Migration migration = type.getAnnotation(Migration.class);
        return migration == null || migration.scope().isBlank() || scopes.contains(migration.scope());
    }

    private static Map<String, String> attributes(RealmRepresentation realm) {
        // Copied so that changes never reach the representation directly; a realm with no
        // attributes gives an empty map that can still be filled.
        return realm.getAttributes() == null ? new HashMap<>() : new HashMap<>(realm.getAttributes());
    }

    /**
     * A realm update replaces all of its attributes, some of which the representation shows as fields of their own,
     * so the whole realm is sent back with the change.
     */
    private static void update(Context context, Consumer<Map<String, String>> change) {
        // Fetched afresh instead of reusing an earlier copy, so changes made in the meantime, such
        // as a migration's display name, are sent back as they are and not reverted.
        RealmRepresentation realm = context.realm().toRepresentation();
        Map<String, String> attributes = attributes(realm);
        change.accept(attributes);
        realm.setAttributes(attributes);
        context.realm().update(realm);
    }
}
