/*
 * Exercises stress_test and tester end to end against a local HTTP server. The server is started
 * once on a free port, and the JVM proxy properties send every plain HTTP request to it, whatever
 * host the URL names. Before each test, System.out is swapped for an in-memory buffer and
 * stress_test.canRun is reset. Each test then calls stress_test.main and asserts on the text the
 * run and the server print.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Runs stress_test and tester against the auction site stand-in, reached through the JVM proxy settings. */
class stress_testTest {
    static HttpServer site;
    static final PrintStream realOut = System.out;
    ByteArrayOutputStream out;

    @BeforeAll
    static void startSite() throws Exception {
        // Port 0 lets the system pick a free port. The two sales 12/A and 34/B are the ones
        // assertAllSucceeded expects a success line for.
        site = AuctionSite.start(0, "12/A", "34/B");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
    }

    @AfterAll
    static void stopSite() {
        site.stop(0);
    }

    @BeforeEach
    void captureOutput() {
        // stress_test.canRun is static, so it is reset here to keep a value set by one test from
        // carrying into the next.
        stress_test.canRun = false;
        out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreOutput() {
        // Puts the real stdout back, so output printed after a test is not written to a stale
        // buffer.
        System.setOut(realOut);
    }

    /** Starts a run and waits, bounded, until every thread has printed its last "Thread Count" line. */
    String run(int threadCountLines, String... args) throws InterruptedException {
        stress_test.main(args);
        // Polls at most 200 times 50 ms, about 10 seconds, and stops as soon as enough "Thread
        // Count" lines appear. On timeout it returns the partial output, and the assertions print
        // it.
        for (int i = 0; i < 200 && count(out.toString(), "Thread Count : ") < threadCountLines; i++) {
            Thread.sleep(50);
        }
        return out.toString();
    }

    static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so the count is pieces minus one. For example,
        // "aXbX" split on "X" gives ["a","b",""], which is 2; without -1 the last piece is dropped
        // and the count would be 1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    static void assertAllSucceeded(String output, int users) {
        for (String sale : new String[] { "12/A", "34/B" }) {
            // Every user must succeed once per sale, both on the future-lots line and on the login
            // line.
            assertEquals(users, count(output, sale + " = Success"), output);
            assertEquals(users, count(output, sale + " For Login= Success"), output);
        }
    }

    @Test
    void runsFromPositionalArguments() throws Exception {
        // Positional order is threads, iterations, domain, comma-separated user IDs, then country.
        String output = run(2, "1", "1", "auction-stg1.example", "170582,61746", "brazil");
        assertTrue(output.contains("Number of Threads: 1\nNumber of Iterations: 1\nDomain Name: auction-stg1.example\n"
                + "UserIDs: 170582,61746\nCountry: brazil"), output);
        assertAllSucceeded(output, 2);
        // Country brazil puts the .br suffix on the domain.
        assertTrue(output.contains("http://auction-stg1.example.br/c3/data/sales/list"), output);
    }

    @Test
    void runsFromPropertiesFileWithDefaults(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("run.properties");
        // numberOfThreads is not a number here, and userIds and country are absent. The assertions
        // below check that they become 1, 1 and united states.
        Files.writeString(file, "numberOfThreads=abc\nnumberOfIterations=1\ndomainName=auction-stg1.example\n");
        String output = run(2, file.toString());
        assertTrue(output.contains("Number of Threads: 1\n"), output);
        assertTrue(output.contains("UserIDs: 1\nCountry: united states"), output);
        assertAllSucceeded(output, 1);
        // This is the server's own log line: sale 34/B is requested for user 1, and the session
        // cookie also maps to user 1.
        assertTrue(output.contains("http://auction-stg1.example.com/c3/data/lots/futurelots/34/B/1/ session user: 1"), output);
    }

    @Test
    void runsFromBundledSettingsWithNoArgument() throws Exception {
        String output = run(2);
        assertTrue(output.contains("Domain Name: auction-stg1.example\nUserIDs: 170582,61746"), output);
        assertAllSucceeded(output, 2);
    }

    @Test
    void refusesToRunWithoutUsableSettings(@TempDir Path dir) throws Exception {
        // A settings file that does not exist must print both the not-found message and the
        // refusal.
        stress_test.main(new String[] { dir.resolve("missing.properties").toString() });
        assertTrue(out.toString().contains("File Not Found"), out.toString());
        assertTrue(out.toString().contains("Can not run."), out.toString());

        Path noDomain = dir.resolve("nodomain.properties");
        // The file has no domainName, so the run must refuse to start.
        Files.writeString(noDomain, "numberOfThreads=1\nuserIds=5\n");
        // Clears the earlier run's text so startsWith checks only this run.
        out.reset();
        stress_test.main(new String[] { noDomain.toString() });
        assertTrue(out.toString().startsWith("Can not run."), out.toString());
    }

    @Test
    void countryPicksTheSite() {
        // "Brazil" tests that the country match ignores case. "france" is not listed and must fall
        // back to the com suffix.
        String[][] table = { { "united states", "com" }, { "Brazil", "br" }, { "spain", "es" }, { "india", "in" },
                { "germany", "de" }, { "france", "com" } };
        for (String[] row : table) {
            tester t = new tester(1, "site", "1", row[0]);
            assertEquals("http://site." + row[1] + "/c3/adc.bd?b=", t.authenticationURL, row[0]);
        }
    }

    @Test
    void getCookieKeepsNameValueAndPreviousValueWithoutCookie() {
        tester t = new tester(1, "auction-stg1.example", "1", "india");
        t.getCookie("7");
        // The Set-Cookie header also carries "; Path=/", and only the name=value part may be kept.
        assertTrue(t.cookievalue.startsWith("auctionWebClient="), t.cookievalue);
        assertFalse(t.cookievalue.contains(";"), t.cookievalue);
        String session = t.cookievalue;
        // The sales-list path sets no cookie, so this second call must leave the stored session
        // unchanged.
        t.authenticationURL = t.salesList + "?b="; // answers without a Set-Cookie header
        t.getCookie("7");
        assertEquals(session, t.cookievalue);
    }

    @Test
    void parsersToleratePoorBodies() {
        tester t = new tester(1, "site", "1", "spain");
        // A body that is not JSON must give an empty list, and an empty body must give null rather
        // than throwing.
        assertTrue(t.parseSalesList("<html>down</html>").isEmpty());
        assertNull(t.parseFutureLots(""));
        assertNull(t.parseSalesLogin(""));
    }
}
