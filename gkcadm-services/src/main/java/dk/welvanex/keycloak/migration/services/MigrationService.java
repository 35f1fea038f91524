package dk.welvanex.keycloak.migration.services;

import dk.welvanex.keycloak.migration.entities.KeycloakMigrationVersion;

import java.util.List;

/**
 * Provide migration handling.
 */
public interface MigrationService {

    /**
     * Fetch all executed migrations.
     *
     * @return list of all previously executed migrations.
     */
    List<KeycloakMigrationVersion> fetchExecutedMigrations();

    /**
     * Looks up a single migration version by its id.
     */
    KeycloakMigrationVersion findMigration(Integer id);

    /**
     * Adds the given migration version and returns the resulting entity.
     */
    KeycloakMigrationVersion addMigration(KeycloakMigrationVersion migrationVersion);
}
