package info.lantador.opdsviewer;

import java.util.List;

/**
 * One row of a list: a saved library, or an entry of an OPDS feed.
 */
public class EntryModel {
    String title;
    String link;
    String description;
    List<AuthorModel> author;
    List<LinkModel> links;
    String content;
    String thumbnail;

    public EntryModel(String title, String link, String description, List<AuthorModel> author,
            List<LinkModel> links, String content, String thumbnail) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.author = author;
        this.links = links;
        this.content = content;
        this.thumbnail = thumbnail;
    }
}
