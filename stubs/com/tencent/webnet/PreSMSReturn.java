package com.tencent.webnet;

/**
 * Stand-in for the Tencent web/billing SDK's answer to a billing point query, which can't be had
 * here.
 */
public class PreSMSReturn {
	public boolean m_bSuccess;
	public String m_contents;
}
