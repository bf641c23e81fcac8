/*
 * Sends one text message on a background thread. sendMessage resets both flags, and callers poll
 * isOver, then isSuccessful. No sent or delivery intents are passed, so success only means
 * sendTextMessage returned without throwing.
 */
package com.fenroto.client;

import android.telephony.SmsManager;

public class SMS 
{
	private boolean isSuccessful;
	private SmsManager smsManager;
	private boolean isOver;
	private String number;
	private String content;
	
	public SMS()
	{
		smsManager=SmsManager.getDefault();
	}
	
	
	public void sendMessage(String content,String number)
	{
		this.content=content;
		this.number=number;
		isSuccessful=false;
		isOver=false;
		new Thread()
		{
			public void run() 
			{
				try
				{
	        		smsManager.sendTextMessage(SMS.this.number, null, SMS.this.content, null, null);
	        		isSuccessful=true;		        		
				}
				catch(Exception e)
				{
					isSuccessful=false;
				}
				isOver=true;
			}
		}.start();
	}
	
	public boolean isSuccessful()
	{
		return isSuccessful;
	}
	
	public boolean isOver()
	{
		return isOver;
	}
}
