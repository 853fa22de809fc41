package runtime;

import java.util.ArrayDeque;

/**
 * The ThreadPool maintains a stack of reusable Threads to
 * limit unnecessary creation of new Threads in certain situations.
 */
public class ThreadPool {

	private int maxSize;
	private boolean useQueue = true;
	private int curThreads = 0;
	private static ThreadPool pool;
	private final ArrayDeque<ReusableThread> freeList;
	private final ArrayDeque<Runnable> workQueue;
	private static final int DEFAULT_THREAD_AMOUNT = 6;
	
	
	/**
	 * Create a new Thread Pool with maximum amount <code>maxSize</code>. 
	 * If <code>maxSize</code> is zero or less, its negation is used as the maximum and,
	 * after all the threads have been allocated, the new task will be executed on the
	 * current thread instead of being queued.
	 * @param maxSize	Maximum amount of threads to be created.
	 */
	public ThreadPool(int maxSize) {
		// A zero or negative size selects run-on-caller mode; 0 gives no threads, so every task
		// runs inline.
		if (maxSize < 1) {
			maxSize = -maxSize;
			useQueue = false;
		}
		this.maxSize = maxSize;
		freeList = new ArrayDeque<ReusableThread>(maxSize);
		workQueue = new ArrayDeque<Runnable>();
	}
	
	public void execute(Runnable r) {
		ReusableThread thread;
		// A worker checks the queue and retires under the pool's lock too, so none retires between
		// finding no thread and queueing r.
		synchronized (this) {
			thread = getThread();
			if (thread == null && useQueue) {
				// Add r to queue
				addWork(r);
				return;
			}
		}
		if (thread == null) {
			// Runs on the caller's thread, so execute blocks until r returns.
			r.run();
		} else {
			thread.execute(r);
		}
	}
	
	
	/**
	 * This locks the pool and attempts to allocate a ReusableThread to the requester. If no 
	 * Threads are available but one can be created, a new ReusableThread is created and
	 * curThreads is incremented.
	 * @return ReusableThread if available, null if none.
	 */
	private synchronized ReusableThread getThread() {
		ReusableThread t = freeList.pollFirst();
		if (t != null) {
			return t;
		} else if (curThreads < maxSize) {
			t = new ReusableThread(this);
			curThreads++;
			return t;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the ReusableThread to the free list.
	 * @param thread Thread that has no more work
	 */
	private synchronized void retireThread(ReusableThread thread) {
		// Added at the front, so the most recently idle thread is reused first.
		freeList.offerFirst(thread);
	}
	
	/**
	 * Attempt to get a unit of work from the queue. If the queue is empty, null is returned.
	 * @return Unit of work if existent, null if none.
	 */
	public Runnable getWork() {
		synchronized (workQueue) {
			return workQueue.pollFirst();
		}
	}
	
	/**
	 * Add a unit of work to the queue.
	 * @param worker Unit of work to be added.
	 */
	private void addWork(Runnable worker) {
		synchronized (workQueue) {
			// Work is added at the front and polled from the front, so queued tasks run newest
			// first.
			workQueue.offerFirst(worker);
		}
	}
	
	/**
	 * Get the one and only ThreadPool created.
	 * @return The one and only ThreadPool created
	 */
	public static ThreadPool getThreadPool() {
		// Unsynchronized check; two threads calling it at first use may each create a pool.
		if (pool == null) {
			init(DEFAULT_THREAD_AMOUNT);
		}
		return pool;
	}

	/**
	 * Initializes the one and only ThreadPool to be used throughout the duration
	 * of the program.<br>
	 * The ThreadPool is static therefore only one thread pool can and will be instantiated and created.
	 * If init is called a second time, everything will be kept the same and nothing will happen.
	 * @param amount Maximum size of ThreadPool.
	 */
	public static void init(int amount) {
		if (pool == null) {
			pool = new ThreadPool(amount);
		}
	}
	
	/**
	 * Thread that returns itself to the pool when it runs out of work,
	 * so it can be reused for later tasks.
	 */
	private class ReusableThread extends Thread {
		
		Runnable worker;
		ThreadPool pool;
		private boolean isRunning = false;
		
		public ReusableThread(ThreadPool threadPool) {
			// Daemon threads do not keep the JVM alive once the main thread ends.
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
			pool = threadPool;
		}
		
		public synchronized void execute(Runnable r) {
			worker = r;
			// isRunning is set by the thread itself; execute before run starts calls start() again
			// and throws IllegalThreadStateException.
			if (isRunning) {
				notify();
			} else {
				start();
			}
			
		}
		
		public void run() {
			isRunning = true;
			while (true) {
				if (worker != null) {
					worker.run();
				}
				// Always check pool for work; the last check and retiring are one step under the
				// pool's lock, which execute holds from getThread to addWork.
				synchronized (pool) {
					worker = pool.getWork();
					if (worker == null) {
						// Retiring before wait lets getThread hand this thread out; execute hands over
						// the worker under this thread's lock, so it waits only while it has none.
						pool.retireThread(this);
					}
				}
				if (worker != null) {
					continue;
				}
				try {
					synchronized (this) {
						while (worker == null) {
							wait();
						}
					}
				} catch (InterruptedException ex) {
					// Ignore and retry check
				}
			}
		}
	}
}
