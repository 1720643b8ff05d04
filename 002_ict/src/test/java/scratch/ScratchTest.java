package scratch;

import org.junit.jupiter.api.Test;
import kd.bos.stub.Host;
import kd.bos.stub.Seed;
import kd.fi.ict.util.*;
import kd.fi.ict.enums.VerifyType;

public class ScratchTest {
    @Test
    void run() {
        Host.reset();
        Seed.load("{\"bos_org\":[{\"id\":1,\"number\":\"A\",\"name\":\"Org A\"}],"
            + "\"bd_accounttable\":[{\"id\":5,\"number\":\"T\"}],"
            + "\"bd_asstacttype\":[{\"id\":70,\"number\":\"X\",\"valuetype\":\"2\"}],"
            + "\"bd_accountview\":[{\"id\":100,\"number\":\"1001\",\"longnumber\":\"1001\",\"accounttable\":5,\"masterid\":100},"
            + "{\"id\":101,\"number\":\"01\",\"longnumber\":\"1001_01\",\"parent\":100,\"accounttable\":5,\"masterid\":101},"
            + "{\"id\":102,\"number\":\"02\",\"longnumber\":\"1001_01_02\",\"parent\":101,\"accounttable\":5,\"masterid\":102}],"
            + "\"ict_verifyscheme\":[{\"id\":9,\"org\":1,\"transactiontype\":\"1\",\"entryentity\":[{\"e_accounttable\":5,\"account\":101,\"commonassgrp\":[70]}]}]}");
        System.out.println(AccountServiceHelper.getParentIdsByAcctId(1, 102, false));
        System.out.println(AccountServiceHelper.getChildrenIdsByAcctId(1, 100, false, true));
        System.out.println(AccountServiceHelper.getChildrenIdsByAcctId(1, 100, true, false));
        System.out.println(VerifySchemaUtils.getVerifySchemaByOrg(1, VerifyType.ACCT).length + " " + VerifySchemaUtils.getVerifySchemaByOrg(1, VerifyType.CF).length);
        System.out.println(VerifySchemaUtils.getAllAcctOrCfBySchemaId(9, VerifyType.ACCT));
        System.out.println(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(9L, "ict_verifyscheme").getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("commonassgrp").get(0).getString("fbasedataid.number"));
    }
}
