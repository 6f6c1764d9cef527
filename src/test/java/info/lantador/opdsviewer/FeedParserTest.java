/*
 * Checks that FeedParser and FeedParserSAX turn the same Atom or OpenSearch XML into the same
 * entries, with URLs resolved against the feed's address. show() flattens each entry to one
 * pipe-separated line, so a whole feed compares as one string. parse() feeds the same bytes to
 * whichever parser is asked for.
 */
package info.lantador.opdsviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    private static final String FEED = "<?xml version=\"1.0\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Feed</title>\n"
            + " <link rel=\"self\" type=\"application/atom+xml\" href=\"/self.xml\"/>\n"
            + " <link rel=\"next\" type=\"application/atom+xml\" href=\"page2.xml\"/>\n"
            + " <link rel=\"search\" type=\"application/opensearchdescription+xml\" title=\"Find\" href=\"/osd.xml\"/>\n"
            + " <link rel=\"search\" type=\"application/atom+xml\" href=\"//other.org/s?q={searchTerms}\"/>\n"
            + " <entry><title> Shelf </title><content type=\"text\">All of it</content>\n"
            + "  <link rel=\"subsection\" type=\"application/atom+xml\" href=\"/shelf.xml\"/></entry>\n"
            + " <entry><title>Book</title>\n"
            + "  <author><name>A</name><uri>http://a/</uri></author><author><name>B</name><uri>http://b/</uri></author>\n"
            + "  <summary>Short</summary><description>Plain</description>\n"
            + "  <link rel=\"http://opds-spec.org/image/thumbnail\" type=\"image/png\" href=\"data:image/png;base64,AAAA\"/>\n"
            + "  <link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"http://h/b.epub\" length=\"1536\"/>\n"
            + "  <link rel=\"alternate\" type=\"text/html\" title=\"Page\" href=\"b.html\"/></entry>\n"
            + " <entry><title>Html</title><content type=\"html\">&lt;b&gt;bold&lt;/b&gt;</content>\n"
            + "  <link rel=\"http://opds-spec.org/image/thumbnail\" type=\"image/png\" href=\"c.png\"/></entry>\n"
            + "</feed>";
    private static final String OSD = "<?xml version=\"1.0\"?>\n"
            + "<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\"><ShortName>S</ShortName>\n"
            + " <Url type=\"text/html\" template=\"http://h/html?q={searchTerms}\"/>\n"
            + " <Url type=\"application/atom+xml\" template=\"http://h/atom?q={searchTerms}\"/>\n"
            + "</OpenSearchDescription>";

    /**
     * Fields print as title, link, description, content and thumbnail, followed by one author:
     * part and one link: part per item. Null values print as null, so a missing field still shows.
     */
    private static String show(List<EntryModel> entries) {
        StringBuilder out = new StringBuilder();
        for (EntryModel e : entries) {
            out.append(e.title).append('|').append(e.link).append('|').append(e.description).append('|')
                    .append(e.content).append('|').append(e.thumbnail);
            if (e.author != null) {
                for (AuthorModel a : e.author) {
                    out.append("|author:").append(a.name).append(',').append(a.uri);
                }
            }
            for (LinkModel l : e.links) {
                out.append("|link:").append(l.rel).append(',').append(l.href).append(',').append(l.type)
                        .append(',').append(l.title).append(',').append(l.length);
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static String parse(boolean sax, String xml, String baseUrl) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        return show(sax ? new FeedParserSAX().parseFeed(in, baseUrl) : new FeedParser().parseFeed(in, baseUrl));
    }

    @Test
    public void bothParsersGiveTheSameEntries() throws Exception {
        String expected = "Next|https://h/dir/page2.xml|null|null|null\n"
                + "Find|https://h/osd.xml|null|null|null\n"
                + "Search|https://other.org/s?q={searchTerms}|https://other.org/s?q={searchTerms}|null|null"
                + "|link:search,https://other.org/s?q={searchTerms},application/atom+xml,Search,null\n"
                + "Shelf|https://h/shelf.xml|All of it||null|link:subsection,https://h/shelf.xml,application/atom+xml,null,null\n"
                + "Book|null|Plain|<div style=\"font-size:small;\"><p>Short</p>|data:image/png;base64,AAAA"
                + "|author:A,http://a/|author:B,http://b/"
                + "|link:http://opds-spec.org/acquisition,https://h/b.epub,application/epub+zip,null,1536"
                + "|link:alternate,https://h/dir/b.html,text/html,Page,null\n"
                + "Html|null|null|<div style=\"font-size:small;\"><b>bold</b></div>|https://h/dir/c.png\n";
        assertEquals(expected, parse(false, FEED, "https://h/dir/feed.xml"));
        assertEquals(expected, parse(true, FEED, "https://h/dir/feed.xml"));

        // From an OpenSearch description only the Atom template is used; the text/html one is
        // ignored.
        String search = "Search|http://h/atom?q={searchTerms}|http://h/atom?q={searchTerms}|null|null"
                + "|link:search,http://h/atom?q={searchTerms},application/atom+xml,Search,null\n";
        assertEquals(search, parse(false, OSD, "http://h/osd.xml"));
        assertEquals(search, parse(true, OSD, "http://h/osd.xml"));
    }

    @Test
    public void linksResolveAgainstTheFeedUrl() throws Exception {
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>T</title>"
                + "<link type=\"application/pdf\" href=\"a.pdf\"/><link type=\"application/pdf\" href=\"/b.pdf\"/>"
                + "<link type=\"application/pdf\" href=\"//c.org/c.pdf\"/><link type=\"application/pdf\" href=\"http://d.org/d.pdf\"/>"
                + "</entry></feed>";
        assertEquals("T|null|null||null|link:null,http://h/x/a.pdf,application/pdf,null,null"
                + "|link:null,http://h/b.pdf,application/pdf,null,null|link:null,http://c.org/c.pdf,application/pdf,null,null"
                + "|link:null,http://d.org/d.pdf,application/pdf,null,null\n", parse(false, feed, "http://h/x/f.xml"));
        assertEquals("T|null|null||null|link:null,https://h/x/a.pdf,application/pdf,null,null"
                + "|link:null,https://h/b.pdf,application/pdf,null,null|link:null,https://c.org/c.pdf,application/pdf,null,null"
                + "|link:null,https://d.org/d.pdf,application/pdf,null,null\n", parse(false, feed, "https://h/x/f.xml"));
        // A base with no path still resolves a.pdf at the host root.
        assertEquals("T|null|null||null|link:null,http://h/a.pdf,application/pdf,null,null"
                + "|link:null,http://h/b.pdf,application/pdf,null,null|link:null,http://c.org/c.pdf,application/pdf,null,null"
                + "|link:null,http://d.org/d.pdf,application/pdf,null,null\n", parse(true, feed, "http://h"));
        // For malformed XML, here an entry left open, either parser returns null.
        assertNull(new FeedParser().parseFeed(new ByteArrayInputStream("<feed><entry></feed>".getBytes()), "http://h/"));
        assertNull(new FeedParserSAX().parseFeed(new ByteArrayInputStream("<feed><entry></feed>".getBytes()), "http://h/"));
    }
}
