package com.calvodex.ads.fw.anomalydetection.dumper;

import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This is threadpool singleton class. Tasks are submitted here to execute in multithread environment.
 */
public class ThreadPool 
{
	private static ThreadPool threadPool = null;
	
	private final ExecutorService executorService;

	private ThreadPool(int threadCount) 
	{
		executorService = Executors.newFixedThreadPool(threadCount);
	}

	/**
	 * The pool is created lazily on the first call. Synchronization makes concurrent first calls
	 * share one pool.
	 */
	public synchronized static ThreadPool getInstance() 
	{
		if(threadPool == null) 
		{
			// The thread count is fixed at 10, and tasks beyond that wait in the executor's queue.
			int threadCount = 10;  
			threadPool = new ThreadPool(threadCount);
		}
		return threadPool;
	}

	public synchronized void runTask(Runnable task) 
	{
		try
		{
			((ThreadPoolExecutor)executorService).setRejectedExecutionHandler((r, executor) -> {
				try
				{
					// A pool that is shut down runs nothing more, so the task is refused.
					if(executor.isShutdown())
					{
						throw new RejectedExecutionException("ThreadPool is shut down");
					}
					executor.getQueue().put(r);
				}
				catch (InterruptedException e) 
				{
					LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				}
			});
			executorService.execute(task);
		}
		catch(Exception ex)
		{
			LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
	}
	
	public synchronized int getQueueSize()
	{
		return ((ThreadPoolExecutor)executorService).getQueue().size();
	}

	/**
	 * Queued tasks still finish, but no new ones are accepted: runTask logs them as refused.
	 * getInstance keeps returning this same pool afterwards.
	 */
	public void shutDown() 
	{
		executorService.shutdown();
	}
}
