/*
 * Groups result, compare and knowledge strings, stored in that order by the constructor.
 */
package com.valrovan.damingecg.data;

public class Knowledge {
	
	public String result;
	public String compare;
	public String knowledge;
	
	public Knowledge(String res, String comp, String know) {
		result = res;
		compare = comp;
		knowledge = know;
	}
}
