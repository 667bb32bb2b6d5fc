package io.fenvatix.stapel2d.util;

import com.badlogic.gdx.utils.TimeUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class can be used to execute a given task in another thread.
 * Only one instance of the task can be executed at the same time.
 * 
 * Note: The dispose method must be called when the application has finished to prevent resource leaks.
 *
 */
public class CyclicWorker {
	
	/**
	 * A single cached pool is shared by all workers. It is created lazily and again after dispose.
	 */
	private static ExecutorService executor;

	private String name;
	private Runnable task;
	private boolean allowSkipping;

	private boolean done;
	
	public CyclicWorker(Runnable task){
		this(task, true);
	}
	
	public CyclicWorker(Runnable task, boolean allowSkipping){
		this(allowSkipping);
		setTask(task);
	}
	public CyclicWorker() {
		this(true);
	}
	
	public CyclicWorker(boolean allowSkipping){
		this.allowSkipping = allowSkipping;
		if(executor == null)
			executor = Executors.newCachedThreadPool();
	}
	
	public boolean skippingAllowed(){
		return allowSkipping;
	}
	
	public void setTask(Runnable task){
		// Throws NullPointerException on a null task.
		name = task.getClass().getName();
		// The wrapper sets done and wakes waiters once the task has returned, so join can block on
		// this monitor.
		this.task = new Runnable() {
			@Override
			public void run() {
				task.run();
				synchronized (CyclicWorker.this) {
					done = true;
					CyclicWorker.this.notifyAll();
				}
			}
		};
		// A new task counts as idle, so the next start launches it.
		this.done = true;
	}
	
	/**
	 * With skipping allowed, a start while the task is running is dropped. Otherwise it waits for
	 * the running task and then launches again.
	 */
	public synchronized void start() {
		if(!allowSkipping){
			long ms = TimeUtils.millis();
			join();
			ms = TimeUtils.millis() - ms;
		}
		if(executor == null)
			executor = Executors.newCachedThreadPool();
	    if(done){
	    	done = false;
	        executor.execute(task);
	    }
	}
	
	/**
	 * Blocks the current thread until the task has returned
	 */
	public synchronized void join() {
		try {
			while (!done) {
				// join is synchronized, so wait releases the monitor and lets the finishing task
				// set done.
				wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the shared pool for every worker. A later start recreates it.
	 */
	public static synchronized void dispose(){
		if(executor != null){
			executor.shutdown();
			executor = null;
		}
	}
}
