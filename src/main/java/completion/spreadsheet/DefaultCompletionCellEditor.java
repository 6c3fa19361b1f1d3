/*
 * Concrete cell editor that uses the "default" completion type for both its items and its MIME
 * tag.
 */
package completion.spreadsheet;

import org.netbeans.api.editor.mimelookup.MimeRegistration;
import org.netbeans.spi.editor.completion.CompletionProvider;

@MimeRegistration(mimeType = "text/spread-sheet-default", service = CompletionProvider.class)
public class DefaultCompletionCellEditor extends AbstractCompletionCellEditor {

    @Override
    protected String getCompletionType() {
        return "default";
    }

}
