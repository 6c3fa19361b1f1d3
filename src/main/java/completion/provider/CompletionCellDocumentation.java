/*
 * Holds the documentation shown for a completion item. Text, URL and go-to-source action are plain
 * settable values, while link navigation is handed to a LinkResolver.
 */
package completion.provider;

import java.net.URL;

import javax.swing.Action;

import org.netbeans.spi.editor.completion.CompletionDocumentation;

/**
 * Implements the <code>CompletionDocumentation</code> used to define the
 * information that will be shown in the javadoc panel or a tooltip when
 * cursor is over a item in the completion box.
 */
public class CompletionCellDocumentation implements CompletionDocumentation {

    /**
     * Text defaults to empty, and URL and action default to null until set.
     */
    private String text = "";
    private URL url = null;
    private Action action = null;
    private CompletionDocumentation completionDocumentation = null;
    private LinkResolver resolver;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public URL getURL() {
        return url;
    }

    /**
     * A resolver must have been set first. The link is stored on the resolver and its
     * documentation is then read back, so the two calls must stay in this order.
     */
    @Override
    public CompletionDocumentation resolveLink(String link) {
        resolver.setLink(link);
        return resolver.getDocumentation();
    }

    @Override
    public Action getGotoSourceAction() {
        return action;
    }

    public void setLinkResolver(LinkResolver resolver) {
        this.resolver = resolver;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setCompletionDocumentation(CompletionDocumentation completionDocumentation) {
        this.completionDocumentation = completionDocumentation;
    }
}
