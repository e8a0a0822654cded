/*
 * Holds a password string and checks it against a strength rule: at least one character that is
 * not an ASCII letter or digit, at least one upper-case letter and at least one digit.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Password {
	
	private String pswdText = null;
	private FCSLogger logger = null;
	
	public Password() {
		logger = FCSLogger.getInstance();
	}

	public void setPswd(String text) {
		this.pswdText = text;
	}
	
	public String getPswd() {
		return this.pswdText;
	}
	
	/**
	 * "Abc1!" passes, while "Abc12" fails because it has no special character. A null password
	 * throws inside the try; the exception is logged and the method returns false.
	 */
	public boolean validate() {
		
		boolean valid = false;
		boolean containsSpecialCharac = false;
		boolean isUpperCase = false;
		boolean isDigit = false;
		try {
			Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
			Matcher match = pattern.matcher(pswdText);			
			while (match.find()) {
			  containsSpecialCharac = true;
			} 			
			if (containsSpecialCharac) {
				char[] charArray = pswdText.toCharArray();
				for(char c:charArray){
					if(Character.isUpperCase(c))
						isUpperCase=true;
					if(Character.isDigit(c))
						isDigit = true;
				}
				if (isUpperCase && isDigit)
					valid = true;
			}
		} catch(Exception e) {
			logger.exception(null, e);
		}
		return valid;
	}
}
