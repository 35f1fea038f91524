/*
 * Supplies Keycloak's JPA layer with the migration module's entity classes and the Liquibase
 * changelog for their tables, through the JpaEntityProvider SPI.
 */
package dk.welvanex.keycloak.migration.jpa;

import dk.welvanex.keycloak.migration.entities.GkcadmRealmAttribute;
import dk.welvanex.keycloak.migration.entities.KeycloakMigrationSession;
import dk.welvanex.keycloak.migration.entities.KeycloakMigrationVersion;
import dk.welvanex.keycloak.migration.entities.RealmHistory;
import dk.welvanex.keycloak.migration.entities.RealmHistoryLock;

import java.util.List;

import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;

public class MigrationJpaEntityProvider implements JpaEntityProvider {

    @Override
    public List<Class<?>> getEntities() {
        // These entity classes are added to the Keycloak persistence unit, so a new entity
        // must be listed here too.
        return List.of(RealmHistory.class, RealmHistoryLock.class, GkcadmRealmAttribute.class,
                KeycloakMigrationSession.class, KeycloakMigrationVersion.class);
    }

    @Override
    public String getChangelogLocation() {      
        // The changelog is looked up on the classpath, so it must be packaged under exactly this
        // path.
        return "META-INF/dk/welvanex/keycloak/migrate/changelog.xml";
    }

    @Override
    public String getFactoryId() {        
        // Names the factory that created this provider, so it must stay equal to that factory's
        // id.
        return "dk-welvanex-keycloak-migration-entity-provider";
    }

    @Override
    public void close() {
    }
    
}
