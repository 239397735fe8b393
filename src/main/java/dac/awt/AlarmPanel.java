/*
 * Wraps a JTable and its DefaultTableModel in a scroll pane and exposes only row operations,
 * colors and column sizing. Every row call goes straight to the model, which refuses all edits, so
 * code can update rows while users can only read and select them.
 */
package dac.awt;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/** A scrolling table of rows that the user reads but does not edit. */
public class AlarmPanel extends JScrollPane {
    private final DefaultTableModel model;
    private final JTable table;

    /** A table with the given column headers and starting column widths. */
    public AlarmPanel(String[] headers, int[] widths) {
        // Returning false from isCellEditable makes every cell read-only, whatever the row
        // contents.
        model = new DefaultTableModel(headers, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(model);
        // With auto-resize off the given widths hold, and the pane scrolls horizontally when they
        // exceed the view; setLastColumnFillsWidth changes this mode later.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // widths may be shorter than headers, leaving the rest at default width, but a longer
        // array makes getColumn throw.
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        setViewportView(table);
    }

    public void setBackgroundColors(Color color) {
        // The viewport is colored too, so the empty area below the last row matches the table.
        table.setBackground(color);
        getViewport().setBackground(color);
    }

    /** The last column takes whatever width the others leave. */
    public void setLastColumnFillsWidth() {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    }

    /** Keeps a column at width whatever the table's width. */
    public void lockColumnWidth(int column, int width) {
        TableColumn col = table.getColumnModel().getColumn(column);
        // Equal minimum and maximum widths stop both user drags and the last-column fill from
        // resizing this column.
        col.setMinWidth(width);
        col.setMaxWidth(width);
        col.setPreferredWidth(width);
    }

    public void addRow(Object[] row) {
        model.addRow(row);
    }

    public void insertRow(int index, Object[] row) {
        // index may equal getRowCount to append; a larger index throws.
        model.insertRow(index, row);
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public void removeRow(int index) {
        model.removeRow(index);
    }

    public void setRowCount(int count) {
        // Shrinking drops rows from the end, and growing adds empty rows.
        model.setRowCount(count);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(row, column);
    }
}
