/*
 * Collects the base-data objects that a multi-select base-data collection points to. Each row's
 * fbasedataid is added in row order.
 */
package kd.fi.ict.util;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 *  动态对象工具类
 *
 */
public class DynamicObjectCollectionUtil {
    /**
     * desc:获取多选基础资料的动态对象<br/>
     * @param doc: DynamicObjectCollection  所有集合
     */
    public static List<DynamicObject> getMultiDynamicObjects(DynamicObjectCollection doc){
        List<DynamicObject> ls = Lists.newArrayList();

        for (DynamicObject dy:doc){
            // Rows whose fbasedataid is null are skipped, so the result can be shorter than doc.
            // An empty doc gives an empty list.
            if (dy.get("fbasedataid")!=null){
                ls.add(dy.getDynamicObject("fbasedataid"));
            }
        }
        return ls;
    }
}
