/*
 * Holds the Alert callback type, which receives an integer id.
 */
package com.mivenex.Utils;

/**
 * 回调接口
 */
public class Callback {
	public interface Alert {
		void execute(int id);
	}
}
