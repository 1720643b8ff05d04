// Stand-in for the host platform: stores flex value combinations, one row each in the table the type's alias names (column f<propId>).
package kd.bos.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.stub.Db;

public class FlexService {
    public static void batchSaveFlexData(MainEntityType type, List<FlexEntireData> datas) {
        for (FlexEntireData data : datas) {
            data.setId(Db.newId());
            List<String> cols = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            params.add(data.getId());
            for (FlexEntireData.FlexData d : data.getFlexDatas()) {
                cols.add(", f" + d.getPropId());
                params.add(d.getValue());
            }
            Db.execute("INSERT INTO " + type.getAlias() + " (fid" + String.join("", cols) + ") VALUES ("
                    + String.join(",", Collections.nCopies(params.size(), "?")) + ")", params);
        }
    }
}
