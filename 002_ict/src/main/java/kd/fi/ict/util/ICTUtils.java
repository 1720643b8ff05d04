/*
 * Static helpers for financial code, with no shared state beyond a logger and numeric constants.
 * They cover Base64 Java serialization, grouping and summing DataSets, stack-trace text, and walks
 * up and down the organization tree in bos_org_structure. They also read app parameters, list
 * filter values, flex (assist) data, accounting periods, exchange rates, user-time-zone dates and
 * currency precision. Each method stands alone, except that the three getChildOrgId overloads
 * share one recursive helper and getExchangeRate calls getExchangeRateInfo twice with the
 * currencies swapped.
 */
package kd.fi.ict.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ict.cache.ThreadCacheKey;

public class ICTUtils {
  private static final Log LOGGER = LogFactory.getLog(ICTUtils.class);
  /**
   * Upper sentinel that getPeriodIds appends for ">" and ">=" comparisons.
   */
  public static final Long MAX_PERIOD = 99999999999L;

  /**
   * getPeriodIds divides a period id by this with Long integer division to get its period-type
   * filter value, e.g. 300000000012 / 100000000 = 3000.
   */
  public static final Long TYPE_PERIOD_L = 100000000L;

  public static final Long YEAR_PERIOD_L = 10000L;
  public static final long MAIN_BOOK_TYPEID = 237528347981256704L;

