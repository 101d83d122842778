/*
 * Provides line-by-line text reading, whole-file writing, and helpers that format byte counts and
 * durations. An instance must be opened before readline returns lines and closed afterward.
 * ReadStrFromFile wraps that sequence for a whole file.
 */
package com.android.jtsysex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

public class TSysFileRead {
	private FileReader fileReader;
	private BufferedReader reader;
	private String path;
	public TSysFileRead(String file){
		path=file;
	}
	public boolean Open(){
		try{
			fileReader = new FileReader(path);
			reader =  new BufferedReader(fileReader,8192);
			return true;
		}catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns null at end of file, when Open was not called or failed, or on a read error.
	 */
	public String readline(){
		String data=null;
		try {
			if(reader!=null){
				data = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
	public String[] splits(String data){
		return data.split("\\s+");
	}
	/**
	 * The cast applies to kb before the multiplication, so the product is computed in long and
	 * large values do not overflow int.
	 */
	public long kbToB(int kb){
		return (long) kb*1024;
	}
	/**
	 * Divides by 1024 up to three times and appends the matching suffix. Example: 1536 gives 1.5,
	 * which prints as 1.50KB.
	 */
	public static String formatSize(long size) {
        String suffix = "";
        float fSize = 0;

        if (size >= 1024) {
                suffix = "KB";
                fSize = size / 1024f;
                if (fSize >= 1024) {
                        suffix = "MB";
                        fSize /= 1024;
                        if (fSize >= 1024) {
                                suffix = "GB";
                                fSize /= 1024;
                        }
                }
        }
        DecimalFormat formatter = new DecimalFormat("#0.00");
        formatter.setGroupingSize(3);
        StringBuilder resultBuffer = new StringBuilder(formatter.format(fSize));
        resultBuffer.append(suffix);
        return resultBuffer.toString();
	}
	public void Close(){
		try {
			if(fileReader!=null)
				fileReader.close();
			fileReader = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Input is in milliseconds. Minutes are not padded, so 5400000 gives 1:30 and 3660000 gives
	 * 1:1.
	 */
	public static String TimeToStr(long time){
		time = time/1000;
		int m=(int) ((time/60)%60);
		int h=(int) (time/3600);
		return h+":"+m;
	}
	/**
	 * Joins lines with newlines and adds no trailing newline. Returns an empty string when the
	 * file cannot be opened.
	 */
	public static String ReadStrFromFile(String fileName){
		String info="";
		try{
			TSysFileRead m_read = new TSysFileRead(fileName);
			if(m_read.Open()){
				String line;
				while((line=m_read.readline())!=null){
					if(info.length()>0)
						info+="\n";
					info+=line;
				}
				m_read.Close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return info;
	}
	/**
	 * Overwrites any existing file with the string's bytes in the platform default charset. The
	 * stream is closed by try-with-resources.
	 */
	public static boolean SaveToFile(String fileName,String data){
		File file = new File(fileName);
		boolean res = true;
		try (FileOutputStream outStream = new FileOutputStream(file)) {
	        byte[] buf = data.getBytes();   
	        outStream.write(buf);
	        res=true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			res=false;
		} catch (IOException e) {
			e.printStackTrace();
			res=false;
		}
		return res;
	}
}
