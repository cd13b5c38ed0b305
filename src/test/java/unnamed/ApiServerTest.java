// Tests of the HTTP API over loopback, behind the licence gate: ApiServer.open with the ApiControl
// of a RunController, as RunController.openApi does.
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiServerTest {

    static final String token = "test-token-1";
    final HttpClient client = HttpClient.newHttpClient();

    HttpResponse<String> send(int port, String method, String path, String body, boolean withToken) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (withToken) request.header("Authorization", "Bearer " + token);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void endpointsOfARun() throws Exception {
        Settings.getInstance().scenarioPath = "uac.txt";
        CallStats.reset();
        RunController controller = new RunController(new String[0]);
        ApiServer api = ApiServer.open(new ApiControl(controller), "127.0.0.1", 0, token, false);
        int port = api.getPort2();
        try {
            assertEquals(401, send(port, "GET", "/status", null, false).statusCode());
            HttpResponse<String> page = send(port, "GET", "/ui", null, false);
            assertEquals(200, page.statusCode());
            assertTrue(page.headers().firstValue("Content-Security-Policy").orElse("").contains("script-src 'self'"));
            assertTrue(page.body().contains("<script src=\"/ui.js\""));
            assertTrue(send(port, "GET", "/ui.js", null, false).body().contains("sessionStorage"));
            assertEquals(404, send(port, "GET", "/nosuch", null, true).statusCode());
            assertFalse(send(port, "GET", "/", null, true).body().contains("POST /run"));
            String status = send(port, "GET", "/status", null, true).body();
            assertTrue(status.contains("\"run\": 1") && status.contains("\"scenario\": \"uac.txt\""), status);
            // no call table yet: the run is starting
            assertEquals(409, send(port, "GET", "/metrics", null, true).statusCode());
            controller.callDatabase = new CallDatabase(true);
            assertTrue(send(port, "GET", "/metrics", null, true).body().contains("\"result\": \"PASS\""));
            assertTrue(send(port, "GET", "/metrics?format=prometheus", null, true).body().contains("_running 1\n"));
            assertEquals(400, send(port, "GET", "/metrics?format=xml", null, true).statusCode());
            for (String[] form : new String[][]{{"html", "text/html"}, {"csv", "text/csv"}, {"junit", "application/xml"}, {"json", "application/json"}}) {
                HttpResponse<String> report = send(port, "GET", "/report?format=" + form[0], null, true);
                assertEquals(200, report.statusCode());
                assertTrue(report.headers().firstValue("Content-Type").get().startsWith(form[1]));
            }
            assertTrue(send(port, "GET", "/system", null, true).body().contains("\"cores\""));
            assertTrue(send(port, "GET", "/scenarios", null, true).body().contains("\"scenarios\""));
            HttpResponse<byte[]> diag = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/diag"))
                    .header("X-API-Token", token).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals('P', diag.body()[0]);
            assertEquals(409, send(port, "PUT", "/rate", "{\"maxConcurrent\": 7}", true).statusCode());
            Settings.getInstance().clientMode = true;
            assertEquals(200, send(port, "PUT", "/rate", "{\"maxConcurrent\": 7}", true).statusCode());
            assertEquals(7, Settings.getInstance().maxConcurrent);
            // the call generator has not started: no new rate
            assertEquals(409, send(port, "PUT", "/rate", "{\"cps\": 3}", true).statusCode());
            assertEquals(400, send(port, "PUT", "/rate", "{\"cps\": \"x\"}", true).statusCode());
            assertEquals(409, send(port, "POST", "/run", "{\"scenario\": \"a.txt\"}", true).statusCode());
            assertTrue(send(port, "GET", "/runs/1", null, true).body().contains("\"state\": \"running\""));
            assertTrue(send(port, "POST", "/stop", null, true).statusCode() / 100 == 2);
        } finally {
            Settings.getInstance().clientMode = false;
            api.stopServer();
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    void aRunWithTheApiBesideItIsStoppedAndReported(@TempDir Path dir) throws Exception {
        // -fs with -api: the API opens beside the run; its first call waits for an answer that never comes, the second for a free place
        Path scenario = dir.resolve("wait.txt");
        Files.writeString(scenario, "---------->\r\nOPTIONS sip:127.0.0.1:" + freePort() + " SIP/2.0\r\nCall-ID: [call_number]-api@127.0.0.1\r\n"
                + "CSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n<----------\r\nSIP/2.0 200 OK\r\n\r\n");
        int port = freePort();
        Settings saved = Settings.getInstance().copy();
        RunController controller = ConsoleRunTest.Harness.past(new String[]{"-lip", "127.0.0.1", "-lp", "" + freePort(), "-rip", "127.0.0.1",
                "-rp", "" + freePort(), "-fs", scenario.toString(), "-tc", "2", "-np", "-api", "" + port, "-apiToken", token});
        int[] code = {-1};
        Thread run = new Thread(() -> {
            try {
                code[0] = ConsoleRunTest.Harness.runSafely(controller);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        run.start();
        try {
            String status = "";
            for (int i = 0; i < 50 && !status.contains("\"callsActive\": 1"); i++) {
                Thread.sleep(100);
                try {
                    status = send(port, "GET", "/status", null, true).body();
                } catch (java.io.IOException notYet) {
                }
            }
            assertTrue(status.contains("\"callsActive\": 1"), status);
            assertTrue(send(port, "GET", "/metrics?format=prometheus", null, true).body().contains("_running 1"));
            assertEquals(200, send(port, "PUT", "/rate", "{\"cps\": 3}", true).statusCode());
            Thread.sleep(200);
            assertEquals(3.0, controller.listener.getRate());
            assertEquals(202, send(port, "POST", "/stop", null, true).statusCode());
            run.join(10000);
            assertEquals(1, code[0]);
            Field apiServer = RunController.class.getDeclaredField("apiServer");
            apiServer.setAccessible(true);
            ApiServer api = (ApiServer) apiServer.get(controller);
            // as run() does after the run
            api.finishCurrentRun();
            String report = send(port, "GET", "/runs/1", null, true).body();
            assertTrue(report.contains("\"state\": \"finished\"") && report.contains("\"endedBy\": \"stopped by the API\"")
                    && report.contains("\"exitCode\": 1"), report);
            assertTrue(send(port, "GET", "/report?format=json&run=1", null, true).body().contains("\"result\": \"FAIL\""));
            // after the end a stop closes the API
            assertEquals(200, send(port, "POST", "/stop", null, true).statusCode());
            assertEquals(0, api.stopLatch.getCount());
            api.stopServer();
        } finally {
            Settings.getInstance().copyFrom(saved);
        }
    }

    @Test
    void serviceModeTakesRunsBehindTheGate() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Settings.getInstance().apiPort = port;
        Settings.getInstance().apiToken = token;
        RunController controller = new RunController(new String[0]);
        Method serviceMode = RunController.class.getDeclaredMethod("serviceMode");
        serviceMode.setAccessible(true);
        Thread service = new Thread(() -> {
            try {
                serviceMode.invoke(controller);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        service.start();
        try {
            for (int i = 0; i < 50 && send(port, "GET", "/", null, true).statusCode() != 200; i++) Thread.sleep(100);
        } catch (java.io.IOException e) {
            Thread.sleep(500);
        }
        try {
            assertTrue(send(port, "GET", "/", null, true).body().contains("POST /run"));
            assertEquals(400, send(port, "POST", "/run", "not json", true).statusCode());
            assertEquals(400, send(port, "POST", "/run", "{\"nosuch\": 1}", true).statusCode());
            assertEquals(400, send(port, "POST", "/run", "{\"remote\": \"127.0.0.1\"}", true).statusCode());
            // the licence check of a run stays in force
            HttpResponse<String> refused = send(port, "POST", "/run", "{\"scenario\": \"a.txt\"}", true);
            assertEquals(409, refused.statusCode());
            assertTrue(refused.body().contains("not registered"), refused.body());
            assertEquals(404, send(port, "GET", "/runs/1", null, true).statusCode());
            assertTrue(send(port, "GET", "/runs", null, true).body().contains("\"runs\": []"));
            assertEquals(400, send(port, "POST", "/scenarios?name=../x.txt", "x", true).statusCode());
            HttpResponse<String> upload = send(port, "POST", "/scenarios?name=apitest_upload.txt", "---------->\r\nOPTIONS sip:x SIP/2.0\r\n", true);
            Files.deleteIfExists(Path.of("scenarios/uploads/apitest_upload.txt"));
            assertTrue(upload.statusCode() / 100 == 2 || upload.statusCode() == 400, upload.body());
            assertEquals(202, send(port, "POST", "/shutdown", null, true).statusCode());
            service.join(10000);
            assertFalse(service.isAlive());
            assertEquals(0, controller.exitCode);
        } finally {
            Settings.getInstance().apiPort = 0;
            Settings.getInstance().apiToken = null;
        }
    }
}
