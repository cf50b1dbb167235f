/* Stand-in for the splash ad SDK: the ad sizes that the app asks for. */
package com.obdabex.sdk;

public enum AdSize
{
	Initial
}
