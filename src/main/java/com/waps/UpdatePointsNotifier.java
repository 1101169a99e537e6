/*
 * Callbacks for a points result: the currency name and balance, or an error message.
 */
package com.waps;

public interface UpdatePointsNotifier{
	public void getUpdatePoints(String currencyName, int points);
	public void getUpdatePointsFailed(String error);
}
