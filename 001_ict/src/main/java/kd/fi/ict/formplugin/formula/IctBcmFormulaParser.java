/*
 * Maps the arguments of a formula call to the formula's parameter numbers. The constructor fetches
 * all formula definitions from a dispatched business service and takes the definition whose number
 * matches case-insensitively. It stores that definition's parameter numbers in declared order.
 * explainFormulaValue turns the text between the formula's brackets into a JSON array and pairs
 * the values with those numbers by position.
 */
package kd.fi.ict.formplugin.formula;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

public class IctBcmFormulaParser {


	private String formulaNumber;

	private List<String> paramNumbers = new ArrayList<>();

	public IctBcmFormulaParser(String formulaNumber) {
		this.formulaNumber = formulaNumber;
		// Loading in the constructor means the parameter list is ready before any parse call.
		init();
	}

	private void init() {
		String foumulaConfig = (String) DispatchServiceHelper.invokeBizService("fi","ict","Ict4BcmRptFormualService", "getFormulaDef");
		Map<String, String> formulaConfigMap = (Map<String, String>) SerializationUtils.fromJsonString(foumulaConfig, Map.class);
		// OrderedField keeps keys in source order while parsing the definition list.
		List<JSONObject> formulaList = JSON.parseObject( formulaConfigMap.get("formula_def_list"), List.class, Feature.OrderedField );
		JSONObject curFormulaConfig = new JSONObject();
		for(JSONObject jsonObj : formulaList) {
			// The first definition with a matching number wins, compared without regard to case.
			if(formulaNumber.equalsIgnoreCase((String)jsonObj.get("number"))) {
				curFormulaConfig = jsonObj;
				break;
			}
		}
		JSONArray params = (JSONArray)curFormulaConfig.get("param");
		// Parameter order is kept, since values are later matched to parameters by position alone.
		for(Object param : params) {
			JSONObject jsonObj = (JSONObject)param;
			String fieldKey = (String)jsonObj.get("number");
			paramNumbers.add(fieldKey);
		}
	}

	public Map<String, String> explainFormulaValue(String formulaValues){
		Map<String, String> fieldValueMap = new HashMap<>(10);
		// A null input gives an empty map rather than an error.
		if(Objects.isNull(formulaValues)) {
			return fieldValueMap;
		}
		// A leading "=" is ensured so the cut below removes "=" plus the formula name and its outer
		// brackets, leaving brackets inside the values as they are. "=F(1,2)" becomes "[1,2]",
		// which parses as a JSON array.
		formulaValues = formulaValues.startsWith("=") ? formulaValues : "="+formulaValues;
		formulaValues = "[" + formulaValues.substring(formulaNumber.length() + 2, formulaValues.lastIndexOf(')')) + "]";
		List<Object> formulaValueList = (List<Object>) JSON.parse(formulaValues);
		// Pairs stop at the shorter list. Parameters [a,b,c] with values [1,2] give {a="1",
		// b="2"}, and extra values are dropped.
		int minLength = Math.min(formulaValueList.size(), getParamNumbers().size());
		for(int i=0; i<minLength; i++) {
			String field = getParamNumbers().get(i);
			// String.valueOf turns numbers into text and a JSON null into "null".
			String value = String.valueOf(formulaValueList.get(i));
			fieldValueMap.put(field, value);
		}
		return fieldValueMap;
	}


	public List<String> getParamNumbers() {
		return paramNumbers;
	}

}
