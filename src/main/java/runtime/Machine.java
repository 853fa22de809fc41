package runtime;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Abstract stack machine that interprets a compiled program, one instruction a line.
 */
public abstract class Machine {

	/**
	 * Program loaded by the start, each line split into its words, the global of each new main machine
	 */
	static List<String[]> program;
	/**
	 * Stack of this machine
	 */
	protected final Stack<StackData> stack;
	/**
	 * Index of the top entry, -1 when the stack is empty
	 */
	protected int sp;
	/**
	 * Frame pointer: slot numbers count from it
	 */
	private final int fp;
	/**
	 * Program run by this machine
	 */
	private final List<String[]> global;

	/**
	 * Empty machine running the loaded program.
	 */
	public Machine() {
		// Reads the static program at construction, so it must be loaded before the first main
		// machine is built.
		this(new Stack<StackData>(), -1, 0, program);
	}

	/**
	 * @param stack stack to run on
	 * @param sp index of its top entry
	 * @param fp frame pointer
	 * @param global program to run
	 */
	public Machine(Stack<StackData> stack, int sp, int fp, List<String[]> global) {
		this.stack = stack;
		this.sp = sp;
		this.fp = fp;
		this.global = global;
	}

	/**
	 * @return stack of this machine
	 */
	public Stack<StackData> getStack() {
		return stack;
	}

	/**
	 * @return frame pointer
	 */
	public int getFramePointer() {
		return fp;
	}

	/**
	 * @return program run by this machine
	 */
	public List<String[]> getGlobal() {
		return global;
	}

	/**
	 * Push what the children of a par need and make this machine their master.
	 * @param count number of children
	 * @param jump label at which the master resumes
	 */
	public abstract void makemaster(int count, int jump);

	/**
	 * Pop the top entry into slot j.
	 * @param j slot number from the frame pointer
	 */
	public void rewrite(int j) {
		// The pop runs after fp + j is computed, so the slot is indexed in the stack without its
		// top entry; j must name a slot below the top.
		stack.set(fp + j, stack.pop());
		sp--;
	}

	/**
	 * Print the message on standard error when the property runtime.debug is true.
	 * @param message message to print
	 */
	protected void _debug(String message) {
		// Boolean.getBoolean is true only when the property is "true", in any letter case.
		if (Boolean.getBoolean("runtime.debug")) {
			System.err.println(message);
		}
	}

	/**
	 * Print each entry of the stack from slot 0 on standard error.
	 */
	protected void _pstack() {
		// Goes by the stack's size, not sp, which a failed instruction may have left behind.
		for (int i = 0; i < stack.size(); i++) {
			System.err.println(i + ": " + stack.get(i));
		}
	}

	/**
	 * Interpret the program from a label.
	 * @param jump label to start at
	 * @return true at end, with the result on top; false at par, waiting for the children
	 */
	public boolean work(int jump) {
		// pc only moves forward one line at a time; running past the last line throws
		// IndexOutOfBoundsException.
		for (int pc = jump;; pc++) {
			String[] ins = global.get(pc);
			switch (ins[0]) {
			case "push" -> {
				// A missing or non-numeric operand throws here and ends the task.
				stack.push(new Raw(Integer.parseInt(ins[1])));
				sp++;
			}
			case "load" -> {
				// Pushes the same entry object, not a copy.
				stack.push(stack.get(fp + Integer.parseInt(ins[1])));
				sp++;
			}
			case "rewrite" -> rewrite(Integer.parseInt(ins[1]));
			case "add", "mul" -> {
				// b is the top entry and a the one below it; int overflow wraps silently, and a
				// Ref here throws ClassCastException.
				int b = ((Raw) stack.pop()).asInt();
				int a = ((Raw) stack.pop()).asInt();
				stack.push(new Raw(ins[0].equals("add") ? a + b : a * b));
				// Two pops and one push leave one entry fewer.
				sp--;
			}
			// One pop and one push leave sp unchanged, as in get.
			case "box" -> stack.push(new Ref(stack.pop()));
			case "get" -> {
				// The top must be a Ref to a ParallelContainer, and the result Ref in slot ins[1]
				// must wrap a StackData, as box makes.
				ParallelContainer c = (ParallelContainer) ((Ref) stack.pop()).v;
				stack.push((StackData) c.getRef(Integer.parseInt(ins[1])).v);
			}
			case "par" -> {
				// A par line reads par n resume child0 ... child(n-1), so it needs n + 3 words.
				int n = Integer.parseInt(ins[1]);
				makemaster(n, Integer.parseInt(ins[2]));
				for (int i = 0; i < n; i++) {
					// Only a Task can run par; any other machine fails this cast.
					new Task((Task) this, i, Integer.parseInt(ins[3 + i]));
				}
				// The last child may already run this machine again on another thread.
				return false;
			}
			case "end" -> {
				return true;
			}
			default -> throw new IllegalArgumentException("Unknown instruction: " + ins[0]);
			}
		}
	}

	/**
	 * What a stack slot holds.
	 */
	public interface StackData {
	}

	/**
	 * A whole number.
	 */
	public static class Raw implements StackData {

		private final int value;

		public Raw(int value) {
			this.value = value;
		}

		/**
		 * @return the number
		 */
		public int asInt() {
			return value;
		}

		@Override
		public String toString() {
			return Integer.toString(value);
		}
	}

	/**
	 * A reference to a heap value.
	 */
	public static class Ref implements StackData {

		/**
		 * Value referred to
		 */
		public final Object v;

		public Ref(Object v) {
			this.v = v;
		}
	}

	/**
	 * Holds one result Ref for each task of a par, by id.
	 */
	public static class ParallelContainer {

		private final Ref[] refs;

		/**
		 * @param count number of slots
		 */
		public ParallelContainer(int count) {
			refs = new Ref[count];
		}

		/**
		 * @param r result
		 * @param id slot of the task that made it
		 */
		public void setRef(Ref r, int id) {
			// id must lie in 0 to count - 1; getRef returns null for a slot never set.
			refs[id] = r;
		}

		/**
		 * @param i slot
		 * @return result in slot i
		 */
		public Ref getRef(int i) {
			return refs[i];
		}
	}

	/**
	 * A semaphore held on the heap, shared by a master and its children.
	 */
	public static class HeapSemaphore {

		private final Semaphore semaphore;

		/**
		 * @param permits initial permits, may be negative
		 */
		public HeapSemaphore(int permits) {
			// A negative count needs that many releases plus one before an acquire succeeds: -1
			// needs two.
			semaphore = new Semaphore(permits);
		}

		/**
		 * @return the semaphore
		 */
		public Semaphore getSemaphore() {
			return semaphore;
		}
	}
}
