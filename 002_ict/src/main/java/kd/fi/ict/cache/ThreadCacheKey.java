/*
 * Builds string cache keys: a fixed prefix for the kind of value, then the org and, where given,
 * the book type, currency or field, joined by underscores.
 */
package kd.fi.ict.cache;

/**
 * 线程缓存键
 */
public class ThreadCacheKey {
    private ThreadCacheKey() {
    }

    public static String getAccountBookKey(long org, long bookType) {
        return "accountbook_" + org + "_" + bookType;
    }

    /**
     * The number form adds number_ to the prefix, so ids 1 and 2 give accountbook_1_2 while
     * numbers "1" and "2" give accountbook_number_1_2, and the two never clash.
     */
    public static String getAccountBookKey(String orgNumber, String bookTypeNumber) {
        return "accountbook_number_" + orgNumber + "_" + bookTypeNumber;
    }

    public static String getBookIdKey(long org, long bookType) {
        return "bookid_" + org + "_" + bookType;
    }

    public static String getBookIdKey(String orgNumber, String bookTypeNumber) {
        return "bookid_number_" + orgNumber + "_" + bookTypeNumber;
    }

    /**
     * A null org is written as the text null, giving defaccountbook_null.
     */
    public static String getDefAccountBookIdKey(Long org) {
        return "defaccountbook_" + org;
    }

    public static String getDefBookIdKey(Long org) {
        return "defbookid_" + org;
    }

    public static String getAllBookIdKey(long org) {
        return "allbookid_" + org;
    }

    public static String getAllBookTypeIdKey(long org) {
        return "allbooktypeid_" + org;
    }

    public static String getCurrencyPrecisionKey(Long currencyId, String field) {
        return "currencyprecision_" + currencyId + "_" + field;
    }
}
