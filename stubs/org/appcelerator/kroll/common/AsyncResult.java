// Stand-in for the Titanium host: the argument and the awaited result of a message sent to the main thread.
package org.appcelerator.kroll.common;

import java.util.concurrent.CountDownLatch;

public class AsyncResult
{
	private final Object arg;
	private final CountDownLatch done = new CountDownLatch(1);
	private Object result;

	public AsyncResult(Object arg)
	{
		this.arg = arg;
	}

	public Object getArg()
	{
		return arg;
	}

	public void setResult(Object result)
	{
		this.result = result;
		done.countDown();
	}

	public Object getResult()
	{
		try {
			done.await();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result;
	}
}
