// Stand-in for the host platform: the state of a data entity (new or stored).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {
    private boolean fromDatabase;
    /** Per paged entry: the absolute index of its first loaded row, its page size, its row count over all pages. */
    private final Map<String, Integer> startRows = new HashMap<>();
    private final Map<String, Integer> pageSizes = new HashMap<>();
    private final Map<String, Integer> rowCounts = new HashMap<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public int getEntryStartRowIndex(String entry) {
        return startRows.getOrDefault(entry, 0);
    }

    public void setEntryStartRowIndex(String entry, int index) {
        startRows.put(entry, index);
    }

    public Integer getEntryPageSize(String entry) {
        return pageSizes.get(entry);
    }

    public void setEntryPageSize(String entry, int size) {
        pageSizes.put(entry, size);
    }

    public Integer getEntryRowCount(String entry) {
        return rowCounts.get(entry);
    }

    public void setEntryRowCount(String entry, int count) {
        rowCounts.put(entry, count);
    }
}
