/*
 * Reads up to 253952 bytes from each of two fixed files with one read call each, prints both
 * counts, then reports the first index where the buffers differ.
 */
package net.sylaria.util;

import java.io.FileInputStream;

public class FileMatch {
	
	public static void main(String[] args) throws Exception {
		byte[] bt1 = new byte[253952];
		byte[] bt2 = new byte[253952];
		
		
		FileInputStream f1 = new FileInputStream("c:\\139_示例单位项目需求评定v2.0.doc");
		FileInputStream f2 = new FileInputStream("c:\\示例单位项目需求评定v2.0.doc");
		int len1 = f1.read(bt1);
		int len2 = f2.read(bt2);
		f1.close();
		f2.close();
		System.out.println(len1 + "," + len2);
		// Compares the whole buffer rather than len1 or len2 bytes, so unread tail bytes stay zero
		// and compare equal.
		for (int i=0; i<bt1.length; i++) {
		
				if (bt1[i] != bt2[i]) {
					System.out.println("error:" + i);
					break;
				}

		}
		System.out.println(bt2[253950]);
	}

}
