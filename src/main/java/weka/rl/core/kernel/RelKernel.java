/*
 * Base class for relational kernels. It holds the relation schema, a kernel cache and an optional
 * precomputed Gram matrix. compute and relKernelSameRel first try to look the value up in that
 * matrix by key value, and otherwise delegate to the subclass's relKernel. setOptions must run
 * before setRelSchema or clean, because it is what creates the cache they use. main either builds
 * a Gram matrix over the root relation of a schema file, then prints or writes it, or only checks
 * an input matrix for symmetry and positive-semidefiniteness.
 */
package weka.rl.core.kernel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.ComputableFromInstances;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.cache.RelKernelCache;

/**
 * The top abstract class each relation kernel should extend.
 */
public abstract class RelKernel
	implements Serializable, OptionHandler, Summarizable, ComputableFromInstances {

	/** Types of the complex kernel (-K option of RConvKernel) */
	public static final int DIRECT_PRODUCT = 0, DIRECT_SUM = 1;

	/**
	 * Must be set before compute or relKernelSameRel when gramM is non-null, since both read its
	 * root relation name.
	 */
	protected RelSchema	relSchema = null;
	
	protected RelKernelCache relKernelCache = null;
	/**
	 * Used when -A is absent; setOptions builds the cache with this size either way.
	 */
	protected int cacheSize = 250007;
	/**
	 * Filled only by -M or -P in setOptions; while null, every kernel value is computed by
	 * relKernel.
	 */
	protected EMatrix gramM = null;
	protected String matrixFile = "";
	protected boolean automaticFromFile = false;
	
	/**
	 * Relies on relKernelCache having been created by setOptions, and forwards the schema to it.
	 */
	public void setRelSchema (RelSchema relSchema) throws RelException {
		this.relSchema = relSchema;
		relKernelCache.setRelSchema(relSchema);
	}
	
	public RelSchema getRelSchema () {
		return relSchema;
	}
	
	public boolean isLinear () {
		return false;
	}
	
	/**
	 * The matrix shortcut applies only when inst2 belongs to the root relation and its key
	 * attribute is non-numeric. Both instances are then looked up by the string values at that key
	 * index. If getElement throws a RelException, the exception is swallowed and the value is
	 * computed instead.
	 */
	public double compute (Instance inst1, Instance inst2) throws RelException {
		Relation rel1 = (Relation) inst1.dataset();
		Relation rel2 = (Relation) inst2.dataset();
		
		if (gramM != null) {
			if (relSchema.getRootRel().relationName().equals(rel2.relationName())) {
				int keyIndex = rel2.getKeyIndex();
				
				try {
					if (!rel2.attribute(keyIndex).isNumeric()) {
						return gramM.getElement(
							inst1.stringValue(keyIndex), 
							inst2.stringValue(keyIndex));
					}
				}
				catch (RelException e) {}
			}
		}
		
		// Unlike relKernelSameRel, the first index passed is -1 rather than inst1's position in
		// its own relation.
		int id2 = rel2.indexOf(inst2);		
		return relKernel (-1, id2, inst1, rel2);
	}	
	
	/**
	 * Same matrix lookup as compute, but it passes the positions of both instances within their
	 * relations to relKernel.
	 */
	public double relKernelSameRel (Instance inst1, Instance inst2) throws RelException {
		Relation rel1 = (Relation) inst1.dataset();
		Relation rel2 = (Relation) inst2.dataset();
		
		if (gramM != null) {
			if (relSchema.getRootRel().relationName().equals(rel2.relationName())) {
				int keyIndex = rel2.getKeyIndex();
				
				try {
					if (!rel2.attribute(keyIndex).isNumeric()) {
						return gramM.getElement(
							inst1.stringValue(keyIndex), 
							inst2.stringValue(keyIndex));
					}
				}
				catch (RelException e) {}
			}
		}
		
		int id1 = rel1.indexOf(inst1);
		int id2 = rel2.indexOf(inst2);
		return relKernel (id1, id2, inst1, rel2);
	}
	
	/**
	 * Subclasses compute the kernel here; idRel is -1 when called from compute, and idInst is the
	 * position of the second instance in rel.
	 */
	public abstract double relKernel (int idRel, int idInst, Instance superInst, Relation rel) 
		throws RelException;
	
	public void clean () throws RelException {
		relKernelCache.clean();
	}
	
	/**
	 * The cache is always rebuilt, so calling this again discards cached values. -M and -P are
	 * mutually exclusive and both load gramM.
	 */
	public void setOptions(String[] options) throws Exception {
		String cacheString = Utils.getOption('A', options);
		if (cacheString.length() != 0) {
			this.cacheSize = Integer.parseInt(cacheString);
			this.relKernelCache = new RelKernelCache(cacheSize);
		}
		else {
			this.relKernelCache = new RelKernelCache(cacheSize);
		}

		matrixFile = Utils.getOption('M', options);
		automaticFromFile = Utils.getFlag('P', options);
		
		if (matrixFile.length() != 0) {
			if (automaticFromFile)
				throw new Exception ("Both -P and -M options given!");
			
			BufferedReader bfr = new BufferedReader(new FileReader(matrixFile));
			gramM = new EMatrix(bfr);
		}
		else if (automaticFromFile) {
			String s = toSummaryString();
			// Example: a summary of "pkg.SomeKernel -A 250007 -P" becomes "matrix/SomeKernel -A
			// 250007 -P.gram.matrix". The lines below strip whitespace and -P from it, giving
			// "matrix/SomeKernel-A250007.gram.matrix".
			s = s.replaceAll("[^\\s]+\\.([^\\s\\.]+\\s.*)$", "matrix/$1.gram.matrix");
			// Shortens any nested fully qualified class name inside the option text to its simple
			// name.
			s = s.replaceAll("weka\\.[^\\-]+\\.([^\\.\\-,]+)", "$1");
			s = s.replaceAll("\"", "");
			s = s.replaceAll("\\s", "");
			// Removing -P makes the name match the file main writes with -o, whose kernel options
			// carry no -P.
			s = s.replaceAll("\\-P", "");
			
			File file = new File(s);
			if(!file.exists())
			   throw new Exception ("File not found:" + file.getPath());
			BufferedReader bfr = new BufferedReader(new FileReader(file.getPath()));
			gramM = new EMatrix(bfr);
		}
		
		// Throws if any option was not consumed above.
		Utils.checkForRemainingOptions(options);
	}

	/**
	 * Always returns five entries, padding absent options with empty strings; toSummaryString
	 * skips those blanks.
	 */
	public String[] getOptions() {
		String[] options = new String[5];
		int current = 0;
		
		options[current++] = "-A";
		options[current++] = ""+cacheSize;
		if (matrixFile.length() != 0) {
			options[current++] = "-M";
			options[current++] = matrixFile;
		}
		else {
			options[current++] = "";
			options[current++] = "";
		}
		if (automaticFromFile) {
			options[current++] = "-P";
		}
		else {
			options[current++] = "";
		}
		return options;
	}

	public Enumeration listOptions() {
		FastVector fv = new FastVector();

		fv.addElement(new Option(
			"\tThe size of the kernel cache. (default 250007, use 0 for full cache)",
			"A", 1, "-A <int>"));
		
		fv.addElement(new Option(
				"\tRead the distance matrix from a file",
				"M", 1, "-M \"file_with_distance_matrix\""));
			
		fv.addElement(new Option(
				"\tAutomatically reads the corresponding file with gram matrix from the matrix/ directory.",
				"P", 0, "-P"));

		return fv.elements();
	}
	
	/**
	 * Class name followed by the non-blank options; this string is also the source of the -P and
	 * -o matrix file names.
	 */
	public String toSummaryString () {
		StringBuffer text = new StringBuffer();
		text.append(getClass().getName());
		
		String[] ss = getOptions();
		for (int i = 0; i < ss.length; i++) {
			if ((ss[i] != null) && (ss[i].trim().length() != 0))
				text.append(" " + ss[i]);
		}
		return text.toString();
	}

	/**
	 * Relies on toString of the cache, which is null until setOptions runs.
	 */
	public String toString () {
		String s = "";
		
		s += "--\nInternal cache:\n";
		s += relKernelCache + "--\n";
		
		return s;
	}
	
	/**
	 * Help text for main only; kernel-specific options are appended from listOptions.
	 */
	protected static String makeOptionString() {
		StringBuffer optionsText = new StringBuffer();
		
		optionsText.append("\n\nGeneral options:\n\n");
		optionsText.append("-T <name of input file>\n");
		optionsText.append("\tSets input MTARFF file. (required)\n");
		optionsText.append("-K \"rel_kernel_class options\"\n");
		optionsText.append("\tKernel method + options\n");
		optionsText.append("-O <name of output file>\n");
		optionsText.append("\tSets output file.\n");
		optionsText.append("-N <number>\n");
		optionsText.append("\tSets the number of first instances to compute kernels.\n");
		optionsText.append("\t(Default all instances from the main table)\n");
		optionsText.append("-U\n");
		optionsText.append("\tCompute only the upper triangle of the Gram matrix\n");
		optionsText.append("\t(together with diagonal). (default - compute all matrix)\n");
		optionsText.append("-v\n");
		optionsText.append("\tVerbose mode.\n");
		optionsText.append("-h\n");
		optionsText.append("\tPrints help message.\n"); 	
		return optionsText.toString();
	}
	
	/**
	 * Exits through the single catch below on any error, including a help request.
	 */
	public static void main (String [] args) {
		try {
			Reader r = null;
			FileWriter fileWriter = null;
			RelKernel relKernel = null;
			RelSchema relSchema = null;
			Relation rootRel = null;
			int num = 0, currNum = 0;
			long t = 0;

			// The kernel class and its options come together in the -K string.
			String
			kernelOptionsString = Utils.getOption ('K', args),
			numString = Utils.getOption ('N', args),
			inputFileString = Utils.getOption ('I', args),
			outputFileString = Utils.getOption ('O', args),
			trainFileString = Utils.getOption('T', args);

			boolean 
			output = Utils.getFlag('o',args),
			upper = Utils.getFlag('U', args),
			verbose = Utils.getFlag('v',args),
			help = Utils.getFlag('h',args);

			Utils.checkForRemainingOptions(args);

			if (kernelOptionsString.length() == 0) {
				System.err.println(makeOptionString());
				throw new Exception ("No relation kernel given.");
			}	

			HashMap hm = RelUtils.nameOptions(kernelOptionsString);
			// The name and option array are split out of the -K string by nameOptions.
			relKernel = (RelKernel) RelUtils.forName (RelKernel.class, (String)hm.get("name"), (String[])hm.get("options"));
			if (help) {
				String dstOptions = "";
				if (relKernel != null) {
					Enumeration e = relKernel.listOptions();
					dstOptions += "\nOptions specific to "
						+ relKernel.getClass().getName() + ":\n\n";

					while (e.hasMoreElements()) {
						Option o = (Option) e.nextElement();
						dstOptions += o.synopsis() + "\n";
						dstOptions += o.description() + "\n";
					}
				}	    	
				System.err.println(makeOptionString() + dstOptions);
				throw new Exception("Help requested.");
			}

			// When both are given, -T takes precedence over -I.
			if (trainFileString.length() > 0) {
				r = new BufferedReader (new FileReader(trainFileString));  		
				relSchema = new RelSchema (r);
				rootRel = relSchema.getRootRel();
				relKernel.setRelSchema(relSchema);
				if (verbose)
					System.out.print(relKernel.toString());
				
				if (outputFileString.length() > 0) 
					fileWriter = new FileWriter (outputFileString);

				if (numString.length() > 0)
					num = Integer.parseInt(numString);	

				// An -N of zero, a negative -N or no -N means all root instances; larger values
				// are capped at the instance count.
				if (num > 0)
					currNum = Math.min(num, rootRel.numInstances());
				else
					currNum = rootRel.numInstances();
				
				EMatrix m = new EMatrix (currNum, currNum);
				for (int i = 0; i < currNum; i++) {
					// With -U only the cells with j >= i are computed through relKernelSameRel,
					// and each value is mirrored. Otherwise every cell goes through compute.
					if (upper) {
						for (int j = i; j < currNum; j++) {
							long trainTimeStart = System.currentTimeMillis();
							double relKernelVal = relKernel.relKernelSameRel (rootRel.instance(i), rootRel.instance(j));
							t += System.currentTimeMillis() - trainTimeStart;
							m.setElement(i, j, relKernelVal);
							m.setElement(j, i, relKernelVal);
						}
					}
					else {
						for (int j = 0; j < currNum; j++) {
							long trainTimeStart = System.currentTimeMillis();
							double relKernelVal = relKernel.compute (rootRel.instance(i), rootRel.instance(j));
							t += System.currentTimeMillis() - trainTimeStart;
							m.setElement(i, j, relKernelVal);
						}
					}
				}
				FastVector names = new FastVector(currNum);
				for (int i = 0; i < currNum; i++) {
					int keyIndex = rootRel.getKeyIndex();
					// When the root relation has no key, no names are added, so the name lists
					// stay empty.
					if (keyIndex != -1) {
						Instance currInst = rootRel.instance(i);
						if (rootRel.attribute(keyIndex).isNumeric())
							names.addElement(currInst.value(keyIndex) + "");
						else
							names.addElement(currInst.stringValue(keyIndex) + "");	
					}
				}
				m.setColumnNames(names);
				m.setRowNames(names);

				if (verbose) {
					System.out.print ("\nResulting Gram matrix is symetric: " + m.isSymmetric());
					System.out.print ("\nResulting Gram matrix is positive-semidefinite: " + m.isPositiveSemiDefinite());
					
					double[] av = new double[m.numRows()];
					double [][] aVec = new double[m.numRows()][m.numRows()];
					m.eigenvalueDecomposition(aVec, av);
					System.out.println ("\nEigenvalues:\n");
					Arrays.sort(av);
					for (int i = av.length - 1; i >= 0; i--) 
						System.out.println (av[i]);
					// Total milliseconds divided by currNum squared and by 1000; e.g. 800 ms over
					// 4 instances gives 800/16/1000 = 0.05 seconds.
					System.out.println ("\nAverage time of computing relational kernels: " + Utils.doubleToString((double) t / ((double) currNum * currNum) / 1000.0, 2) + " seconds\n");
				}

				// The matrix goes to standard output unless -o is set; when -O is given it is
				// printed only in verbose mode.
				if ((verbose || (fileWriter == null)) && !output)
					System.out.print (m.toString());
				
				if (fileWriter != null) {
					m.write (fileWriter);
					fileWriter.close();
				}
				// The file name is built from the summary string by the same rewrites as -P in
				// setOptions.
				if (output) {
					String s = relKernel.toSummaryString();
					s = s.replaceAll("[^\\s]+\\.([^\\s\\.]+\\s.*)$", "matrix/$1.gram.matrix");
					s = s.replaceAll("weka\\.[^\\-]+\\.([^\\.\\-,]+)", "$1");
					s = s.replaceAll("\"", "");
					s = s.replaceAll("\\s", "");
					
					fileWriter = new FileWriter (s);
					m.write (fileWriter);
					fileWriter.close();
				}
			}
			else if (inputFileString.length() > 0) {
				// Only checks an existing matrix and computes no kernels.
				r = new BufferedReader(new FileReader(inputFileString));
				EMatrix m = new EMatrix (r);
				System.out.print ("The input Gram matrix is symetric: " + m.isSymmetric());
				System.out.print ("\nThe input Gram matrix is positive-semidefinite: " + m.isPositiveSemiDefinite() + "\n");
			}
			else {
				System.err.println(makeOptionString());
				throw new Exception("No training file given.");
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}	
 }
