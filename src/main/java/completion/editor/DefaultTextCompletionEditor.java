/*
 * Concrete completion editor whose items come from factories answering the "default" completion
 * type.
 */
package completion.editor;

import org.netbeans.api.editor.mimelookup.MimeRegistration;
import org.netbeans.spi.editor.completion.CompletionProvider;

@MimeRegistration(mimeType = "text/completion-editor-default", service = CompletionProvider.class)
public class DefaultTextCompletionEditor extends AbstractCompletionEditor {

    @Override
    protected String getCompletionType() {
        return "default";
    }
}
