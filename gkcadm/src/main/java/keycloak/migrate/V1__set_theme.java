/*
 * Defines a migration step whose migrate method ignores its Context and only writes an info log
 * entry.
 */
package keycloak.migrate;

import dk.welvanex.keycloak.migration.core.BaseJavaMigration;
import dk.welvanex.keycloak.migration.core.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class V1__set_theme extends BaseJavaMigration {

    /**
     * The logger is named after this class, so the entry shows which migration step ran.
     */
    private static final Logger LOG = LogManager.getLogger(V1__set_theme.class);

    @Override
    public void migrate(final Context ctx) {
        LOG.info("Migrate");
    }
}
