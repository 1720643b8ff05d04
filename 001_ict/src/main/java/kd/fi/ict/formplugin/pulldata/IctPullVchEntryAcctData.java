/*
 * Account-record list over ict_relacctrecord. When opened with a serialized QFilter in the
 * "filter" custom parameter, it adds that filter to the list query, presets the org filter from
 * the "org" parameter and clears the booked-date default. Without that parameter it behaves as the
 * base list.
 */
package kd.fi.ict.formplugin.pulldata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * 抽取科目数据列表插件
 */
public class IctPullVchEntryAcctData extends IctPullDataListPlugin {

    @Override
    protected String getFormKey() {
        return "ict_relacctrecord";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The value is restored with QFilter.fromSerializedString and appended to the list's
        // existing filters.
        String filterStr = (String) this.getView().getFormShowParameter().getCustomParams().get("filter");
        if (StringUtils.isNotBlank(filterStr)) {
            QFilter filter = QFilter.fromSerializedString(filterStr);
            List<QFilter> filters = e.getQFilters();
            filters.add(filter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        String filterStr = (String) params.get("filter");
        //设置过滤条件
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn listFilterColumn : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    // The preset applies only when a non-blank filter was passed.
                    if (StringUtils.isNotBlank(filterStr)) {
                        commFilter.setDefaultValue(String.valueOf(params.get("org")));
                    }
                    break;
                case "bookeddate":
                    if (StringUtils.isNotBlank(filterStr)) {
                        // An empty default leaves the booked-date filter unset, so only the passed
                        // filter limits the dates.
                        commFilter.setDefaultValue("");
                    }
                    break;
            }
        }
    }
}
