package info.lantador.opdsviewer;

/**
 * A link of a feed entry, with its attributes as the feed gives them.
 */
public class LinkModel {
    String rel;
    String href;
    String type;
    String title;
    String length;

    public LinkModel(String rel, String href, String type, String title, String length) {
        this.rel = rel;
        this.href = href;
        this.type = type;
        this.title = title;
        this.length = length;
    }
}
