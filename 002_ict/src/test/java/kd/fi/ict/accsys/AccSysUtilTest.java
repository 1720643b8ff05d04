/*
 * Checks AccSysUtil's org, book and period-type lookups against the small group TestData seeds
 * before each test, with user 1 logged in. Some tests switch the login or add permission rows
 * partway through, so later assertions depend on the state the earlier steps leave.
 */
package kd.fi.ict.accsys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Seed;
import kd.fi.ict.util.PermissonType;
import kd.fi.ict.util.TestData;

class AccSysUtilTest {
    @BeforeEach
    void seed() {
        TestData.load();
    }

    /** Permitted accounting orgs, their tree, the main book type, an org's book and the period types of books. */
    @Test
    void accountingOrgsAndBooks() {
        // With the flag false only org 2 comes back, although user 1 holds view rows for orgs 1
        // and 2; with it true, as asserted next, org 1 joins.
        assertEquals(Arrays.asList(2L), AccSysUtil.getAcctOrgPkList(TestData.ENTITY, false, PermissonType.VIEW));
        assertEquals(Arrays.asList(1L, 2L), AccSysUtil.getAcctOrgPkList(TestData.ENTITY, true, PermissonType.VIEW));
        // Orgs 2 and 3 both sit under org 1 in the seeded structure; 50 is the accounting system
        // of view V10 and of all three seeded books.
        assertEquals(1L, AccSysUtil.getParentOrgByChildre(Arrays.asList(2L, 3L), 50L));
        assertEquals("main", AccSysUtil.getMainBookType().getString("number"));
        // Org 3 with book type 100 resolves to book 401, whose base currency is 301.
        assertEquals(301L, AccSysUtil.getBookFromAccSys(3L, 100L).getBaseCurrencyId());
        // The books of orgs 2 and 3 use period type 200 (books 400 and 402) and 201 (book 401);
        // the set holds 200 only once.
        assertEquals(new HashSet<>(Arrays.asList(200L, 201L)), AccSysUtil.getPeriodTypeByOrgs(new HashSet<>(Arrays.asList(2L, 3L))));
        // Here period type 200 of org 3's secondary book 402 is left out, leaving 201 from its
        // main book 401.
        assertEquals(new HashSet<>(Arrays.asList(201L)), AccSysUtil.getPeriodTypeByAccountBookOrgs(new HashSet<>(Arrays.asList(3L))));
        // getAllPermOrgs takes the raw permission id string rather than the enum.
        List<Long> permitted = AccSysUtil.getAllPermOrgs(TestData.ENTITY, PermissonType.VIEW.getPermId()).getHasPermOrgs();
        assertEquals(Arrays.asList(1L, 2L), permitted);
    }

    /** Permission rules: no rows, no orgs; an org outside every view stays out; a row without org grants all; a long list filters through a joined subquery. */
    @Test
    void permittedOrgRules() {
        // An extra grant to org 4, which has no structure row in any view, must not widen the tree
        // result below.
        Seed.load("{\"perm_orgperm\":[{\"user\":1,\"org\":4,\"app\":\"ict\",\"entity\":\"" + TestData.ENTITY
                + "\",\"permitem\":\"" + PermissonType.VIEW.getPermId() + "\"}]}");
        assertEquals(Arrays.asList(1L, 2L), AccSysUtil.getAcctOrgPkList(TestData.ENTITY, true, PermissonType.VIEW));
        // User 2 has no permission rows, so the same call now yields an empty list.
        RequestContext.login(2L, "Bob", 2L);
        assertEquals(Arrays.asList(), AccSysUtil.getAcctOrgPkList(TestData.ENTITY, true, PermissonType.VIEW));
        // A view row for user 2 with no org field; the assertions below show it opens orgs 2 and 3
        // without the tree and 1, 2, 3 with it, but never org 4.
        Seed.load("{\"perm_orgperm\":[{\"user\":2,\"app\":\"ict\",\"entity\":\"" + TestData.ENTITY
                + "\",\"permitem\":\"" + PermissonType.VIEW.getPermId() + "\"}]}");
        // Compared as sets because this call's order is not pinned.
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L)),
                new HashSet<>(AccSysUtil.getAcctOrgPkList(TestData.ENTITY, false, PermissonType.VIEW)));
        assertEquals(Arrays.asList(1L, 2L, 3L), AccSysUtil.getAcctOrgPkList(TestData.ENTITY, true, PermissonType.VIEW));
        // Set to 1 so the filter below is built the way the method comment describes for long
        // lists; the finally block clears it so the setting cannot leak into other tests.
        System.setProperty("hugein.threshold", "1");
        try {
            // The built filter goes through a real primary-key query on bos_org and must give the
            // same orgs 2 and 3.
            assertEquals(Arrays.asList(2L, 3L), QueryServiceHelper.queryPrimaryKeys("bos_org",
                    AccSysUtil.getAccountingOrgFilter(TestData.ENTITY, false, PermissonType.VIEW).toArray(), "id", -1));
        } finally {
            System.clearProperty("hugein.threshold");
        }
    }

    /** Book rules: a missing book is null, book types are grouped once per type in account-type order. */
    @Test
    void bookRules() {
        // Org 2 has only a main book of type 100, so asking for type 101 gives null.
        assertEquals(null, AccSysUtil.getBookFromAccSys(2L, 101L));
        // Org 3 has books of both types; the captions come out main then secondary, following
        // accounttype 1 then 2.
        assertEquals(Arrays.asList("Main book", "Secondary book"), AccSysUtil.getBookTypeComboByOrg(3L).stream()
                .map(c -> c.getCaption().toString()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(100L, 101L), AccSysUtil.getAllBookTypeByOrg(3L));
    }
}
