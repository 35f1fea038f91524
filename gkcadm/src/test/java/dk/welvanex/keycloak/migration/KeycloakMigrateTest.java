/*
 * Tests two rules of the migration tool: which migration classes a scope list selects by package,
 * and how a migration's version and description are read from its name, for compiled classes and
 * script files alike.
 */
package dk.welvanex.keycloak.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.welvanex.keycloak.migration.core.JavaMigration;
import dk.welvanex.keycloak.migration.core.script.ScriptMigration;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import demo.V1__set_display_name;
import test.keycloak.migrate.V1__set_theme;

class KeycloakMigrateTest {

    @Test
    void locationTakesMigrationsOfItsScopesAndUnscopedOnes() {
        // V1__set_display_name is in package demo, so a scope list naming "demo" admits it and one
        // naming only "x" does not.
        assertTrue(KeycloakMigrate.inScope(V1__set_display_name.class, List.of("x", "demo")));
        assertFalse(KeycloakMigrate.inScope(V1__set_display_name.class, List.of("x")));
        // An empty scope list still admits a class from another package.
        assertTrue(KeycloakMigrate.inScope(V1__set_theme.class, List.of()));
    }

    @Test
    void versionAndDescriptionComeFromTheName() {
        JavaMigration java = new V1__set_theme();
        assertEquals(1, java.getVersion());
        assertEquals("set theme", java.getDescription());
        // "V10__add_role.java" yields version 10 and description "add role", the part after the
        // double underscore with spaces for underscores.
        JavaMigration script = ScriptMigration.fromPath(Path.of("scripts", "V10__add_role.java"));
        assertEquals(10, script.getVersion());
        assertEquals("add role", script.getDescription());
        // A name without the V prefix and double underscore is rejected.
        assertThrows(IllegalArgumentException.class, () -> ScriptMigration.fromPath(Path.of("add_role.java")));
    }
}
