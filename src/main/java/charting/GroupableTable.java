/*
 * Replaces a JTable's header UI with one that doubles the header height. Each grouped column is
 * drawn in the lower half, and the group name is drawn once across the upper half over the union
 * of its columns. Columns in no group keep the full height. Groups list model column indexes as
 * text, so a group follows its columns when they are dragged to a new view position.
 */
package charting;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableColumnModel;

/** Column headings grouped under a common heading. */
public class GroupableTable {

	/**
	 * Gives the table's own header a second row in which each group's name ({name, model column,
	 * model column, ...}) spans its columns; returns the same table.
	 */
	public static JTable getGroupedColumnHeadingsTable(JTable table, String[][] groups) {
		table.getTableHeader().setUI(new BasicTableHeaderUI() {
			@Override
			public Dimension getPreferredSize(JComponent c) {
				Dimension size = super.getPreferredSize(c);
				return new Dimension(size.width, size.height * 2);
			}

			@Override
			public void paint(Graphics g, JComponent c) {
				// header and rendererPane are fields inherited from BasicTableHeaderUI.
				int half = header.getHeight() / 2;
				TableColumnModel columns = header.getColumnModel();
				Rectangle[] spans = new Rectangle[groups.length];
				for (int view = 0; view < columns.getColumnCount(); view++) {
					Rectangle cell = header.getHeaderRect(view);
					// For example, the group {"Returns", "2", "3"} matches model columns 2 and 3
					// whatever their view order.
					String model = String.valueOf(table.convertColumnIndexToModel(view));
					for (int i = 0; i < groups.length; i++) {
						for (int j = 1; j < groups[i].length; j++) {
							if (groups[i][j].equals(model)) {
								spans[i] = null == spans[i] ? new Rectangle(cell) : spans[i].union(cell);
								cell.y = half;
								cell.height -= half;
							}
						}
					}
					paintCell(g, cell, columns.getColumn(view).getHeaderValue(), view);
				}
				for (int i = 0; i < groups.length; i++) {
					if (null != spans[i]) {
						spans[i].height = half;
						// Group cells pass -1 as the column index because they belong to no single
						// column.
						paintCell(g, spans[i], groups[i][0], -1);
					}
				}
			}

			private void paintCell(Graphics g, Rectangle cell, Object value, int view) {
				Component renderer = header.getDefaultRenderer().getTableCellRendererComponent(table, value, false,
						false, -1, view);
				rendererPane.paintComponent(g, renderer, header, cell.x, cell.y, cell.width, cell.height, true);
			}
		});
		return table;
	}
}
