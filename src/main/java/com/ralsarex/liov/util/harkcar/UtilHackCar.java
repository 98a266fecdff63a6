/*
 * Queries a violation lookup web form and turns the answer page into HackCarPojo records.
 * getHackCar drives the order: init builds a fresh client and request pair, sets browser-like
 * headers, loads the form page by GET and extracts the hidden __VIEWSTATE and __EVENTVALIDATION
 * values; httpPost sends those back with the query fields; utilProRes cuts the returned HTML into
 * records by scanning fixed table-cell markers. The client, both methods and both tokens are
 * instance state shared by these steps, so they must run in that order on one instance, which
 * getHackCar does under a class-wide lock.
 */
package com.ralsarex.liov.util.harkcar;

import com.ralsarex.liov.pojo.harkcar.HackCarPojo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class UtilHackCar {
	
	/**
	 * Read once when the class loads, so setting the hackcar.url property later has no effect.
	 */
	private static String STR_URL = System.getProperty("hackcar.url", "http://online.njcgs.com/wzcx/");
	
	private HttpClient httpClient ;
	private GetMethod getMethod;
	private PostMethod postMethod;
	
	/**
	 * Hidden form values from the last GET, posted back unchanged; null when the GET failed, empty
	 * when the marker was not found on the page.
	 */
	private String viewState;
	private String eventValidation;
	
	/**
	 * Created on first use and then reused by every getHackCar call.
	 */
	private static UtilHackCar _instance = null;  
	
	public static UtilHackCar getInstance() {
		if (_instance == null) {
			_instance = new UtilHackCar();
		}
		return _instance;
	}
	
	/**
	 * getHackCar replaces these objects in init before each query.
	 */
	public UtilHackCar() {
		httpClient = new HttpClient();
		getMethod = new GetMethod(STR_URL);
		postMethod = new PostMethod(STR_URL);
	}
	
	/**
	 * 违章数据提取
	 * @return null when the page or the query fails
	 */
	public static synchronized List<HackCarPojo> getHackCar(String chexing,String keywords,String begindate,String enddate,String fdjh) {
		// One shared instance is used, one query at a time, and init() resets its client and form
		// tokens on every query.
		UtilHackCar dao = UtilHackCar.getInstance();
		dao.init();
		// A null token means the form page could not be loaded, so no POST is sent; an empty token
		// still posts.
		String datas = dao.getViewState() == null ? null : dao.httpPost(chexing,keywords,begindate,enddate,fdjh);
		return datas == null ? null : dao.utilProRes(datas);
	}
	
	public String httpGet() {
		String resGet = null;
		// Recoverable I/O failures are retried with the library's default retry count before the
		// exception reaches the catch blocks.
		getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler());

		try {

			// Any non-200 status, or an exception, leaves the result null, which callers treat as
			// failure.
			int statusCode = httpClient.executeMethod(getMethod);
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + getMethod.getStatusLine());
			} else {
				byte[] responseBody = getMethod.getResponseBody();
				// Decoded in the charset that the answer's Content-Type names.
				resGet = new String(responseBody, getMethod.getResponseCharSet());
			}

		} catch (HttpException e) {
			System.out.println("Please check your provided http address!");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 释放连接
			getMethod.releaseConnection();
		}
		return resGet;
	}
	
	public String httpPost(String chexing,String keywords,String begindate,String enddate,String fdjh) {
		String resPost = null;
		// Sent as if the form had been submitted from the page itself.
		postMethod.setRequestHeader("Referer", STR_URL);
		//post parameter
		NameValuePair __VIEWSTATE = new NameValuePair("__VIEWSTATE",getViewState());
		NameValuePair __EVENTVALIDATION = new NameValuePair("__EVENTVALIDATION",getEventValidation());
		NameValuePair ctl00$MainContent$chexing = new NameValuePair("ctl00$MainContent$chexing",chexing);
		NameValuePair ctl00$MainContent$keywords = new NameValuePair("ctl00$MainContent$keywords",keywords);
		NameValuePair ctl00$MainContent$begindate = new NameValuePair("ctl00$MainContent$begindate",begindate);
		NameValuePair ctl00$MainContent$enddate = new NameValuePair("ctl00$MainContent$enddate",enddate);
		NameValuePair ctl00$MainContent$fdjh = new NameValuePair("ctl00$MainContent$fdjh",fdjh);
		// A browser sends a .x/.y pair when an image submit button is clicked; fixed coordinates
		// stand in for that click.
		NameValuePair ctl00$MainContent$ImageButton1$x = new NameValuePair("ctl00$MainContent$ImageButton1.x","17");
		NameValuePair ctl00$MainContent$ImageButton1$y = new NameValuePair("ctl00$MainContent$ImageButton1.y","8");
		NameValuePair [] data = {__VIEWSTATE,__EVENTVALIDATION,ctl00$MainContent$chexing,ctl00$MainContent$keywords,ctl00$MainContent$begindate,
				ctl00$MainContent$enddate,ctl00$MainContent$fdjh,ctl00$MainContent$ImageButton1$x,ctl00$MainContent$ImageButton1$y};
		postMethod.setRequestBody(data);
		try {

			int statusCode = httpClient.executeMethod(postMethod);
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + postMethod.getStatusLine());
			} else {
				byte[] responseBody = postMethod.getResponseBody();
				resPost = new String(responseBody, postMethod.getResponseCharSet());
			}

		} catch (HttpException e) {
			System.out.println("Please check your provided http address!");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			
			// 释放连接
			postMethod.releaseConnection();
		}
		return resPost;
	}
	
	/**
	 * A new HttpClient starts with empty state, so cookies from an earlier query are dropped; the
	 * GET and POST then share this client and any cookies the GET receives.
	 */
	private void init(){
		httpClient = new HttpClient();
		getMethod = new GetMethod(STR_URL);
		postMethod = new PostMethod(STR_URL);

		initHeader(getMethod);
		initHeader(postMethod);
		
		String home = httpGet();
		// Both are set to null when the page can't be loaded
		viewState = home == null ? null : fetchViewState(home);
		eventValidation = home == null ? null : fetchEventValidation(home);
	}

	private void initHeader(HttpMethod method){
		method.setRequestHeader("User-Agent",
		 "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; InfoPath.1; InfoPath.2; MALC)");		
		 method.setRequestHeader("Accept",
		 "image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/x-shockwave-flash, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*"); 
		 method.setRequestHeader("Accept-Language", "zh-CN,en-US;q=0.5");	
		method.setRequestHeader("Accept-Encoding", "identity");
		 method.setRequestHeader("Accept-Charset", "GBK,utf-8;q=0.7,*;q=0.7");
		// Set on both methods, so the GET carries a form content type too.
		method.setRequestHeader("Content-Type","application/x-www-form-urlencoded;charset=gb2312");
	}
	
	/**
	 * Finds the first mention of the name, then the next value=" after it, and returns the text up
	 * to the following quote; for name="__VIEWSTATE" value="abc" it returns abc.
	 */
	private String fetchViewState(String html) {
		int pos = html.indexOf("__VIEWSTATE");
		if (pos == -1)
			return ("");
		if (-1 != (pos = html.indexOf(" value=\"", pos)))
			pos += " value=\"".length();
		else
			return ("");
		return (html.substring(pos, html.indexOf('\"', pos)));
	}
	
	/**
	 * Same scan as fetchViewState, keyed on the validation field's name.
	 */
	private String fetchEventValidation(String html) {
		int pos = html.indexOf("__EVENTVALIDATION");
		if (pos == -1)
			return ("");
		if (-1 != (pos = html.indexOf(" value=\"", pos)))
			pos += " value=\"".length();
		else
			return ("");
		return (html.substring(pos, html.indexOf('\"', pos)));
	}
	
	/**
	 * 违章数据处理返回list
	 * @param res
	 * @return
	 * 
	 */
	public List<HackCarPojo> utilProRes(String res){
		List<HackCarPojo> resList = new ArrayList<HackCarPojo>();
		List<HackCarPojo> tmpList = new ArrayList<HackCarPojo>();
		int cBegin = 0;
		int cEnd = 0;
		HackCarPojo hackCarPojo = null;
		for(cBegin=res.indexOf("<td class=\"first_td bg1\">");cBegin!=-1;
			cBegin=res.indexOf("<td class=\"first_td bg1\">")){
			//序号
			hackCarPojo = new HackCarPojo();
			cBegin+="<td class=\"first_td bg1\">".length();
			cEnd=res.indexOf("</td>",cBegin);
			res = res.substring(cEnd);
			cBegin=res.indexOf("<td class=\"bg2\">");
			cBegin+="<td class=\"bg2\">".length();
			cEnd=res.indexOf("</td>",cBegin);
			hackCarPojo.setId(res.substring(cBegin, cEnd));
			res = res.substring(cEnd);
			//违章时间
			cBegin=res.indexOf("<td class=\"bg1\">");
			cBegin+="<td class=\"bg1\">".length();
			cEnd=res.indexOf("</td>",cBegin);
			// Colons, dashes and spaces are dropped, so a cell such as 1-2 3:4 is stored as 1234.
			hackCarPojo.setLawlessTime(res.substring(cBegin, cEnd).replaceAll(":","").replaceAll("-","").replaceAll(" ",""));
			res = res.substring(cEnd);
			//违章地点
			cBegin=res.indexOf("<td class=\"bg2\">");
			cBegin+="<td class=\"bg2\">".length();
			cEnd=res.indexOf("</td>",cBegin);
			hackCarPojo.setLawlessAddr(res.substring(cBegin, cEnd));
			res = res.substring(cEnd);
			//违章行为
			cBegin=res.indexOf("<td class=\"bg1\">");
			cBegin+="<td class=\"bg1\">".length();
			// The action text ends where the blue font starts, because the fine sits inside the
			// same cell.
			cEnd=res.indexOf("<font color=\"blue\">",cBegin);
			hackCarPojo.setLawlessActs(res.substring(cBegin, cEnd));
			res = res.substring(cEnd);
			//违章罚款
			cBegin=res.indexOf("<font color=\"blue\">");
			cBegin+="<font color=\"blue\">".length();
			cEnd=res.indexOf("</font></td>",cBegin);
			String moneyStr = res.substring(cBegin, cEnd);
			// The first four characters and the last one are dropped and the rest parsed as a
			// long; four prefix characters, then 200, then one suffix character give 200. Any
			// other character left in the middle throws NumberFormatException out of getHackCar.
			hackCarPojo.setLawlessMoney(Long.parseLong(moneyStr.substring(4, moneyStr.length()-1)));
			res = res.substring(cEnd);
			//处理结果
			cBegin=res.indexOf("<td class=\"end_td bg2\"><font color=red>");
			cBegin+="<td class=\"end_td bg2\"><font color=red>".length();
			cEnd=res.indexOf("</font></td>",cBegin);
			// Only an exact match with 未处理 gives "0"; any other text, including extra spaces,
			// gives "1".
			hackCarPojo.setStatus("未处理".equals(res.substring(cBegin, cEnd)) ? "0" : "1");
			tmpList.add(hackCarPojo);
			res = res.substring(cEnd);
		}
		if(tmpList != null){
			//list 倒序
			for(int k=tmpList.size()-1;k>=0;k--){
				resList.add(tmpList.get(k));
			}
			return resList;
		}
		return resList;
	}

	public String getViewState() {
		return viewState;
	}
	public String getEventValidation() {
		return eventValidation;
	}
}
