/*
 * Cash-flow record list over ict_relcfrecord. When opened with a "qFilters" custom parameter, it
 * appends the Base64-serialized filter list to the list query. It also presets the org filter from
 * "ownOrg" and clears the booked-date default. Without that parameter it behaves as the base list.
 */
package kd.fi.ict.formplugin.pulldata;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * 现金流量记录单据插件
 */
public class IctPullVchEntryCfData extends IctPullDataListPlugin {
    @Override
    protected String getFormKey() {
        return "ict_relcfrecord";
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        String filterStr = (String) paramMap.get("qFilters");

        if (StringUtils.isNotBlank(filterStr)) {
            // The parameter must hold a Base64-serialized List<QFilter>; the cast is unchecked, so
            // any other content fails here or later.
            List<QFilter> qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(filterStr);
            // Every passed filter is appended to the filters already set.
            filters.addAll(qFilters);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        //设置过滤条件
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> filterColumns = listFilterColumns.iterator();
        while (filterColumns.hasNext()) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumns.next();
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    // The preset depends only on the key being present, while setFilter also
                    // requires a non-blank value.
                    if (paramMap.containsKey("qFilters")) {
                        commFilter.setDefaultValue(String.valueOf(paramMap.get("ownOrg")));
                    }
                    break;
                case "bookeddate":
                    // An empty default leaves the booked-date filter unset, so the passed filters
                    // alone decide the dates.
                    if (paramMap.containsKey("qFilters")) {
                        commFilter.setDefaultValue("");
                    }
                    break;
            }
        }
    }
}
