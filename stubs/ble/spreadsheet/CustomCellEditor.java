/*
 * Stand-in for the spreadsheet library's CustomCellEditor, which cannot be had here. It holds only
 * what the completion cell editors call: a JEditorPane as the editor component that shows the
 * cell's value as text, that text as the cell editor value, and clearText to empty it.
 */
package ble.spreadsheet;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public abstract class CustomCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final JEditorPane editor = new JEditorPane();

    public Component getEditorComponent() {
        return editor;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        editor.setText(value == null ? "" : value.toString());
        return editor;
    }

    @Override
    public Object getCellEditorValue() {
        return editor.getText();
    }

    public void clearText() {
        editor.setText("");
    }
}
