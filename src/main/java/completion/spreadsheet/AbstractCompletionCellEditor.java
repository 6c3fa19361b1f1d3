/*
 * Gives a spreadsheet cell editor NetBeans code completion backed by every CompletionItemFactory
 * in the default Lookup. Whenever the cell editor component is requested, and again whenever a
 * completion task is created, reInit installs the plain-text editor kit on the editor component.
 * It also tags that component's document with a MIME type built from getCompletionType. The
 * asynchronous query takes the text from the first non-space character of the caret's line up to
 * the caret as a case-insensitive prefix, keeps the matching items and gives each the start and
 * caret offsets. Subclasses choose the completion type, which selects both the factory items and
 * the MIME type.
 */
package completion.spreadsheet;

import ble.spreadsheet.CustomCellEditor;

import completion.provider.CompletionCellItem;
import completion.provider.CompletionItemFactory;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JTable;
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

/**
 * Implements a base cell editor that supports completion by adding the
 * completion implementation into the cell editor. This is used to make sure
 * that each completion type has a different cell editor. This is done due to we
 * need to register mime types for completion.
 */
public abstract class AbstractCompletionCellEditor extends CustomCellEditor implements CompletionProvider {

    /**
     * Returned for any typed text; as a non-zero query-type bitmask it lets typing open the popup
     * automatically, and unlike the text editor it cannot be changed.
     */
    private final int AUTO_SHOW_COMPLETION_QUERY = CompletionProvider.COMPLETION_QUERY_TYPE;

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
        // Reinitialises before the superclass builds the component, so each edit session starts
        // with a new plain-text document tagged for this completion type.
        reInit();
        return super.getTableCellEditorComponent(table, value, isSelected, rowIndex, vColIndex);
    }

    @Override
    public CompletionTask createTask(int queryType, JTextComponent jtc) {
        // We only respond to completion queries. For other query types null is returned.
        if (queryType != CompletionProvider.COMPLETION_QUERY_TYPE) {
            return null;
        }
        // every time we want to show the completion box we reinit the id name attached to this mime type
        reInit();
        return new AsyncCompletionTask(
                new AsyncCompletionQuery() {

                    @Override
                    protected void query(CompletionResultSet completionResultSet, Document document, int caretOffset) {
                        String filter = null;
                        // Stays one before the caret, with a null filter, if the line cannot be
                        // read.
                        int startOffset = caretOffset - 1;
                        StyledDocument doc;
                        try {
                            doc = (StyledDocument) document;
                            // if start manual query we ignore the amount of white spaces and move the start offset until we hit a char.
                            final int lineStartOffset = getRowFirstNonWhite(doc, caretOffset);
                            // Example: for cell text "  nor" with the line starting at 0 and the
                            // caret at 5, the walk stops at 2, giving filter "nor" and startOffset
                            // 2.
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
    public int getAutoQueryTypes(JTextComponent jtc, String typedText) {
        return AUTO_SHOW_COMPLETION_QUERY;
    }

    /**
     * Same walk as in the text editor: it skips space characters only and stops at the first other
     * character, or at the position just before the paragraph end.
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
                throw (BadLocationException) new BadLocationException("calling getText(" + start + ", " + (start + 1) + ") on doc of length: " + doc.getLength(), start).initCause(ble);
            }
            start++;
        }
        return start;
    }

    /**
     * Every item is keyed by its text, and for duplicate texts the last one put wins. clearText
     * runs after loading, so it happens once per query.
     */
    private Map<String, CompletionCellItem> getCompletionItems() {
        Map<String, CompletionCellItem> result = new HashMap<String, CompletionCellItem>();
        // Get all the completionItem factories
        // get all the item pluggable items for the current completion type
        for (CompletionItemFactory factory : Lookup.getDefault().lookupAll(CompletionItemFactory.class)) {
            List<CompletionCellItem> items = factory.getItems(getCompletionType());
            for (CompletionCellItem item : items) {
                result.put(item.getText(), item);
            }
        }
        // Make sure the table is to ok state if a TableCellEditor.getTableCellEditorComponent() is not called between multiple completion queries
        clearText();
        return result;
    }

    /**
     * A case-insensitive prefix test that skips empty texts: filter "nor" keeps "Norway"; finish()
     * marks the result set complete.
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
     * @return String the identifier used for what type of cell editor that is
     * used.
     */
    protected abstract String getCompletionType();

    /**
     * The editor component is cast to JEditorPane, so it must be one. The MIME tag, such as
     * "text/spread-sheet-default", is set after setEditorKit because that call installs a new
     * document.
     */
    private void reInit() {
        // we want an JEditorPane with Plain text edit kit implementation.
        ((JEditorPane) getEditorComponent()).setEditorKit(CloneableEditorSupport.getEditorKit("text/plain"));
        // attach a given MIME type name with this editor to make it possible to read the editorkit with the right mime type.
        ((JEditorPane) getEditorComponent()).getDocument().putProperty("mimeType", "text/spread-sheet-" + getCompletionType());
    }
}
