package weka.rl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main in its own JVM, as a user runs it, in a given working
 * directory, and returns what it printed (standard output, then standard error).
 */
public class MainRunner {

	/** The output of the last run's standard output alone. */
	public static String out;

	/** The output of the last run's standard error alone. */
	public static String err;

	/** The exit code of the last run. */
	public static int exitCode;

	public static String run(File dir, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
		File errFile = File.createTempFile("stderr", ".txt");
		pb.redirectError(errFile);
		Process p = pb.start();
		out = read(p.getInputStream());
		exitCode = p.waitFor();
		err = new String(java.nio.file.Files.readAllBytes(errFile.toPath()), "UTF-8");
		errFile.delete();
		return out + err;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toString("UTF-8");
	}
}
