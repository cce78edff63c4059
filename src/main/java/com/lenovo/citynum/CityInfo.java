/*
 * Holds a city's Chinese and English names with a numeric code and a start position.
 */
package com.lenovo.citynum;

public class CityInfo {
	
	private int city_code;
	private int start_pos;
	
	public String city_cn;
	public String city_en;
	
	public void SetNum(short code,int start_p,int stop_p){
		city_code=code;
		start_pos=start_p;
	}

	/**
	 * Matches an exact code or a code ten times larger, so 21 matches a stored 210.
	 */
	public boolean CompareCode(short code){
		if(code==city_code||code*10==city_code)
			return true;
		else 
			return false;
	}
	public int GetCityPos(){
		return start_pos;
	}

}
