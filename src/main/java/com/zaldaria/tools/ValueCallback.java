/*
 * Receives a string value from the web view and ignores it.
 */
package com.zaldaria.tools;

public class ValueCallback<T> implements android.webkit.ValueCallback<String>
{
	@Override
	public void onReceiveValue(String value)
	{
	}
}
