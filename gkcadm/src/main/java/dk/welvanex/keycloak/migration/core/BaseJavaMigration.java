/*
 * Derives the version and description by matching the V<number>__<text> pattern against the
 * class's simple name, or against a name a subclass passes in, and fails construction when it does
 * not match. checksum stays null unless a subclass sets it.
 */
package dk.welvanex.keycloak.migration.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A migration whose version and description come from its name: V1__set_theme is version 1, "set theme".
 */
public abstract class BaseJavaMigration implements JavaMigration {

    /**
     * The reluctant text group with the optional suffix makes V2__add_role.java give the
     * description "add role" without .java, and matches requires the whole name to fit.
     */
    private static final Pattern NAME = Pattern.compile("V(\\d+)__(.+?)(\\.java)?");

    private final int version;

    private final String description;

    protected Long checksum;

    protected BaseJavaMigration() {
        this(null);
    }

    protected BaseJavaMigration(String name) {
        String fullName = name == null ? getClass().getSimpleName() : name;
        Matcher m = NAME.matcher(fullName);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a migration name (V<version>__<description>): " + fullName);
        }
        // Digits beyond the int range make parseInt throw NumberFormatException.
        this.version = Integer.parseInt(m.group(1));
        this.description = m.group(2).replace('_', ' ');
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Long getChecksum() {
        return checksum;
    }
}
