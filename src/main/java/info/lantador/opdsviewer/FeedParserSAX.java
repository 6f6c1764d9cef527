/*
 * Parses OPDS Atom feeds and OpenSearch descriptions into EntryModel rows through the platform SAX
 * parser, using a private DefaultHandler that builds rows as callbacks arrive. The handler buffers
 * each element's text and reads it at the element's end tag. It copies the markup inside html or
 * xhtml content into entryContent by tracking nesting depth, and it sends link attributes to one
 * helper that applies the acquisition, thumbnail, next and search rules. parseFeed returns the
 * handler's list, or null when configuration, parsing or reading fails.
 */
package info.lantador.opdsviewer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Second parser of the same OPDS Atom feeds, on the platform's SAX parser. It gives the same
 * entries as FeedParser, and resolves links through it.
 */
public class FeedParserSAX {

    private static final String TAG = "FeedParserSAX";

    /**
     * @param inputStream Input stream
     * @param baseUrl URL of the feed, used to resolve relative links
     * @return Parsed feed list, or null on error.
     */
    public List<EntryModel> parseFeed(InputStream inputStream, String baseUrl) {
        // A new handler on each call keeps the state of separate parses apart, and the handler
        // holds the feed's URL for resolving links.
        FeedHandler handler = new FeedHandler(baseUrl);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX pass the local name, so prefixed tags such as
            // atom:link match the lowercase cases below.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(inputStream, handler);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.e(TAG, "Error", e);
            // Any failure drops the rows collected so far.
            return null;
        }
        return handler.entries;
    }

    /**
     * Holds the row being built in fields that the entry start tag resets and the entry end tag
     * turns into one EntryModel.
     */
    private static class FeedHandler extends DefaultHandler {
        private final String baseUrl;
        private final List<EntryModel> entries = new ArrayList<EntryModel>();
        /**
         * SAX may split one element's text over several characters calls, so the text is appended
         * here and read at the end tag.
         */
        private final StringBuilder text = new StringBuilder();
        private List<LinkModel> entryLinks = new ArrayList<LinkModel>();
        private List<AuthorModel> entryAuthors = new ArrayList<AuthorModel>();
        private String entryTitle;
        private String summary;
        private String entryContent = "";
        private String thumbnailUrl;
        private String authorName;
        private String authorUri;
        private boolean isInEntry;
        private boolean isInAuthor;
        private boolean isText;
        /** Depth inside an html or xhtml content element, whose markup is copied into entryContent. */
        private int contentDepth;

        FeedHandler(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        @Override
        public void startElement(String uri, String name, String qName, Attributes attrs) {
            // Inside content, each nested start tag is copied as an open tag, since SAX reports
            // <br/> as a start and an end, and the depth grows so the matching end tag is copied
            // too. Returning early keeps nested elements such as title or link from being read as
            // feed elements.
            if (contentDepth > 0) {
                entryContent += "<" + name;
                for (int i = 0; i < attrs.getLength(); i++) {
                    // getLocalName drops any namespace prefix of an attribute. Values are escaped
                    // ampersand first, so a"b&c becomes a&quot;b&amp;c.
                    entryContent += " " + attrs.getLocalName(i) + "=\"" + attrs.getValue(i).replace("&", "&amp;").replace("\"", "&quot;") + "\"";
                }
                entryContent += ">";
                contentDepth++;
                return;
            }
            // Text from before this element, such as whitespace, is discarded so the end tag reads
            // only this element's own text.
            text.setLength(0);
            // The cases are lowercase local names, so the OpenSearch Url element matches url.
            switch (name.toLowerCase()) {
                case "entry":
                    entryLinks = new ArrayList<LinkModel>();
                    entryAuthors = new ArrayList<AuthorModel>();
                    thumbnailUrl = null;
                    entryTitle = null;
                    summary = null;
                    authorName = null;
                    authorUri = null;
                    entryContent = "";
                    isInEntry = true;
                    break;
                case "author":
                    isInAuthor = true;
                    break;
                case "content":
                    String type = attrs.getValue("type");
                    if ("text".equalsIgnoreCase(type)) {
                        isText = true;
                    } else if ("text/html".equalsIgnoreCase(type) || "xhtml".equalsIgnoreCase(type)
                            || "html".equalsIgnoreCase(type)) {
                        // Depth 1 stands for the content element itself. Nested tags raise it, and
                        // only the end tag that finds it at 1 belongs to the content element.
                        contentDepth = 1;
                        entryContent = "<div style=\"font-size:small;\">";
                    }
                    break;
                case "link":
                    link(attrs.getValue("rel"), attrs.getValue("href"), attrs.getValue("type"),
                            attrs.getValue("title"), attrs.getValue("length"));
                    break;
                case "url":
                    // the atom template of an OpenSearch description
                    String template = attrs.getValue("template");
                    String urlType = attrs.getValue("type");
                    if (urlType != null && urlType.startsWith("application/atom+xml")) {
                        entryLinks = new ArrayList<LinkModel>();
                        entryLinks.add(new LinkModel("search", template, urlType, "Search", null));
                        entries.add(new EntryModel("Search", template, template, null, entryLinks, null, null));
                    }
                    break;
            }
        }

        private void link(String rel, String href, String type, String title, String len) {
            // A link without href gets a null linkUrl instead of going through resolveLink.
            String linkUrl = href == null ? null : FeedParser.resolveLink(baseUrl, href);
            if (rel != null && rel.startsWith("http://opds-spec.org/acquisition")
                    || type != null && (type.startsWith("application") || type.startsWith("text/html"))) {
                // exclude self and contents links
                if (rel == null || !rel.equalsIgnoreCase("self") && !rel.equalsIgnoreCase("contents")) {
                    entryLinks.add(new LinkModel(rel, linkUrl, type, title, len));
                }
            } else if (rel != null && (rel.startsWith("http://opds-spec.org/image/thumbnail")
                    || rel.startsWith("http://opds-spec.org/thumbnail")
                    || rel.startsWith("x-stanza-cover-image-thumbnail"))) {
                // inline image data is kept as is
                thumbnailUrl = href.startsWith("data:image") ? href : linkUrl;
            }
            // feed-level links
            if (isInEntry || rel == null) {
                // Links inside an entry, and links without a rel, stop here. At feed level only
                // the next and search rels make rows.
                return;
            }
            if (rel.equalsIgnoreCase("next")) {
                entries.add(new EntryModel(title != null ? title : "Next", linkUrl, null, null,
                        new ArrayList<LinkModel>(), null, null));
            } else if (rel.equalsIgnoreCase("search")) {
                // The label prefers the link's title, then any summary already read at feed level,
                // then Search.
                String t = title != null ? title : summary != null ? summary : "Search";
                if (type != null && type.startsWith("application/opensearchdescription+xml")) {
                    entries.add(new EntryModel(t, linkUrl, null, null, new ArrayList<LinkModel>(), null, null));
                } else if (type != null && type.startsWith("application/atom+xml")) {
                    // This list is also left as entryLinks, so feed-level links that qualify after
                    // it are added to this row until the next entry start.
                    entryLinks = new ArrayList<LinkModel>();
                    entryLinks.add(new LinkModel("search", linkUrl, type, t, null));
                    entries.add(new EntryModel(t, linkUrl, linkUrl, null, entryLinks, null, null));
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (contentDepth > 0) {
                // Text inside content goes straight into entryContent, in document order between
                // the copied tags.
                entryContent += new String(ch, start, length);
            } else {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String name, String qName) {
            // For example, <content type="xhtml"><p>x</p></content> reaches depth 2 at p and is
            // closed here back to 1. The content end tag then falls to the switch, giving <div
            // style="font-size:small;"><p>x</p></div>.
            if (contentDepth > 1) {
                entryContent += "</" + name + ">";
                contentDepth--;
                return;
            }
            switch (name.toLowerCase()) {
                case "entry":
                    // An entry gets a link only when exactly one link qualified for it.
                    String link = entryLinks.size() == 1 ? entryLinks.get(0).href : null;
                    entries.add(new EntryModel(entryTitle, link, summary, entryAuthors, entryLinks,
                            entryContent, thumbnailUrl));
                    isInEntry = false;
                    isInAuthor = false;
                    break;
                case "author":
                    entryAuthors.add(new AuthorModel(authorName, authorUri));
                    authorName = null;
                    authorUri = null;
                    isInAuthor = false;
                    break;
                case "title":
                    // Title, description and text-type content are trimmed, while a summary's text
                    // is wrapped as it stands.
                    entryTitle = text.toString().trim();
                    break;
                case "name":
                    if (isInAuthor) {
                        authorName = text.toString();
                    }
                    break;
                case "uri":
                    if (isInAuthor) {
                        authorUri = text.toString();
                    }
                    break;
                case "summary":
                    // A summary opens the small-font div with its text as a paragraph. The content
                    // end tag closes it, and an html content start tag would replace it.
                    if (text.length() > 0) {
                        entryContent = "<div style=\"font-size:small;\"><p>" + text + "</p>";
                    }
                    break;
                case "description":
                    summary = text.toString().trim();
                    break;
                case "content":
                    if (isText) {
                        summary = text.toString().trim();
                    }
                    // Closes the div from html content or from an earlier summary. A content
                    // element with no type also closes a summary's div.
                    if (entryContent.length() > 0) {
                        entryContent += "</div>";
                    }
                    isText = false;
                    // Resetting the depth ends copying, so text after the content element is
                    // buffered again.
                    contentDepth = 0;
                    break;
            }
            // Clearing after every end tag keeps a child's text from reaching its parent's end
            // tag. Nested end tags inside content return before this point and leave the buffer
            // alone.
            text.setLength(0);
        }
    }
}
