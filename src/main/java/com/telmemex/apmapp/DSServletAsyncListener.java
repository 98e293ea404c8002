/*
 * Links a servlet async request to its tracing Transaction. The constructor registers itself on
 * the transaction, onRootTracerFinished creates the async tracer, onComplete finishes that tracer
 * and onError copies the event's throwable onto the transaction. Tracing finishes on completion
 * only if onRootTracerFinished ran first, because the tracer starts out null.
 */
package com.telmemex.apmapp;

import java.com.chronon.apm.instrument.ip.points.servlet.ServletAsyncIP;
import java.com.chronon.apm.txn.IAsyncTracerHolder;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

public class DSServletAsyncListener implements AsyncListener, IAsyncTracerHolder
{
	private final Transaction transaction;
	/**
	 * Volatile so that a tracer written by onRootTracerFinished is seen by whichever thread later
	 * calls onComplete or getTracer.
	 */
	public volatile ServletAsyncIP.ServletAsyncTracer tracer;
	
	public DSServletAsyncListener(Transaction transaction)
	{
		this.transaction = transaction;
		
		transaction.servletAsyncListener = this;
	}
	
	@Override
	public MethodTracer getTracer() {
		return tracer;
	}
	
	@Override
	public void onRootTracerFinished()
	{
		tracer = new ServletAsyncIP.ServletAsyncTracer(transaction, 
				"HttpServlet:async:()V",
				"SAsync/all");		
	}
	
	@Override
	public void onComplete(AsyncEvent event) throws IOException {
		if (tracer!=null)
		{
			tracer.finishTracing();
		}
	}

	@Override
	public void onError(AsyncEvent event) throws IOException {
		Throwable t = event.getThrowable();
		if (t!=null)
		{
			transaction.setThrowable(t);
		}
	}

	@Override
	public void onTimeout(AsyncEvent event) throws IOException {
		
	}

	@Override
	public void onStartAsync(AsyncEvent event) throws IOException {
		
	}
	
}
