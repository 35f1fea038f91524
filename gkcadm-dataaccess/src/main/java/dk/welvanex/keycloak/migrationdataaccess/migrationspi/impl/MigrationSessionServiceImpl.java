/*
 * Creates and looks up KeycloakMigrationSession records through the EntityManager of the owning
 * Keycloak session. createNewMigrationSession fills in a start time and a not-completed flag, then
 * hands the object to addMigrationSession to be persisted. Lookups go straight to the
 * EntityManager by id.
 */
package dk.welvanex.keycloak.migrationdataaccess.migrationspi.impl;

import dk.welvanex.keycloak.migration.entities.KeycloakMigrationSession;
import dk.welvanex.keycloak.migrationdataaccess.migrationspi.MigrationSessionService;

import java.time.LocalDateTime;

import javax.persistence.EntityManager;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;

/**
 * Implementation of {@link MigrationSessionService} that relies on JPA to persist information.
 */
public class MigrationSessionServiceImpl implements MigrationSessionService {
	
	private final KeycloakSession session;
	
	public MigrationSessionServiceImpl(KeycloakSession session) {
		this.session = session;
		// Like the migration service, this rejects a session whose context has no realm.
		if (session.getContext().getRealm() == null) {
			throw new IllegalStateException("The service cannot accept a session without a realm in its context.");
		}
	}
	
	@Override
	public KeycloakMigrationSession findMigrationSession(Integer id) {
		// Gives null for an unknown id.
		return getEntityManager().find(KeycloakMigrationSession.class, id);
	}
	
	@Override
	public KeycloakMigrationSession addMigrationSession(KeycloakMigrationSession migrationSession) {
		// The same instance comes back, now managed, so later setter calls on it are tracked while
		// the persistence context lasts.
		getEntityManager().persist(migrationSession);
		return migrationSession;
	}
	
	@Override
	public KeycloakMigrationSession createNewMigrationSession() {
		KeycloakMigrationSession migrationSession = new KeycloakMigrationSession();
		// LocalDateTime carries no zone, so the start time is in the server's default time zone.
		migrationSession.setStartedOn(LocalDateTime.now());
		migrationSession.setCompleted(false);
		// This goes through addMigrationSession, so both ways of creating a session persist the
		// same way.
		return addMigrationSession(migrationSession);
	}
	
	@Override
	public void close() {
		// No op - no resources to release
	}
	
	private EntityManager getEntityManager() {
		return session.getProvider(JpaConnectionProvider.class).getEntityManager();
	}
}
