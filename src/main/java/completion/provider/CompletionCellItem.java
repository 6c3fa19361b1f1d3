/*
 * A completion item built from its text. Its default action replaces the document's text from the
 * start offset to the caret offset with that text and hides the popup; its documentation task
 * hands its CompletionCellDocumentation, if any, to the documentation popup.
 */
package completion.provider;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.netbeans.api.editor.completion.Completion;
import org.netbeans.spi.editor.completion.CompletionItem;
import org.netbeans.spi.editor.completion.CompletionResultSet;
import org.netbeans.spi.editor.completion.CompletionTask;
import org.netbeans.spi.editor.completion.support.AsyncCompletionQuery;
import org.netbeans.spi.editor.completion.support.AsyncCompletionTask;
import org.netbeans.spi.editor.completion.support.CompletionUtilities;
import org.openide.util.Exceptions;

/**
 * Implements the <code>CompletionItem</code> shown as one row in the
 * completion box.
 */
public class CompletionCellItem implements CompletionItem {

    private final String text;
    /**
     * Both offsets stay 0 until set, so an item that was never given offsets inserts its text at
     * offset 0 and removes nothing.
     */
    private int startOffset;
    private int caretOffset;
    /**
     * When this is null, createDocumentationTask returns null and the item offers no documentation
     * popup.
     */
    private CompletionCellDocumentation completionCellDocumentation = null;

    public CompletionCellItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public void setCaretOffset(int caretOffset) {
        this.caretOffset = caretOffset;
    }

    public void setCompletionCellDocumentation(CompletionCellDocumentation completionCellDocumentation) {
        this.completionCellDocumentation = completionCellDocumentation;
    }

    @Override
    public void defaultAction(JTextComponent component) {
        try {
            // Example: "swe" typed at 0..3 becomes "Sweden".
            Document doc = component.getDocument();
            // The removal runs first, so the insertion at the same start offset lands exactly
            // where the typed prefix was; if either step fails, the stack trace is printed and the
            // popup is still hidden below.
            doc.remove(startOffset, caretOffset - startOffset);
            doc.insertString(startOffset, text, null);
        } catch (BadLocationException ble) {
            Exceptions.printStackTrace(ble);
        }
        // This runs whether or not the edit succeeded, so choosing an item always closes every
        // completion popup.
        Completion.get().hideAll();
    }

    /**
     * Key events pass through untouched; the item adds no key handling of its own.
     */
    @Override
    public void processKeyEvent(KeyEvent ke) {
    }

    @Override
    public int getPreferredWidth(Graphics g, Font font) {
        // The width is measured from the same text, with no right-hand text, that render draws.
        return CompletionUtilities.getPreferredWidth(text, null, g, font);
    }

    @Override
    public void render(Graphics g, Font defaultFont, Color defaultColor, Color backgroundColor, int width, int height, boolean selected) {
        // The text is drawn as the row's only column, with no icon and no right-hand text.
        CompletionUtilities.renderHtml(null, text, null, g, defaultFont, defaultColor, width, height, selected);
    }

    @Override
    public CompletionTask createDocumentationTask() {
        if (completionCellDocumentation == null) {
            return null;
        }
        // The query ignores the document and the caret: it always hands over the same
        // documentation object and then finishes the result set.
        return new AsyncCompletionTask(new AsyncCompletionQuery() {

            @Override
            protected void query(CompletionResultSet completionResultSet, Document document, int caretOffset) {
                completionResultSet.setDocumentation(completionCellDocumentation);
                completionResultSet.finish();
            }
        });
    }

    @Override
    public CompletionTask createToolTipTask() {
        return null;
    }

    @Override
    public boolean instantSubstitution(JTextComponent component) {
        // Returning false means the item is never inserted on its own, even when it is the only
        // match.
        return false;
    }

    @Override
    public int getSortPriority() {
        // Every item has the same priority, so the text returned by getSortText alone decides the
        // order.
        return 0;
    }

    @Override
    public CharSequence getSortText() {
        return text;
    }

    @Override
    public CharSequence getInsertPrefix() {
        return text;
    }
}
