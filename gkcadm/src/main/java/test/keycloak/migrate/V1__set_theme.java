/*
 * Versioned Java migration whose migrate step only writes one info log line and leaves the given
 * Context untouched.
 */
package test.keycloak.migrate;

import dk.welvanex.keycloak.migration.core.BaseJavaMigration;
import dk.welvanex.keycloak.migration.core.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class V1__set_theme extends BaseJavaMigration {

    /**
     * The logger is named after this class, so its output can be filtered per migration.
     */
    private static final Logger LOG = LogManager.getLogger(V1__set_theme.class);

    @Override
    public void migrate(Context ctx) {
        LOG.info("Migrate");
    }
}
