/*
 * Concrete cell editor that uses the "default" completion type for both its items and its MIME
 * tag.
 */
package completion.spreadsheet;

public class DefaultCompletionCellEditor extends AbstractCompletionCellEditor {

    @Override
    protected String getCompletionType() {
        return "default";
    }

}
