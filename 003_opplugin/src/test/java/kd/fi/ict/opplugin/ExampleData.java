package kd.fi.ict.opplugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.context.RequestContext;
import kd.bos.stub.Host;
import kd.bos.stub.Seed;

/** The host reset and seeded with an example data file of stubs/example, user 1 of org 1 logged in. */
final class ExampleData {
    private ExampleData() {
    }

    static void load(String file, String userName) throws IOException {
        Host.reset();
        Seed.load(new String(Files.readAllBytes(Paths.get("../stubs/example/" + file)), StandardCharsets.UTF_8));
        RequestContext.login(1L, userName, 1L);
    }
}
