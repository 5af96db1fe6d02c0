/*
 * Runs document export against an HttpServer inside the test. For each call, the server records
 * the path and whether the body mentions D2 or D3. Three header rows are inserted: D1 with state
 * X, D2 with state E, and D3 with state X plus an unexported fik. BackworkApi calls info first.
 * BackworkExportDoc then sends export_doklad for D2 and update_fik for D3, and updates both rows.
 */
package kasa.backwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import kasa.UpgradeSchema;
import kasa.library.TngConnection;
import kasa.library.api.Api;

class BackworkExportDocTest
{
  @Test
  void exportsWaitingDocsAndOfflineFiks(@TempDir Path dir) throws Exception
  {
    List<String> calls = new ArrayList<>();
    // Port 0 lets the system pick a free port, which is read back through getAddress when the Api
    // is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // The service name is the request path without its leading slash.
      String service = ex.getRequestURI().getPath().substring(1);
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      calls.add(service + (body.contains("D2") ? ":D2" : "") + (body.contains("D3") ? ":D3" : ""));
      String answer = "{}";
      // info and export_doklad get fixed replies, and every other service gets an empty JSON
      // object.
      if (service.equals("info")) answer = "{\"oracleTime\":\"2026-12-10 12:00:00\",\"version\":\"25.02\"}";
      if (service.equals("export_doklad")) answer = "{\"dlxx\":\"DL1\"}";
      byte[] b = answer.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, b.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(b);
      }
    });
    server.start();

    TngConnection c = new TngConnection("test");
    c.setHost("h2:" + dir);
    c.setService("kasa");
    c.setSchema("EKO");
    c.setUser("sa");
    c.setPassword("");
    c.connect();
    try {
      UpgradeSchema.createSchema(c);
      c.exec("INSERT INTO pckasadokh(xx,datum,cdok,flgstav) VALUES('D1',DATE '2026-12-10',1,'X')");
      c.exec("INSERT INTO pckasadokh(xx,datum,cdok,flgstav) VALUES('D2',DATE '2026-12-10',2,'E')");
      c.exec("INSERT INTO pckasadokh(xx,datum,cdok,flgstav,xuo,fik) VALUES('D3',DATE '2026-12-10',3,'X','FIK_NEEXPORTOVANY','F-3')");
      c.commit();

      Api api = new Api("http://127.0.0.1:" + server.getAddress().getPort(), "u", "p", "K1");
      BackworkExportDoc work = new BackworkExportDoc();
      new BackworkApi().work(api, c); // verzia centraly pred exportom
      work.work(api, c);

      assertFalse(work.getStatus().isError(), work.getStatus().getInfo());
      // D1 causes no call. After success, D2 goes to state X with the returned dlxx in flgodpis,
      // and D3's xuo becomes FIK.
      assertEquals(List.of("info", "export_doklad:D2", "update_fik:D3"), calls);
      assertEquals("X", c.queryObject("SELECT flgstav FROM pckasadokh WHERE xx='D2'"));
      assertEquals("DL1", c.queryObject("SELECT flgodpis FROM pckasadokh WHERE xx='D2'"));
      assertEquals("FIK", c.queryObject("SELECT xuo FROM pckasadokh WHERE xx='D3'"));

      work.work(api, c); // nic dalsie na export
      // A second run makes no new call, because the row updates above stop both documents from
      // being picked again.
      assertEquals(3, calls.size());
      assertTrue(work.getStatus().getInfo().endsWith("Žiaden doklad pre export"));
    } finally {
      // The finally block closes the connection and stops the server even when an assertion fails.
      c.close();
      server.stop(0);
    }
  }
}
