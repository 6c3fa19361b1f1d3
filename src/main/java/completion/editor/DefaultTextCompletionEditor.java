/*
 * Concrete completion editor whose items come from factories answering the "default" completion
 * type.
 */
package completion.editor;

public class DefaultTextCompletionEditor extends AbstractCompletionEditor {

    @Override
    protected String getCompletionType() {
        return "default";
    }
}
