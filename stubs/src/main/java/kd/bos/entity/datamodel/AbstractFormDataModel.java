// Stand-in for the host platform: the data of a form in memory, built from its metadata; changes fire propertyChanged.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.stub.EntityMeta;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    protected AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        this.data = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    /** The entry that holds a field (or its x_id), or null for a header field. */
    public String entryOf(String field) {
        String base = field.endsWith("_id") ? field.substring(0, field.length() - 3) : field;
        for (Map.Entry<String, EntityMeta> e : type.getMeta().entries.entrySet()) {
            if (e.getValue().fields.containsKey(field) || e.getValue().fields.containsKey(base)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int local = row - startRow(entry);
        return local >= 0 && local < rows.size() ? rows.get(local).get(name) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        if (entry != null && (row - startRow(entry) < 0 || row - startRow(entry) >= getEntryRowCount(entry))) {
            return;
        }
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        Object old = target.get(name);
        target.set(name, value);
        if (initDepth == 0) {
            DynamicObjectType t = target.getDataEntityType();
            listener.accept(new PropertyChangedArgs(t.getProperty(name),
                    new ChangeData[]{new ChangeData(entry == null ? -1 : row, target, old, target.get(name))}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row - startRow(entryKey));
    }

    /** The absolute index of the entry's first loaded row: rows are addressed by absolute index on a paged entry. */
    private int startRow(String entryKey) {
        return data.getDataEntityState().getEntryStartRowIndex(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        afterAddRow(new AfterAddRowEventArgs(entryKey, new RowDataEntity[]{new RowDataEntity(rows.size() - 1, rows.get(rows.size() - 1))}));
        return rows.size() - 1;
    }

    /** Inserts the row at the index (at the end when past it) and numbers the rows anew. */
    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.min(Math.max(index, 0), rows.size());
        rows.add(at, row);
        row.setParent(data);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        afterAddRow(new AfterAddRowEventArgs(entryKey, new RowDataEntity[]{new RowDataEntity(at, row)}));
        return at;
    }

    /** The form's plug-ins hear of added rows. */
    protected void afterAddRow(AfterAddRowEventArgs e) {
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Creates one row for each row of the setter, its columns set without change events. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        beginInit();
        for (Object[] row : values.rows) {
            DynamicObject entity = getEntryEntity(entryKey).get(createNewEntryRow(entryKey));
            for (int i = 0; i < values.fields.size(); i++) {
                entity.set(values.fields.get(i), row[i]);
            }
        }
        endInit();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /**
     * This stub only removes the row from the collection: the model's plug-ins hear of no deleted
     * row, unlike the platform, which fires the before and after delete row events.
     */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, so both overloads give the same object
     * with whatever entry rows it holds, unlike the platform, where true asks for the entity with
     * all of its entry rows.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }
}
