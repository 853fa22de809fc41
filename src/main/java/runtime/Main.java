package runtime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;

/**
 * Start: loads a compiled program and runs it from label 0 as the main task.
 */
public class Main {

	/**
	 * Run a program and print its result.
	 * @param args PROGRAM [THREADS]
	 * @throws Exception when the program cannot be read
	 */
	public static void main(String[] args) throws Exception {
		// Status 2 for usage keeps it apart from status 1 for a failed task.
		if (args.length < 1) {
			System.err.println("usage: java -cp target/classes runtime.Main PROGRAM [THREADS]");
			System.exit(2);
		}
		// A task's error kills only its pool thread: end the run instead of waiting forever.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			System.exit(1);
		});
		// Trimming first stops leading spaces from giving an empty first word; a blank line still
		// gives one empty word and fails as an unknown instruction.
		Machine.program = Files.readAllLines(Path.of(args[0])).stream().map(line -> line.trim().split("\\s+")).toList();
		if (args.length > 1) {
			ThreadPool.init(Integer.parseInt(args[1]));
		}
		// It starts with no permits, so the acquire below waits until one is released.
		Semaphore semaphore = new Semaphore(0);
		Task task = new Task(semaphore);
		ThreadPool.getThreadPool().execute(task);
		semaphore.acquire();
		// Slot 0 of the main task holds its container, whose slot 0 holds the result.
		Machine.Ref container = (Machine.Ref) task.getStack().get(0);
		System.out.println(((Machine.ParallelContainer) container.v).getRef(0).v);
	}
}
