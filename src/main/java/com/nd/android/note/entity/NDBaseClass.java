package com.nd.android.note.entity;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

//反射实现对象的填充
public class NDBaseClass {
		
	/**
	 *  游标不为空的情况下，按Field的名字填充一个这个对象
	 */	
	public boolean LoadFormCursor(Cursor cur){
		// This stays false when reflection throws, so the caller can tell that the object was only
		// partly filled.
		boolean breturn=false;		
		try {
			//得到类的所有public字段
			Field[] fields=this.getClass().getFields();
			
			int ilen=fields.length;
			
			for(int i=0;i<ilen;i++){
				Class<?> atype=fields[i].getType();
				
				//获取字段名
				String aname=fields[i].getName();
				//获取字段内容
				int columnindex= cur.getColumnIndex(aname);
				
				if(columnindex>=0){
					
					String avalue=cur.getString(columnindex);
					
					// Null or empty cells are skipped, so the field keeps its default, for example
					// "" or 0.
					if(avalue==null || avalue.equals("")){
						continue;
					}
					
					if(atype.equals(double.class)){
						fields[i].setDouble(this,cur.getDouble(columnindex));
					}
					else if(atype.equals(int.class)){
						fields[i].setInt(this,cur.getInt(columnindex));
					}
					else if(atype.equals(long.class)){
						fields[i].setLong(this,cur.getLong(columnindex));
					}
					else if(atype.equals(boolean.class)){
					    // Boolean columns accept "1"/"0" as stored by SQLite, as well as
					    // "true"/"false". Any other text becomes false.
					    if(avalue.equals("1") || avalue.equals("0")){
					    	fields[i].setBoolean(this, avalue.equals("1"));
					    }else{
					    	fields[i].setBoolean(this,Boolean.parseBoolean(avalue));
                        }
					}else{
						// Every other field type gets the raw string, so a non-String field such
						// as an enum, a File or a byte[] throws IllegalArgumentException and the
						// whole load returns false.
						fields[i].set(this,avalue);
					}					
				}
			}			
			breturn=true;
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}		
		
		return breturn;
	}
	
	/**
	 * 
	 * 复制到另外一个对象中去，字段必须相同类型、名称的
	 * @param obj
	 */
	public void CloneTo(NDBaseClass obj){	
		try {

			//得到类的所有public字段
			Field[] fields=this.getClass().getFields();
			
			Field[] desfields=obj.getClass().getFields();			
			int ilen=fields.length;			
			
			for(int i=0;i<ilen;i++){
				// This copies by index, not by name. It is correct only if both classes list their
				// public fields in the same order with matching types, and it assumes obj has at
				// least as many fields as this. Constants (e.g. NoteInfo.TOP) are not copied.
				if (Modifier.isStatic(fields[i].getModifiers()))
					continue;
				desfields[i].set(obj,fields[i].get(this));
			}
	
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}				
	}

}
