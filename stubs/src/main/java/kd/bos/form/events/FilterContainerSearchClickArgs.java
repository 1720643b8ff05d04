// Stand-in for the host platform: the user searches the list with the filter panel's values.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.ListFilterParameter;

public class FilterContainerSearchClickArgs {
    private final ListFilterParameter filterParameter;
    private final List<Long> selectMainOrgIds;

    public FilterContainerSearchClickArgs(ListFilterParameter filterParameter, List<Long> selectMainOrgIds) {
        this.filterParameter = filterParameter;
        this.selectMainOrgIds = selectMainOrgIds;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
