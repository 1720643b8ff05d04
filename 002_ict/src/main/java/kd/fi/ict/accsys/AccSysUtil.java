/*
 * Resolves accounting books, book types, accounting organizations and accounting-system views from
 * gl_accountbook, bd_accountbookstype, bos_org, bos_org_structure and bd_accountingsysviewsch.
 * Book-id lookups by org and book type go first through ThreadCache, then through a distributed
 * cache, and query only on a miss. Permission-scoped org lists come from getAcctOrgPkList. It
 * merges the view-to-org maps built by getViewOrgBTMapHelper, which are also distributed-cached,
 * with the user's permitted orgs. It can add their ancestors by walking bos_org_structure upward.
 * The combo-item and filter builders reuse that list, and getParentOrgByChildre finds a nearest
 * common ancestor by numbering a depth-first tour of the main view's org tree.
 */
package kd.fi.ict.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheKey;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.cache.ThreadCacheKey;
import kd.fi.ict.util.ContextUtil;
import kd.fi.ict.util.ICTUtils;
import kd.fi.ict.util.PermissonType;

/**
 * 核算体系相关的账簿、核算组织及视图查询工具
 */
public class AccSysUtil {

	/**
	 * Throwing here means even a reflective instantiation fails; every member is static.
	 */
	private AccSysUtil() {
		// private construct
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Wraps the id from the long overload of getBookIdFromCache in an AccountBookInfo, stored
	 * under its own ThreadCache key separate from the raw id; returns null when no gl_accountbook
	 * row matches the org and book type pair.
	 */
	public static AccountBookInfo getBookFromAccSys(long org, long bookType) {
		return ThreadCache.get(ThreadCacheKey.getAccountBookKey(org, bookType), () -> {
			Long bookId = getBookIdFromCache(org, bookType);
			return (bookId == null) ? null : new AccountBookInfo(bookId);
		});
	}

	/**
	 * Same as the id overload, but resolves the book through the org number and book-type number.
	 */
	public static AccountBookInfo getBookFromAccSys(String orgNumber, String bookTypeNumber) {
		return ThreadCache.get(ThreadCacheKey.getAccountBookKey(orgNumber, bookTypeNumber), () -> {
			Long bookId = getBookIdFromCache(orgNumber, bookTypeNumber);
			return (bookId == null) ? null : new AccountBookInfo(bookId);
		});
	}

	/**
	 * Two levels sit in front of the query: the ThreadCache entry, then the book distributed cache
	 * keyed "orgNumber-bookTypeNumber", so org "A01" with book type "BT1" uses key "A01-BT1". On a
	 * miss it queries gl_accountbook by org.number and bookstype.number, takes the first row's id
	 * and writes it back. A missing book returns null and writes nothing to the distributed cache,
	 * so the next lookup queries again.
	 */
	private static Long getBookIdFromCache(String orgNumber, String bookTypeNumber) {
		return ThreadCache.get(ThreadCacheKey.getBookIdKey(orgNumber, bookTypeNumber), () -> {
			String key = orgNumber + "-" + bookTypeNumber;
			DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
			String bookIdStr = cache.get(key);
			long result;
			// An absent or empty cached string is treated as a miss.
			if (StringUtils.isEmpty(bookIdStr)) {
				QFilter orgF = new QFilter("org.number", "=", orgNumber);
				QFilter bookTypeF = new QFilter("bookstype.number", "=", bookTypeNumber);
				DynamicObjectCollection book = QueryServiceHelper.query("gl_accountbook", "id",
						new QFilter[] { orgF, bookTypeF });
				if (book.size() == 0) {
					return null;
				}
				result = book.get(0).getLong("id");
				cache.put(key, String.valueOf(result));
			} else {
				// The cached value is the decimal text written by String.valueOf on a previous
				// miss.
				result = Long.parseLong(bookIdStr);
			}
			return result;
		});
	}

	/**
	 * The default book is the org's first gl_accountbook row ordered by bookstype.accounttype,
	 * resolved through getDefBookIdFromCache; null when the org has no book.
	 */
	public static AccountBookInfo getDefaultBookFromAccSys(Long orgId) {
		return ThreadCache.get(ThreadCacheKey.getDefAccountBookIdKey(orgId), () -> {

			Long bookId = getDefBookIdFromCache(orgId);
			return (bookId == null) ? null : new AccountBookInfo(bookId);
		});
	}

	/**
	 * A null result from getBookTypeDataPermission means no permission filter applies, so every
	 * book type of the org stays eligible. Otherwise only permitted book types are allowed. The
	 * query is ordered by bookstype.accounttype and limited to one row, and null is returned when
	 * nothing matches.
	 */
	public static AccountBookInfo getBookByDataPermission(Long orgId) {
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		List<Long> btIds = getBookTypeDataPermission(orgIds);
		QFilter qf = new QFilter("org", "=", orgId);
		if (btIds != null) {
			qf.and(new QFilter("bookstype", "in", btIds));
		}
		DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook", "id",
				qf.toArray(), "bookstype.accounttype", 1);
		return bookColl != null && bookColl.size() > 0
				? new AccountBookInfo(bookColl.get(0).getLong("id"))
				: null;
	}

