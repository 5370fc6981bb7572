package weka.rl.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;

import weka.core.FastVector;
import weka.core.matrix.EigenvalueDecomposition;
import weka.core.matrix.Matrix;

/**
 * A matrix of doubles with optional row and column labels (an extended
 * matrix). Distance and Gram matrices are kept, written and read in this form.
 * <p>
 * The text layout written by {@link #write(Writer)} and read by
 * {@link #EMatrix(Reader)} is: a first line "rows columns" (followed by the
 * word "labels" when the matrix has labels); with labels, a line of the column
 * names; then one line per row, starting with the row name when there are
 * labels. Fields are separated by tabs.
 */
public class EMatrix implements Cloneable, Serializable {

	/** Entries below this negative value are taken as negative eigenvalues. */
	private static final double PSD_TOLERANCE = -1e-8;

	protected double[][] elements;

	protected FastVector rowNames;

	protected FastVector columnNames;

	/**
	 * A zero matrix. Rows are named r0, r1, ... and columns c0, c1, ... until
	 * names are set.
	 */
	public EMatrix(int rows, int cols) {
		elements = new double[rows][cols];
	}

	/** A matrix holding a copy of the given values. */
	public EMatrix(double[][] values) {
		elements = new double[values.length][];
		for (int i = 0; i < values.length; i++)
			elements[i] = values[i].clone();
	}

	/** A column vector. */
	public EMatrix(double[] column) {
		elements = new double[column.length][1];
		for (int i = 0; i < column.length; i++)
			elements[i][0] = column[i];
	}

	/** Reads a matrix in the layout that {@link #write(Writer)} gives. */
	public EMatrix(Reader reader) throws Exception {
		BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader
				: new BufferedReader(reader);
		String[] head = nextLine(in).trim().split("\\s+");
		int rows = Integer.parseInt(head[0]);
		int cols = Integer.parseInt(head[1]);
		boolean labels = head.length > 2 && head[2].equals("labels");
		elements = new double[rows][cols];
		if (labels) {
			columnNames = new FastVector(cols);
			rowNames = new FastVector(rows);
			String[] names = nextLine(in).split("\t", -1);
			if (names.length != cols)
				throw new RelException("Expected " + cols + " column names, found " + names.length);
			for (int j = 0; j < cols; j++)
				columnNames.addElement(names[j]);
		}
		int first = labels ? 1 : 0;
		for (int i = 0; i < rows; i++) {
			String[] fields = nextLine(in).split("\t", -1);
			if (fields.length != cols + first)
				throw new RelException("Row " + i + " has " + (fields.length - first) + " values, expected " + cols);
			if (labels)
				rowNames.addElement(fields[0]);
			for (int j = 0; j < cols; j++)
				elements[i][j] = Double.parseDouble(fields[j + first].trim());
		}
	}

	private static String nextLine(BufferedReader in) throws IOException, RelException {
		String line = in.readLine();
		if (line == null)
			throw new RelException("Unexpected end of matrix file");
		return line;
	}

	public static EMatrix eye(int n) {
		EMatrix m = new EMatrix(n, n);
		for (int i = 0; i < n; i++)
			m.elements[i][i] = 1;
		return m;
	}

	public static EMatrix ones(int rows, int cols) {
		EMatrix m = new EMatrix(rows, cols);
		for (int i = 0; i < rows; i++)
			java.util.Arrays.fill(m.elements[i], 1);
		return m;
	}

	public int numRows() {
		return elements.length;
	}

	public int numColumns() {
		return elements.length == 0 ? 0 : elements[0].length;
	}

	public double getElement(int row, int col) {
		return elements[row][col];
	}

	/**
	 * The entry of the first row and the first column with the given names.
	 *
	 * @throws RelException if no row or column has that name
	 */
	public double getElement(String row, String col) throws RelException {
		return elements[indexOf(rowNames, "r", numRows(), row)][indexOf(columnNames, "c", numColumns(), col)];
	}

	public void setElement(int row, int col, double value) {
		elements[row][col] = value;
	}

