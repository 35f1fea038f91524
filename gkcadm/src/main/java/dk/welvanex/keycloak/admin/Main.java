/*
 * Command-line entry point that turns "--configFiles=x" and "--locations=x" into separate tokens,
 * parses options and positional commands with args4j, and checks the commands before starting a
 * Weld CDI container. Inside the container it sets the console output stream and works out the
 * list of locations. It then checks configured scopes against @Migration-annotated JavaMigration
 * beans. Only if that check finds no errors does it run KeycloakMigrate once per location with the
 * same command list. The configFiles system property is set before the container starts, and every
 * failure ends with exit status 1.
 */
package dk.welvanex.keycloak.admin;

import dk.welvanex.keycloak.migration.KeycloakMigrate;
import dk.welvanex.keycloak.migration.annotation.Migration;
import dk.welvanex.keycloak.migration.core.JavaMigration;
import dk.welvanex.keycloak.migration.core.LogOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.inject.WeldInstance;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.ParserProperties;

public class Main
{
    // -------------------------------------------------------------------------

    private static final Logger             LOG;
    /**
     * Built once during class initialisation and initialised only in doMain, so the bean-defining
     * annotation below is registered before any container exists.
     */
    private static       Weld               weld;

    static
    {
        weld = new Weld();
        // Registers Migration as a bean-defining annotation so classes carrying only @Migration
        // are discovered as beans and show up in the JavaMigration lookup in locations().
        weld.addBeanDefiningAnnotations(Migration.class);

        // An IOException while reading the classpath logging.properties is rethrown unchecked, so
        // class initialisation fails before main runs.
        try (InputStream is = Main.class.getClassLoader().getResourceAsStream( "logging.properties" ) )
        {   LogManager.getLogManager().readConfiguration( is ); }
        catch( IOException ex )
        {   throw new RuntimeException( ex ); }

        // The logger is created after the configuration is read, so it picks up the configured
        // levels and handlers.
        LOG = Logger.getLogger( Main.class.getName() );
    }

    // -------------------------------------------------------------------------

    @Option(name = "-l", aliases = "--locations", usage = "(Optional) Comma list of configured locations.")
    private String locations;
    @Option(name="-c",  aliases = "--configFiles", usage="(Optional) Comma list of configuration files.")
    private String configFiles;
    @Option(name = "-i", aliases = "--ignoreWarnings", usage = "Ignore any configuration warnings.")
    private boolean ignoreWarnings;
    @Option(name = "-o", aliases = "--output", metaVar = "dest" ,usage = "Destination of console output ('stdout', 'stderr' or 'logger')")
    private String output = "stdout";

    /**
     * Every positional argument becomes a command, and each location receives the whole list.
     */
    @Argument
    private List<String> commands = new ArrayList<>();

    // -------------------------------------------------------------------------

    protected void doMain() throws Exception
    {
        // Set before weld.initialize() so beans built inside the container can read it.
        if( configFiles != null )
            System.setProperty( "configFiles", configFiles );

        // Check we have a valid command
        checkValidCommands( "migrate", "info", "clean", "abort", "dry-run" );

        // Try-with-resources closes the container after all locations have run.
        try( WeldContainer container = weld.initialize() )
        {
            // Configure output
            configureOutput(container);

            // Execute migrate command for all configured locations
            for( String location : locations( container ) )
            {
                // KeycloakMigrate is looked up again for each location rather than once before the
                // loop.
                KeycloakMigrate migrate = container.select( KeycloakMigrate.class ).get();
                migrate.execute( location, commands );
            }
        }
        catch( Exception ex)
        {
            // Errors inside the container, including configuration check failures, print a stack
            // trace and exit here without the usage text.
            ex.printStackTrace( System.err );
            System.exit( 1 );
        }
    }

    // -------------------------------------------------------------------------

    protected void configureOutput(WeldContainer container) throws CmdLineException
    {
        ApplicationConfiguration appConfig = container.select( ApplicationConfiguration.class ).get();

        switch( output )
        {
            case "stdout":
                appConfig.setOutput( System.out );
                break;

            case "stderr":
                appConfig.setOutput( System.err );
                break;

            case "logger":
                // Autoflush is on so each println reaches LogOutputStream at once instead of
                // sitting in the buffer.
                appConfig.setOutput( new PrintStream( new LogOutputStream(), true ) );
                break;


            default:
                // Thrown inside doMain's container block, so it is reported as a stack trace
                // rather than with usage.
                throw new CmdLineException( "Unkown output destination: " + output );
        }
    }

    // -------------------------------------------------------------------------

