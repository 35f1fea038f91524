/*
 * Reads and writes KeycloakMigrationVersion records through the JPA EntityManager of the Keycloak
 * session it was built with. Each call gets the EntityManager again from the session's
 * JpaConnectionProvider, so every operation uses that session's persistence context and nothing is
 * cached here.
 */
package dk.welvanex.keycloak.migrationdataaccess.migrationspi.impl;

import dk.welvanex.keycloak.migration.entities.KeycloakMigrationVersion;
import dk.welvanex.keycloak.migrationdataaccess.migrationspi.MigrationService;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;

/**
 * Implementation of {@link MigrationService} that relies on JPA to persist information.
 */
public class MigrationServiceImpl implements MigrationService {
	
	private final KeycloakSession session;
	
	public MigrationServiceImpl(KeycloakSession session) {
		this.session = session;
		// Construction fails fast when the session has no current realm, so callers must set the
		// realm on the context before asking for this service.
		if (session.getContext().getRealm() == null) {
			throw new IllegalStateException("The service cannot accept a session without a realm in its context.");
		}
	}
	
	@Override
	public List<KeycloakMigrationVersion> fetchExecutedMigrations() {
		// This relies on a named query declared on the entity. An empty table gives an empty list,
		// not null.
		TypedQuery<KeycloakMigrationVersion> q = getEntityManager().createNamedQuery("getAllMigrations", KeycloakMigrationVersion.class);
		return q.getResultList();
	}
	
	@Override
	public KeycloakMigrationVersion findMigration(Integer id) {
		// Returns null when no row has this id. A null id makes the JPA find call throw
		// IllegalArgumentException.
		return getEntityManager().find(KeycloakMigrationVersion.class, id);
	}
	
	@Override
	public KeycloakMigrationVersion addMigration(KeycloakMigrationVersion migration) {
		// Persist only schedules the insert, which is written on flush or commit, and a generated
		// id may not be set before then.
		getEntityManager().persist(migration);
		return migration;
	}
	
	@Override
	public void close() {

	}
	
	private EntityManager getEntityManager() {
		return session.getProvider(JpaConnectionProvider.class).getEntityManager();
	}
}
