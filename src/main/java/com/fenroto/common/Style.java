/*
 * Parses and prints inline markup tags that switch text colours or insert an icon: '/c' ends a
 * colour run, 'c=font,back,type' sets hex colours and a font type, and 'i=n' names an icon.
 * createStyle turns a tag body, without its angle brackets, into a Style or null, while getText
 * and toString rebuild tag text from one. Defaults live in static fields copied in by the
 * constructors, so setDefault affects only Styles created afterwards.
 */
package com.fenroto.common;

public class Style {
	private static final String ERROR_SYNTAX="syntax error: ";
	public static final char STYLE_BEGIN_CHAR='<';
	public static final char STYLE_END_CHAR='>';
	/**
	 * Type values double as indices into STYLE_FLAGS, which getFlagID relies on.
	 */
	public static final byte TYPE_END=0;
	public static final byte TYPE_COLOR=1;
	public static final byte TYPE_ICON=2;
	public static final char[] STYLE_FLAGS={'/','c','i'};
	public byte type;
	public int fontColor;
	public int backColor;
	public byte fontType;
	public int iconID;
	public static int DefaultFontColor=0xffffff;
	public static int DefaultBackColor=0x0;
	public static byte DefaultFontType=1;
	public Style(){
		type=TYPE_COLOR;
		fontColor=DefaultFontColor;
		backColor=DefaultBackColor;
		fontType=DefaultFontType;
	}
	public Style(int fc,int bc,byte fnType){
		type=TYPE_COLOR;
		fontColor=fc;
		backColor=bc;
		fontType=fnType;
	}
	public Style(int icID){
		type=TYPE_ICON;
		iconID=icID;
	}
	public static void setDefault(int fontColor,int backColor,byte fontType){
		DefaultFontColor=fontColor;
		DefaultBackColor=backColor;
		DefaultFontType=fontType;
	}
	public static Style createStyle(String source){
		Style style;
		try{
		style=new Style();
		// The text is lowercased first, so flags and hex digits match regardless of case; any
		// exception below, including a bad number, is printed and yields null.
		String s=source.toLowerCase();
		char fistChar=s.charAt(0);
		//end style
		if(fistChar==STYLE_FLAGS[TYPE_END]){
			style.type=TYPE_END;
			if(s.length()!=2){ //</c>
				throw new Exception(ERROR_SYNTAX+s);
			}
			if(s.charAt(1)!=STYLE_FLAGS[TYPE_COLOR]){
				throw new Exception(ERROR_SYNTAX+s);
			}
		} //normal text style 
		else if(fistChar==STYLE_FLAGS[TYPE_COLOR]){
			style.type=TYPE_COLOR;
			int index=s.indexOf('=');
			//不具备 =
			if(index<0){
				throw new Exception(ERROR_SYNTAX+"without '='");
			}
			//<c=ffffff,ff00ff,0>
			String[] cStrs=Tool.getStringArray(s.substring(index+1), ',');
			if(cStrs==null){
				throw new Exception(ERROR_SYNTAX+s);
			}
			if((cStrs.length==0)||(cStrs.length>3)){
				throw new Exception(ERROR_SYNTAX+s);
			}
			// A blank field keeps its default, e.g. 'c=ff0000' sets only the font colour and
			// leaves the back colour and type at the defaults.
			if(cStrs[0].trim().length()>0){
				style.fontColor=Integer.parseInt(cStrs[0], 16);
			}
			if((cStrs.length>1)&&(cStrs[1].trim().length()>0)){
				style.backColor=Integer.parseInt(cStrs[1], 16);
			}
			if((cStrs.length>2)&&(cStrs[2].trim().length()>0)){
				style.fontType=Byte.parseByte(cStrs[2]);
			}
		} //icon style
		else if(fistChar==STYLE_FLAGS[TYPE_ICON]){
			style.type=TYPE_ICON;
			//<i=0>
			int index=s.indexOf('=');
			if(index<0){
				throw new Exception(ERROR_SYNTAX+"without '='");
			}
			String cStr=s.substring(index+1);
			if(cStr.trim().length()>0){
				style.iconID=Integer.parseInt(cStr);
			}
		} //not style but normal text
		else {
			// A first character that is no flag means the text is not a tag, which is reported as
			// null just like a syntax error.
			style=null;
		}
	}catch(Exception e){
		e.printStackTrace();
		style=null;
	}
		return style;
	}
	
	public static boolean isFlag(char ch){
		for(int i=0;i<STYLE_FLAGS.length;i++){
			if(ch==STYLE_FLAGS[i]){
				return true;
			}
		}
		return false;
	}
	public static int getFlagID(char ch){
		for(int i=0;i<STYLE_FLAGS.length;i++){
			if(ch==STYLE_FLAGS[i]){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Colour styles wrap the text and close with '</c>', e.g. '<c=ffffff,0,1>hi</c>' for white on
	 * black type 1; icon styles emit only '<i=n>' and drop the text.
	 */
	public static String getText(Style style,String text){
		StringBuffer strB=new StringBuffer();
		strB.append(STYLE_BEGIN_CHAR);
		strB.append(STYLE_FLAGS[style.type]);
		strB.append('=');
		if(style.type==TYPE_COLOR){
			strB.append(Integer.toHexString(style.fontColor));
			strB.append(',');
			strB.append(Integer.toHexString(style.backColor));
			strB.append(',');
			strB.append(style.fontType);
		}
		else if(style.type==TYPE_ICON){
			strB.append(style.iconID);
		}
		strB.append(STYLE_END_CHAR);
		if(style.type==TYPE_COLOR){
			strB.append(text);
			strB.append(STYLE_BEGIN_CHAR);
			strB.append(STYLE_FLAGS[TYPE_END]);
			strB.append(STYLE_FLAGS[TYPE_COLOR]);
			strB.append(STYLE_END_CHAR);
		}
		return strB.toString();
	}
	
	@Override
	public String toString(){
		StringBuffer strB=new StringBuffer();
		strB.append(STYLE_BEGIN_CHAR);
		strB.append(STYLE_FLAGS[type]);
		// An end style prints as '</c>', whose body createStyle accepts.
		if(type==TYPE_END){
			strB.append(STYLE_FLAGS[TYPE_COLOR]);
		}
		else if(type==TYPE_COLOR){
			strB.append('=');
			strB.append(Integer.toHexString(fontColor));
			strB.append(',');
			strB.append(Integer.toHexString(backColor));
			strB.append(',');
			strB.append(fontType);
		}
		else if(type==TYPE_ICON){
			strB.append('=');
			strB.append(iconID);
		}
		strB.append(STYLE_END_CHAR);
		return strB.toString();
	}
}
