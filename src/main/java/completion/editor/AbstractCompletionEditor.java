/*
 * Turns a JEditorPane into a single-line field that offers NetBeans code completion built from
 * every CompletionItemFactory registered in the default Lookup. When the completion infrastructure
 * asks for a task, the asynchronous query reads the text from the first non-space character of the
 * caret's line up to the caret. It uses that text as a case-insensitive prefix filter and gives
 * each matching item the start and caret offsets before adding it. On focus gain the plain-text
 * editor kit is reinstalled and the document is tagged with a MIME type built from
 * getCompletionType, keeping the text already typed. Enter and Tab move focus on instead of
 * editing.
 */
package completion.editor;

import completion.provider.CompletionCellItem;
import completion.provider.CompletionItemFactory;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

import org.netbeans.spi.editor.completion.CompletionProvider;
import org.netbeans.spi.editor.completion.CompletionResultSet;
import org.netbeans.spi.editor.completion.CompletionTask;
import org.netbeans.spi.editor.completion.support.AsyncCompletionQuery;
import org.netbeans.spi.editor.completion.support.AsyncCompletionTask;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;

public abstract class AbstractCompletionEditor extends JEditorPane implements CompletionProvider {

    public static final String EDITOR_ENTER = "editor_enter";
    public static final String EDITOR_TAB = "editor_tab";
    /**
     * Returned by getAutoQueryTypes for any typed text; it is a query-type bitmask, so zero stops
     * typing from opening the popup while a non-zero value lets it.
     */
    public int autoShowCompletionQuery = CompletionProvider.COMPLETION_QUERY_TYPE;

    /**
     * Key bindings are installed at once, but the editor kit and MIME tag are only set up by init
     * on the first focus gain.
     */
    public AbstractCompletionEditor() {
        //Add a typed enter behaviour to the editor.
        addEnterBehaviour();

        //Add a focus listener so we can resete the edit mode on focus gain and prevent loss of the text in the editor.
        addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent fe) {
                super.focusGained(fe);
                // The text must be read before init, because installing a new editor kit gives the
                // pane a fresh, empty document; for example "Swe" is copied out, the kit is
                // swapped, then "Swe" is written back.
                String text = getText();
                init();
                // Empty text is not written back, so the new document is left untouched.
                if (text.length() > 0) {
                    setText(text);
                }
            }
        });
    }

    /**
     * Binds plain Enter and Tab, with no modifiers, in the pane's focused input map to actions
     * that pass focus on, so neither key inserts a newline or tab character.
     */
    private void addEnterBehaviour() {
        // ENTER 
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        getActionMap().put("enter", new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                releaseFocus();
            }
        });
        // TAB
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tab");
        getActionMap().put("tab", new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                releaseFocus();
            }
        });
    }

    @Override
    public CompletionTask createTask(int queryType, JTextComponent jtc) {
        // Only the plain completion query gets a task; documentation and tooltip query types get
        // null, so those popups are not offered.
        if (queryType != CompletionProvider.COMPLETION_QUERY_TYPE) {
            return null;
        }
        return new AsyncCompletionTask(
                new AsyncCompletionQuery() {

                    @Override
                    protected void query(CompletionResultSet completionResultSet, Document document, int caretOffset) {
                        String filter = null;
                        int startOffset = caretOffset - 1;
                        StyledDocument doc;
                        try {
                            doc = (StyledDocument) document;
                            // Example: on a line "  swe" starting at offset 10 with the caret at
                            // 15, the first non-space is at 12, so the filter is "swe" and
                            // startOffset becomes 12.
                            final int lineStartOffset = getRowFirstNonWhite(doc, caretOffset);
                            filter = doc.getText(lineStartOffset, caretOffset - lineStartOffset);
                            startOffset = lineStartOffset;
                        } catch (BadLocationException ble) {
                            Exceptions.printStackTrace(ble);
                        }
                        // filter the items
                        filterItems(filter, completionResultSet, startOffset, caretOffset);

                    }
                }, jtc);
    }

    @Override
    public int getAutoQueryTypes(final JTextComponent component, final String typedText) {
        // return the configured automatic query type
        return autoShowCompletionQuery;
    }

    /**
     * Walks right from the start of the offset's paragraph past space characters only, so a tab
     * stops the walk. It never moves past the position just before the paragraph end, so a
     * paragraph of only spaces yields that last position.
     */
    private static int getRowFirstNonWhite(StyledDocument doc, int offset)
            throws BadLocationException {
        Element lineElement = doc.getParagraphElement(offset);
        int start = lineElement.getStartOffset();
        while (start + 1 < lineElement.getEndOffset()) {
            try {
                if (doc.getText(start, 1).charAt(0) != ' ') {
                    break;
                }
            } catch (BadLocationException ble) {
                // Rewraps the failure with the offending range and document length, keeping the
                // original as the cause.
                throw (BadLocationException) new BadLocationException("calling getText(" + start + ", " + (start + 1) + ") on doc of length: " + doc.getLength(), start).initCause(ble);
            }
            start++;
        }
        return start;
    }

    /**
     * Items are keyed by text, and items with null text are dropped. When two items share a text,
     * the one put last wins, so a later factory in lookup order overrides an earlier one.
     */
    private Map<String, CompletionCellItem> getCompletionItems() {
        Map<String, CompletionCellItem> result = new HashMap<String, CompletionCellItem>();
        // Get all the completionItem factories
        // get all the item pluggable items for the current completion type
        for (CompletionItemFactory factory : Lookup.getDefault().lookupAll(CompletionItemFactory.class)) {
            List<CompletionCellItem> items = factory.getItems(getCompletionType());
            for (CompletionCellItem item : items) {
                // if the item has a text add it to the map
                if (item.getText() != null) {
                    result.put(item.getText(), item);
                }
            }
        }
        return result;
    }

    /**
     * Case-insensitive prefix match: filter "sw" keeps "Sweden" and "Switzerland", and an empty
     * filter keeps every non-empty text. finish() must run so the result set is marked complete.
     */
    private void filterItems(String filter, CompletionResultSet completionResultSet, int startOffset, int caretOffset) {
        // get all items
        Map<String, CompletionCellItem> cellCompletionItems = getCompletionItems();
        for (String text : cellCompletionItems.keySet()) {
            // filter out text that starts with the entered string
            if (!text.equals("") && text.toLowerCase().startsWith(filter.toLowerCase())) {
                // Add it to the completion items
                CompletionCellItem item = cellCompletionItems.get(text);
                item.setStartOffset(startOffset);
                item.setCaretOffset(caretOffset);
                completionResultSet.addItem(item);
            }
        }
        completionResultSet.finish();
    }

    /**
     *
     * @return the identifier that is used to name the completion type
     */
    protected abstract String getCompletionType();

    /**
     * setEditorKit installs a new document, so the mimeType property has to be set afterwards on
     * that document; for the default type it becomes "text/completion-editor-default".
     */
    private void init() {
        // we want an JEditorPane with Plain text edit kit implementation.
        setEditorKit(CloneableEditorSupport.getEditorKit("text/plain"));
        // attach a given MIME type name with this editor to make it possible to read the editorkit with the right mime type.
        getDocument().putProperty("mimeType", "text/completion-editor-" + getCompletionType());

    }

    /**
     * Moves focus to the next component in the focus traversal order.
     */
    private void releaseFocus() {
        // Transfer focus to the next component
        super.transferFocus();
    }
}