    public static void main( String[] args ) throws Exception
    {
        // Split "--option=value" arguments into separate option and value arguments
        Set<String> equalArgs  = new HashSet<>( Arrays.asList( "--configFiles", "--locations" ) );
        // Example: "--locations=a,b" gives idx 11 and becomes "--locations", "a,b". "--output=x"
        // and "-l=x" are not in equalArgs and pass through unchanged.
        List<String> expanded = new ArrayList<>();

        for( String arg : args )
        {
            int idx = arg.indexOf( '=' );

            // The condition idx > 0 means an argument starting with '=' is never split.
            if( idx > 0 && equalArgs.contains(arg.substring( 0, idx )) )
            {
                expanded.add( arg.substring( 0, idx ) );
                expanded.add( arg.substring( idx + 1 ) );
            }
            else
                expanded.add( arg );
        }

        Main app                 = new Main();
        CmdLineParser parser     = new CmdLineParser( app, ParserProperties.defaults().withUsageWidth( 120 ) );

        try
        {
            // Parse errors and the CmdLineExceptions from checkValidCommands end up in this catch.
            parser.parseArgument( expanded );
            app.doMain();
        }
        catch( Exception ex )
        {
            System.err.println( ex.getMessage() );
            System.err.println( "Usage: gkcadm [options] migrate|clean|info arguments...."  );
            parser.printUsage( System.err );
            System.exit( 1 );
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Check configured realm locations.
     * There should be configuration for each location, and all scopes referenced
     * in the configuration should have a corresponding migration defined.
     * @param container
     * @return List of configured locations.
     * @throws Exception
     */
    private List<String> locations( WeldContainer container ) throws Exception
    {
        CompositeConfiguration config = container.select( CompositeConfiguration.class ).get();

        // Determine locations
        List<String> result;
        // An explicit -l option replaces gkcadm.locations entirely. Example: " a , b" becomes
        // ["a", "b"].
        if( locations != null )
            result = Arrays.asList( locations.split( "," ) ).stream().map( String::trim ).collect( Collectors.toList() );
        else
            result = config.getList( String.class, "gkcadm.locations" );

        // Determine referenced scopes in locations
        int                 errors = 0;
        HashSet<String>     configScopes = new HashSet<>();

        for( String location : result )
        {
            // A location counts as configured only if its realms key exists. Its scopes key is
            // optional and defaults to an empty list.
            if( !config.containsKey( String.format("gkcadm.location.%s.realms", location) ) )
            {
                errors++;
                LOG.severe( String.format("No configuration for location: '%s'", location) );
            }
            else
                // Collect the scopes referenced by this location
                configScopes.addAll( config.getList( String.class, String.format("gkcadm.location.%s.scopes", location), Collections.emptyList()) );
        }

        // Check that the scope of each migration is referenced by a configured location
        HashSet<String>             definedScopes = new HashSet<>();
        // Handlers expose each bean's class through its metadata, so the @Migration annotation can
        // be read without creating the migration.
        Iterator<WeldInstance.Handler<JavaMigration>> i = container.select(JavaMigration.class).handlers().iterator();

        while( i.hasNext() )
        {
            WeldInstance.Handler<JavaMigration> handler = i.next();
            Migration migration = handler.getBean().getBeanClass().getAnnotation(Migration.class);

            // Migrations with no annotation or a blank scope take no part in the scope checks.
            if( migration != null && !migration.scope().isBlank() )
            {
                if( !configScopes.contains( migration.scope() ) )
                {
                    LOG.warning( String.format( "Migration defined but never used: '%s' (scope=\"%s\")",
                                                handler.getBean().getBeanClass(),
                                                migration.scope() ) );
                    if( !ignoreWarnings )
                        errors++;
                }
                else
                    definedScopes.add( migration.scope() );
            }
        }

        // There should not be any declared scopes that are not defined in any migration
        configScopes.removeAll( definedScopes );

        if( !configScopes.isEmpty() )
        {
            LOG.warning( String.format( "Scopes referenced but not defined in any migration: %s",
                                        configScopes ) );
            if( !ignoreWarnings )
                errors++;
        }

        // Missing locations always count as errors, while the two warnings count only without -i.
        // Any error stops the run before any migration executes.
        if( errors > 0 )
            throw new IllegalStateException( String.format( "%d configuration error(s); nothing was run", errors ) );

        return result;
    }

    // -------------------------------------------------------------------------

    private void checkValidCommands( String... validCommands ) throws CmdLineException
    {
        // The empty message makes main print a blank line followed by the usage text.
        if( commands.isEmpty() )
            throw new CmdLineException( "" );

        // Check commands
        List<String> invalidCommands = new ArrayList<>( commands );
        // removeAll drops every occurrence, so repeated valid commands pass, and only the first
        // invalid one is reported.
        invalidCommands.removeAll( Arrays.asList( validCommands ) );

        if(!invalidCommands.isEmpty())
            throw new CmdLineException( "Unkown command: " + invalidCommands.get( 0 ) );
    }
}
