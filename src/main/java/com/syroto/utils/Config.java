/*
 * Wraps one private SharedPreferences file: single string values are read with "" as the fallback,
 * and a whole map of strings is written in one committed batch.
 */
package com.syroto.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 
 * ClassName:Config
 * Function: 值存储类
 */
public class Config {
	SharedPreferences sharedPrefrences = null;
	public Config(Context context){
		sharedPrefrences = context.getSharedPreferences("syroto_ott_config", context.MODE_PRIVATE);
	}
	
	/**
	 * 取值
	 * @param key
	 * @return 键值
	 */
	public String getValue(String key){
		if(sharedPrefrences == null){
			return "";
		}else{
			return sharedPrefrences.getString(key, "");
		}
	}
	
	/**
	 * 保存值
	 * @param saveItems
	 * @return 结果提示
	 */
	public boolean setValues(Map <String, String> saveItems){
		boolean result = false;
		if(sharedPrefrences == null){
			
		}else{
			try{
				SharedPreferences.Editor savePrefEditor = sharedPrefrences.edit();
				for(String keyItem :saveItems.keySet()){
					savePrefEditor.putString(keyItem, saveItems.get(keyItem));
				}
				savePrefEditor.commit();
				result = true;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
}
