package kd.fi.ict.accsys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.ict.util.PermissonType;
import kd.fi.ict.util.TestData;

class AccSysUtilTest {
    @BeforeEach
    void seed() {
        TestData.load();
    }

    /** A1: permitted accounting orgs, their tree, the main book type, an org's book and the period types of books. */
    @Test
    void accountingOrgsAndBooks() {
        assertEquals(Arrays.asList(2L), AccSysUtil.getAcctOrgPkList(TestData.ENTITY, false, PermissonType.VIEW));
        assertEquals(Arrays.asList(1L, 2L), AccSysUtil.getAcctOrgPkList(TestData.ENTITY, true, PermissonType.VIEW));
        assertEquals(1L, AccSysUtil.getParentOrgByChildre(Arrays.asList(2L, 3L), 50L));
        assertEquals("main", AccSysUtil.getMainBookType().getString("number"));
        assertEquals(301L, AccSysUtil.getBookFromAccSys(3L, 100L).getBaseCurrencyId());
        assertEquals(new HashSet<>(Arrays.asList(200L, 201L)), AccSysUtil.getPeriodTypeByOrgs(new HashSet<>(Arrays.asList(2L, 3L))));
        assertEquals(new HashSet<>(Arrays.asList(201L)), AccSysUtil.getPeriodTypeByAccountBookOrgs(new HashSet<>(Arrays.asList(3L))));
        List<Long> permitted = AccSysUtil.getAllPermOrgs(TestData.ENTITY, PermissonType.VIEW.getPermId()).getHasPermOrgs();
        assertEquals(Arrays.asList(1L, 2L), permitted);
    }
}
