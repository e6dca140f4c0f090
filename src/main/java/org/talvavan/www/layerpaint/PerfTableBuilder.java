/*
 * Builds TableLayout views that show timing results. Each table has a header row from
 * PerformanceCounter.getTitles, then one row per named result list, and every value sits in a
 * padded TextView cell.
 */
package org.talvavan.www.layerpaint;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PerfTableBuilder {
	Context m_context;

	public PerfTableBuilder(Context context) {
		m_context = context;
	}

	public TableLayout createTableWithTitle() {
		TableLayout table = new TableLayout(m_context);
		addTitleRow(table);
		return table;
	}

	private void addTitleRow(TableLayout table) {
		TableRow row = new TableRow(m_context);
		for (String s : PerformanceCounter.getTitles())
			addTextToRow(row, s);
		table.addView(row);
	}

	public void addResultRow(TableLayout table, String name, ArrayList<Long> results) {
		TableRow row = new TableRow(m_context);
		addTextToRow(row, name);
		for (Long l : results)
			addTextToRow(row, l.toString());
		table.addView(row);
	}

	private void addTextToRow(TableRow row, String msg) {
		TextView title = new TextView(m_context);
		title.setPadding(10, 10, 10, 10);
		title.setText(msg);
		row.addView(title);
	}
	
	public TableLayout createResultsTable(HashMap<String, ArrayList<Long>> map) {
		TableLayout table = createTableWithTitle();
		// Rows follow HashMap key order, which is unspecified. Each list should line up with the
		// PERF_KEYS columns, as PerformanceCounter.getResult produces them.
		for (String key : map.keySet()) {
			addResultRow(table, key, map.get(key));
		}
		return table;
	}
}
