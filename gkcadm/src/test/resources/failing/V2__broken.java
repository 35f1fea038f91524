/**
 * A script migration that does not compile.
 */
public class V2__broken {
}
}
