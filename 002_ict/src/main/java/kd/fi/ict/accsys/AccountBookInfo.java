/*
 * Loads the basecurrency field of a gl_accountbook row, through the cache, and keeps its id for
 * later reads.
 */
package kd.fi.ict.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 账簿信息
 */
public class AccountBookInfo {

	private final long baseCurrencyId;

	public AccountBookInfo(long bookId) {
		DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(bookId, "gl_accountbook", "basecurrency");
		// Only the id is kept, so later reads need no further lookup.
		this.baseCurrencyId = book.getLong("basecurrency_id");
	}

	/** 本位币 */
	public long getBaseCurrencyId() {
		return baseCurrencyId;
	}
}
