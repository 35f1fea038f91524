package dk.welvanex.keycloak.migration.core;

/**
 * A versioned migration of a realm.
 */
public interface JavaMigration {

    int getVersion();

    String getDescription();

    /**
     * @return the checksum recorded with the migration when it is applied, or null
     */
    Long getChecksum();

    void migrate(Context context) throws Exception;
}
