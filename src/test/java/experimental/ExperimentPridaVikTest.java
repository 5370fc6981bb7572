package experimental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.MainRunner;

public class ExperimentPridaVikTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static List<String> rows(Connection conn) throws Exception {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = conn.createStatement().executeQuery(
			"SELECT 'smo', classatt, split, 0, misura, valore FROM risultatismo UNION ALL "
				+ "SELECT 'knn', classatt, split, k, misura, valore FROM risultatiknn");
		while (rs.next())
			rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4)
				+ " " + rs.getString(5) + (rs.getString(5).equals("time") ? "" : " " + rs.getDouble(6)));
		return rows;
	}

	/** Runs the experiment on the example splits, less the files named; returns the rows it adds. */
	List<String> inserted(String... removed) throws Exception {
		Path from = new File("examples").toPath(), root = tmp.newFolder().toPath();
		try (Stream<Path> files = Files.walk(from.resolve("webkb_splitARFF"))) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, root.resolve(from.relativize(p).toString()));
		}
		for (String file : removed)
			Files.delete(root.resolve(file));
		Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost/esiti", "postgres", "<password>");
		List<String> before = rows(conn);
		MainRunner.run(root.toFile(), ExperimentPridaVik.class);
		List<String> inserted = rows(conn);
		conn.close();
		for (String row : before)
			inserted.remove(row);
		return inserted;
	}

	/**
	 * The two example splits give per split 5 rows for SMO and 5 for each k of 1, 3, 5 and 3 (the
	 * rounded root of 9 training pages); SMO finds all test pages of split 1, 1-NN all of both.
	 */
	@Test
	public void mainStoresTheMeasuresOfEachSplit() throws Exception {
		List<String> inserted = inserted();
		assertEquals(MainRunner.err, 50, inserted.size());
		assertEquals(2, Collections.frequency(inserted, "knn pages_category 1 3 time"));
		assertTrue(inserted.contains("smo pages_category 1 0 accuracy 1.0"));
		assertTrue(inserted.contains("smo pages_category 2 0 accuracy 0.6666666666666666"));
		assertTrue(inserted.contains("knn pages_category 1 1 accuracy 1.0"));
		assertTrue(inserted.contains("knn pages_category 2 1 precision 1.0"));
	}

	/**
	 * Split 1's evaluations fail (no test schema), or split 1 is skipped (no training pages): it
	 * stores no rows, and split 2 still runs.
	 */
	@Test
	public void failedSplitStoresNoRows() throws Exception {
		for (String file : new String[] { "webkb_pages_category_test.mtarff", "pages_category_training.arff" }) {
			List<String> inserted = inserted("webkb_splitARFF/split_1/" + file);
			assertEquals(MainRunner.err, 25, inserted.size());
			for (String row : inserted)
				assertEquals(row, "2", row.split(" ")[2]);
		}
	}
}