	public void setElement(String row, String col, double value) throws RelException {
		elements[indexOf(rowNames, "r", numRows(), row)][indexOf(columnNames, "c", numColumns(), col)] = value;
	}

	public void addElement(int row, int col, double value) {
		elements[row][col] += value;
	}

	private static int indexOf(FastVector names, String prefix, int size, String name) throws RelException {
		for (int i = 0; i < size; i++)
			if (name.equals(names == null ? prefix + i : names.elementAt(i)))
				return i;
		throw new RelException("No row or column named " + name);
	}

	/** Inserts a row of zeros at the given index. */
	public void addRow(int idx) {
		double[][] e = new double[numRows() + 1][];
		int cols = numColumns();
		for (int i = 0, k = 0; i < e.length; i++)
			e[i] = (i == idx) ? new double[cols] : elements[k++];
		elements = e;
		if (rowNames != null)
			rowNames.insertElementAt("r" + idx, idx);
	}

	public double[] getRow(int row) {
		return elements[row].clone();
	}

	public double[] getColumn(int col) {
		double[] c = new double[numRows()];
		for (int i = 0; i < c.length; i++)
			c[i] = elements[i][col];
		return c;
	}

	public double[][] getAllElements() {
		return new EMatrix(elements).elements;
	}

	public boolean isLabels() {
		return rowNames != null && columnNames != null && rowNames.size() == numRows()
				&& columnNames.size() == numColumns();
	}

	public FastVector getRowNames() {
		return rowNames;
	}

	public void setRowNames(FastVector names) {
		rowNames = names;
	}

	public void setColumnNames(FastVector names) {
		columnNames = names;
	}

	/** A new matrix of the same size and labels, with the given values. */
	private EMatrix withValues(double[][] values) {
		EMatrix m = new EMatrix(0, 0);
		m.elements = values;
		m.rowNames = copy(rowNames);
		m.columnNames = copy(columnNames);
		return m;
	}

	private static FastVector copy(FastVector v) {
		return v == null ? null : (FastVector) v.copy();
	}

	public EMatrix transpose() {
		EMatrix m = new EMatrix(numColumns(), numRows());
		for (int i = 0; i < numRows(); i++)
			for (int j = 0; j < numColumns(); j++)
				m.elements[j][i] = elements[i][j];
		m.rowNames = copy(columnNames);
		m.columnNames = copy(rowNames);
		return m;
	}

	public EMatrix add(EMatrix other) {
		double[][] r = getAllElements();
		for (int i = 0; i < r.length; i++)
			for (int j = 0; j < r[i].length; j++)
				r[i][j] += other.elements[i][j];
		return withValues(r);
	}

	public EMatrix substract(EMatrix other) {
		return add(other.multiplyByScalar(-1));
	}

	/** The matrix product of this and the other matrix. */
	public EMatrix multiply(EMatrix other) {
		int n = numRows(), m = other.numColumns(), k = numColumns();
		EMatrix r = new EMatrix(n, m);
		for (int i = 0; i < n; i++)
			for (int l = 0; l < k; l++) {
				double a = elements[i][l];
				for (int j = 0; j < m; j++)
					r.elements[i][j] += a * other.elements[l][j];
			}
		r.rowNames = copy(rowNames);
		r.columnNames = copy(other.columnNames);
		return r;
	}

	public EMatrix multiplyByScalar(double s) {
		double[][] r = getAllElements();
		for (double[] row : r)
			for (int j = 0; j < row.length; j++)
				row[j] *= s;
		return withValues(r);
	}

	public EMatrix divide(double s) {
		return multiplyByScalar(1.0 / s);
	}

	public EMatrix addScalar(double s) {
		double[][] r = getAllElements();
		for (double[] row : r)
			for (int j = 0; j < row.length; j++)
				row[j] += s;
		return withValues(r);
	}

