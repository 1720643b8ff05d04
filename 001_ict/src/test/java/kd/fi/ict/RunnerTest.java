package kd.fi.ict;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Seed;

/** The tests that drive the runner as a user does: the host reset and seeded, what the runner prints caught. */
public abstract class RunnerTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Resets the host, loads the seed data and catches the runner's output. */
    protected void start(String seedJson) {
        Host.reset();
        Seed.load(seedJson);
        Runner.out = new PrintStream(printed, true, StandardCharsets.UTF_8);
    }

    /** The text of an example data file in stubs/example. */
    protected static String example(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get("../stubs/example/" + file)), StandardCharsets.UTF_8);
    }

    /** Runs the lines; what the runner printed meanwhile. */
    protected String run(String... lines) {
        printed.reset();
        for (String line : lines) {
            Runner.runLine(line);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    protected static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "no \"" + part + "\" in:\n" + text);
        }
    }
}
