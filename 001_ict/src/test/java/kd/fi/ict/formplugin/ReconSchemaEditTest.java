/*
 * Drives the reconciliation scheme bill through runner command lines on the g1 example data and
 * checks what it prints. It also calls the edit plugin's import check directly. setUp gives each
 * test a reset host, the seeded data and a logged-in user. HEAD opens a new bill and fills its
 * header, and later commands act on whichever bill is open. The assertions read printed picker
 * filters, entry rows, hidden and locked fields, and stored values.
 */
package kd.fi.ict.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.fi.ict.RunnerTest;

/** The reconciliation scheme bill, run as the runner opens it, on the example data. */
class ReconSchemaEditTest extends RunnerTest {
    /**
     * Header commands shared by every new bill in these tests; a second bill in the same test
     * overrides the number afterwards.
     */
    private static final String[] HEAD = {"open ict_verifyscheme", "set number VS01", "set name N", "set org 1",
        "set createorg 1", "set useorg 1"};

    @BeforeEach
    void setUp() throws Exception {
        start(example("g1.json"));
        run("login 1 1");
    }

    @Test
    void schemeOfSeveralAccountsAndOneOfCashFlowAreSaved() {
        run(HEAD);
        // One account F7 with three picks fills rows 0 to 2, one account per row. The fourth row
        // added afterwards is deleted again before the save.
        String text = run("set transactiontype 1", "click adddimline", "set entryentity 0 e_accounttable 5", "f7 account",
                "select billlistap 100 101 102", "return", "set entryentity 0 commonassgrp [73]",
                "set entryentity 1 commonassgrp [73]", "set entryentity 2 commonassgrp [73]", "click adddimline",
                "select entryentity 3", "click deldimline", "op save", "print");
        // The account picker offers only the listed ids within account table 5, the table set on
        // row 0.
        assertHas(text, "filter: [id in [104, 100, 101, 102, 103], accounttable = 5]");
        assertHas(text, "entryentity[0] cashflowitem=null accountnumber= cfnumber= e_accounttable=5 interiorassgrp=null commonassgrp=[73] account=100");
        assertHas(text, "entryentity[1] cashflowitem=null accountnumber= cfnumber= e_accounttable=5 interiorassgrp=null commonassgrp=[73] account=101");
        assertHas(text, "entryentity[2] cashflowitem=null accountnumber= cfnumber= e_accounttable=5 interiorassgrp=null commonassgrp=[73] account=102");
        // Confirms the deleted fourth row did not survive the save.
        assertTrue(!text.contains("entryentity[3]"), text);
        assertHas(text, "operation done");
        // Type 1 hides the cash-flow columns; type 4, used next, hides the account columns
        // instead.
        assertHas(text, "hidden [cashflowitem, cfnumber]");
        // A second new bill in the same session, so both schemes are in the store when printed.
        run(HEAD);
        text = run("set number VS02", "set transactiontype 4", "click adddimline", "f7 cashflowitem",
                "set entryentity 0 cashflowitem 201", "op save", "print", "print ict_verifyscheme number transactiontype accounttable");
        // The cash-flow picker offers items 201 and 202.
        assertHas(text, "ids: [201, 202]");
        assertHas(text, "hidden [account, accountnumber, e_accounttable]");
        assertHas(text, "number=VS01 transactiontype=1 accounttable=5");
        // The type 4 scheme keeps accounttable null.
        assertHas(text, "number=VS02 transactiontype=4 accounttable=null");
        // VS01 has its own id as master id, so opened personalised its second row offers that row's account.
        Matcher saved = Pattern.compile("id=(\\d+) number=VS01").matcher(text);
        assertTrue(saved.find(), text);
        assertHas(run("bill ict_verifyscheme " + saved.group(1) + " {\"isPersonalizeData\":true}", "select entryentity 1",
                "f7 account"), "ids: [101]");
    }

