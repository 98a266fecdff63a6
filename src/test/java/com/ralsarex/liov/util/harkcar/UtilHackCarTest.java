package com.ralsarex.liov.util.harkcar;

import static org.junit.Assert.assertEquals;

import com.ralsarex.liov.pojo.harkcar.HackCarPojo;

import java.util.List;

import org.junit.Test;

public class UtilHackCarTest {
	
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
		HackCarPojo last = list.get(0);
		assertEquals("2", last.getId());
		assertEquals("201203101705", last.getLawlessTime());
		assertEquals("北京东路", last.getLawlessAddr());
		assertEquals("违法停车", last.getLawlessActs());
		assertEquals(Long.valueOf(50), last.getLawlessMoney());
		assertEquals("1", last.getStatus());
		HackCarPojo first = list.get(1);
		assertEquals("1", first.getId());
		assertEquals("201205010830", first.getLawlessTime());
		assertEquals("中山路", first.getLawlessAddr());
		assertEquals("闯红灯", first.getLawlessActs());
		assertEquals(Long.valueOf(200), first.getLawlessMoney());
		assertEquals("0", first.getStatus());
	}
}
