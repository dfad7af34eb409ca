/*
 * Holds one public array of fifteen charset names, from the CJK encodings to the UTF family.
 */
package com.melsavio.texteditor.util;

public class EncodingList {
    public static final String[] list = { 
	    	"Big5", 
	    	"EUC-JP", 
	    	"EUC-KR", 
	    	"GB18030", 
	    	"GBK", 
	    	"HZ-GB-2312", 
	    	"ISO-2022-JP", 
	    	"ISO-2022-KR", 
	    	"US-ASCII", 
	    	"UTF-16", 
	    	"UTF-16LE", 
	    	"UTF-16BE", 
	    	"UTF-32", 
	    	"UTF-7", 
	    	"UTF-8"
	};
}
