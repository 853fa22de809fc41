package runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs runtime.Main as a user does, each run in its own JVM with its own pool.
 */
public class MainTest {

	/**
	 * What a run left: its exit status, standard output and standard error.
	 */
	private record Run(int status, String out, String err) {
	}

	/**
	 * Run a program text through runtime.Main in a child JVM.
	 * @param debug value of the runtime.debug property
	 * @param program program text, or null for the example
	 * @param threads THREADS arguments
	 */
	private static Run run(boolean debug, String program, String... threads) throws Exception {
		File file = new File("examples/squares.txt");
		if (program != null) {
			file = File.createTempFile("program", ".txt");
			file.deleteOnExit();
			Files.writeString(file.toPath(), program);
		}
		File out = File.createTempFile("out", ".txt"), err = File.createTempFile("err", ".txt");
		out.deleteOnExit();
		err.deleteOnExit();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Druntime.debug=" + debug, "runtime.Main",
				file.getPath()));
		command.addAll(List.of(threads));
		Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		// A deadlocked run would wait forever; the timeout turns it into a failure.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("the run hung");
		}
		// Output is trimmed, so the result compares without its line break.
		return new Run(process.exitValue(), Files.readString(out.toPath()).trim(), Files.readString(err.toPath()));
	}

	@Test
	public void exampleAndSlotOrder() throws Exception {
		assertEquals(new Run(0, "25", ""), run(false, null));
		// Child 0 leaves 1 in slot 0 and child 1 leaves 2 in slot 1: 10 * 1 + 2.
		String order = "push 1\npush 2\npar 2 3 12 15\nload 3\nget 0\npush 10\nmul\nload 3\nget 1\nadd\nbox\n"
				+ "end\nload 1\nbox\nend\nload 2\nbox\nend\n";
		assertEquals("12", run(false, order, "6").out());
		assertEquals("12", run(false, order, "0").out());
	}

	@Test
	public void nestedPar() throws Exception {
		// Ten levels of par 2, each child a master of the next level; 1024 leaves each give 1.
		StringBuilder program = new StringBuilder();
		for (int level = 0; level < 10; level++) {
			int slot = 1 + 4 * level, next = 8 * (level + 1);
			program.append("par 2 " + (8 * level + 1) + " " + next + " " + next + "\nload " + slot
					+ "\nget 0\nload " + slot + "\nget 1\nadd\nbox\nend\n");
		}
		program.append("push 1\nbox\nend\n");
		assertEquals("1024", run(false, program.toString(), "6").out());
	}

	@Test
	public void rewrite() throws Exception {
		assertEquals("5", run(false, "push 1\npush 5\nrewrite 1\nload 1\nbox\nend\n").out());
		Run child = run(false, "push 7\npar 1 2 3\nend\npush 9\nrewrite 1\nbox\nend\n");
		assertEquals(1, child.status());
		assertTrue(child.err(), child.err().contains("Cannot modify master stack!"));
	}

	@Test
	public void unknownInstructionFails() throws Exception {
		// jump is no instruction here; the failure must end the run with status 1 rather than hang
		// it.
		Run run = run(false, "push 1\njump 0\n", "0");
		assertEquals(1, run.status());
		assertTrue(run.err(), run.err().contains("Unknown instruction: jump"));
	}

	@Test
	public void debugPrintsMakemaster() throws Exception {
		// The example's par has 2 children and resumes the master at label 3.
		assertTrue(run(true, null).err().contains("makemaster 2 3"));
	}
}
