/*
 * Tests that the automatic reconciliation report takes its default period type from the main book
 * of the chosen org. Org 4 yields type 201. Org 1 clears the field, so no type is left over from
 * an earlier choice.
 */
package kd.fi.ict.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Seed;

/** On the automatic reconciliation report, the chosen orgs' main book gives the default period type. */
class ListFilterUtilsTest {
    @Test
    void periodTypeFollowsTheChosenOrgsMainBook() throws IOException {
        Host.reset();
        Seed.load(new String(Files.readAllBytes(Paths.get("../stubs/example/reports.json")), StandardCharsets.UTF_8));
        Runner.runLine("login 1 2");
        Runner.runLine("open ict_auto_reconc_report");
        Runner.runLine("set org [4]");
        assertEquals(201L, ((DynamicObject) Forms.top().getModel().getValue("periodtype")).getLong("id"));
        Runner.runLine("set org [1]");
        assertNull(Forms.top().getModel().getValue("periodtype"));
    }
}