	/**
	 * Lists every book id of the org ordered by bookstype.accounttype, wrapped in ThreadCache
	 * under an org-specific key; an org without books yields an empty list.
	 */
	public static List<Long> getAllBookFromAccSys(long orgId) {
		return ThreadCache.get(ThreadCacheKey.getAllBookIdKey(orgId), () -> {
			QFilter orgFilter = new QFilter("org", "=", orgId);
			DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "id",
					new QFilter[] { orgFilter }, "bookstype.accounttype");
			List<Long> idList = new ArrayList<>();
			for (DynamicObject book : coll) {
				idList.add(book.getLong("id"));
			}
			return idList;
		});
	}

	/**
	 * Aliases bookstype.id to id so the row reader can use "id"; the HashSet drops duplicate book
	 * types and the query order.
	 */
	public static Set<Long> getAllBookTypeFromAccSys(long orgId) {
		return ThreadCache.get(ThreadCacheKey.getAllBookTypeIdKey(orgId), () -> {
			QFilter orgFilter = new QFilter("org", "=", orgId);
			DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "bookstype.id id",
					new QFilter[] { orgFilter }, "bookstype.accounttype");
			Set<Long> idSet = new HashSet<>();
			for (DynamicObject book : coll) {
				idSet.add(book.getLong("id"));
			}
			return idSet;
		});
	}

	/**
	 * The casts unbox Object to long, so both arguments must be Long: an Integer throws
	 * ClassCastException and null throws NullPointerException. Only the fields named in sel are
	 * loaded, through the loadSingleFromCache helper.
	 */
	public static DynamicObject loadSingleBook(Object orgId, Object bookTypeId, String sel) {
		Long bookId = getBookIdFromCache((long) orgId, (long) bookTypeId);
		return (bookId == null) ? null : BusinessDataServiceHelper.loadSingleFromCache(bookId, "gl_accountbook", sel);
	}

	/**
	 * Uses the same two-level scheme as the number overload. Here the distributed key comes from
	 * CacheKey.getKey(org, bookType) and queryOne filters on the org and bookstype ids; null when
	 * no book exists.
	 */
	private static Long getBookIdFromCache(long org, long bookType) {
		return ThreadCache.get(ThreadCacheKey.getBookIdKey(org, bookType), () -> {
			String key = CacheKey.getKey(org, bookType);
			DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
			String bookIdStr = cache.get(key);
			long result;
			if (StringUtils.isEmpty(bookIdStr)) {
				QFilter orgF = new QFilter("org", "=", org);
				QFilter bookTypeF = new QFilter("bookstype", "=", bookType);
				DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id",
						new QFilter[] { orgF, bookTypeF });
				if (book == null) {
					return null;
				}
				result = book.getLong("id");
				cache.put(key, String.valueOf(result));
			} else {
				result = Long.parseLong(bookIdStr);
			}
			return result;
		});
	}

	public static int getAllBookTypeCount() {
		DynamicObjectCollection book = QueryServiceHelper.query("bd_accountbookstype", "id", null);
		// A null query result counts as zero book types.
		return book == null ? 0 : book.size();
	}

	public static DynamicObject getMainBookType() {
		// Selects the book type whose accounttype is "1"; queryOne gives null when none exists.
		QFilter filter = new QFilter("accounttype", "=", "1");
		return QueryServiceHelper.queryOne("bd_accountbookstype", "id,number,name", filter.toArray());
	}

	public static DynamicObject getMainBook(long orgId) {
		// getMainBookType must find a row, otherwise getLong on its null result throws
		// NullPointerException.
		QFilter filter = new QFilter("bookstype", "=", getMainBookType().getLong("id"));
		filter.and(new QFilter("org", "=", orgId));
		return QueryServiceHelper.queryOne("gl_accountbook", "id,accounttable", filter.toArray());
	}

	/**
	 * 根据账簿核算主体及期间类型过滤参数的账簿核算主体id，返回满足条件的账簿核算主体
	 * 
	 * @param orgIds     参数的账簿核算主体
	 * @param periodType 期间类型
	 */
	public static Set<Long> getOrgsByPeriodType(Set<Long> orgIds, Long periodType) {
		// Keeps only those orgIds that own a book with the given periodtype; the set collapses
		// orgs with several such books into one entry.
		QFilter filter = new QFilter("org", "in", orgIds);
		filter.and(new QFilter("periodtype", "=", periodType));
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org",
				filter.toArray());
		return books.stream().mapToLong(v -> v.getLong("org")).boxed().collect(Collectors.toSet());
	}

	/**
	 * 根据账簿核算主体获取核算主体的期间类型
	 *
	 */
	public static Set<Long> getPeriodTypeByOrgs(Set<Long> orgIds) {
		QFilter filter = new QFilter("org", "in", orgIds);
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "periodtype",
				filter.toArray());
		// The {0} fallback is used only when the query result is null; an empty result gives an
		// empty set.
		if (Objects.nonNull(books)) {
			return books.stream().mapToLong(v -> v.getLong("periodtype")).boxed()
					.collect(Collectors.toSet());
		}
		Set<Long> periodtype = new HashSet<>(1);
		// 设为0
		periodtype.add(0L);

		return periodtype;
	}

	/**
	 * 根据账簿核算主体id集合过滤参数的账簿核算主体id，返回满足条件的会计期间类型 账簿类型为1 主账簿
	 *
	 */
	public static Set<Long> getPeriodTypeByAccountBookOrgs(Set<Long> orgIds) {
		QFilter filter = new QFilter("org", "in", orgIds);
		// Unlike getPeriodTypeByOrgs, only books whose book type has accounttype "1" contribute
		// period types.
		filter.and(new QFilter("bookstype.accounttype", "=", "1"));
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "periodtype",
				filter.toArray());
		if (Objects.nonNull(books)) {
			return books.stream().mapToLong(v -> v.getLong("periodtype")).boxed()
					.collect(Collectors.toSet());
		}
		Set<Long> periodtype = new HashSet<>(1);
		// 设为0
		periodtype.add(0L);
		return periodtype;
	}

	/**
	 * Takes the first book ordered by bookstype.accounttype, limited to one row; null when the org
	 * has no book.
	 */
	private static Long getDefBookIdFromCache(Long orgId) {
		return ThreadCache.get(ThreadCacheKey.getDefBookIdKey(orgId), () -> {
			QFilter qf = new QFilter("org", "=", orgId);
			DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook", "id",
					qf.toArray(), "bookstype.accounttype", 1);
			return bookColl != null && bookColl.size() > 0
					? Long.valueOf(bookColl.get(0).getLong("id"))
					: null;
		});
	}

	/**
	 * 判断核算主体是否为业务单元
	 *
	 * @param orgId 核算主体id
	 *
	 * @return 是否为业务单元
	 */
	public static boolean isBizUnit(long orgId) {
		QFilter qFilter = new QFilter("org", "=", orgId);
		// If the org has several books, queryOne decides which row's isbizunit is read; an org
		// with no book counts as not a business unit.
		DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "id,isbizunit", new QFilter[] { qFilter });
		if (dyn == null) {
			return false;
		}
		return dyn.getBoolean("isbizunit");
	}

	/**
	 * Builds one combo item per permitted accounting org that owns at least one book, captioned
	 * with the org name. The org must also be returned by the bos_org primary-key query. Rows come
	 * ordered by org.number, so the books of one org arrive as consecutive rows.
	 */
	public static List<ComboItem> getAcctOrgComboItem(String entityId, boolean isIncludeUnit, PermissonType permType) {
		// 获取有权限的核算主体
		List<Long> acctOrgPkList = getAcctOrgPkList(entityId, isIncludeUnit, permType);
		QFilter orgFilter = new QFilter("org", "in", acctOrgPkList);
		List<ComboItem> comboItems = new ArrayList<>(10);
		List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org",
				new QFilter[] { new QFilter("id", "in", acctOrgPkList) }, null, -1);
		try (DataSet orgCol = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName() + ".getAcctOrgComboItem",
				"gl_accountbook", "org.id orgId,org.number,org.name orgname", new QFilter[] { orgFilter },
				"org.number")) {
			String old = null;
			Long orgId;
			for (Row r : orgCol) {
				ComboItem c = new ComboItem();
				orgId = r.getLong("orgId");
				// Rows with a null or zero org id, or an id missing from the bos_org keys, produce
				// no item.
				if (null == orgId || orgId == 0 || !orgIds.contains(orgId)) {
					continue;
				}
				String orgPk = String.valueOf(orgId);
				// 去重
				if (old == null) {
					old = orgPk;
				} else {
					// Comparing only with the previous row works because the org.number ordering
					// groups each org's rows together; for example rows 7, 7, 9 give items 7 and
					// 9.
					if (old.equals(orgPk)) {
						continue;
					} else {
						old = orgPk;
					}
				}
				c.setCaption(new LocaleString(r.getString("orgname")));
				c.setValue(orgPk);
				comboItems.add(c);
			}
		}
		return comboItems;
	}

	/**
	 * Unlike getAcctOrgComboItem, this lists every permitted org straight from bos_org ordered by
	 * id, whether or not it owns a book.
	 */
	public static List<ComboItem> getAllAcctOrgComboItem(String entityId, boolean isIncludeUnit,
			PermissonType permType) {
		// 获取有权限的核算主体
		List<Long> acctOrgPkList = getAcctOrgPkList(entityId, isIncludeUnit, permType);
		QFilter orgFilter = new QFilter("id", "in", acctOrgPkList);
		List<ComboItem> comboItems = new ArrayList<>(10);
		try (DataSet orgCol = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName() + ".getAllAcctOrgComboItem",
				"bos_org", "id,name", new QFilter[] { orgFilter }, "id")) {

			for (Row r : orgCol) {
				ComboItem c = new ComboItem();
				String orgPk = r.getString("id");
				c.setCaption(new LocaleString(r.getString("name")));
				c.setValue(orgPk);
				comboItems.add(c);
			}
		}
		return comboItems;
	}

	public static List<ComboItem> getBookTypeComboByOrg(long orgId) {
		List<Long> orgIds = new ArrayList<>(10);
		orgIds.add(orgId);
		// A null extra filter means getBookTypeCombo adds nothing beyond the org, permission,
		// business-unit and enable conditions.
		return getBookTypeCombo(orgIds, null);
	}

	/**
	 * Returns null when the permission service gives no filter for bd_accountbookstype, which
	 * callers read as "all book types allowed". Otherwise it returns the ids of the book types
	 * matching that filter, possibly an empty list.
	 */
	public static List<Long> getBookTypeDataPermission(List<Long> orgs) {
		QFilter permission = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), null,
				"bd_accountbookstype", orgs);
		if (null != permission) {
			List<Long> ids = new ArrayList<>(10);
			try (DataSet ds = QueryServiceHelper.queryDataSet("AccSysUtil.getBookTypeCombo",
					"bd_accountbookstype", "id", new QFilter[] { permission }, null)) {
				for (Row row : ds) {
					ids.add(row.getLong("id"));
				}
			}
			return ids;
		}
		return null;
	}

	/**
	 * 账簿类型
	 *
	 * @param orgs 过滤的核算主体
	 *
	 * @return 账簿类型
	 */
	public static List<ComboItem> getBookTypeCombo(List<Long> orgs,QFilter qFilters) {
		List<ComboItem> result = new ArrayList<>(10);
		List<Long> bookTypeIds = getBookTypeDataPermission(orgs);
		QFilter org = new QFilter("org", "in", orgs);
		if (null != bookTypeIds) {
			org = org.and(new QFilter("bookstype", "in", bookTypeIds));
		}
		if (Objects.nonNull(qFilters)) {
			org.and(qFilters);
		}
		QFilter[] filter = { org, new QFilter("isbizunit", "=", "1"), new QFilter("enable", "=", "1") };
		try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.accsys.AccSysUtil.getBookTypeCombo",
				"gl_accountbook", "org,bookstype,bookstype.accounttype,bookstype.name btname", filter,
				"bookstype.accounttype").groupBy(new String[] { "bookstype", "btname" }).finish()) {
			for (Row row : ds) {
				ComboItem item = new ComboItem();
				long bookstype = row.getLong("bookstype");
				String btname = row.getString("btname");
				item.setCaption(new LocaleString(btname));
				item.setValue(String.valueOf(bookstype));
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Returns one org's book types from its business-unit, enabled books, ordered by
	 * bookstype.accounttype and narrowed by data permission in the same way as getBookTypeCombo.
	 */
	public static List<Long> getAllBookTypeByOrg(long orgId) {
		List<Long> bookTypeList = new ArrayList<>(10);
		List<Long> orgIds = new ArrayList<>(10);
		orgIds.add(orgId);
		List<Long> bookTypeIds = getBookTypeDataPermission(orgIds);
		QFilter org = new QFilter("org", "=", orgId);
		if (null != bookTypeIds) {
			org = org.and(new QFilter("bookstype", "in", bookTypeIds));
		}
		try (DataSet bookTypeSet = QueryServiceHelper.queryDataSet("AccSysUtil.getAllBookTypeByOrg",
				"gl_accountbook", "bookstype",
				new QFilter[] { org, new QFilter("isbizunit", "=", "1"), new QFilter("enable", "=", "1") },
				"bookstype.accounttype")) {
			if (bookTypeSet != null) {
				for (Row row : bookTypeSet) {
					bookTypeList.add(row.getLong("bookstype"));
				}
			}
		}
		return bookTypeList;
	}

	/**
	 * 获取所有权限的本核算主体，控制默认组织权限以及组织范围过滤
	 *
	 * @param entityId      指定权限实体
	 * @param isIncludeUnit 是否包含业务单元
	 * @param permType      权限类型
	 */
	public static QFilter getAccountingOrgFilter(String entityId, boolean isIncludeUnit, PermissonType permType) {
		// Up to HugeInConfig.inThreshold ids, this gives a plain "in" filter. Above that, it
		// builds a join on t_org_org whose "in" clause has one parameter placeholder per id, from
		// QFilterBuilder, with the ids passed as parameters. So an id list one longer than the
		// threshold switches to the join form.
		List<Long> orgIds = getAcctOrgPkList(entityId, isIncludeUnit, permType);
		if (orgIds.size() <= HugeInConfig.inThreshold()) {
			return new QFilter("id", "in", orgIds);
		} else {
			// org-hugein子查询过滤
			return QFilter.joinSQL("bos_org",
					"inner join t_org_org o on o.fid = bos_org.fid and o.fid in "
							+ QFilterBuilder.buildSQLParamHolder(orgIds.size()),
					orgIds.toArray());
		}

	}

	/**
	 * 获取有权限的核算主体过滤器
	 *
	 * @param entityId      单据标识
	 * @param isIncludeUnit 是否包含业务单元
	 * @param permType      权限类型
	 * @return 过滤器
	 */
	public static QFilter getAcctOrgFilter(String entityId, boolean isIncludeUnit, PermissonType permType) {
		// Always builds a plain "in" filter, whatever the list size.
		List<Long> orgIds = getAcctOrgPkList(entityId, isIncludeUnit, permType);
		return new QFilter("id", "in", orgIds);
	}

	/**
	 * Prefers the request's current org when it is permitted, else the first org in list order.
	 * For example, list [101, 205] with login org 205 gives 205, and with login org 300 gives 101.
	 * It returns 0 when no org is permitted.
	 */
	public static long getAccountingOrg(String entityId, boolean isIncludeUnit, PermissonType permType) {
		List<Long> orgIds = getAcctOrgPkList(entityId, isIncludeUnit, permType);
		long orgId = 0;
		if (!orgIds.isEmpty()) {
			// 尝试取当前上下文中的组织
			Long curLoginOrg = RequestContext.get().getOrgId();
			if (orgIds.contains(curLoginOrg)) {
				orgId = curLoginOrg;
			} else {
				orgId = orgIds.get(0);
			}
		}

		return orgId;
	}

	/**
	 * Collects orgs from the views: main views only, or main plus statistical views when
	 * isIncludeUnit is set. Unless the user holds all-org permission, it then keeps only the
	 * permitted orgs. With isIncludeUnit, it also adds each remaining org's ancestors in its view
	 * so the tree can be nested. Ancestors go first and the orgs after them, in one LinkedHashSet.
	 */
	public static List<Long> getAcctOrgPkList(String entityId, boolean isIncludeUnit, PermissonType permType) {
		// 1. 获取有权限的组织
		String appId = AppMetadataCache.getAppInfo("ict").getId();
		HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, entityId,
				permType.getPermId());

		Set<Long> orgSet = new LinkedHashSet<>();
		// getViewOrgMap and getMainViewOrgMap build fresh HashSets per view, so the retainAll
		// calls below change only these copies, not the cached view maps.
		Map<Long, Set<Long>> viewOrgMap = isIncludeUnit ? getViewOrgMap() : getMainViewOrgMap();
		for (Set<Long> orgs : viewOrgMap.values()) {
			orgSet.addAll(orgs);
		}
		List<Long> permOrgs = new ArrayList<>();
		if (!permOrgRs.hasAllOrgPerm()) {
			permOrgs = permOrgRs.getHasPermOrgs();
			orgSet.retainAll(permOrgs);
		}
		// A snapshot is needed because the lambda below needs an effectively final set, and orgSet
		// itself is reassigned later.
		Set<Long> permChildOrg = new HashSet<>(orgSet);

		if (isIncludeUnit) {
			// 为了保持组织之间的嵌套结构，需要额外导出父级组织
			Map<Long, Set<Long>> filteredViewOrgMap = viewOrgMap.entrySet().stream().filter(x -> {
				// 去除所有无权限的组织
				Set<Long> value = x.getValue();
				// Trims each view's org set in place to permitted orgs, so later steps see only
				// those.
				value.retainAll(permChildOrg);
				// 视图下无有效组织时，过滤该视图
				return !value.isEmpty();
			}).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

			// 获取指定视图下的所有组织之间的结构
			DataSet orgStructureByViews = getOrgStructureByViews(filteredViewOrgMap.keySet());
			Set<Long> parentOrgs = new LinkedHashSet<>();
			for (Map.Entry<Long, Set<Long>> entry : filteredViewOrgMap.entrySet()) {
				List<Long> rs = new LinkedList<>();
				Set<Long> orgs = entry.getValue();
				orgs.retainAll(orgSet);
				if (!orgs.isEmpty()) {
					// Each view filters a copy of the shared structure DataSet, leaving the
					// original usable for the next view until it is closed after the loop.
					try (DataSet viewSet = orgStructureByViews.copy().filter("view = " + entry.getKey())) {
						rs = getParentOrgId(viewSet, orgs, false);
					}
				}
				parentOrgs.addAll(rs);
			}
			orgStructureByViews.close();
			// 无全部组织权限时，只保留有权限的上级组织
			if (!permOrgRs.hasAllOrgPerm()) {
				// Without all-org permission, ancestors the user cannot access are dropped, even
				// though that breaks the chain above a permitted org.
				parentOrgs.retainAll(permOrgs);
			}
			// Adding the permitted orgs after the ancestors keeps parents ahead of children; an
			// org that is both keeps its earlier ancestor position.
			parentOrgs.addAll(orgSet);
			orgSet = parentOrgs;
		}
		return new ArrayList<>(orgSet);
	}

	/**
	 *
	 * 获取有权限的组织
	 *
	 * @param entityId 模型标识
	 * @param permType 权限项标识
	 * @return 组织结果
	 */
	public static HasPermOrgResult getAllPermOrgs(String entityId, String permType) {
		// The user comes from the request context, not ContextUtil; "10" is passed through
		// unchanged to the permission service.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		String appId = AppMetadataCache.getAppInfo("ict").getId();
		return PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "10", appId, entityId,
				permType);
	}

	/**
	 * 判断是否拥有全部组织权限
	 *
	 * @param entityId 模型标识
	 * @param permType 权限项标识
	 * @return 是否拥有全部组织权限
	 */
	public static boolean isPerm(String entityId, String permType) {

		HasPermOrgResult hasPermOrg = getAllPermOrgs(entityId, permType);
		// A null permission result counts as lacking all-org permission.
		return hasPermOrg == null ? false : hasPermOrg.hasAllOrgPerm();
	}

	public static boolean isCustomPerm(String entityId, String permId) {
		HasPermOrgResult hasPermOrg = getAllPermOrgs(entityId, permId);
		// Behaves exactly like isPerm; the second argument is passed through as the permission
		// item.
		return hasPermOrg == null ? false : hasPermOrg.hasAllOrgPerm();
	}

	/**
	 * Returns the first main view whose map has orgId with bookTypeId in its list; with several
	 * matches, HashMap iteration order decides. Null when none matches.
	 */
	public static Long getMainViewByOrgAndBT(Long orgId, Long bookTypeId) {
		Map<Long, Map<Long, List<Long>>> mainViewOrgBTMap = getMainViewOrgBTMap();
		for (Map.Entry<Long, Map<Long, List<Long>>> entry : mainViewOrgBTMap.entrySet()) {
			Map<Long, List<Long>> orgBTMap = entry.getValue();
			for (Map.Entry<Long, List<Long>> listEntry : orgBTMap.entrySet()) {
				if (listEntry.getKey().equals(orgId) && listEntry.getValue().contains(bookTypeId)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * 获取组织对应的视图范围
	 * 
	 * @param orgId 指定核算组织id
	 * @return 核算组织对应的视图范围
	 */
	public static Set<Long> getViewByOrg(Long orgId) {
		// Finds the views, main and statistical, where the org appears in bos_org_structure,
		// sorted by view number. It skips statistical views that list the org directly as a view
		// org. A view is then kept only when the org is one of that view's accounting orgs or one
		// of their ancestors.
		Map<Long, Set<Long>> viewOrgMap = getViewOrgMap();
		Map<Long, Set<Long>> statViewOrgMap = getStatViewOrgMap();
		Set<Long> viewList = new LinkedHashSet<>();
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter viewFilter = new QFilter("view", "in", viewOrgMap.keySet());
		DynamicObjectCollection orgStructure = QueryServiceHelper.query("bos_org_structure", "view,view.number number",
				new QFilter[] { orgFilter, viewFilter });
		// Compares the text after the first ":" when present, so "G:002" sorts as "002" against a
		// plain "003"; a row with a null number sorts first.
		orgStructure.sort((v1, v2) -> {
			String num1 = v1.getString("number");
			if (num1 == null) {
				return -1;
			}
			String num2 = v2.getString("number");
			if (num2 == null) {
				return 1;
			}
			String[] split1 = num1.split(":");
			String[] split2 = num2.split(":");
			String splitNum1 = split1.length > 1 ? split1[1] : split1[0];
			String splitNum2 = split2.length > 1 ? split2[1] : split2[0];
			return splitNum1.compareTo(splitNum2);
		});
		for (DynamicObject dyn : orgStructure) {
			long view = dyn.getLong("view");
			Set<Long> orgs = statViewOrgMap.get(view);
			// Statistical views that hold this org as one of their own accounting orgs are left
			// out here.
			if (orgs != null && orgs.contains(orgId)) {
				continue;
			}
			viewList.add(view);
		}

		Set<Long> result = new LinkedHashSet<>();
		// 和当前组织在同一棵树上的组织
		DataSet orgStructureByViews = getOrgStructureByViews(viewList);
		for (Long view : viewList) {
			Set<Long> orgs = viewOrgMap.get(view);
			List<Long> parentOrgId;
			try (DataSet viewSet = orgStructureByViews.copy().filter("view = " + view)) {
				// includeChildSelf true returns the view's accounting orgs together with all their
				// ancestors, so the membership test below also matches an org that is only a
				// parent.
				parentOrgId = getParentOrgId(viewSet, orgs, true);
			}
			if (parentOrgId.contains(orgId)) {
				result.add(view);
			}
		}
		orgStructureByViews.close();
		return result;
	}

	/**
	 * One query serves all views; callers copy and filter it per view and must close it
	 * themselves.
	 */
	private static DataSet getOrgStructureByViews(Collection<Long> views) {
		QFilter mainViewFilter = new QFilter("view", "in", views);
		return QueryServiceHelper.queryDataSet("GLUtil.getParentOrgId", "bos_org_structure", "org,parent,view",
				new QFilter[] { mainViewFilter }, null);
	}

	/**
	 * Flattens view to org to book types into view to org set, copying each key set so callers can
	 * mutate the result.
	 */
	private static Map<Long, Set<Long>> getViewOrgMap() {
		Map<Long, Map<Long, List<Long>>> viewOrgBTMap = getViewOrgBTMap();
		Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgBTMap.size());
		for (Map.Entry<Long, Map<Long, List<Long>>> entry : viewOrgBTMap.entrySet()) {
			Set<Long> orgSet = new HashSet<>(entry.getValue().keySet());
			viewOrgMap.put(entry.getKey(), orgSet);
		}
		return viewOrgMap;
	}

	/**
	 * 获取所有核算体系视图
	 *
	 * @return 主核算视图 - 主核算组织 - 账簿类型
	 */
	public static Map<Long, Map<Long, List<Long>>> getViewOrgBTMap() {
		// The statistical entries are put into the main-view map, so a view id present in both
		// keeps the statistical value.
		Map<Long, Map<Long, List<Long>>> mainViewOrgBTMap = getMainViewOrgBTMap();
		Map<Long, Map<Long, List<Long>>> statViewOrgBTMap = getStatViewOrgBTMap();
		mainViewOrgBTMap.putAll(statViewOrgBTMap);
		return mainViewOrgBTMap;
	}

	/**
	 * 获取视图下指定组织及其下级中有权限的核算组织
	 * 
	 * @param org    上级组织
	 * @param view   视图
	 * @param formId 权限实体
	 * @return 组织可选范围
	 * 
	 */
	public static Set<Long> getChildOrgsByView(Long org, Long view, String formId) {
		// Gathers the org and all its descendants in the view, with tree type "10", then keeps
		// those that are accounting orgs of the view. It also keeps only orgs the user may view
		// for formId, taken from getAcctOrgPkList with main views only.
		Set<Long> parent = new HashSet<>();
		parent.add(org);
		Set<Long> childOrgList = getChildOrgId("10", view, parent, true);
		Set<Long> orgViewSet = new HashSet<>();
		Map<Long, Set<Long>> viewOrgMap = getViewOrgMap();

		Set<Long> orgSet = viewOrgMap.get(view);
		if (orgSet != null) {
			orgViewSet.addAll(orgSet);
		}
		List<Long> permOrgList = getAcctOrgPkList(formId, false, PermissonType.VIEW);

		childOrgList.retainAll(orgViewSet);
		childOrgList.retainAll(permOrgList);
		return childOrgList;
	}

	/**
	 * 根据视图递归获取核算组织的所有下级节点
	 *
	 * @param ovType            视图版本类型
	 * @param iOrgViewId        视图id
	 * @param parentList        父节点
	 * @param includeParentSelf 是否包含父节点
	 * @return 组织子节点id
	 */
	public static Set<Long> getChildOrgId(String ovType, Long iOrgViewId, Set<Long> parentList,
			boolean includeParentSelf) {
		Set<Long> result = new HashSet<>();
		// An empty parent set returns an empty result even when includeParentSelf is true.
		if (parentList == null || parentList.size() == 0) {
			return result;
		}
		if (includeParentSelf) {
			result.addAll(parentList);
		}
		QFilter treeTypeFilter = new QFilter("view.treetype", "=", ovType);
		QFilter mainViewFilter = new QFilter("view", "=", iOrgViewId);
		try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("GLUtil.getParentOrgId", "bos_org_structure",
				"org,parent", new QFilter[] { treeTypeFilter, mainViewFilter }, null)) {
			getChildOrgIdHelper(parentList, result, orgDataSet);
		}
		return result;
	}

	/**
	 * Walks the structure one level at a time: it finds the rows whose parent is in the current
	 * set, adds those orgs, and recurses with them until a level has no children. This relies on
	 * the parent links forming no cycle. The filter text comes from Set.toString, so {3, 7}
	 * becomes "parent in (3, 7)".
	 */
	private static void getChildOrgIdHelper(Set<Long> parentList, Set<Long> result, DataSet orgDataSet) {
		Set<Long> childOrgId = new HashSet<>();
		String parentStr = parentList.toString().replace("[", "(").replace("]", ")");
		try (DataSet childOrgSet = orgDataSet.copy().filter("parent in " + parentStr)) {
			for (Row row : childOrgSet) {
				Long org = row.getLong("org");
				// Null or zero org ids are skipped so they never seed the next level.
				if (org == null || org == 0) {
					continue;
				}
				childOrgId.add(org);
			}
			if (childOrgId.size() > 0) {
				result.addAll(childOrgId);
				getChildOrgIdHelper(childOrgId, result, orgDataSet);
			}
		}
	}

	/**
	 * 仅获取主核算视图
	 *
	 * @return 核算体系视图对应的核算组织
	 */
	private static Map<Long, Set<Long>> getMainViewOrgMap() {
		// Same flattening as getViewOrgMap, restricted to main views.
		Map<Long, Map<Long, List<Long>>> viewOrgBTMap = getMainViewOrgBTMap();
		Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgBTMap.size());
		for (Map.Entry<Long, Map<Long, List<Long>>> entry : viewOrgBTMap.entrySet()) {
			Set<Long> orgSet = new HashSet<>(entry.getValue().keySet());
			viewOrgMap.put(entry.getKey(), orgSet);
		}
		return viewOrgMap;
	}

	/**
	 * Same flattening, restricted to statistical views; getViewByOrg uses it to exclude views.
	 */
	private static Map<Long, Set<Long>> getStatViewOrgMap() {
		Map<Long, Map<Long, List<Long>>> viewOrgBTMap = getStatViewOrgBTMap();
		Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgBTMap.size());
		for (Map.Entry<Long, Map<Long, List<Long>>> entry : viewOrgBTMap.entrySet()) {
			Set<Long> orgSet = new HashSet<>(entry.getValue().keySet());
			viewOrgMap.put(entry.getKey(), orgSet);
		}
		return viewOrgMap;
	}

	/**
	 * 获取主核算体系视图
	 *
	 * @return 主核算视图 - 主核算组织 - 账簿类型
	 */
	private static Map<Long, Map<Long, List<Long>>> getMainViewOrgBTMap() {
		return getViewOrgBTMapHelper(true);

	}

	/**
	 * 获取统计视图
	 *
	 * @return 统计视图 - 主核算组织 - 账簿类型
	 */
	private static Map<Long, Map<Long, List<Long>>> getStatViewOrgBTMap() {
		return getViewOrgBTMapHelper(false);
	}

	/**
	 * 获取视图 - 核算组织 - 账簿类型映射，优先读取分布式缓存
	 * 
	 * @param isMainView true 获取主视图，false 获取统计视图
	 * @return 视图 - 核算组织 - 账簿类型
	 * 
	 */
	private static Map<Long, Map<Long, List<Long>>> getViewOrgBTMapHelper(boolean isMainView) {
		// A cache hit is deserialized and returned without querying. On a miss, business-unit
		// books are inner-joined with views of the requested kind on accountingsys, so each book
		// appears under every such view of its accounting system. For example, a book with org 11,
		// book type 5 and accounting system 3, and views 100 and 101 on system 3, give
		// 100→{11→[5]} and 101→{11→[5]}. The result, even an empty map, is serialized back.
		kd.fi.bd.cache.DistributeCache cache = kd.fi.bd.cache.CacheHelper
				.getDistributeCache(kd.fi.bd.cache.CacheModule.accSys);
		String serialized = cache.get(isMainView ? "accsys-mainvieworgbooktype-cache" : "accsys-statvieworgbooktype-cache");
		if (serialized != null) {
			@SuppressWarnings("unchecked")
			Map<Long, Map<Long, List<Long>>> map = (Map<Long, Map<Long, List<Long>>>) ICTUtils
					.fromSerializedString(serialized);
			return map;
		}
		Map<Long, Map<Long, List<Long>>> result = new HashMap<>();
		// 各核算组织下对应账簿
		QFilter[] bookQF = { new QFilter("isbizunit", "=", "1") };
		QFilter[] viewQF = { new QFilter("ismainview", "=", isMainView) };
		try (DataSet bookDataSet = QueryServiceHelper.queryDataSet(
				AccSysUtil.class.getName() + ".getMainViewOrgBTMap#getBook", "gl_accountbook",
				"bookstype,org,accountingsys", bookQF, null);) {
			try (DataSet viewDataSet = QueryServiceHelper.queryDataSet(
					AccSysUtil.class.getName() + ".getMainViewOrgBTMap#getView", "bd_accountingsysviewsch",
					"id,accountingsys", viewQF, null);) {

				try (DataSet ds = bookDataSet.join(viewDataSet, JoinType.INNER).on("accountingsys", "accountingsys")
						.select(new String[] { "bookstype", "org" }, new String[] { "id" })
						.finish();) {
					for (Row row : ds) {
						long mainView = row.getLong("id");
						long org = row.getLong("org");
						long bookType = row.getLong("bookstype");

						// Book types are appended in row order per view and org; the put calls
						// store back the same objects already in the maps.
						if (result.containsKey(mainView)) {
							Map<Long, List<Long>> orgBookTypeMap = result.get(mainView);
							if (orgBookTypeMap.containsKey(org)) {
								List<Long> bookTypeList = orgBookTypeMap.get(org);
								bookTypeList.add(bookType);
								orgBookTypeMap.put(org, bookTypeList);
								result.put(mainView, orgBookTypeMap);
							} else {
								List<Long> bookTypeList = new ArrayList<>();
								bookTypeList.add(bookType);
								orgBookTypeMap.put(org, bookTypeList);
								result.put(mainView, orgBookTypeMap);
							}
						} else {
							Map<Long, List<Long>> orgBookTypeMap = new HashMap<>();
							List<Long> bookTypes = new ArrayList<>();
							bookTypes.add(bookType);
							orgBookTypeMap.put(org, bookTypes);
							result.put(mainView, orgBookTypeMap);
						}
					}
				}
			}
		}
		kd.fi.bd.cache.CacheHelper.getDistributeCache(kd.fi.bd.cache.CacheModule.accSys).put(
				isMainView ? "accsys-mainvieworgbooktype-cache" : "accsys-statvieworgbooktype-cache",
				ICTUtils.toSerializedString(result));

		return result;
	}

	/**
	 * @param orgDataSet       组织上下级关系数据集
	 * @param childList        子节点
	 * @param includeChildSelf 是否包含子节点自身
	 * @return 子节点的所有上级组织
	 */
	private static List<Long> getParentOrgId(DataSet orgDataSet, Set<Long> childList, boolean includeChildSelf) {
		// Ancestors come out highest level first, because each new level is pushed onto the front
		// of the list. For the chain R→A→B with childList {B}, the first level gives [A] and the
		// next gives [R, A]. R's zero parent then ends the walk, and includeChildSelf appends B to
		// give [R, A, B].
		LinkedList<Long> result = new LinkedList<>();
		if (childList == null || childList.isEmpty()) {
			return result;
		}
		getParentOrgIdHelper(childList, result, orgDataSet);

		if (includeChildSelf) {
			result.addAll(childList);
		}
		return result;
	}

	private static void getParentOrgIdHelper(Set<Long> childList, LinkedList<Long> result, DataSet orgDataSet) {
		Set<Long> parentOrgId = new LinkedHashSet<>();
		// The "(0)" default keeps the filter expression valid if an empty set ever arrives;
		// getParentOrgId already returns early for one.
		String childStr = "(0)";
		if (!childList.isEmpty()) {
			childStr = childList.toString().replace("[", "(").replaceFirst("]", ")");
		}
		try (DataSet parentOrgSet = orgDataSet.copy().filter("org in " + childStr)) {
			for (Row row : parentOrgSet) {
				Long parent = row.getLong("parent");
				// A null or zero parent marks a root, so that row adds nothing and the walk ends
				// there.
				if (parent == null || parent == 0) {
					continue;
				}
				parentOrgId.add(parent);
			}
			if (parentOrgId.size() > 0) {
				for (Long pid : parentOrgId) {
					// contains avoids listing an ancestor twice when several children share it.
					if (!result.contains(pid)) {
						result.addFirst(pid);
					}
				}
				getParentOrgIdHelper(parentOrgId, result, orgDataSet);
			}
		}
	}

	/**
	 * Same choice as getAccountingOrg, but returns null instead of 0 for an empty list.
	 */
	public static Long getDefaultAcctOrg(List<Long> orgPkList) {
		Long curLoginOrg = RequestContext.get().getOrgId();
		if (orgPkList.contains(curLoginOrg)) {
			return curLoginOrg;
		}
		if (!orgPkList.isEmpty()) {
			return orgPkList.get(0);
		}
		return null;
	}

	public static long getOffSetOrg(long orgId, long opOrgId, long accsysId) {

		List<Long> orgs = new ArrayList<>();
		orgs.add(orgId);
		orgs.add(opOrgId);
		long parentId = getParentOrgByChildre(orgs, accsysId);
		new QFilter("merge", "=", parentId);
		return 0;
	}

	/**
	 * 获取所选组织在核算体系主视图下最近的共同上级组织
	 * 
	 * @param filterOrgs 选择组织
	 * @param accsysId   核算体系
	 * @return 最近的共同上级组织id
	 * 
	 */
	public static long getParentOrgByChildre(List<Long> filterOrgs, long accsysId) {
		// A single selected org is returned as itself and an empty selection gives 0. Otherwise
		// the main view of accsysId supplies the org tree, and a depth-first tour from the first
		// root gives every node a (pre, post) interval that contains the intervals of all its
		// descendants. The answer is the covering node with the smallest post number. For example,
		// with R→{A, B} and A→{C, D} visited in that order: R(0,9), A(1,6), C(2,3), D(4,5),
		// B(7,8). Selecting C and D gives range (2,5), which A and R cover, and A wins.
		if (filterOrgs == null || filterOrgs.isEmpty()) {
			return 0;
		}
		if (filterOrgs.size() == 1) {
			return filterOrgs.get(0);
		}
		// 查询出核算体系下的主视图ID
		QFilter[] filters = { new QFilter("accountingsys", "=", accsysId),
				new QFilter("ismainview", "=", "1") };
		DynamicObject mainView = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", filters);

		try (DataSet orgDataSet = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName() + ".getParentOrg",
				"bos_org_structure", "org,parent",
				new QFilter[] { new QFilter("view", "=", mainView.getLong("id")) }, null)) {

			Map<Long, Set<Long>> orgTreeMap = getOrgTreeMap(orgDataSet);

			// 对组织树做先序、后序编号，编号区间包含所有所选组织且最小的节点即为最近的共同上级
			Set<Long> topOrgs = orgTreeMap.get(0L);
			// No row with parent 0 leaves no top org.
			if (topOrgs == null || topOrgs.size() == 0) {
				return 0;
			}

			Map<Long, Tuple2<Integer, Integer>> orgTagMap = new HashMap<>();
			Long topOrg = topOrgs.iterator().next();
			// A one-element array lets the recursive calls share and advance one counter.
			int[] cnt = { 0 };
			explore(orgTreeMap, topOrg, orgTagMap, cnt);
			Tuple2<Integer, Integer> range = getRange(filterOrgs, orgTagMap);
			if (range == null) {
				// When no selected org was numbered in the tour, the first root is returned.
				return topOrg;
			}
			// 取区间包含range的节点，按后序编号升序，第一个即最近的上级
			List<Map.Entry<Long, Tuple2<Integer, Integer>>> collect = orgTagMap.entrySet().stream()
					.filter(e -> e.getValue().t1 <= range.t1 && e.getValue().t2 >= range.t2).sorted(
							Comparator.comparing(o -> o.getValue().t2))
					.collect(Collectors.toList());
			// The list is never empty, because topOrg's interval covers every numbered node and so
			// also covers the range.
			return collect.get(0).getKey();
		}

	}

	/**
	 * Merges the selected orgs' intervals into one range, from the smallest pre number to the
	 * largest post number. It returns null when none of them was numbered; max is then present
	 * whenever min is.
	 */
	private static Tuple2<Integer, Integer> getRange(List<Long> filterOrgs,
			Map<Long, Tuple2<Integer, Integer>> orgTagMap) {
		Set<Tuple2<Integer, Integer>> collect = orgTagMap.entrySet().stream()
				.filter(e -> filterOrgs.contains(e.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
		Optional<Integer> min = collect.stream().map(x -> x.t1).min(Integer::compareTo);
		Optional<Integer> max = collect.stream().map(x -> x.t2).max(Integer::compareTo);
		return min.map(integer -> new Tuple2<>(integer, max.get())).orElse(null);
	}

	/**
	 * Putting a placeholder first marks the node as visited, so the check at each child stops the
	 * tour from entering a node twice. Every node reached is an org of some row, so getOrgTreeMap
	 * has given it an entry.
	 */
	private static void explore(Map<Long, Set<Long>> orgTreeMap, Long org, Map<Long, Tuple2<Integer, Integer>> orgTagMap,
			int[] cnt) {
		orgTagMap.put(org, new Tuple2<>(0, 0));
		preVisit(org, orgTagMap, cnt);
		for (Long leafOrg : orgTreeMap.get(org)) {
			if (orgTagMap.get(leafOrg) == null) {
				explore(orgTreeMap, leafOrg, orgTagMap, cnt);
			}
		}
		postVisit(org, orgTagMap, cnt);
	}

	private static void postVisit(Long org, Map<Long, Tuple2<Integer, Integer>> orgTagMap, int[] cnt) {
		Tuple2<Integer, Integer> old = orgTagMap.get(org);
		// Keeps the pre number and takes the next counter value as the post number, so a node's
		// post number exceeds those of all its descendants.
		orgTagMap.put(org, new Tuple2<>(old.t1, cnt[0]++));
	}

	private static void preVisit(Long org, Map<Long, Tuple2<Integer, Integer>> orgTagMap, int[] cnt) {
		// Takes the next counter value as the pre number, so an ancestor's pre number is lower
		// than those of all its descendants.
		orgTagMap.put(org, new Tuple2<>(cnt[0]++, 0));
	}

	/**
	 * Builds a parent-to-children map. Every org gets an entry, possibly empty, so leaves can be
	 * looked up, and roots are collected under the parent value their rows carry, such as 0.
	 */
	private static Map<Long, Set<Long>> getOrgTreeMap(DataSet orgDataSet) {
		Map<Long, Set<Long>> result = new HashMap<>();

		for (Row row : orgDataSet) {
			Long org = row.getLong("org");
			Long parent = row.getLong("parent");
			result.putIfAbsent(org, new HashSet<>());
			result.compute(parent, (k, v) -> {
				if (v == null) {
					Set<Long> leaf = new HashSet<>();
					leaf.add(org);
					return leaf;
				} else {
					v.add(org);
					return v;
				}
			});
		}
		return result;
	}


	public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
		// Delegates unchanged to AccountRefUtils.
		return AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
	}

}
