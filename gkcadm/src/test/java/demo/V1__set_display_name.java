package demo;

import dk.welvanex.keycloak.migration.annotation.Migration;
import dk.welvanex.keycloak.migration.core.BaseJavaMigration;
import dk.welvanex.keycloak.migration.core.Context;

import org.keycloak.representations.idm.RealmRepresentation;

/**
 * The migration that the integration tests put on gkcadm's class path, in a folder of its own.
 */
@Migration(scope = "demo")
public class V1__set_display_name extends BaseJavaMigration {

    @Override
    public void migrate(Context context) {
        RealmRepresentation realm = new RealmRepresentation();
        realm.setDisplayName("Migrated " + context.configuration().getRealm());
        context.realm().update(realm);
    }
}
