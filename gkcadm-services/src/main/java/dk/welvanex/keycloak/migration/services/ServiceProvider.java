/*
 * Gives callers both migration services through one object.
 */
package dk.welvanex.keycloak.migration.services;

public interface ServiceProvider {

    MigrationService getMigrationService();

    MigrationSessionService getMigrationSessionService();
}
