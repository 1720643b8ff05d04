/*
 * Sets option lists and default values on list filter columns, and sets a period type field in a
 * form model. initListOrgFilter fills org. and useorg. columns with the accounting organizations
 * the user may view for the bill form. getDefaultId picks the current organization when it is
 * among those options, otherwise the first one. initListBookFilter reduces booktype. columns to
 * the main book type alone, and initListAcctTableFilter defaults accounttable. columns to their
 * first existing option. setPeriodTypeDefaultValue copies into the model the period type of an
 * account book that matches the main book type and the selected organizations.
 */
package kd.fi.ict.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;

/**
 * 列表默认值过滤方案
 * 
 *
 */
public class ListFilterUtils {



	/**
	 * 列表初始化组织过滤条件
	 * 
	 * @param listView
	 * @param args
	 */
	public static void initListOrgFilter(IListView listView, FilterContainerInitArgs args) {		
		String billFormID = listView.getBillFormId();

		List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
		Iterator<FilterColumn> iterator = listFilterColumns.iterator();
		while (iterator.hasNext()) {
			// 查询过滤列是否有组织相关的条件
			CommonFilterColumn commFilter = (CommonFilterColumn) iterator.next();
			// The cast above requires every common filter column to be a CommonFilterColumn.
			// Matching is by field-name prefix, so org.number and useorg.id both qualify.
			String fieldName = commFilter.getFieldName();
			if (!fieldName.startsWith("org.") && !fieldName.startsWith("useorg."))
				continue;
			// 取出当前方案组织
			List<ComboItem> comboItems = AccSysUtil.getAllAcctOrgComboItem(billFormID, true, PermissonType.VIEW);
			commFilter.setComboItems(comboItems);
			if (!comboItems.isEmpty()) {
				commFilter.setDefaultValue(getDefaultId(comboItems));
			}
		}
	}
	/**
	 *  初始化账簿过滤条件默认值
	 * 
	 * @param view
	 * @param listFilterColumns
	 */
	public static void initListBookFilter(IFormView view, final List<FilterColumn> listFilterColumns) {
		Iterator<FilterColumn> iterator = listFilterColumns.iterator();
		while (iterator.hasNext()) {
			// 查询过滤列是否有账簿相关的条件
			CommonFilterColumn commFilter = (CommonFilterColumn) iterator.next();
			String fieldName = commFilter.getFieldName();
			// Only booktype. columns are changed. The main book type replaces any existing options
			// and supplies the id used as both the option id and its value.
			if (!fieldName.startsWith("booktype."))
				continue;
			// 以主账簿类型作为唯一选项和默认值
			DynamicObject mainBookType = AccSysUtil.getMainBookType();
			final ComboItem comboItem = new ComboItem();
			comboItem.setId(mainBookType.getString("id"));
			comboItem.setValue(mainBookType.getString("id"));
			comboItem.setCaption(new LocaleString(mainBookType.getString("name")));
			List<ComboItem> comboItemlst = new ArrayList<ComboItem>() {
				{
					this.add(comboItem);
				}
			};

			commFilter.setComboItems(comboItemlst);
			commFilter.setDefaultValue(comboItem.getValue());

		}
	}
	/**
	 *  初始化科目表过滤条件默认值
	 * 
	 * @param view
	 * @param listFilterColumns
	 */
	public static void initListAcctTableFilter(IFormView view, List<FilterColumn> listFilterColumns) {
		Iterator<FilterColumn> iterator = listFilterColumns.iterator();
		while (iterator.hasNext()) {
			// 查询过滤列是否有科目表相关的条件
			CommonFilterColumn commFilter = (CommonFilterColumn) iterator.next();
			String fieldName = commFilter.getFieldName();
			if (!fieldName.startsWith("accounttable."))
				continue;
			// 以第一个选项作为默认值
			List<ComboItem> comboItems = commFilter.getComboItems();
			if (comboItems.size() > 0) {
				commFilter.setDefaultValue(comboItems.get(0).getValue());
			}
		}
	}

	/**
	 * 设置默认期间类型标识
	 * 
	 * @param view
	 * @param orgField
	 *            ：组织字段名
	 */
	public static void setPeriodTypeDefaultValue(IFormView view, String orgField) {
		IDataModel model = view.getModel();
		DynamicObject mainBookType = AccSysUtil.getMainBookType();
		// The organization field must be a multi-select base-data field. fbasedataid_id yields
		// each selected organization's ID, and duplicates collapse in the set.
		MulBasedataDynamicObjectCollection mulOrg = (MulBasedataDynamicObjectCollection) model.getValue(orgField);
		Set<Long> orgIds = mulOrg.stream().map(v -> v.getLong("fbasedataid_id"))
				.collect(Collectors.toSet());
		QFilter fbookstype = new QFilter("bookstype", "=", mainBookType.getLong("id"));
		QFilter fOrgIds = new QFilter("org", "in", orgIds);
		// 查询账簿表
		DynamicObjectCollection periodtype = QueryServiceHelper.query("gl_accountbook", "periodtype",
				new QFilter[] { fbookstype, fOrgIds });
		// When several account books match, the first row returned is used, because the query sets
		// no order. When none match, periodtype is cleared to null.
		if (periodtype.size() > 0) {
			model.setValue("periodtype", periodtype.get(0).getLong("periodtype"));
		} else {
			model.setValue("periodtype", null);
		}
	}

	/**
	 * Returns the current request organization's ID as a string when any item's value equals it,
	 * otherwise the first item's value. For example, with current organization 100 and values
	 * "200","100", it returns "100". Null items and empty values are skipped while matching, but
	 * the list must be non-empty and its first item is read at the end.
	 */
	public static String getDefaultId(List<ComboItem> items) {
		long currOrgId = RequestContext.get().getOrgId();
		for (ComboItem item : items) {
			if (Objects.nonNull(item)){
				if (item.getValue().length()>0&&Long.valueOf(item.getValue()).equals(currOrgId)) {
					return currOrgId + "";
				}
			}
		}
		return items.get(0).getValue();
	}
}
