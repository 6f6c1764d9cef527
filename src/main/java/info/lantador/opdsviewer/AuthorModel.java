package info.lantador.opdsviewer;

/**
 * An author of a feed entry.
 */
public class AuthorModel {
    String name;
    String uri;

    public AuthorModel(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }
}
