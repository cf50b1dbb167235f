/*
 * Stand-in for the Play Store billing helper (this package; no registry serves it): the result of a
 * billing call, 0 for success.
 */
package com.obsavik.billing_util;

public class IabResult
{
	int m_nResponse;
	String m_szMessage;

	public IabResult(int nResponse, String szMessage)
	{
		m_nResponse = nResponse;
		m_szMessage = szMessage;
	}

	public boolean isSuccess()
	{
		return 0 == m_nResponse;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return m_szMessage;
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_szMessage + " (response " + m_nResponse + ")";
	}
}
