/*
 * Registers the realm history entity classes and their schema changelog with Keycloak's JPA layer,
 * so those tables are created and mapped together with Keycloak's own.
 */
package dk.welvanex.keycloak.migrationdataaccess.jpaprovider;

import dk.welvanex.keycloak.migration.entities.RealmHistory;
import dk.welvanex.keycloak.migration.entities.RealmHistoryLock;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;

/**
 * An {@link JpaEntityProvider} implementation that provides the entities needed to handle Realm history.
 */
public class MigrationJpaEntityProvider implements JpaEntityProvider {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Class<?>> getEntities() {
		// The list is wrapped read-only, so callers cannot change which classes are registered.
		// Every entity added here needs its table defined in the changelog.
		return Collections.unmodifiableList(Arrays.asList(RealmHistory.class, RealmHistoryLock.class));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getChangelogLocation() {
		// This is resolved as a classpath resource, so it must match where the changelog file is
		// packaged.
		return "META-INF/dk/welvanex/keycloak/migrate/changelog.xml";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFactoryId() {
		return "dk-welvanex-keycloak-migration-entity-provider";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {

	}
}
