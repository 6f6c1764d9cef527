/*
 * Turns an OPDS Atom feed, or an OpenSearch description, into a flat list of EntryModel rows in
 * one pull-parser pass. parseFeed keeps the fields of the entry being built in local variables,
 * resets them at each entry start tag and emits a row at the entry's end tag. Feed-level next and
 * search links, and atom Url templates, become rows of their own at the point they are met. Every
 * href goes through resolveLink, which relies on absoluteLink for relative forms, and
 * FeedParserSAX calls resolveLink as well. A parse or I/O error yields null rather than a partial
 * list.
 */
package info.lantador.opdsviewer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Ad-hoc XML Parser for OPDS RSS Atom Feed.
 * 
 */
public class FeedParser {
    
    private static final String TAG = "FeedParser";

    /**
     * Implementation Feed Parser.
     * 
     * @param inputStream Input stream
     * @param baseUrl URL of the feed, used to resolve relative links
     * @return Parsed feed list, or null on error.
     */
    public List<EntryModel> parseFeed(InputStream inputStream, String baseUrl) {

        // These locals hold the entry being built. An entry start tag resets them and its end tag
        // turns them into one EntryModel, so values met before the first entry, such as the feed's
        // own title or qualifying links, are overwritten or dropped there.
        List<LinkModel> entryLinks = new ArrayList<LinkModel>();
        List<AuthorModel> entryAuthors = new ArrayList<AuthorModel>();
        String thumbnailUrl = null;
        String entryTitle = null;
        String summary = null;
        String link = null;
        String authorName = null;
        String authorUri = null;
        String entryContent = "";
        // The is* flags record which open element the TEXT case should append to. isContent also
        // makes START_TAG and END_TAG copy the markup they see into entryContent.
        boolean isTitle = false;
        boolean isText = false;
        boolean isInEntry = false;
        boolean isInAuthor = false;
        boolean isDescription = false;
        boolean isContent = false;
        // currentTag holds the last start tag's name until the first non-empty text event after it
        // clears it. Only that first chunk is matched by tag name, and later chunks fall to the
        // flag-driven branch.
        String currentTag = "";
        List<EntryModel> entries = new ArrayList<EntryModel>();
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            XmlPullParser parser = factory.newPullParser();
            // With namespaces processed, getName returns the local name, so a prefixed tag such as
            // atom:link still matches the link checks.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,true);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(inputStream, null);
            
            // nextTag positions the parser on the root start tag and the loop's first next() moves
            // past it, so the root element never reaches the switch.
            parser.nextTag();
            while(parser.next() != XmlPullParser.END_DOCUMENT) {
                
                int eventType = parser.getEventType();
                String name;
                
                switch(eventType){
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // Inside html or xhtml content, each nested start tag is rebuilt as
                        // markup. The content tag itself is not copied, because isContent is only
                        // set further down, after this check.
                        if(isContent) {
                            entryContent += "<" + name;

                            for(int i=0; i<parser.getAttributeCount(); i++) {
                                // Ampersands are escaped before quotes, so a value a"b&c becomes
                                // a&quot;b&amp;c. The other order would turn the new &quot; into
                                // &amp;quot;.
                                entryContent += " " + parser.getAttributeName(i) + "=\"" + parser.getAttributeValue(i).replace("&", "&amp;").replace("\"", "&quot;") + "\"";
                            }
                            
                            if(parser.isEmptyElementTag()) {
                                entryContent += "/>";
                            }
                            else {
                                entryContent += ">";
                            }
                        }

                        // Clears all per-entry state, including any links gathered at feed level,
                        // so each entry starts empty.
                        if(name.equalsIgnoreCase("entry")){
                            entryLinks = new ArrayList<LinkModel>();
                            entryAuthors = new ArrayList<AuthorModel>();
                            thumbnailUrl = null;
                            entryTitle = null;
                            summary = null;
                            link = null;
                            authorName = null;
                            authorUri = null;
                            isInEntry = true;
                            entryContent = "";
                            currentTag = name;
                        }
                        else if(name.equalsIgnoreCase("author")) {
                            isInAuthor = true;
                            currentTag = name;
                        }
                        else if(name.equalsIgnoreCase("title")){
                            isTitle = true;
                            currentTag = name;
                            // Starting from the empty string lets later text chunks be appended in
                            // the TEXT case while isTitle is set.
                            entryTitle = "";
                        }
                        else if(name.equalsIgnoreCase("description")){
                            isDescription = true;
                            currentTag = name;
                            summary = "";
                        }
                        else if(name.equalsIgnoreCase("content")) {
                            // Only the type attribute decides. text collects trimmed text into
                            // summary, the three html kinds copy markup into entryContent, and any
                            // other or missing type leaves both flags off, so the content's text
                            // is ignored.
                            for(int i=0; i<parser.getAttributeCount(); i++) {
                                if(parser.getAttributeName(i).equalsIgnoreCase("type")) {
                                    if(parser.getAttributeValue(i).equalsIgnoreCase("text")) {
                                        isText = true;
                                        summary = "";
                                    } else if(parser.getAttributeValue(i).equalsIgnoreCase("text/html") ||
                                            parser.getAttributeValue(i).equalsIgnoreCase("xhtml") ||
                                            parser.getAttributeValue(i).equalsIgnoreCase("html")) {
                                        isContent = true;
                                        // The wrapper div replaces anything a summary had put in
                                        // entryContent, and the content end tag closes it.
                                        entryContent = "<div style=\"font-size:small;\">";
                                    }
                                }
                            }
                            currentTag = name;
                        }
                        else if(name.equalsIgnoreCase("link")){
                            String rel = null;
                            String type = null;
                            String title = null;
                            String len = null;
                            String href = null;
                            String linkUrl = null;
                            for(int i=0; i<parser.getAttributeCount(); i++){
                                if(parser.getAttributeName(i).equalsIgnoreCase("rel")){
                                    rel = parser.getAttributeValue(i);
                                }
                                else if(parser.getAttributeName(i).equalsIgnoreCase("href")){
                                    href = parser.getAttributeValue(i);
                                    // Each href is resolved as soon as it is read, so linkUrl is
                                    // absolute even when the feed gives a relative path.
                                    linkUrl = resolveLink(baseUrl, href);
                                }
                                else if(parser.getAttributeName(i).equalsIgnoreCase("type")){
                                    type = parser.getAttributeValue(i);
                                }
                                else if(parser.getAttributeName(i).equalsIgnoreCase("title")) {
                                    title = parser.getAttributeValue(i);
                                }
                                else if(parser.getAttributeName(i).equalsIgnoreCase("length")) {
                                    len = parser.getAttributeValue(i);
                                }
                            }
                            // && binds tighter than ||, so a link qualifies either by an
                            // acquisition rel or by an application or text/html type. A rel of
                            // self with type application/atom+xml passes here and is dropped only
                            // by the check below.
                            if(rel != null && rel.startsWith("http://opds-spec.org/acquisition") ||
                                    type != null && (type.startsWith("application") || type.startsWith("text/html"))) {
                                
                                // exclude self and contents links
                                if(rel == null || !rel.equalsIgnoreCase("self") && !rel.equalsIgnoreCase("contents")) {
                                    entryLinks.add(new LinkModel(rel, linkUrl, type, title, len));
                                }
                            } else if(rel != null && (rel.startsWith("http://opds-spec.org/image/thumbnail") ||
                                    rel.startsWith("http://opds-spec.org/thumbnail") ||
                                    rel.startsWith("x-stanza-cover-image-thumbnail"))) {
                                // inline image data is kept as is
                                if(href.startsWith("data:image")) {
                                    // resolveLink would treat a data:image/png;base64,... value as
                                    // a relative path and prefix it with the feed's directory.
                                    thumbnailUrl = href;
                                }
                                else {
                                    thumbnailUrl = linkUrl;
                                }
                            }
                            // feed-level links
                            if(!isInEntry) {
                                if(rel != null && rel.compareToIgnoreCase("next") == 0) {
                                    // A next link becomes a row of its own, titled by the link's
                                    // title or "Next", whose link is the following page of the
                                    // feed.
                                    EntryModel m = new EntryModel(title != null ? title : "Next",
                                            linkUrl,
                                            null,
                                            null,
                                            new ArrayList<LinkModel>(),
                                            null,
                                            null);
                                    entries.add(m);
                                    
                                }
                                else if(rel != null && rel.compareToIgnoreCase("search") == 0) {
                                    // The label prefers the link's title, then any summary text
                                    // already read at feed level, then the literal Search.
                                    String t;
                                    if(title != null) {
                                        t = title;
                                    } else if(summary != null) {
                                        t = summary;
                                    } else {
                                        t = "Search";
                                    }
                                    if(type != null && type.startsWith("application/opensearchdescription+xml")) {
                                        // An OpenSearch description link is kept as a plain row
                                        // pointing at the description document, with an empty link
                                        // list.
                                        entries.add(new EntryModel(t,
                                                linkUrl,
                                                null,
                                                null,
                                                new ArrayList<LinkModel>(),
                                                null,
                                                null));
                                    } else if(type != null && type.startsWith("application/atom+xml")) {
                                        // The new list is both handed to this row and left as
                                        // entryLinks. Until the next entry start replaces it, any
                                        // later feed-level link that passes the test above is
                                        // appended to this row's links too.
                                        entryLinks = new ArrayList<LinkModel>();
                                        entryLinks.add(new LinkModel("search",
                                                linkUrl,
                                                type,
                                                t,
                                                null));
                                        entries.add(new EntryModel(t,
                                                linkUrl,
                                                linkUrl,
                                                null,
                                                entryLinks,
                                                null,
                                                null));
                                    }
                                }
                            }
                            currentTag = name;
                        } else {
                            // Url is the element of an OpenSearch description, and only a template
                            // of atom type becomes a Search row.
                            if(name.equalsIgnoreCase("Url")) {
                                String template = null;
                                String type = null;
                                for(int i=0; i<parser.getAttributeCount(); i++){
                                    if(parser.getAttributeName(i).equalsIgnoreCase("template")){
                                        template = parser.getAttributeValue(i);
                                    }
                                    else if(parser.getAttributeName(i).equalsIgnoreCase("type")) {
                                        type = parser.getAttributeValue(i);
                                    }
                                }
                                
                                if(type != null && type.startsWith("application/atom+xml")) {
                                    // As with the atom search link, this list stays in entryLinks,
                                    // so later qualifying links join it until the next entry
                                    // start.
                                    entryLinks = new ArrayList<LinkModel>();
                                    entryLinks.add(new LinkModel("search",
                                            template,
                                            type,
                                            "Search",
                                            null));
                                    // The template is stored as written, without resolveLink, and
                                    // serves as the row's link, its description and its single
                                    // search link.
                                    EntryModel m = new EntryModel("Search",
                                            template,
                                            template,
                                            null,
                                            entryLinks,
                                            null,
                                            null);
                                    entries.add(m);
                                }
                            }
                            // Unhandled tags such as summary, id, name and uri are still recorded
                            // in currentTag, which the TEXT case relies on.
                            currentTag = name;
                        }
                        break;
    
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if(name.equalsIgnoreCase("entry")){
                            // link is not assigned anywhere else, so an entry gets a link only
                            // when exactly one link qualified for it, and that link's href is
                            // used.
                            if(link == null && entryLinks.size() == 1) {
                                link = entryLinks.get(0).href;
                            }
                            // The authors and links lists are handed over as they are. The next
                            // entry start creates fresh lists rather than clearing these.
                            entries.add(new EntryModel(entryTitle, link, summary, entryAuthors, entryLinks, entryContent, thumbnailUrl));
                            isInEntry = false;
                            isInAuthor = false;
                            isTitle = false;
                            isText = false;
                            isContent = false;
                        }
                        else if(name.equalsIgnoreCase("author")) {
                            // An author row is added at each author end tag, with a null name or
                            // uri when the element lacked them.
                            AuthorModel author = new AuthorModel(authorName, authorUri);
                            entryAuthors.add(author);
                            authorName = null;
                            authorUri = null;
                            isInAuthor = false;
                        }
                        else if(name.equalsIgnoreCase("title")){
                            isTitle = false;
                        }
                        else if(name.equalsIgnoreCase("description")){
                            isDescription = false;
                        }
                        else if(name.equalsIgnoreCase("content")) {
                            // Closes the wrapper div, whether it came from html content or from a
                            // summary paragraph. For example, summary text Hi followed by a
                            // content element with no type gives <div
                            // style="font-size:small;"><p>Hi</p></div>.
                            if(entryContent.length() > 0) {
                                entryContent += "</div>";
                            }
                            isText = false;
                            isContent = false;
                        }
                        // The content branch above has already cleared isContent, so the content
                        // element's own closing tag is not copied, while every nested closing tag
                        // is.
                        if(isContent) {
                            entryContent += "</" + name + ">";
                        }
                        break;
                        
                    case XmlPullParser.TEXT:
                        String text = parser.getText();
                        if(text != null && text.length() > 0) {
                            if(isContent) {
                                    entryContent += text;
                            }
                            // Only the first non-empty chunk after a title start tag lands here,
                            // replacing the empty title. currentTag is cleared below, so any
                            // further chunk goes through the isTitle branch.
                            if(currentTag.equalsIgnoreCase("title")) {
                                entryTitle = text.trim();
                            }
                            else if(currentTag.equalsIgnoreCase("summary")) {
                                if(!isContent) {
                                    // A summary's first text chunk becomes an unclosed paragraph
                                    // div. The content end tag closes it when a content element
                                    // follows, and an html content start tag would replace it.
                                    entryContent = "<div style=\"font-size:small;\"><p>" + text + "</p>";
                                }
                            }
                            else if(currentTag.equalsIgnoreCase("id")) {
                                // the id is not used
                            }
                            else if(currentTag.equalsIgnoreCase("name")) {
                                // name and uri count only inside an author, so the same tags
                                // elsewhere are ignored.
                                if(isInAuthor) {
                                    authorName = text;
                                }
                            }
                            else if(currentTag.equalsIgnoreCase("uri")) {
                                if(isInAuthor) {
                                    authorUri = text;
                                }
                            }
                            else{
                                // Later chunks, and the text of elements tracked only by flag
                                // (text-type content and description), are trimmed and appended
                                // here.
                                if(isTitle)
                                    entryTitle = entryTitle + text.trim();
                                if(isText)
                                    summary = summary + text.trim();
                                if(isDescription)
                                    summary = summary + text.trim();
                            }
                            // After any non-empty text, including whitespace between tags, the tag
                            // name no longer applies to what follows.
                            currentTag = "";
                        }
                        break;
                }
            }
        }catch (XmlPullParserException e) {
            // Either failure discards the entries collected so far and returns null.
            Log.e(TAG, "Error", e);
            return null;
        }
        catch (IOException e){
            Log.e(TAG, "Error", e);
            return null;
        }
        return entries;
    }

    /**
     * Resolves a link's href against the feed's URL, and keeps https when the feed came over it.
     * FeedParserSAX resolves its links here too.
     *
     * @param baseUrl URL of the feed
     * @param href link as the feed gives it
     * @return resolved link
     */
    static String resolveLink(String baseUrl, String href) {
        // Links that begin with http skip absoluteLink. Everything else, including a data: URI, is
        // joined to the base.
        String linkUrl = href;
        if(!linkUrl.startsWith("http")) {
            linkUrl = absoluteLink(baseUrl, linkUrl);
        }
        if(baseUrl.startsWith("https:") && linkUrl.startsWith("http:")) {
            linkUrl = linkUrl.replace("http:", "https:");
        }
        return linkUrl;
    }

    /**
     * Make link to absolute.
     * 
     * @param base URL the link is relative to
     * @param link link to resolve
     * @return resolved link
     */
    private static String absoluteLink(String base, String link) {
        //if absolute link, not convert.
        if(link.startsWith("http")) {
            return link;
        }

        // protocol-relative link
        if(link.startsWith("//")) {
            int pos = base.indexOf("//");
            if(pos != -1) {
                return base.substring(0, pos) + link;
            }
        }

        if(base != null) {
            int host = base.indexOf("//");
            if(host != -1 && base.indexOf("/", host+2) == -1) {
                // a base with no path after the host, such as "http://h", is the host's root
                base += "/";
            }
            if(link.startsWith("/")) {
                // root-relative link
                int pos1 = base.indexOf("//");
                if(pos1 != -1) {
                    // has protocol?
                    pos1 = base.indexOf("/", pos1+2);
                    if(pos1 != -1) {
                        String b = base.substring(0, pos1);
                        if(!link.startsWith("/")) {
                            b += "/";
                        }
                        link = b + link;
                    }
                }
            } else {
                int pos = base.lastIndexOf("/");
                if(pos != -1) {
                    link = base.substring(0, pos+1) + link;
                }
            }
        }
        return link;
    }
}
