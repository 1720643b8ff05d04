// Stand-in for the host platform: the grid of a report: its rows, selection and hyperlink cells.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private final ReportListModel reportModel = new ReportListModel();
    private final EntryState entryState = new EntryState();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    public ReportListModel getReportModel() {
        return reportModel;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void setSelectedAll(Boolean all) {
        entryState.selectAll = Boolean.TRUE.equals(all);
        entryState.selected = new int[0];
    }

    /** The query's rows are shown; the selection of rows ends, select-all stays. */
    public void setRows(DynamicObjectCollection rows) {
        reportModel.rows = rows;
        entryState.selected = new int[0];
        entryState.focus = -1;
    }

    /** The user selects rows by index; select-all ends. */
    public void select(int... rows) {
        entryState.selectAll = false;
        entryState.selected = rows;
        entryState.focus = rows.length > 0 ? rows[0] : -1;
    }

    /** The user clicks the cell field of a row: it becomes the focused row (the rows are not the form model's), then the listeners hear the click. */
    public void link(int row, String field) {
        entryState.focus = row;
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(linkListeners)) {
            l.hyperLinkClick(e);
        }
    }

    /** The rows of the last query. */
    public static class ReportListModel {
        private DynamicObjectCollection rows = new DynamicObjectCollection();

        public int getRowCount() {
            return rows.size();
        }

        public DynamicObject getRowData(int row) {
            return row < 0 || row >= rows.size() ? null : rows.get(row);
        }

        public DynamicObjectCollection getRowData(int start, int count, boolean all) {
            DynamicObjectCollection out = new DynamicObjectCollection();
            for (int i = start; i < Math.min(rows.size(), start + count); i++) {
                out.add(rows.get(i));
            }
            return out;
        }
    }

    /** The selection of the grid. */
    public static class EntryState {
        private boolean selectAll;
        private int[] selected = new int[0];
        private int focus = -1;

        public boolean isSelectAllRows() {
            return selectAll;
        }

        public int[] getSelectedRows() {
            return selected;
        }

        public int getFocusRow() {
            return focus;
        }
    }
}
