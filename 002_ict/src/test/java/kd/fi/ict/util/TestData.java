/*
 * Resets the stub host, seeds one JSON fixture shared by the util and accsys tests, and logs in
 * user 1 with org 2, so every test starts from the same state.
 */
package kd.fi.ict.util;

import kd.bos.context.RequestContext;
import kd.bos.stub.Host;
import kd.bos.stub.Seed;

/**
 * A small group: org A over B and C in the main view 10, books of B (main) and C (main and secondary), and D outside any
 * view. User 1 may view A and B on ict_relacctrecord; user 2 has no permission rows.
 */
public final class TestData {
    /**
     * The entity the permission rows below are written for; tests pass it as the form being
     * checked.
     */
    public static final String ENTITY = "ict_relacctrecord";

    private TestData() {
    }

    public static void load() {
        // Resetting first drops rows and logins left by an earlier test, including rows a test
        // added with its own Seed.load.
        Host.reset();
        // Written into both permission rows, so they grant exactly the view item.
        String view = PermissonType.VIEW.getPermId();
        // Orgs 2 and 3 hang under org 1 in view 10, while org 4 has no structure row. Org 3 holds
        // two books: main type 100 on period type 201 and secondary type 101 on period type 200.
        // The only rate row converts 301 to 300 with a direct and an indirect value at precision
        // 4. The two periods share type 200. Permission rows give user 1 the view item on orgs 1
        // and 2 only.
        Seed.load("{"
                + "\"bos_user\":[{\"id\":1,\"number\":\"u1\",\"name\":\"Alice\"},{\"id\":2,\"number\":\"u2\",\"name\":\"Bob\"}],"
                + "\"bos_org\":[{\"id\":1,\"number\":\"A\",\"name\":\"Org A\"},{\"id\":2,\"number\":\"B\",\"name\":\"Org B\"},"
                + "{\"id\":3,\"number\":\"C\",\"name\":\"Org C\"},{\"id\":4,\"number\":\"D\",\"name\":\"Org D\"}],"
                + "\"bos_org_viewschema\":[{\"id\":10,\"number\":\"10\",\"name\":\"Accounting\",\"treetype\":\"10\"}],"
                + "\"bos_org_structure\":[{\"id\":11,\"org\":1,\"parent\":0,\"view\":10,\"longnumber\":\"A\",\"level\":1},"
                + "{\"id\":12,\"org\":2,\"parent\":1,\"view\":10,\"longnumber\":\"A!B\",\"level\":2},"
                + "{\"id\":13,\"org\":3,\"parent\":1,\"view\":10,\"longnumber\":\"A!C\",\"level\":2}],"
                + "\"bd_accountingsysviewsch\":[{\"id\":10,\"number\":\"V10\",\"accountingsys\":50,\"ismainview\":true}],"
                + "\"bd_accountbookstype\":[{\"id\":100,\"number\":\"main\",\"name\":\"Main book\",\"accounttype\":\"1\"},"
                + "{\"id\":101,\"number\":\"sub\",\"name\":\"Secondary book\",\"accounttype\":\"2\"}],"
                + "\"bd_periodtype\":[{\"id\":200,\"number\":\"month\",\"name\":\"Months\"},{\"id\":201,\"number\":\"quarter\",\"name\":\"Quarters\"}],"
                + "\"bd_period\":[{\"id\":202301,\"number\":\"2023-01\",\"periodtype\":200,\"periodyear\":2023,\"periodnumber\":1,"
                + "\"begindate\":\"2023-01-01\",\"enddate\":\"2023-01-31\"},"
                + "{\"id\":202302,\"number\":\"2023-02\",\"periodtype\":200,\"periodyear\":2023,\"periodnumber\":2,"
                + "\"begindate\":\"2023-02-01\",\"enddate\":\"2023-02-28\"}],"
                + "\"bd_currency\":[{\"id\":300,\"number\":\"CNY\",\"amtprecision\":2},{\"id\":301,\"number\":\"USD\",\"amtprecision\":3}],"
                + "\"bd_exratetable\":[{\"id\":500,\"number\":\"R\",\"name\":\"Rates\"}],"
                + "\"bd_exrate_tree\":[{\"id\":501,\"exctable\":500,\"orgcur\":301,\"cur\":300,\"enable\":true,"
                + "\"effectdate\":\"2023-01-01\",\"excval\":\"7.123456\",\"indirectexrate\":\"0.140380\",\"precision\":4}],"
                + "\"gl_accountbook\":[{\"id\":400,\"org\":2,\"bookstype\":100,\"periodtype\":200,\"basecurrency\":300,"
                + "\"accountingsys\":50,\"isbizunit\":true,\"enable\":true},"
                + "{\"id\":401,\"org\":3,\"bookstype\":100,\"periodtype\":201,\"basecurrency\":301,\"accountingsys\":50,\"isbizunit\":true,\"enable\":true},"
                + "{\"id\":402,\"org\":3,\"bookstype\":101,\"periodtype\":200,\"basecurrency\":300,\"accountingsys\":50,\"isbizunit\":true,\"enable\":true}],"
                + "\"perm_orgperm\":[{\"id\":600,\"user\":1,\"org\":1,\"app\":\"ict\",\"entity\":\"" + ENTITY + "\",\"permitem\":\"" + view + "\"},"
                + "{\"id\":601,\"user\":1,\"org\":2,\"app\":\"ict\",\"entity\":\"" + ENTITY + "\",\"permitem\":\"" + view + "\"}]"
                + "}");
        // Logs in as user 1, with org 2 as the third argument.
        RequestContext.login(1L, "Alice", 2L);
    }
}