	/** The element-wise maximum of this matrix and the value. */
	public EMatrix max(double s) {
		double[][] r = getAllElements();
		for (double[] row : r)
			for (int j = 0; j < row.length; j++)
				row[j] = Math.max(row[j], s);
		return withValues(r);
	}

	/** The element-wise square. */
	public EMatrix pow2() {
		double[][] r = getAllElements();
		for (double[] row : r)
			for (int j = 0; j < row.length; j++)
				row[j] *= row[j];
		return withValues(r);
	}

	/**
	 * The projection on the cone of positive semi-definite matrices: V
	 * diag(max(l, 0)) V^T, from the eigen-decomposition of the symmetric part.
	 */
	public EMatrix PSDcone() {
		int n = numRows();
		double[][] v = new double[n][n];
		double[] d = new double[n];
		eigenvalueDecomposition(v, d);
		double[][] r = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				for (int k = 0; k < n; k++)
					r[i][j] += v[i][k] * Math.max(d[k], 0) * v[j][k];
		return withValues(r);
	}

	public EMatrix getInverse() {
		return withValues(new Matrix(elements).inverse().getArray());
	}

	public boolean isZeros() {
		for (double[] row : elements)
			for (double x : row)
				if (x != 0)
					return false;
		return true;
	}

	public boolean isSymmetric() {
		if (numRows() != numColumns())
			return false;
		for (int i = 0; i < numRows(); i++)
			for (int j = 0; j < i; j++)
				if (elements[i][j] != elements[j][i])
					return false;
		return true;
	}

	/** True when no eigenvalue of the symmetric part is below a small negative tolerance. */
	public boolean isPositiveSemiDefinite() {
		double[] d = new double[numRows()];
		eigenvalueDecomposition(new double[d.length][d.length], d);
		for (double x : d)
			if (x < PSD_TOLERANCE)
				return false;
		return true;
	}

	public double sum() {
		double s = 0;
		for (double[] row : elements)
			for (double x : row)
				s += x;
		return s;
	}

	public double trace() {
		double s = 0;
		for (int i = 0; i < Math.min(numRows(), numColumns()); i++)
			s += elements[i][i];
		return s;
	}

	/** The sum of the squares of all entries. */
	public double fnorm() {
		return pow2().sum();
	}

	/**
	 * The eigen-decomposition of the symmetric part (M + M^T) / 2: fills d with
	 * the eigenvalues and the columns of V with the eigenvectors.
	 */
	public void eigenvalueDecomposition(double[][] V, double[] d) {
		int n = numRows();
		double[][] s = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				s[i][j] = (elements[i][j] + elements[j][i]) / 2;
		EigenvalueDecomposition eig = new Matrix(s).eig();
		double[][] vectors = eig.getV().getArray();
		double[] values = eig.getRealEigenvalues();
		for (int i = 0; i < n; i++) {
			d[i] = values[i];
			System.arraycopy(vectors[i], 0, V[i], 0, n);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		EMatrix m = (EMatrix) super.clone();
		m.elements = getAllElements();
		m.rowNames = copy(rowNames);
		m.columnNames = copy(columnNames);
		return m;
	}

	public String toString() {
		StringWriter w = new StringWriter();
		try {
			write(w);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return w.toString();
	}

	/** Writes the matrix in the layout the {@link #EMatrix(Reader)} constructor reads. */
	public void write(Writer w) throws IOException {
		boolean labels = isLabels();
		w.write(numRows() + " " + numColumns() + (labels ? " labels" : "") + "\n");
		if (labels) {
			StringBuilder line = new StringBuilder();
			for (int j = 0; j < numColumns(); j++)
				line.append(j > 0 ? "\t" : "").append(columnNames.elementAt(j));
			w.write(line + "\n");
		}
		for (int i = 0; i < numRows(); i++) {
			StringBuilder line = new StringBuilder();
			if (labels)
				line.append(rowNames.elementAt(i)).append('\t');
			for (int j = 0; j < numColumns(); j++)
				line.append(j > 0 ? "\t" : "").append(elements[i][j]);
			w.write(line + "\n");
		}
	}
}
