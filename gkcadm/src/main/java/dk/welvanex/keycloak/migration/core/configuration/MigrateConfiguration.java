package dk.welvanex.keycloak.migration.core.configuration;

/**
 * The settings of the realm being migrated: the Keycloak server, its master realm admin, and the realm.
 */
public class MigrateConfiguration {

    private final String url;

    private final String username;

    private final String password;

    private final String realm;

    public MigrateConfiguration(String url, String username, String password, String realm) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.realm = realm;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }
}
