package runtime;

import java.util.concurrent.Semaphore;

public class Task extends Machine implements Runnable {

	/**
	 * Reference to the parent Task
	 */
	private final Task master;
	/**
	 * Semaphore shared with the parent task, released when this task completes
	 */
	private final Semaphore masterSemaphore;
	/**
	 * Container receiving the result values of the tasks
	 */
	private final Machine.ParallelContainer container;
	/**
	 * id of this object
	 */
	private int id;
	/**
	 * jump value for this thread
	 */
	private int jump;
	
	/**
	 * Constructor for main, only id 0.
	 * @param semaphore semaphore released when this task completes
	 */
	public Task(Semaphore semaphore) {
		// Main task uses id 0 and jump 0, so work(0) starts it from the program entry.
		id = 0;
		jump = 0;
		master = null;
		masterSemaphore = semaphore;
		
		// A container with one slot holds the main task's single result, pushed so stack slot 0
		// refers to it.
		container = new ParallelContainer(1);
		getStack().push(new Machine.Ref(container));
		sp++;
	} 
	
	/**
	 * Constructor used by threads.
	 * @param master Parent task
	 * @param id id of this instance.
	 * @param jump jump value for this thread
	 */
	public Task(Task master, int id, int jump) {
		// The child reads the parent's stack below the parent's sp but writes only to its own part
		// above it.
		super(new SharedStack(master.getStack()), master.sp,
				master.getFramePointer(), master.getGlobal());
		
		this.id = id;
		this.jump = jump;
		this.master = master;
		// Relies on the layout makemaster pushed: container at sp-3 and semaphore at sp-2 in the
		// parent's stack.
		masterSemaphore = ((Machine.HeapSemaphore) ((Machine.Ref) getStack().get(sp - 2)).v).getSemaphore();
		container = (ParallelContainer) ((Machine.Ref) getStack().get(sp - 3)).v;
		// The constructor starts the task, so the object is published to another thread before the
		// caller continues.
		ThreadPool.getThreadPool().execute(this);
	}
	
	public void run() {
		try {
			if (work(jump)) {
				// Pop value and save.
				savevalue();
				masterSemaphore.release();
				// The semaphore starts at 1-count, so tryAcquire succeeds only for the last child
				// to finish; that child pops the saved id, jump and semaphore in reverse push
				// order and resumes the master on its own thread.
				if (master != null && masterSemaphore.tryAcquire()) {
					master.id = ((Raw)master.stack.pop()).asInt();
					master.jump = ((Raw)master.stack.pop()).asInt();
					master.stack.pop(); // Pop off semaphore
					master.sp -= 3;
					master.run();
				}
			}
		} catch (RuntimeException e) {
			_pstack();
			throw e;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>Makes this instance of task the parent task.</p>
	 */
	@Override
	public void makemaster(int count, int jump) {
		_debug("makemaster " + count + " " + jump);
		// Pushes four entries whose positions the child constructor and run() depend on; changing
		// the order breaks both.
		stack.push(new Ref(new ParallelContainer(count)));
		// With count children, permits reach 1 only after all count releases, e.g. count 3 starts
		// at -2.
		stack.push(new Ref(new HeapSemaphore(-count+1)));
		stack.push(new Raw(jump));
		stack.push(new Raw(id));
		sp+=4;
	}

	@Override
	public void rewrite(int j) {
		super.rewrite(j);
	}

	/**
	 * Pop value off current stack and put into in container.
	 */
	protected void savevalue() {
		// The result must be a Ref; any other value throws ClassCastException.
		Ref r = (Ref) stack.pop();
		container.setRef(r, id);
		sp--;
	}
	
	
	/**
	 * SharedStack is used to allow threads to read master Stack values, but keep the
	 * ability to write locals and to have a new stack for allocation.
	 */
	private static class SharedStack extends Stack<Machine.StackData> {

		private final Stack<Machine.StackData> masterStack;
		public final int oldStackSize;
		
		public SharedStack(Stack<StackData> master) {
			masterStack = master;
			oldStackSize = master.size();
		}
		
		@Override
		public Machine.StackData get(int i) {
			// Indices below the size captured at construction go to the master; later master
			// pushes are not visible.
			if (i < oldStackSize) {
				return masterStack.get(i);
			} else {
				return super.get(i - oldStackSize);
			}
		}
		
		@Override
		public void set(int index, Machine.StackData element) {
			if (index < oldStackSize) {
				throw new IllegalStateException("Cannot modify master stack!");
			} else {
				super.set(index - oldStackSize, element);
			}
		}
		
		@Override
		public synchronized int size() {
			// Size counts the master's captured entries, so indices stay consistent with the
			// master's sp.
			return super.size() + oldStackSize;
		}
	}



	
}
