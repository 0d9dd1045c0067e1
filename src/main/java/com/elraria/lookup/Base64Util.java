/*
 * Decodes a string in which every three characters encode one 16-bit char, each character mapping
 * to a 6-bit value through location. Input whose length is not a multiple of three, or that holds
 * any character outside the 64-symbol set, throws an Exception.
 */
package com.elraria.lookup;

public class Base64Util
{
	private static final String  Base64Code="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	
	public static String FromMyBase64String(String instr) throws Exception
	{
		if(instr.length()%3!=0)
		{
			throw new Exception("not elraria base64 format");
		}
		
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<instr.length();i+=3)
		{
			int first=location(instr.charAt(i));
			int second=location(instr.charAt(i+1));
			int third=location(instr.charAt(i+2));
			if(first<0 || second<0 || third<0)
			{
				throw new Exception("not elraria base64 format");
			}
			
			// First gives bits 0-5, second bits 6-11 and third bits 12-17, and the cast keeps the
			// low 16 bits; for example "BAA" gives 1|0|0, which is char 1.
			sb.append((char)((second<<6)|first|(third<<12)));
		}
		
		return sb.toString();
	}
	

	 /**
	  * Maps A-Z to 0-25, a-z to 26-51, 0-9 to 52-61, '+' to 62, '/' to 63 and anything else to -1.
	  */
	 private static int location(char ch)
	    {
	        if (ch >= 'A' && ch <= 'Z')
	            return ch - 'A';
	        else if (ch >= 'a' && ch <= 'z')
	            return ch - 'a' + 26;
	        else if (ch >= '0' && ch <= '9')
	            return ch - '0' + 52;

	        switch (ch)
	        {
	            case '+':
	                return 62;
	            case '/':
	                return 63;
	            default:
	                return -1;
	        }
		}
}
