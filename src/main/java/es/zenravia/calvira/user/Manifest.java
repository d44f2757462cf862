/*
 * Holds the app's custom MAPS_RECEIVE permission name as a nested string constant.
 */
package es.zenravia.calvira.user;

public final class Manifest
{
	public final static class permission
	{
		public final static String MAPS_RECEIVE = "es.zenravia.calvira.user.permission.MAPS_RECEIVE";
	}
}
