/*
 * Runs a modal editor that turns form fields into an intercompany formula string, such as
 * =ictacct("1001","Y",3), and hands it back to the parent view. On creation it restores field
 * values by parsing the incoming "formula" parameter. It then shows either the account fields or
 * the cash-flow field, depending on the formula type, and fills the fetch-type combo from the
 * verify type. Account and cash-flow values are picked through child modal forms whose close
 * callbacks write the result back. On confirm, required fields are checked, each field named by
 * the parser is rendered according to its property type, and the joined string is returned before
 * the form closes.
 */
package kd.fi.ict.formplugin.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.enums.PuchType;

import org.apache.commons.lang3.StringUtils;

public class IctFormulaEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

	/**
	 * Action ids passed with each picker's CloseCallBack; closedCallBack compares against them to
	 * decide which model field receives the returned value.
	 */
	private static final String ACCOUNT_AND_ASSGRP_VALUE = "account_and_assgrp_value";
	private static final String CASHFLOW_AND_ASSGRP_VALUE = "cashflow_and_assgrp_value";
	/**
	 * Model key of the verify-type field; its value is compared case-insensitively with PuchType
	 * constant names to decide which fetch-type codes are offered.
	 */
	private static final String PUCHTYPE = "verifyytpe";
	private static final String FETCHTYPE = "fetchtype";
	private static final String ICTACCT = "ictacct";
	
	/**
	 * Candidate required fields in check order; checkMustInput removes "cashflow" for ictacct
	 * formulas and "account" for any other type, so four fields are checked each time.
	 */
	private static final String[] mustInputFields = new String[] {"oporg", "account", "cashflow", "verifyytpe", "fetchtype"};
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
		// Clicks on the account and cashflow fields are routed to click(), which opens the custom
		// selection forms instead of a plain field edit.
		this.addClickListeners(new String[] { "account", "btn_confirm", "cashflow" });
		((OrgEdit)this.getControl("org")).addBeforeF7SelectListener(this);
		((OrgEdit)this.getControl("oporg")).addBeforeF7SelectListener(this);
    }

	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
		// showFormula runs first so that the verify type restored from the incoming formula is the
		// one the fetch-type options below are built from.
		showFormula();
    	String formulaType = getFormulaNumber();
    	hideControlByType(formulaType);
    	// Any formula type other than ictacct, including a missing one (null), is handled as a
    	// cash-flow formula here and in hideControlByType.
    	if (ICTACCT.equalsIgnoreCase(formulaType)) {
        	setFetchTypeValuesByAcct();
    	}else {
    		setFetchTypeValuesByCf();
    	}
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {    	
    	super.propertyChanged(e);
    	String propertyName = e.getProperty().getName();
    	if (PUCHTYPE.equalsIgnoreCase(propertyName)) {
    		// The old fetch-type code is cleared because it may not exist in the rebuilt list; for
    		// example, QFS is offered for CHECK but dropped when switching an account formula to
    		// PULL.
    		getModel().setValue(FETCHTYPE, null);
        	if (ICTACCT.equalsIgnoreCase(getFormulaNumber())) {
        		setFetchTypeValuesByAcct();
        	}else {
        		setFetchTypeValuesByCf();
        	}
    	}
    }
    
    @Override
    public void click(EventObject evt) {
    	super.click(evt);
    	String key = ((Control)evt.getSource()).getKey();

		switch (key) {
			case "btn_confirm":
				callBackFormula();
				break;
			case "account":
				showAcctAndAssgrpF7();
				break;
			case "cashflow":
				showCashFlowAndAssgrpF7();
				break;
			default:
				break;
		}
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
		Object source = e.getSource();
		// Only org pickers with a filter list are narrowed. Each picker excludes the id currently
		// held by the other org field, so org and oporg cannot point to the same organisation.
		if(source instanceof OrgEdit && Objects.nonNull(e.getCustomQFilters())){
			OrgEdit orgEdit = (OrgEdit)source;
			if("org".equals(orgEdit.getKey())){
				e.getCustomQFilters().add(new QFilter("id", "!=", getModel().getValue("oporg_id")));
			}else if("oporg".equals(orgEdit.getKey())){
				e.getCustomQFilters().add(new QFilter("id", "!=", getModel().getValue("org_id")));
			}
		}
	}
    
    /**
     * Rebuilds the fetch-type combo for account formulas in three blocks. PULL or CHECK add 24
     * opening, period and year-to-date codes. Every verify type gets the 6 closing-balance codes.
     * CHECK alone adds 6 current-period-only codes. So CHECK yields 36 items (the list's initial
     * capacity), PULL yields 30, and any other or empty verify type yields only the 6 closing
     * codes.
     */
    private void setFetchTypeValuesByAcct() {
    	// 根据校验类型设置追溯类别选项
        String puchtype = (String)this.getModel().getValue(PUCHTYPE);
        ComboEdit fetchtype = (ComboEdit)this.getControl(FETCHTYPE);
        List<ComboItem> items = new ArrayList(36);
        // 有核算比较情况
    	if (PuchType.PULL.name().equalsIgnoreCase(puchtype) || PuchType.CHECK.name().equalsIgnoreCase(puchtype)) {
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("CY 年初余额", "IctFormulaEditPlugin_0", "fi-ict-formplugin", new Object[0])), "CY"));    		
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("C 期初余额", "IctFormulaEditPlugin_1", "fi-ict-formplugin", new Object[0])), "C"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("JFCY 年初借方", "IctFormulaEditPlugin_2", "fi-ict-formplugin", new Object[0])), "JFCY"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("DFCY 年初贷方", "IctFormulaEditPlugin_3", "fi-ict-formplugin", new Object[0])), "DFCY"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("JC 期初借方", "IctFormulaEditPlugin_4", "fi-ict-formplugin", new Object[0])), "JC"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("DC 期初贷方", "IctFormulaEditPlugin_5", "fi-ict-formplugin", new Object[0])), "DC"));    		
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("FS 本期发生", "IctFormulaEditPlugin_6", "fi-ict-formplugin", new Object[0])), "FS"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("JF 本期借方", "IctFormulaEditPlugin_7", "fi-ict-formplugin", new Object[0])), "JF"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("DF 本期贷方", "IctFormulaEditPlugin_8", "fi-ict-formplugin", new Object[0])), "DF"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LJ 本年累计", "IctFormulaEditPlugin_9", "fi-ict-formplugin", new Object[0])), "LJ"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("JL 本年累计借方", "IctFormulaEditPlugin_10", "fi-ict-formplugin", new Object[0])), "JL"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("DL 本年累计贷方", "IctFormulaEditPlugin_11", "fi-ict-formplugin", new Object[0])), "DL"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LCY 本位币年初余额", "IctFormulaEditPlugin_12", "fi-ict-formplugin", new Object[0])), "LCY"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LC 本位币期初余额", "IctFormulaEditPlugin_13", "fi-ict-formplugin", new Object[0])), "LC"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LJFCY 本位币年初借方", "IctFormulaEditPlugin_14", "fi-ict-formplugin", new Object[0])), "LJFCY"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LDFCY 本位币年初贷方", "IctFormulaEditPlugin_15", "fi-ict-formplugin", new Object[0])), "LDFCY"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LJC 本位币期初借方", "IctFormulaEditPlugin_16", "fi-ict-formplugin", new Object[0])), "LJC"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LDC 本位币期初贷方", "IctFormulaEditPlugin_17", "fi-ict-formplugin", new Object[0])), "LDC"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LFS 本位币本期发生", "IctFormulaEditPlugin_18", "fi-ict-formplugin", new Object[0])), "LFS"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LJF 本位币本期借方", "IctFormulaEditPlugin_19", "fi-ict-formplugin", new Object[0])), "LJF"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LDF 本位币本期贷方", "IctFormulaEditPlugin_20", "fi-ict-formplugin", new Object[0])), "LDF"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LLJ 本位币本年累计", "IctFormulaEditPlugin_21", "fi-ict-formplugin", new Object[0])), "LLJ"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LJL 本位币本年累计借方", "IctFormulaEditPlugin_22", "fi-ict-formplugin", new Object[0])), "LJL"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LDL 本位币本年累计贷方", "IctFormulaEditPlugin_23", "fi-ict-formplugin", new Object[0])), "LDL"));
    	}
        // 所有校验类型均有的选项
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("Y 期末余额", "IctFormulaEditPlugin_24", "fi-ict-formplugin", new Object[0])), "Y"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("JY 期末借方", "IctFormulaEditPlugin_25", "fi-ict-formplugin", new Object[0])), "JY"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("DY 期末贷方", "IctFormulaEditPlugin_26", "fi-ict-formplugin", new Object[0])), "DY"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LY 本位币期末余额", "IctFormulaEditPlugin_27", "fi-ict-formplugin", new Object[0])), "LY"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LJY 本位币期末借方", "IctFormulaEditPlugin_28", "fi-ict-formplugin", new Object[0])), "LJY"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LDY 本位币期末贷方", "IctFormulaEditPlugin_29", "fi-ict-formplugin", new Object[0])), "LDY"));
        // 校验情况
    	if (PuchType.CHECK.name().equalsIgnoreCase(puchtype)) {  
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("QFS 仅在当期发生金额", "IctFormulaEditPlugin_30", "fi-ict-formplugin", new Object[0])), "QFS"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("QJF 仅在当期借方发生金额", "IctFormulaEditPlugin_31", "fi-ict-formplugin", new Object[0])), "QJF"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("QDF 仅在当期贷方发生金额", "IctFormulaEditPlugin_32", "fi-ict-formplugin", new Object[0])), "QDF"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LQFS 本位币仅在当期发生金额", "IctFormulaEditPlugin_33", "fi-ict-formplugin", new Object[0])), "LQFS"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LQJF 本位币仅在当期借方发生金额", "IctFormulaEditPlugin_34", "fi-ict-formplugin", new Object[0])), "LQJF"));
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LQDF 本位币仅在当期贷方发生金额", "IctFormulaEditPlugin_35", "fi-ict-formplugin", new Object[0])), "LQDF"));
    	}
    	// Replaces the combo's options wholesale; the stored model value is not touched here,
    	// which is why propertyChanged clears it first.
    	fetchtype.setComboItems(items);
    }
	
    /**
     * Cash-flow variant. FS is always offered, LJ is added for PULL or CHECK, and QFS for CHECK or
     * NOCHECK. So CHECK gives FS, LJ, QFS; PULL gives FS, LJ; NOCHECK gives FS, QFS; anything else
     * gives only FS.
     */
    private void setFetchTypeValuesByCf() {
    	// 根据校验类型设置追溯类别选项
        String puchtype = (String)this.getModel().getValue(PUCHTYPE);
        ComboEdit fetchtype = (ComboEdit)this.getControl(FETCHTYPE);
        List<ComboItem> items = new ArrayList(36);
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("FS 发生金额", "IctFormulaEditPlugin_38", "fi-ict-formplugin", new Object[0])), "FS"));
        // 有核算比较情况
    	if (PuchType.PULL.name().equalsIgnoreCase(puchtype) || PuchType.CHECK.name().equalsIgnoreCase(puchtype)) {
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("LJ 本年累计", "IctFormulaEditPlugin_36", "fi-ict-formplugin", new Object[0])), "LJ"));
    	}
        // 校验情况    	
    	if (PuchType.CHECK.name().equalsIgnoreCase(puchtype) || PuchType.NOCHECK.name().equalsIgnoreCase(puchtype)) {  
    		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("QFS 仅在当期发生金额", "IctFormulaEditPlugin_37", "fi-ict-formplugin", new Object[0])), "QFS"));
    	}
    	fetchtype.setComboItems(items);
    }

    private void showAcctAndAssgrpF7() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ict_accountassgrpf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Org and account book type ids are passed as strings and only when set, so the picker
        // receives no key at all for an empty field.
        Long org = (Long)getModel().getValue("org_id");
        Long accountBookType = (Long)getModel().getValue("accountbookstype_id");
        if (Objects.nonNull(org))
            parameter.setCustomParam("org", String.valueOf(org));
        if(Objects.nonNull(accountBookType))
        	parameter.setCustomParam("accountbookstype", String.valueOf(accountBookType));
        Object account = getModel().getValue("account");
        if (Objects.nonNull(account))
            parameter.setCustomParam("account", account);
        // The action id lets closedCallBack send the picker's result to the "account" field.
        parameter.setCloseCallBack(new CloseCallBack(this, ACCOUNT_AND_ASSGRP_VALUE));
        getView().showForm(parameter);
    }

    /**
     * Same flow as the account picker but against the cash-flow form; only the org id and the
     * current cashflow value are passed, with no account book type.
     */
    private void showCashFlowAndAssgrpF7() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ict_cashitemassgrpf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Long org = (Long)getModel().getValue("org_id");
        if (Objects.nonNull(org))
            parameter.setCustomParam("org", String.valueOf(org));
        Object cashFlow = getModel().getValue("cashflow");
        if (Objects.nonNull(cashFlow))
            parameter.setCustomParam("cashflow", cashFlow);
        parameter.setCloseCallBack(new CloseCallBack(this, CASHFLOW_AND_ASSGRP_VALUE));
        getView().showForm(parameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The child form is expected to return a Map whose "returnData" entry holds the new value.
        // A null return leaves the field as it was.
        if (ACCOUNT_AND_ASSGRP_VALUE.equals(e.getActionId()) && Objects.nonNull(e.getReturnData()))
        	getModel().setValue("account", ((Map)e.getReturnData()).get("returnData"));
        else if (CASHFLOW_AND_ASSGRP_VALUE.equals(e.getActionId()) && Objects.nonNull(e.getReturnData()))
        	getModel().setValue("cashflow", ((Map)e.getReturnData()).get("returnData"));
    }
    
	/**
	 * Builds and returns the formula. Validation failures stop here with a tip already shown. The
	 * parser's parameter list fixes the argument order. Example: type "ictacct" with three
	 * parameter fields holding basedata number 1001, combo value Y and integer 3 gives
	 * =ictacct("1001","Y",3). The type text is used exactly as received, so its case is preserved.
	 */
	private void callBackFormula() {
		if (!checkMustInput())
			return;
		// 获取公式类型
		String formulaNumber = getFormulaNumber();
		// 获取公式参数字段
		IctBcmFormulaParser parser = new IctBcmFormulaParser(formulaNumber);
		List<String> numbers = parser.getParamNumbers();
		// 通过参数填充获得公式的参数值
		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		List<String> valueList = new ArrayList(16);
		for(String field : numbers) {
			// Each parameter name from the parser is looked up as a property of this form's entity
			// type.
			IDataEntityProperty property = (IDataEntityProperty) properties.get(field);
			String value = getFieldValueByType(property);
			// One entry is added per parameter even when the field is empty, so argument positions
			// stay aligned with the parser's list.
			valueList.add(value);
		}
		// 最终公式字符串
		String format = "=%s(%s)";
		String result = String.format(format, formulaNumber, String.join(",", valueList));
		// 返回给上层界面
		getView().returnDataToParent(result);
		getView().close();
	}
    
    /**
     * Checks required fields in order and stops at the first failure, showing a tip built from
     * that field's display name. The fetch type must also be one of the codes the combo currently
     * offers on the client, so a code left over from an earlier option list fails even though it
     * is not empty.
     */
    private boolean checkMustInput() {
    	String formulaNumber = getFormulaNumber();
		List<String> checkFieldList = new ArrayList<>(Arrays.asList(mustInputFields));
    	if (ICTACCT.equalsIgnoreCase(formulaNumber)) {
    		checkFieldList.remove("cashflow");
    	}
    	else {
    		checkFieldList.remove("account");
    	}
		IDataModel model = getModel();
		for (String mustInputField : checkFieldList) {
			Object value = model.getValue(mustInputField);
			if (FETCHTYPE.equals(mustInputField)) {
				IClientViewProxy viewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
				Map<String, Object> fetchtypeMap = viewProxy.getControlMetaState(FETCHTYPE);
				// The client state "st" is a list of option entries whose first element is the
				// option's code; the model value is matched against those codes.
				List<List<Object>> st = (List) fetchtypeMap.get("st");
				boolean fetchtypeValid = Boolean.FALSE;
				for (List<Object> fetchtypeLst : st) {
					Object fetchtype = fetchtypeLst.get(0);
					if (Objects.nonNull(value) && value.equals(fetchtype)) {
						fetchtypeValid = Boolean.TRUE;
						break;
					}
				}
				if (!fetchtypeValid) {
					getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能为空。",
							"IctFormulaEditPlugin_100", "fi-ict-formplugin", new Object[0]),
							model.getDataEntityType().findProperty(mustInputField).getDisplayName().getLocaleValue()));
					return false;
				}
			}
			// Null values and blank strings fail. The fetch type also passes through this check
			// after the option test above.
			if (Objects.isNull(value) || value instanceof String && StringUtils.isBlank((String) value)) {
				getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能为空。",
						"IctFormulaEditPlugin_100", "fi-ict-formplugin", new Object[0]),
						model.getDataEntityType().findProperty(mustInputField).getDisplayName().getLocaleValue()));
				return false;
			}
		}
		return true;
	}
    
	// 根据字段类型从界面获取字段值
    private String getFieldValueByType(IDataEntityProperty property) {		
		// Renders one argument. Basedata fields use the referenced object's "number"; integers are
		// written bare, for example 3; combos and all other types are written as their string form
		// in quotes, for example "Y". A null value becomes an empty quoted argument.
		Object fieldValue = getModel().getValue(property.getName());
		if (Objects.isNull(fieldValue))
			return escapeValue("");
		if (property instanceof BasedataProp) {
			DynamicObject dyObj = ((DynamicObject)fieldValue);
			return escapeValue(dyObj.getString("number"));
		}
		else if (property instanceof ComboProp) {
			return escapeValue(String.valueOf(fieldValue));
		}
		else if (property instanceof IntegerProp) {
			return String.valueOf(fieldValue);
		}
		return escapeValue(String.valueOf(fieldValue));
	}
    
    // 转义值
    private String escapeValue(String value) {
		// Wraps the text in double quotes with no other change, so Y becomes "Y".
		return "\"" + value + "\"";
	}
    
    // 显示参数
    private void showFormula() {
        // Without a formula type there is no parser to use, so nothing is restored.
        String formulaNumber = getFormulaNumber();
        if (Objects.isNull(formulaNumber))
            return;
        
        String formulaStr = (String) getView().getFormShowParameter().getCustomParam("formula");
        IctBcmFormulaParser parse = new IctBcmFormulaParser(formulaNumber);
        // The parser maps field keys to text values taken from the incoming formula; empty values
        // are skipped below, leaving those fields at their defaults.
        Map<String, String> fieldValues = parse.explainFormulaValue(formulaStr);
        
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        
        fieldValues.forEach((fieldKey, value) -> {
            IDataEntityProperty property = (IDataEntityProperty) properties.get(fieldKey);
            if (StringUtils.isNotEmpty(value)) {
                if (property instanceof BasedataProp) {
                	// 只显示一个
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    // A basedata value may hold several comma-separated numbers; all are resolved
                    // to ids, but only the first id returned is set.
                    List<Object> baseDataIds = getBaseDataIds(value, baseEntityId);
                    if (baseDataIds.size() > 0)
                        getModel().setValue(property.getName(), baseDataIds.get(0));
                } else {
                    // Non-basedata fields receive the parsed text directly.
                    getModel().setValue(property.getName(), value);
                }
            }
        });
    }
    
    private List<Object> getBaseDataIds(String paramValue, String baseEntityId) {
    	// Splits the comma list into the values of a number IN filter on the given base entity and
    	// returns the matching primary keys.
    	return QueryServiceHelper.queryPrimaryKeys(baseEntityId, new QFilter[] { new QFilter("number", "in", paramValue.split(",")) }, (String) null, -1);
	}
    
    /**
     * Account formulas show the account, reclassification parameter and currency fields and hide
     * cashflow; every other type does the reverse.
     */
    private void hideControlByType(String formulaType) {
    	if (ICTACCT.equalsIgnoreCase(formulaType)) {
    		this.getView().setVisible(Boolean.FALSE, new String[] {"cashflow"});
    		this.getView().setVisible(Boolean.TRUE, new String[] {"account", "reclassparam", "currency"});
    	}
    	else {
    		this.getView().setVisible(Boolean.TRUE, new String[] {"cashflow"});
    		this.getView().setVisible(Boolean.FALSE, new String[] {"account", "reclassparam", "currency"});
    	}
    }
	
	private String getFormulaNumber() {
		// The formula type comes from the "accttype" custom parameter and is null when the caller
		// did not pass it.
		return (String) getView().getFormShowParameter().getCustomParam("accttype");
	}
}
