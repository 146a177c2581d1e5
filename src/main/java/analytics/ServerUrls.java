package analytics;

/**
 * The one setting that points the app's server URLs (API, upload, report and update hosts) at
 * another server: the system property "xbreader.server", a base URL such as
 * http://127.0.0.1:8080. Unset, every URL stays as the code wrote it.
 */
public abstract class ServerUrls {
    public static final String PROPERTY = "xbreader.server";

    public static String resolve(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        return url.replaceFirst("^https?://(api|service)\\.example", base);
    }
}
