/*
 * Holds one traffic-violation record as plain mutable fields with getters and setters;
 * UtilHackCar.utilProRes creates one per table row and fills every field from the page text.
 */
package com.ralsarex.liov.pojo.harkcar;

/**
 * 违章信息
 */
public class HackCarPojo {
	
	private String id;					//序号
	private String lawlessTime;			//违章时间
	private String lawlessAddr;			//违章地点
	private String lawlessActs;			//违章行为
	/**
	 * Boxed, so it stays null until set; the parser stores the fine as a whole number parsed from
	 * the page.
	 */
	private Long lawlessMoney;			//违章罚款
	/**
	 * The parser stores "0" when the page shows 未处理 (unhandled) and "1" for any other text.
	 */
	private String  status;				//处理结果
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLawlessTime() {
		return lawlessTime;
	}
	public void setLawlessTime(String lawlessTime) {
		this.lawlessTime = lawlessTime;
	}
	public String getLawlessAddr() {
		return lawlessAddr;
	}
	public void setLawlessAddr(String lawlessAddr) {
		this.lawlessAddr = lawlessAddr;
	}
	public String getLawlessActs() {
		return lawlessActs;
	}
	public void setLawlessActs(String lawlessActs) {
		this.lawlessActs = lawlessActs;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Long getLawlessMoney() {
		return lawlessMoney;
	}
	public void setLawlessMoney(Long lawlessMoney) {
		this.lawlessMoney = lawlessMoney;
	}
}