    @Test
    void pickersKeepTheGroupsApartAndAPersonalizedSchemeIsLocked() {
        run(HEAD);
        String text = run("set transactiontype 4", "click adddimline", "f7 interiorassgrp", "set entryentity 0 cashflowitem 201",
                "set entryentity 0 interiorassgrp 70", "f7 commonassgrp", "set entryentity 0 commonassgrp [73]",
                "f7 interiorassgrp", "set entryentity 0 cashflowitem 202", "f7 interiorassgrp");
        // With no cash-flow item chosen yet, the interior group picker is filtered to id 0.
        assertTrue(text.startsWith("> set transactiontype 4\n> click adddimline\n> f7 interiorassgrp\nfilter: [id = 0]"), text);
        assertHas(text, "> f7 commonassgrp\nfilter: [id in [73]]");
        assertHas(text, "> f7 interiorassgrp\nfilter: [id in [70]]");
        // After row 0 switches from item 201 to 202, the interior picker widens from [70] to [70,
        // 71], following the row's cash-flow item.
        assertHas(text, "> f7 interiorassgrp\nfilter: [id in [70, 71]]");
        // Changing the type back to 1 clears the row filled under type 4, as the printed row shows
        // empty account and groups.
        text = run("set transactiontype 1", "print", "bill ict_verifyscheme 301 {\"isPersonalizeData\":true}", "print", "f7 account");
        assertHas(text, "entryentity[0] cashflowitem=null accountnumber= cfnumber= e_accounttable=null interiorassgrp=null commonassgrp=[] account=null");
        // Scheme 301 opened personalised locks header fields, both row buttons and the first row's
        // common group.
        assertHas(text, "locked [accounttable, adddimline, bizdateceron, commonassgrp[0], days, deldimline, name, number, transactiontype]");
        assertHas(text, "ids: [100, 104]");
    }

    @Test
    void importCheckRefusesMissingOrgItemTableOrAccount() {
        IctReconSchemaEditPlugin plugin = new IctReconSchemaEditPlugin();
        // Each pair is an import map in single-quoted JSON and the exact KDBizException message
        // sourceDataHandle must raise. Cases go from no create org, to a blank or unknown org
        // number, to rows missing cash-flow number, account table or account.
        Object[][] refused = {
            {"{}", "创建组织不能为空。"},
            {"{'createorg':{'number':''}}", "创建组织编码不能为空。"},
            {"{'createorg':{'number':'Z'}}", "创建组织编码对应组织不存在。"},
            {"{'createorg':{'number':'A'},'transactiontype':'4','entryentity':[{}]}", "现金流量编码不能为空。"},
            {"{'createorg':{'number':'A'},'entryentity':[{'account':{'number':'1122'}}]}", "科目表编码不能为空。"},
            {"{'createorg':{'number':'A'},'entryentity':[{'e_accounttable':{'number':'T01'}}]}", "科目编码不能为空。"}};
        for (Object[] r : refused) {
            Map<String, Object> data = JSON.parseObject((String) r[0], HashMap.class);
            assertEquals(r[1], assertThrows(KDBizException.class, () -> plugin.sourceDataHandle(data)).getMessage());
        }
        Map<String, Object> data = JSON.parseObject("{'createorg':{'number':'A'},'entryentity':["
                + "{'e_accounttable':{'number':'T01'},'account':{'number':'2202'}},"
                + "{'e_accounttable':{'number':'T01'},'account':{'number':'9999'}}]}", HashMap.class);
        // A valid map passes and is changed in place: each row's account gains an id looked up
        // from table and number.
        plugin.sourceDataHandle(data);
        List<Map<String, Map<String, Object>>> rows = (List<Map<String, Map<String, Object>>>) data.get("entryentity");
        assertEquals(102L, ((Number) rows.get(0).get("account").get("id")).longValue());
        // An account number that is not found still passes, with id 0 instead of an exception.
        assertEquals(0L, ((Number) rows.get(1).get("account").get("id")).longValue());
    }
}
