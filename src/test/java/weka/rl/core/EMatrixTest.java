/*
 * Checks EMatrix's text form with and without labels, lookup by row and column name, the exception
 * for an unknown name, multiplication, inversion, eigen decomposition and projection onto the
 * positive semidefinite cone.
 */
package weka.rl.core;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

import weka.core.FastVector;

public class EMatrixTest {

	private static FastVector names(String... s) {
		FastVector v = new FastVector();
		for (String x : s)
			v.addElement(x);
		return v;
	}

	@Test
	public void fileRoundTripWithAndWithoutLabels() throws Exception {
		EMatrix m = new EMatrix(new double[][] { { 1, 2 }, { 3, 4 }, { 5, 6 } });
		m.setRowNames(names("1.0", "?", "1.0"));
		m.setColumnNames(names("a", "b"));
		// The header holds the row count, the column count and the word labels; a line of column
		// names follows, then each row led by its name.
		String text = "3 2 labels\na\tb\n1.0\t1.0\t2.0\n?\t3.0\t4.0\n1.0\t5.0\t6.0\n";
		assertEquals(text, m.toString());
		EMatrix r = new EMatrix(new StringReader(text));
		assertTrue(r.isLabels());
		assertEquals(text, r.toString());
		assertEquals(4.0, r.getElement("?", "b"), 0);
		assertEquals(1.0, r.getElement("1.0", "a"), 0); // a repeated label names its first row

		String plain = "2 2\n1.0\t2.0\n3.0\t4.0\n";
		EMatrix p = new EMatrix(new StringReader(plain));
		assertFalse(p.isLabels());
		assertEquals(plain, p.toString());
		// Without labels, lookups use the names r<i> and c<j>, so r1, c0 is row 1, column 0.
		assertEquals(3.0, p.getElement("r1", "c0"), 0);
	}

	@Test(expected = RelException.class)
	public void unknownLabelThrows() throws Exception {
		EMatrix m = new EMatrix(new double[][] { { 1 } });
		m.setRowNames(names("x"));
		m.setColumnNames(names("y"));
		m.getElement("x", "z");
	}

	@Test
	public void productAndInverse() {
		EMatrix a = new EMatrix(new double[][] { { 1, 2 }, { 3, 4 } });
		EMatrix b = new EMatrix(new double[][] { { 5, 6 }, { 7, 8 } });
		// Row 1 of the product: 3*5 + 4*7 = 43 and 3*6 + 4*8 = 50.
		assertArrayEquals(new double[] { 43, 50 }, a.multiply(b).getRow(1), 0);
		// The determinant is 4*6 - 7*2 = 10, so the inverse is {{6, -7}, {-2, 4}} / 10.
		EMatrix inv = new EMatrix(new double[][] { { 4, 7 }, { 2, 6 } }).getInverse();
		assertArrayEquals(new double[] { 0.6, -0.7 }, inv.getRow(0), 1e-12);
		assertArrayEquals(new double[] { -0.2, 0.4 }, inv.getRow(1), 1e-12);
	}

	@Test
	public void eigenDecompositionAndPSDProjection() {
		// eigenvalues -1 (vector (1,-1)/sqrt 2) and 3 (vector (1,1)/sqrt 2)
		EMatrix m = new EMatrix(new double[][] { { 1, 2 }, { 2, 1 } });
		double[][] v = new double[2][2];
		double[] d = new double[2];
		m.eigenvalueDecomposition(v, d);
		assertArrayEquals(new double[] { -1, 3 }, d, 1e-12);
		// An eigenvector's sign is free, so only the size and the equal components of the column
		// for eigenvalue 3 are checked.
		assertEquals(Math.sqrt(0.5), Math.abs(v[0][1]), 1e-12);
		assertEquals(v[0][1], v[1][1], 1e-12);
		assertFalse(m.isPositiveSemiDefinite());
		// 3 * (1,1)(1,1)^T / 2
		EMatrix p = m.PSDcone();
		assertArrayEquals(new double[] { 1.5, 1.5 }, p.getRow(0), 1e-12);
		assertArrayEquals(new double[] { 1.5, 1.5 }, p.getRow(1), 1e-12);
		assertTrue(p.isPositiveSemiDefinite());
	}
}
