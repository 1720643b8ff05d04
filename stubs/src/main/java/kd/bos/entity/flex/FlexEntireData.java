// Stand-in for the host platform: one combination of flex (assist) field values.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

public class FlexEntireData {
    private long id;
    private List<FlexData> flexDatas = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    public enum FlexFieldDataType {
        LONG, STRING
    }

    /** One flex field's value. */
    public class FlexData {
        private FlexFieldDataType dbType;
        private String propId;
        private Object value;

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }

        public String getPropId() {
            return propId;
        }

        public void setPropId(String propId) {
            this.propId = propId;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
