/*
 * Exercises UtilHackCar against the local QueryPage server; the class-level setup starts that
 * server on a free port and publishes its URL through the hackcar.url property, while the last
 * test feeds utilProRes a hand-built table instead. The server handle is shared static state, so
 * the test that stops it must restart it on the same port, because the URL is already fixed.
 * Results are expected oldest first, with times reduced to digits and statuses turned into codes.
 */
package com.ralsarex.liov.util.harkcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsarex.liov.pojo.harkcar.HackCarPojo;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import querypage.QueryPage;

public class UtilHackCarTest {
	
	private static HttpServer server;
	
	// UtilHackCar reads hackcar.url when it is first loaded, so this runs before any test touches it
	@BeforeClass
	public static void startQueryPage() throws Exception {
		// Port 0 lets the operating system pick a free port, and the property is built from the
		// port actually bound.
		server = QueryPage.start(0);
		System.setProperty("hackcar.url", "http://localhost:" + server.getAddress().getPort() + "/wzcx/");
	}
	
	@AfterClass
	public static void stopQueryPage() {
		server.stop(0);
	}
	
	private static void assertRow(HackCarPojo pojo, String id, String time, String addr, String acts, long money, String status) {
		assertEquals(id, pojo.getId());
		assertEquals(time, pojo.getLawlessTime());
		assertEquals(addr, pojo.getLawlessAddr());
		assertEquals(acts, pojo.getLawlessActs());
		assertEquals(Long.valueOf(money), pojo.getLawlessMoney());
		assertEquals(status, pojo.getStatus());
	}
	
	@Test
	public void getHackCarReturnsViolationsInRangeOldestFirst() {
		List<HackCarPojo> list = UtilHackCar.getHackCar("02", "苏A12345", "2012-03-10", "2012-05-01", "4567");
		assertEquals(2, list.size());
		assertRow(list.get(0), "2", "201203101705", "北京东路", "违法停车", 50, "1");
		assertRow(list.get(1), "1", "201205010830", "中山路", "闯红灯", 200, "0");
	}
	
	@Test
	public void getHackCarWithWrongEngineNumberIsEmpty() {
		assertTrue(UtilHackCar.getHackCar("02", "苏A12345", "2012-01-01", "2012-12-31", "9999").isEmpty());
	}
	
	@Test
	public void getHackCarIsNullWhenThePageIsDown() throws Exception {
		int port = server.getAddress().getPort();
		server.stop(0);
		try {
			assertNull(UtilHackCar.getHackCar("02", "苏A12345", "2012-01-01", "2012-12-31", "4567"));
		} finally {
			// The server is restarted on the same port inside finally, even when the assertion
			// fails, because JUnit does not fix the test order and later tests still use the URL
			// set at startup.
			server = QueryPage.start(port);
		}
	}
	
	@Test
	public void getHackCarFromManyThreadsKeepsEachResult() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<List<HackCarPojo>>> results = new ArrayList<Future<List<HackCarPojo>>>();
		// Even-numbered tasks query up to 2012-05-01 and expect two rows, and odd-numbered ones
		// query up to 2012-12-31 and expect three. Checking each future against its own index
		// catches results that are swapped or mixed between concurrent calls.
		for (int i = 0; i < 40; i++) {
			String enddate = i % 2 == 0 ? "2012-05-01" : "2012-12-31";
			results.add(pool.submit(() -> UtilHackCar.getHackCar("02", "苏A12345", "2012-01-01", enddate, "4567")));
		}
		pool.shutdown();
		for (int i = 0; i < results.size(); i++) {
			assertEquals(i % 2 == 0 ? 2 : 3, results.get(i).get(10, TimeUnit.SECONDS).size());
		}
	}
	
	private static String row(String id, String time, String addr, String acts, String money, String status) {
		return "<tr><td class=\"first_td bg1\">苏A12345</td><td class=\"bg2\">" + id + "</td><td class=\"bg1\">" + time
				+ "</td><td class=\"bg2\">" + addr + "</td><td class=\"bg1\">" + acts + "<font color=\"blue\">(罚款:" + money
				+ ")</font></td><td class=\"end_td bg2\"><font color=red>" + status + "</font></td></tr>";
	}
	
	@Test
	public void utilProResReadsRowsInReverseOrder() {
		String page = "<table>" + row("1", "2012-05-01 08:30", "中山路", "闯红灯", "200", "未处理")
				+ row("2", "2012-03-10 17:05", "北京东路", "违法停车", "50", "已处理") + "</table>";
		List<HackCarPojo> list = new UtilHackCar().utilProRes(page);
		assertEquals(2, list.size());
		// The page lists row 1 before row 2, yet row 2 comes out first. Its time 2012-03-10 17:05
		// becomes 201203101705 and 已处理 becomes status 1, while 未处理 gives 0.
		assertRow(list.get(0), "2", "201203101705", "北京东路", "违法停车", 50, "1");
		assertRow(list.get(1), "1", "201205010830", "中山路", "闯红灯", 200, "0");
	}
}
