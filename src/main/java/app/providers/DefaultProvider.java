package app.providers;

/**
 * The provider set up when no other is given; one shared instance.
 */
public class DefaultProvider {

    private static final DefaultProvider INSTANCE = new DefaultProvider();

    public static DefaultProvider get() {
        return INSTANCE;
    }

}
