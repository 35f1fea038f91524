/*
 * Declares lookup by Integer id, storing of a caller-built session and no-argument creation of a
 * new migration session, each returning a KeycloakMigrationSession.
 */
package dk.welvanex.keycloak.migration.services;

import dk.welvanex.keycloak.migration.entities.KeycloakMigrationSession;

/**
 * Provide migration session handling.
 *
 */
public interface MigrationSessionService {

    KeycloakMigrationSession findMigrationSession(Integer id);

    KeycloakMigrationSession addMigrationSession(KeycloakMigrationSession migrationSession);

    /**
     * Unlike addMigrationSession, takes no session argument, so callers build nothing themselves.
     */
    KeycloakMigrationSession createNewMigrationSession();
}