  /**
   * Writes obj with Java serialization into a byte buffer and returns it as standard Base64; any
   * failure, such as a non-serializable object, is rethrown as KDBizException carrying only the
   * message.
   */
  public static String toSerializedString(Object obj) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream os = new ObjectOutputStream(out);
      os.writeObject(obj);
      return Base64.getEncoder().encodeToString(out.toByteArray());
    } catch (Exception e) {
      throw new KDBizException(e.getMessage());
    }
  }

  /**
   * Reverses toSerializedString: Base64-decodes s, then reads one object; bad Base64, a truncated
   * stream or an unknown class all surface as KDBizException.
   */
  public static Object fromSerializedString(String s) {
    try {
      ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
      ObjectInputStream is = new ObjectInputStream(in);
      return is.readObject();
    } catch (Exception e) {
      throw new KDBizException(e.getMessage());
    }
  }

  /**
   * Column names in row-meta order, used by gainSumSetHelper to see which columns survived
   * grouping.
   */
  public static List<String> getDataSetCols(DataSet ds) {
    RowMeta rowMeta = ds.getRowMeta();
    Field[] fields = rowMeta.getFields();
    List<String> list = new ArrayList<>(fields.length);
    for (Field field : fields) {
      list.add(field.getName());
    }
    return list;
  }

  /**
   * Groups ds by groupBy and sums each sumBy column, then rebuilds the original column list and
   * order. Example: columns a,b,amt with groupBy {a} and sumBy {amt} give rows (a, filler b,
   * sum(amt)), where b becomes a typed constant.
   */
  public static DataSet gainSumSet(DataSet ds, String[] groupBy, String[] sumBy) {
    Field[] oldFields = ds.getRowMeta().getFields();
    String[] sel = new String[groupBy.length + sumBy.length];
    System.arraycopy(groupBy, 0, sel, 0, groupBy.length);
    System.arraycopy(sumBy, 0, sel, groupBy.length, sumBy.length);
    // Only the group and sum columns are selected first, so every other column is absent from the
    // grouped set.
    GroupbyDataSet groupbyDataSet = ds.select(sel).groupBy(groupBy);
    for (String sum : sumBy) {
      groupbyDataSet.sum(sum);
    }
    return gainSumSetHelper(groupbyDataSet.finish(), oldFields);
  }

  /**
   * Rebuilds oldFields' order over ds; a column missing from ds becomes a constant of its type
   * (0L, 0, 0.0, empty string, false), and a missing column of any other type is dropped from the
   * result.
   */
  public static DataSet gainSumSetHelper(DataSet ds, Field[] oldFields) {
    List<String> list = new ArrayList<>();
    List<String> newCols = ICTUtils.getDataSetCols(ds);
    for (Field field : oldFields) {
      // The lower-cased name is what gets matched against ds and used as the alias, so result
      // columns are lower case.
      String name = field.getName().toLowerCase();
      if (newCols.contains(name)) {
        list.add(name);
      } else {
        DataType dataType = field.getDataType();
        if (dataType instanceof LongType) {
          list.add("0L " + name);
        } else if (dataType instanceof IntegerType) {
          list.add("0 " + name);
        } else if (dataType instanceof BigDecimalType) {
          list.add("0.0 " + name);
        } else if (dataType instanceof StringType) {
          list.add("'' " + name);
        } else if (dataType instanceof BooleanType) {
          list.add("false " + name);
        }
      }
    }
    // Each entry is a select expression such as "0L amt", giving a constant column named amt.
    return ds.select(list.toArray(new String[0]));
  }

  /**
   * Returns the causes' traces first, deepest first, then this throwable's: for A caused by B
   * caused by C the text is C, B, A, joined by newlines. Null gives null.
   */
  public static String printError(final Throwable t) {
    if (null == t) {
      return null;
    }
    StringBuilder upper = new StringBuilder();
    if (null != t.getCause() && null != t.getCause().getStackTrace()) {
      upper.append(printError(t.getCause())).append("\n");
    }

    StringWriter sW = new StringWriter();
    try (
      PrintWriter writer = new PrintWriter(sW)
    ) {
      // Each level is also logged as the recursion unwinds.
      LOGGER.error(t);
      t.printStackTrace(writer);
      writer.flush();
    } catch (Exception e) {
    }
    return upper.append(sW.toString()).toString();
  }

  /**
   * 获取所有上级组织ID
   * @param useorgId 组织ID
   * @param isIncludeCurOrg 是否包含本级
   * @return 上级组织ID
   */
  public static List<Long> getAllSuperiorOrgIds(Object useorgId, boolean isIncludeCurOrg){
    // String.valueOf then parseLong lets useorgId be a Long or a numeric string; anything else
    // throws NumberFormatException.
    long orgid = Long.parseLong(String.valueOf(useorgId));
    List<Long> ids = new ArrayList<>(); //所有上级组织
    String longnumber = "";

    // 取父类所有级别组织
    QFilter viewFilter = new QFilter("view.number", QCP.equals, "10");
    QFilter orgFilter = new QFilter("org", QCP.equals, useorgId);

    String algoKey = "kd.fi.ict.util.ICTUtils.getAllSuperiorOrgIds";
    // At most one row for the org in the view numbered "10"; if none is found longnumber stays
    // empty and no ancestors are looked up.
    DataSet dataSet =
        QueryServiceHelper.queryDataSet(algoKey, "bos_org_structure",
            "longnumber", new QFilter[] { viewFilter, orgFilter }, "longnumber", 1);
    try {
      for (Row row : dataSet) {
        longnumber = row.getString("longnumber");
      }
    } finally {
      if (dataSet != null) {
        dataSet.close();
      }
    }
    if (StringUtils.isNotEmpty(longnumber)) {
      List<String> longnumbers = new ArrayList<>();
      // Builds every prefix of the "!"-separated path, e.g. "A!B!C" gives "A", "A!B", "A!B!C", one
      // per tree level from the root down.
      String[] ls = longnumber.split("!");
      for (int i = 0; i < ls.length; i++) {
        String pernum = ls[i];
        if (longnumbers.isEmpty()) {
          longnumbers.add(pernum);
        } else {
          longnumbers.add(longnumbers.get(longnumbers.size() - 1) + "!" + pernum);
        }
      }
      // A single segment means the org is a root, so the query is skipped and ids stays empty
      // before the include step.
      if (longnumbers.size() != 1) {
        QFilter longnumberFilter = new QFilter("longnumber", QCP.in, longnumbers);
        // The prefixes include the full path, so the org itself is returned too; ordering by level
        // lists ids root first.
        DataSet superiorOrgSet =
            QueryServiceHelper.queryDataSet(algoKey, "bos_org_structure",
                "org", new QFilter[] { viewFilter, longnumberFilter }, "level");
        try {
          for (Row row : superiorOrgSet) {
            ids.add(row.getLong("org"));
          }
        } finally {
          if (superiorOrgSet != null) {
            superiorOrgSet.close();
          }
        }
      }
    }
    // Include appends orgid at the end if absent; exclude removes every occurrence through the
    // iterator, which avoids ConcurrentModificationException.
    if (isIncludeCurOrg) {// 包含本级
      if (!ids.contains(orgid)) {
        ids.add(orgid);
      }
    } else {
      if (ids.contains(orgid)) {
        for (Iterator<Long> it = ids.iterator(); it.hasNext();) {
          long id = it.next();
          if (id == orgid) {
            it.remove();
          }
        }
      }
    }

    return ids;
  }

  /**
   * 获取参数值
   * @param paramName 参数名称
   * @param org 组织
   * @return 参数值
   */
  public static Object getSystemParam(String paramName,Long org) {
    // Builds an AppParam for the "ict" app's id with "10", the org and 0L, and reads paramName
    // from the cached app parameters.
    String appId = AppMetadataCache.getAppInfo("ict").getId();
    AppParam param = new AppParam(appId,"10",org,0L);
    return SystemParamServiceHelper.loadAppParameterFromCache(param,paramName);
  }

  /**
   * 获取自定义过滤器中过滤字段的第一个值
   * @param view 列表视图
   * @param fieldName 过滤字段名
   * @return 第一个过滤值，没有时为 null
   */
  public static Long getCustomFilterId(IFormView view,String fieldName) {
    // First id from getCustomFilterIds, or null when there are no control filters or no values.
    List<Long> list = getCustomFilterIds(view, fieldName);
    if (list != null && !list.isEmpty()) {
      return list.get(0);
    }
    return null;
  }

  public static List<Long> getCustomFilterIds(IFormView view, String fieldName) {
    // The cast means view must be a list view; any other form view throws ClassCastException.
    IListView listView = (IListView) view;
    ControlFilters c = listView.getControlFilters();
    // Null (not an empty list) signals that the list has no control filters at all.
    if (c == null) {
      return null;
    }
    List<Object> result = c.getFilter(fieldName); // 自定义过滤里边的变量名
    List<Long> ids = new ArrayList<>(result.size());
    for (Object v : result) {
      // Empty-string values are skipped; any other value must parse as a long or
      // NumberFormatException is thrown.
      if (!"".equals(v.toString())) {
        ids.add(Long.parseLong(v.toString()));
      }
    }
    return ids;
  }

  /**
   * 创建 FlexEntireData 参数
   */
  public static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldValueMap){
    // One FlexData per map entry with a non-null value: Long values get type LONG, String values
    // STRING, and other types keep no db type. Null values are built but never added.
    FlexEntireData flexEntireData = new FlexEntireData();
    List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
    for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
      String flexField = entry.getKey();
      Object value = entry.getValue();

      // FlexData is an inner class, so it has to be created through the outer flexEntireData
      // instance.
      FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
      if (value instanceof Long) {
        flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
      } else if (value instanceof String) {
        flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
      }
      flexData.setPropId(flexField);
      flexData.setValue(value);
      if (value != null) {
        flexDatas.add(flexData);
      }
    }
    flexEntireData.setFlexDatas(flexDatas);
    return flexEntireData;
  }

  /**
   * 新增辅助项值
   */
  public static void saveNewAssgrpVal(List<FlexEntireData> flexEntireDatas){
    // 辅助项
    MainEntityType flexEntityType = new MainEntityType();
    // A bare entity type that only carries the table alias and the "gl" DB route for FlexService
    // to write the assist values into.
    flexEntityType.setAlias("T_GL_ASSIST");
    flexEntityType.setDBRouteKey("gl");
    FlexService.batchSaveFlexData(flexEntityType, flexEntireDatas);
  }

  /**
   * 根据期间获取上一期间信息
   * @param curPeriodId 当前会计期间
   * @return 上一期间信息
   */
  public static DynamicObject getPreviousPeriod(Object curPeriodId) {
    // Returns the period of the same period type with the highest id below curPeriodId, which
    // treats id order as period order.
    if (curPeriodId == null) {
      return null;
    }
    try {
      String entityName = "bd_period";
      String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";

      DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);
      Object periodtypeid = currPeriod.get("periodtype_id");

      QFilter filterDate = new QFilter("id", QCP.less_than, curPeriodId);
      QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);

      // Sorting by id descending and taking one row picks the nearest lower id.
      DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector, new QFilter[] { filterDate, filterType },
          "id desc",1);

      if (coll == null || coll.isEmpty()) {
        return null;
      } else {
        return coll.get(0);
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * 获取会计期间ID
   * @param compare  比较符
   * @param period   会计期间ID
   * @return  符合条件的会计期间ID
   */
  public static List<Long> getPeriodIds(String compare, Long period){
    // A period of 0 short-circuits to the list [0]; a null period throws NullPointerException on
    // unboxing.
    if (period == 0) {
      List<Long> ids = new ArrayList<>();
      ids.add(0L);
      return ids;
    }
    QFilter periodTypeF = new QFilter("periodtype", QCP.equals, period/TYPE_PERIOD_L);
    // compare is used directly as the QFilter operator, e.g. "<=" returns the ids of the same type
    // at or below period.
    QFilter periodFilter = new QFilter("id", compare, period);

    List<Long> result = new ArrayList<>();
    try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds",
      "bd_period", "id", new QFilter[] { periodTypeF, periodFilter }, null)) {
      for (Row r : rs) {
        result.add(r.getLong(0));
      }
    }

    // The lower sides also return 0 and the upper sides MAX_PERIOD, so the range includes these
    // sentinels; other operators such as "=" get no sentinel.
    if(compare.equalsIgnoreCase("<")||compare.equalsIgnoreCase("<=")){
      result.add(0L);
    }else if(compare.equalsIgnoreCase(">")||compare.equalsIgnoreCase(">=")){
      result.add(MAX_PERIOD);
    }
    return result;
  }


  /**
   * 根据起始日期 结束日期获取期间ID（过滤条件包含起始日期 结束日期）
   * @param beginDate 开始日期
   * @param endDate 结束日期
   * @return 会计期间ID
   */
  public static Set<Long> getPeriodIdSet(Date beginDate,Date endDate){
    // Only periods lying entirely within [beginDate, endDate] match; a period crossing either
    // bound is excluded, and no period type is filtered.
    QFilter beginDateFilter = new QFilter("begindate", QCP.large_equals, beginDate);
    QFilter endDateFilter = new QFilter("enddate", QCP.less_equals, endDate);

    DynamicObjectCollection coll =
        QueryServiceHelper.query("bd_period", "id", new QFilter[] { beginDateFilter, endDateFilter });
    Set<Long> pdIdSet = new HashSet<>();
    for(DynamicObject pd:coll){
      pdIdSet.add(pd.getLong("id"));
    }
    return pdIdSet;
  }


  /**
   * 获取所有下级组织(通用于机构)
   *
   * @param ovType
   * 组织视图树类型
   * @param iOrgViewId
   * 组织View ID
   * @param parentList
   * 上级组织ID
   * @param includeParentSelf
   * 是否包含上级本身
   * @return 下级组织
   */
  public static Set<Long> getChildOrgId(String ovType,Long iOrgViewId, Set<Long> parentList, boolean includeParentSelf) {
    // A null or empty parentList returns an empty set without querying.
    Set<Long> result = new HashSet<>();
    if (parentList == null || parentList.size() == 0) {
      return result;
    }

    if (includeParentSelf) {
      result.addAll(parentList);
    }

    // Loads the whole org/parent table of the given tree type and view once; the helper then
    // filters it in memory level by level.
    QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, ovType);
    QFilter mainViewFilter = new QFilter("view", QCP.equals, iOrgViewId);
    DataSet orgDataSet = null;
    try {
      orgDataSet = QueryServiceHelper.queryDataSet("GLUtil.getParentOrgId",
          "bos_org_structure", "org,parent", new QFilter[] { treeTypeFilter, mainViewFilter }, null);
      getChildOrgIdHelper(parentList, result, orgDataSet);
    } finally {
      if (orgDataSet != null) {
        orgDataSet.close();
      }
    }
    return result;
  }

  /**
   * 获取所有下级组织
   * @param parentId 上级组织ID
   * @param includeParentSelf 是否包含上级本身
   * @return 下级组织
   */
  public static Set<Long> getChildOrgId(Long parentId,boolean includeParentSelf){
    // Single-parent form of the default-view overload below.
    Set<Long> parentList= new HashSet<>(1);
    parentList.add(parentId);
    return getChildOrgId(parentList,includeParentSelf);
  }


  /**
   * 获取所有下级组织
   *
   * @param parentList
   * 上级组织ID
   * @param includeParentSelf
   * 是否包含上级本身
   * @return 下级组织
   */
  public static Set<Long> getChildOrgId(Set<Long> parentList, boolean includeParentSelf) {
    Set<Long> result = new HashSet<>();
    if (parentList == null || parentList.size() == 0) {
      return result;
    }

    if (includeParentSelf) {
      result.addAll(parentList);
    }

    // Same as the overload above, but fixed to tree type "10" and the view numbered "10".
    QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, "10");
    QFilter mainViewFilter = new QFilter("view.number", QCP.equals, "10");

    DataSet orgDataSet = null;
    try {
      orgDataSet = QueryServiceHelper.queryDataSet("GLUtil.getParentOrgId",
          "bos_org_structure", "org,parent",
          new QFilter[] { treeTypeFilter, mainViewFilter }, null);
      getChildOrgIdHelper(parentList, result, orgDataSet);
    } finally {
      if (orgDataSet != null) {
        orgDataSet.close();
      }
    }
    return result;
  }

  /**
   * Adds the direct children of parentList to result, then recurses with those children as the
   * next parents until a level has none.
   */
  private static void getChildOrgIdHelper(Set<Long> parentList, Set<Long> result, DataSet orgDataSet) {
    Set<Long> childOrgId = new HashSet<>();
    // Set.toString gives "[1, 2]", which becomes "(1, 2)" for the in-expression.
    String parentStr = parentList.toString();
    parentStr = parentStr.replace("[", "(");
    parentStr = parentStr.replace("]", ")");
    // Filters a copy so orgDataSet can be filtered again at each deeper level.
    DataSet childOrgSet = orgDataSet.copy().filter("parent in " + parentStr);

    try {
      for (Row row : childOrgSet) {
        Long org = row.getLong("org");
        // Null or zero org ids are skipped, and they are never used as parents.
        if (org == null || org == 0L) {
          continue;
        }
        childOrgId.add(org);
      }

      if (childOrgId.size() > 0) {
        result.addAll(childOrgId);
        getChildOrgIdHelper(childOrgId, result, orgDataSet);
      }
    } finally {
      if (childOrgSet != null) {
        childOrgSet.close();
      }
    }
  }

  /**
   * 根据币别来获取汇率
   *
   * @param exchangeTableID
   *          汇率表
   * @param sourceCurrencyID
   *          源原币种
   * @param targetCurrencyID
   *          目标币种
   * @param date
   *          生效日期
   * @return 汇率
   */
  public static BigDecimal getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID,
                                           Date date) {

    // Tries the direct rate first, then the reversed pair's indirect rate; returns null when
    // neither row exists.
    BigDecimal exchangeRate = null;

    // 先取直接汇率
    DynamicObject rateObj = getExchangeRateInfo(exchangeTableID, sourceCurrencyID, targetCurrencyID, date);

    if (null != rateObj) {
      exchangeRate = rateObj.getBigDecimal("excval");
      int precision = rateObj.getInt("precision");
      // Precision 0 keeps the stored scale; otherwise it rounds half up, e.g. 6.123456 at
      // precision 4 gives 6.1235.
      if (precision != 0)
      {
        exchangeRate = exchangeRate.setScale(precision, BigDecimal.ROUND_HALF_UP);
      }
    }

    // If a direct row exists but its excval is null, the lookup still falls through to the
    // reversed pair.
    if (null != exchangeRate) {
      return exchangeRate;
    }

    // 再取间接汇率
    rateObj = getExchangeRateInfo(exchangeTableID, targetCurrencyID, sourceCurrencyID, date);

    if (null != rateObj) {
      exchangeRate = rateObj.getBigDecimal("indirectexrate");
      int precision = rateObj.getInt("precision");
      if (precision != 0)
      {
        exchangeRate = exchangeRate.setScale(precision, BigDecimal.ROUND_HALF_UP);
      }
    }

    return exchangeRate;
  }

  /**
   * Finds the newest enabled rate for the pair in the table with effectdate on or before date; a
   * null date means the newest enabled rate regardless of date.
   */
  public static DynamicObject getExchangeRateInfo(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID,
                                                  Date date) {
    ORM orm = ORM.create();

    List<QFilter> filterList = new ArrayList<>();
    QFilter exchangeTableFilter = new QFilter("exctable", QCP.equals, exchangeTableID);
    filterList.add(exchangeTableFilter);
    QFilter sourceCurrencyFilter = new QFilter("orgcur", QCP.equals, sourceCurrencyID);
    filterList.add(sourceCurrencyFilter);
    QFilter targetCurrencyFilter = new QFilter("cur", QCP.equals, targetCurrencyID);
    filterList.add(targetCurrencyFilter);

    QFilter targetEnableFilter = new QFilter("enable", QCP.equals, "1");
    filterList.add(targetEnableFilter);

    if (date != null) {
      QFilter dateFilter = new QFilter("effectdate", QCP.less_equals, date);
      filterList.add(dateFilter);
    }

    String selectFields = "id,excval,indirectexrate,precision";
    String orderBys = "effectdate desc";
    int top = 1;

    QFilter[] filters = new QFilter[filterList.size()];
    for (int i = 0; i < filterList.size(); i++) {
      filters[i] = filterList.get(i);
    }

    List<DynamicObject> list = orm.query("bd_exrate_tree", selectFields, filters, orderBys, top);
    if (list != null && list.size() > 0) {
      return list.get(0);
    }

    return null;
  }

  public static Date strToDate(String strDate) {
    // The pattern matches the text from Date.toString in US English; parsing with a ParsePosition
    // returns null on failure instead of throwing.
    SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",Locale.US);
    ParsePosition pos = new ParsePosition(0);
    return formatter.parse(strDate, pos);
  }

  /**
   * 获取两个日期间的间隔天数 smdate:较小的时间 bdate:较大的时间
   *
   * @return 相差天数
   * @throws ParseException
   *           日期解析异常
   */
  public static int daysBetween(Date smdate, Date bdate) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    // The format/parse round trip drops the time of day in the JVM default zone, so only calendar
    // days count.
    smdate = sdf.parse(sdf.format(smdate));
    bdate = sdf.parse(sdf.format(bdate));
    Calendar cal = Calendar.getInstance();
    cal.setTime(smdate);
    long time1 = cal.getTimeInMillis();
    cal.setTime(bdate);
    long time2 = cal.getTimeInMillis();
    // Whole days, truncated toward zero; negative when smdate is after bdate.
    long between_days = (time2 - time1) / (1000 * 3600 * 24);
    return Integer.parseInt(String.valueOf(between_days));
  }

  /**
   * 获取当月第一天
   * @return Date
   */
  public static Date getCurMonthFirstDay() {
    // The digits in "00:00:00" are literal text, so the format/parse round trip yields midnight of
    // day 1 in the default zone.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    Calendar c = Calendar.getInstance();
    c.add(Calendar.MONTH, 0);
    c.set(Calendar.DAY_OF_MONTH, 1);
    String dateStr = format.format(c.getTime());
    try {
      return format.parse(dateStr);
    } catch (Exception e) {
      // On a parse failure the current instant is returned instead of a midnight.
      return new Date();
    }
  }

  /**
   * 获取下月第一天
   * @return Date
   */
  public static Date getNextMonthFirstDay() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    Calendar c = Calendar.getInstance();
    // add may clamp the day of month, but setting day 1 afterwards always gives the first of the
    // following month; December rolls into January.
    c.add(Calendar.MONTH, 1);
    c.set(Calendar.DAY_OF_MONTH, 1);
    String dateStr = format.format(c.getTime());
    try {
      return format.parse(dateStr);
    } catch (Exception e) {
      return new Date();
    }
  }

  /**
   * 获取用户时区的当前时间
   * @return 格式化后的当前时间
   */
  public static String getNowByUserTimeZone() {
    Date now = new Date();

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Formats now in the user's time zone rather than the server's.
    sdf.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
    try {
      return sdf.format(now);
    } catch (Exception e) {
      // A fixed fallback string is returned if formatting fails.
      return "2020-01-01 00:00:00";
    }
  }

  /**
   * 返回月初当前时间
   * @param date 当前时间
   * @return 当月1日的0时
   */
  public static Date getMonthFirstCurDate(Date date){
    Calendar cal = Calendar.getInstance();
    // The user zone is set before setTime, so day and hour changes apply to the user's local
    // calendar.
    cal.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
    cal.setTime(date);
    //设置为第一天
    cal.set(Calendar.DATE, 1);
    //设置为0时
    cal.set(Calendar.SECOND,0);
    cal.set(Calendar.MINUTE,0);
    cal.set(Calendar.HOUR_OF_DAY,0);
    return cal.getTime();
  }

  /**
   * 返回月末当前时间
   * @param date 当前时间，为空时取当前日期
   * @return 下月1日的0时；当前为1号时返回当日0时
   */
  public static Date getMonthLastCurDate(Date date){
    // A null date means now.
    if(Objects.isNull(date)){
      date = new Date();
    }
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
    cal.setTime(date);
    //若当前日期不是1号时，则月份加1
    if (cal.get(Calendar.DATE) != 1) {
      cal.add(Calendar.MONTH, 1);
    }
    //设置为第一天
    cal.set(Calendar.DATE, 1);
    //设置为0时
    cal.set(Calendar.SECOND,0);
    cal.set(Calendar.MINUTE,0);
    cal.set(Calendar.HOUR_OF_DAY,0);
    return cal.getTime();
  }


  /**
   * 返回当前时间days天前（获取到日期的0点0分0秒）
   * @param days 往前的天数
   * @return days天前的0点0分0秒
   */
  public static Date getBeforeCurTimeByDays(int days){
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
    //精确到某天的0点0分0秒
    cal.set(cal.DATE, cal.get(Calendar.DATE) - days);
    cal.set(Calendar.SECOND,0);
    cal.set(Calendar.MINUTE,0);
    // HOUR is the 12-hour field, so an afternoon time is not fully cleared here; the format/parse
    // round trip below forces midnight.
    cal.set(Calendar.HOUR,0);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    // Formatting and parsing in the user zone returns the user's local midnight.
    sdf.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
    try {
      return sdf.parse(sdf.format(cal.getTime()));
    } catch (Exception e) {
      return cal.getTime();
    }
  }

  /**
   * 返回用户当前日期的开始时间（0点0分0秒）
   */
  public static Date getBeginCurTime(){
    // The same midnight computation as getBeforeCurTimeByDays with zero days: today's start in the
    // user zone.
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
    //精确到某天的0点0分0秒
    cal.set(Calendar.SECOND,0);
    cal.set(Calendar.MINUTE,0);
    cal.set(Calendar.HOUR,0);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    sdf.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
    try {
      return sdf.parse(sdf.format(cal.getTime()));
    } catch (Exception e) {
      return cal.getTime();
    }
  }

  /**
   * 返回用户当前日期的结束时间（0点0分0秒）
   */
  public static Date getEndCurTime(){
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
    //精确到某天的0点0分0秒
    cal.set(Calendar.SECOND,0);
    cal.set(Calendar.MINUTE,0);
    cal.set(Calendar.HOUR,0);
    //加一天
    cal.add(Calendar.DATE, 1);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    sdf.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
    try {
      return sdf.parse(sdf.format(cal.getTime()));
    } catch (Exception e) {
      return cal.getTime();
    }
  }

  /**
   * 获取币别的精度
   *
   * @param currencyId
   *          币别ID
   * @return 精度
   */
  public static int getCurrencyScale(Long currencyId) {
    // Cached per thread under a per-currency key, so repeated calls in one thread load bd_currency
    // only once and return its amtprecision.
    return ThreadCache.get(ThreadCacheKey.getCurrencyPrecisionKey(currencyId, "convertamt"), () -> {
      DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
      return currency.getInt("amtprecision");
    });
  }
}
