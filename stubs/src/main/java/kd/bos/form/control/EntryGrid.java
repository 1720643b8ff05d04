// Stand-in for the host platform: the grid of an entry, with the rows the user selected (absolute indexes over
// all pages), its page size and current page, its selection, hyperlink and row-packing listeners, and the cells each
// loaded row shows without a link.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private String entryKey;
    private boolean splitPage;
    private int pageRow = 20;
    private final List<Control> items = new ArrayList<>();
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageListeners = new ArrayList<>();
    private final List<List<String>> noLinks = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    /** Selects rows from the server side: no selection event. */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows;
        getEntryState().setFocusRow(focusRow);
    }

    /** The user selects these rows: the selection listeners hear the new and the previous selection. */
    public void select(int... rows) {
        List<Integer> old = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        this.selectRows = rows;
        SelectRowsEvent e = new SelectRowsEvent(this, Arrays.stream(rows).boxed().collect(Collectors.toList()), old);
        new ArrayList<>(selectListeners).forEach(l -> l.selectRowsChange(e));
    }

    /** The user clicks the hyperlink of a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(e));
    }

    public void addRowClickListener(RowClickEventListener listener) {
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageListeners.add(listener);
    }

    /** The loaded rows are sent to the client: each row is packed, and the listeners name its cells shown without a link. */
    public void packageRows() {
        noLinks.clear();
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent e = new PackageDataEvent(this, rows.get(i), i);
            new ArrayList<>(packageListeners).forEach(l -> l.accept(e));
            noLinks.add(e.getNoLinkKey());
        }
    }

    /** The cells of each loaded row shown without a link, as the rows were last sent. */
    public List<List<String>> getNoLinks() {
        return noLinks;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public List<Control> getItems() {
        return items;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** The user goes to a page: the selection is cleared and the page's rows are fetched and sent. */
    public void setPageIndex(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
        selectRows = new int[0];
        if (splitPage && onFetchPageData(pageIndex, pageRow)) {
            packageRows();
        }
    }

    /** The user changes the page size: the rows are sent again. */
    public void setPageRows(int rows) {
        selectRows = new int[0];
        setPageRow(rows);
        packageRows();
    }

    /** Fetches the rows of a page from the server; a grid without server paging has none to fetch. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The rows loaded in the model: the absolute index of the first, and that of the one after the last. */
    public EntryData getEntryData() {
        int start = getModel().getDataEntity().getDataEntityState().getEntryStartRowIndex(getEntryKey());
        return new EntryData(start, start + getModel().getEntryRowCount(getEntryKey()));
    }

    public static class EntryData {
        private final int startIndex;
        private final int endIndex;

        EntryData(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }
}
