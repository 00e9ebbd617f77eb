/*
 * Base screen holding the province / city / district data of the address wheels: initProvinceDatas
 * reads assets/province_data.txt (one line per district: province city district zip) into the
 * arrays and maps, and sets the current names to the first province, city and district.
 */
package com.selvivia;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends Activity {

	/** 所有省 **/
	protected String[] mProvinceDatas;
	/** key - 省 value - 市 **/
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** key - 市 values - 区 **/
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	/** key - 区 values - 邮编 **/
	protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();

	/** 当前省的名称 **/
	protected String mCurrentProviceName;
	/** 当前市的名称 **/
	protected String mCurrentCityName;
	/** 当前区的名称 **/
	protected String mCurrentDistrictName;
	/** 当前区的邮政编码 **/
	protected String mCurrentZipCode;

	/**
	 * 解析省市区数据 (assets/province_data.txt)
	 */
	protected void initProvinceDatas() {
		Map<String, List<String>> cities = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> districts = new LinkedHashMap<String, List<String>>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getAssets().open("province_data.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] s = line.trim().split("\\s+");
				if (!cities.containsKey(s[0])) {
					cities.put(s[0], new ArrayList<String>());
				}
				if (!cities.get(s[0]).contains(s[1])) {
					cities.get(s[0]).add(s[1]);
					districts.put(s[1], new ArrayList<String>());
				}
				districts.get(s[1]).add(s[2]);
				mZipcodeDatasMap.put(s[2], s[3]);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mProvinceDatas = cities.keySet().toArray(new String[0]);
		for (String p : mProvinceDatas) {
			mCitisDatasMap.put(p, cities.get(p).toArray(new String[0]));
		}
		for (String c : districts.keySet()) {
			mDistrictDatasMap.put(c, districts.get(c).toArray(new String[0]));
		}
		// 默认第一个省、市、区
		mCurrentProviceName = mProvinceDatas[0];
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[0];
		mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
		mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
	}
}
