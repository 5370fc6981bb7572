package weka.rl.core.distance.list;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/** 
 * This class extends the ListDistEditSimple class by taking the
 * replacement costs from a distance or similarity matrix and
 * using a gap-open penalty for insertions and deletions.
 */

public class ListDistEdit extends ListDistEditSimple {

	/** The similarity matrix for columns. */
	protected EMatrix simMatrix;
	
	/** The distance matrix for columns. */
	protected EMatrix distMatrix;
	
	/** The name of the similarity matrix file. */
	protected String fileSimMatrix = "";
	
	/** The name of the distance matrix file. */
	protected String fileDistMatrix = "";
	
	/** The gap-open penalty. */
	protected int gapOpenPenalty = 1;
	
	/** Constant for the type of transformation in computeDistMatrix. */
	public static final int SIMILARITY_NORMALIZE = 1;
	
	/** Constant for the type of transformation in computeDistMatrix. */
	public static final int SIMILARITY_INVERSE = 2;
	
	/** Constant for the type of transformation in computeDistMatrix. */
	public static final int SIMILARITY_INVERSE_POSITIVE = 3;
	
	/** Defines the method to be used in computeDistMatrix. */
	protected int similarityMethod = SIMILARITY_NORMALIZE;

	/** Should the distance be normalized by the number of elementary operations of this distance. */
	protected boolean normalize = true;
	
	
	/**
	 * Constructor. The second parameters specifies if the
	 * reader r specifies a distance or similarity matrix.
	 * In the latter case the distance matrix is computed.
	 *  
	 * @param r
	 * @param isDistMatrix, true in case r specifies a distance matrix, false otherwise.
	 *
	 */
	public ListDistEdit(Reader r, boolean isDistMatrix) throws Exception {
		// A similarity matrix is converted into distMatrix right away, using similarityMethod as
		// it stands at construction.
		if (isDistMatrix) {
			distMatrix = new EMatrix(r);
		}
		else {
			simMatrix = new EMatrix(r);
			computeDistMatrix();
		}
	}
	
	/**
	 * Constructor. The second parameters specifies if the
	 * EMatrix eMatrix specifies a distance or similarity matrix.
	 * In the latter case the distance matrix is computed.
	 *  
	 * @param eMatrix
	 * @param isDistMatrix, true in case eMatrix specifies a distance matrix, false otherwise.
	 *
	 */
	public ListDistEdit(EMatrix eMatrix, boolean isDistMatrix) throws Exception {
		if (isDistMatrix) {
			distMatrix = eMatrix;
		}
		else {
			simMatrix = eMatrix;
			computeDistMatrix();
		}
	}
	
	/**
	 * Constructor. Does nothing.
	 *
	 */
	public ListDistEdit() {
	}

	/**
	 * Computes the edit distance between the two lists.
	 * 
	 * @param s1
	 * @param s2
	 * @return the distance
	 * @throws RelException
	 */
	public double listDistance(Relation rel, String[] s1, String[] s2) throws RelException {
		// both strings are empty => distance is 0
		if ((s1.length == 0) && (s2.length == 0))
			return 0;
				
		// one of the strings is empty,
		// maximal cost is assigned to differenecs in length
		if ((s1.length != 0) && (s2.length != 0)) {
			// Fills editMtx. The traceback below reads that same table, so it must run on the same
			// s1 and s2.
			editTableComputationDist(rel, s1,s2);
			// Normalize the distance by the number of elementary
			// operations leading to this distance.
			if (normalize) {
				FastVector fv1 = new FastVector();
				FastVector fv2 = new FastVector();
				// fv1.size() is the alignment length, at least 1 here since both lists are
				// non-empty. Average cost per step, e.g. -2 over 4 steps gives (-0.5 + 1) / 2 =
				// 0.25.
				traceBackEditTableDist(s1,s2,fv1,fv2);
				
				// shift [-1,1] to [0,1]
				return (((editMtx[s1.length][s2.length]) / (fv1.size()*1.0))+1) / 2.0;
			}
			else {
				// The raw total cost, which can be negative when distances are.
				return editMtx[s1.length][s2.length];
			}
		}
		else
			return 1.0;
	}
	
	/**
	 * Returns the indicator whether the similarity matrix was defined
	 * at the construction of the object.
	 * 
	 * @return true if the similarity matrix is defined, false otherwise.
	 */
	public boolean isSimMatrixDefined() {
		if (simMatrix != null)
			return true;
		
		return false;		
	}
	
	/**
	 * Returns the indicator whether the distance matrix was defined
	 * at the construction of the object.
	 * 
	 * @return true if the distance matrix is defined, false otherwise.
	 */
	public boolean isDistMatrixDefined() {
		if (distMatrix != null)
			return true;
		
		return false;		
	}

	
	/**
	 * This method computes the distance matrix from the similarity matrix.
	 * 
	 *
	 */
	protected void computeDistMatrix() throws Exception {
		// simMatrix has to be defined
		if (simMatrix == null) {
			// Without a similarity matrix, distMatrix is left as it is.
			return;
		}
		
		double maxSimMatrix = -Double.MAX_VALUE;
		double minSimMatrix = Double.MAX_VALUE;
		
		try {
			// Working copy with simMatrix's dimensions; the loops below overwrite every entry.
			distMatrix = (EMatrix)simMatrix.clone();
		}
		catch(CloneNotSupportedException e) {
		}
		
		// Global extremes over all entries, used by the transformations below.
		for (int i = 0; i < simMatrix.numRows(); i++) {
			for (int j = 0; j < simMatrix.numColumns(); j++) {
				if (maxSimMatrix < simMatrix.getElement(i,j)) {
					maxSimMatrix = simMatrix.getElement(i,j);
				}
				if (minSimMatrix > simMatrix.getElement(i,j)) {
					minSimMatrix = simMatrix.getElement(i,j);
				}
			}
		}
		
		switch (similarityMethod) {
		case SIMILARITY_NORMALIZE:
			// Scale the similarities into [-1,1], with the highest similarity
			// giving the lowest distance.
		    double dist;
			for (int i = 0; i < distMatrix.numRows(); i++) {
				for (int j = 0; j < distMatrix.numColumns(); j++) {
					dist = distMatrix.getElement(i,j);
					// Maps the largest similarity to -1 and the smallest to 1. With similarities
					// in [0,10], 10 gives -1, 5 gives 0 and 0 gives 1.
					dist = (-dist + maxSimMatrix) /
					(-minSimMatrix + maxSimMatrix);
					dist = (dist-0.5)*2;
					distMatrix.setElement(i,j,dist);
				}
			}
			break;
		case SIMILARITY_INVERSE:
			// Simply invert the signs
			for (int i = 0; i < distMatrix.numRows(); i++) {
				for (int j = 0; j < distMatrix.numColumns(); j++) {
					dist = distMatrix.getElement(i,j);
					// Distances may be negative here, so alignment costs can drop below zero.
					distMatrix.setElement(i,j,-dist);
				}
			}
			break;
		case SIMILARITY_INVERSE_POSITIVE:
			// Invert the signs and shift by the maximal similarity
			for (int i = 0; i < distMatrix.numRows(); i++) {
				for (int j = 0; j < distMatrix.numColumns(); j++) {
					// With maximum similarity 10, a similarity of 4 becomes 6 and the maximum
					// becomes 0.
					dist = distMatrix.getElement(i,j);
					// Make sure that a non-negative value of the distance
					// is assigned to any pair of elements
					distMatrix.setElement(i,j,-dist+maxSimMatrix);
				}
			}
			break;
		default:
			// Any other method leaves distMatrix equal to the similarities.
			break;
		}

	}
		
	/**
	 * Computes the values of the edit table.
	 * 
	 * @param s1
	 * @param s2
	 */
	protected void editTableComputationDist(Relation rel, String[] s1, String[] s2) throws RelException{
		int s1Size = s1.length;
		int s2Size = s2.length;
		
		// The table is (|s1|+1) x (|s2|+1); row and column 0 stand for the empty prefix.
		this.editMtx = new double[s1Size+1][s2Size+1];
		
		// Initialize the first row and first column of the matrix
		editMtx[0][0] = 0;
		
		for (int i = 1; i < s1Size+1; i++) {
			// Deleting i elements costs i * gapOpenPenalty, e.g. 3 elements with penalty 1 cost 3.
			editMtx[i][0] = editMtx[i-1][0] + this.gapOpenPenalty;
		}
		
		for (int j = 1; j < s2Size+1; j++) {
			editMtx[0][j] = editMtx[0][j-1] + this.gapOpenPenalty;
		}
			
		for (int i = 1; i < s1Size+1; i++) {
			for (int j = 1; j < s2Size+1; j++) {	
				// Elements are looked up by label, so each one must appear as a label of
				// distMatrix.
				double replace = distMatrix.getElement(s1[i-1], s2[j-1]);
				
				// Among the replace, delete and insert, take this value which is lowest.
				double min = Double.MAX_VALUE; 
				
				// Utils.sm means strictly smaller beyond Weka's tolerance, so ties keep the
				// earlier candidate: replacement, then insertion, then deletion.
				if (Utils.sm(editMtx[i-1][j-1] + replace, min)) {
					min = editMtx[i-1][j-1] + replace;
				}
				
				if (Utils.sm(editMtx[i][j-1] + this.gapOpenPenalty, min)) {
					min = editMtx[i][j-1] + this.gapOpenPenalty;
				}
				
				if (Utils.sm(editMtx[i-1][j] + this.gapOpenPenalty, min)) {
					min = editMtx[i-1][j] + this.gapOpenPenalty;
				}
					
				editMtx[i][j] = min;
			}
		}
	}
	
	/**
	 * Tracks back the edit table and writes the tracked items in the lists.
	 * List2 are the elements which should be transformed in list1
	 * 
	 * @param s1
	 * @param s2
	 * @param editedList1
	 * @param editedList2
	 */
	protected void traceBackEditTableDist(String[] s1, String[] s2, FastVector editedList1, FastVector editedList2) throws RelException {
		if (editMtx == null) {
			throw new RelException("Edit distance tablehas not been initialized");
		}
		
		int list1Length = s1.length, list2Length = s2.length;
		int i, j;
		i = list1Length;
		j = list2Length; 
		
		// Walks from the bottom-right cell to (0,0), taking the first move the table supports, in
		// the fill's priority. Pairs are appended end first, so both lists come out reversed.
		while ((i >= 0) && (j >= 0)) {
			if ((i > 0) && (j > 0)) {
			
				double replace = distMatrix.getElement(s1[i-1], s2[j-1]);
				
				// Utils.eq compares with a tolerance, so recomputed floating-point sums still
				// match stored cells.
				if (Utils.eq(editMtx[i][j], editMtx[i-1][j-1] + replace)) {
					editedList1.addElement(s1[i-1]);
					editedList2.addElement(s2[j-1]);
					i--;
					j--;
				}
				else 
					if (Utils.eq(editMtx[i][j], editMtx[i][j-1] + this.gapOpenPenalty)) {
						// "-" marks a gap: an element of one list with no partner in the other.
						editedList1.addElement("-");
						editedList2.addElement(s2[j-1]);
						j--;
					}			
					else
						if (Utils.eq(editMtx[i][j], editMtx[i-1][j] + this.gapOpenPenalty)) {
							editedList1.addElement(s1[i-1]);
							editedList2.addElement("-");
							i--;
						}	
			}
			else
				if ((i == 0) && (j > 0)){
					// Once one list is used up, the rest of the other is aligned against gaps.
					editedList1.addElement("-");
					editedList2.addElement(s2[j-1]);
					j--;
				}
				else
					if ((i > 0) && (j == 0)){
						editedList1.addElement(s1[i-1]);
						editedList2.addElement("-");
						i--;
					}
					else
						break;
		}
	}
	


	/**
	 * Parses a given list of options controlling the distance.
	 * 
	 * @param options the list of options as an array of strings
	 * @throws Exception if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {
		String gapString, methodString;
		
		gapString = Utils.getOption('G', options);
		methodString = Utils.getOption('M', options);

		fileSimMatrix = Utils.getOption('S', options);
		fileDistMatrix = Utils.getOption('D', options);
		// -N is a flag: leaving it out turns normalization off despite the field default.
		normalize = Utils.getFlag('N', options);
		
		// Exactly one of -S and -D must be given.
		if ((fileSimMatrix.length() != 0) && (fileDistMatrix.length() != 0)) {
			throw new Exception("Similarity and distance matrix specified at the same time.");
		}
		else if ((fileSimMatrix.length() == 0) && (fileDistMatrix.length() == 0)) {
			throw new Exception("Similarity or distance matrix not specified.");
		}
		
		if (methodString.length() != 0) {
			// Parsed before the similarity file is read, so computeDistMatrix below uses the
			// chosen method.
			similarityMethod = Integer.parseInt(methodString);
		}

	    if (fileDistMatrix.length() != 0) {
			// read the distance matrix from the file
			BufferedReader r;
			r = new BufferedReader(new FileReader(fileDistMatrix));
			try {
				distMatrix = new EMatrix(r);
			} finally {
				r.close();
			}
		}

		
		if (gapString.length() != 0) {
			gapOpenPenalty = Integer.parseInt(gapString);
		}

		if (fileSimMatrix.length() != 0) {
			// read the similarity matrix from the file
			BufferedReader r;
			r = new BufferedReader(new FileReader(fileSimMatrix));
			try {
				simMatrix = new EMatrix(r);
			} finally {
				r.close();
			}
			computeDistMatrix();
		}
	}
	
	/**
	 * Gets the current settings of the distance.
	 * @return an array of strings suitable for passing to setOptions()
	 */
	public String[] getOptions() {
		
		// Slot 8 is empty when normalization is off, and so is the flag of the matrix file not
		// given, so that the summary string, which skips empty slots, reads back.
		String[] newOptions = new String[9];
		
		newOptions[0] = fileSimMatrix.length() != 0 ? "-S" : "";
		newOptions[1] = fileSimMatrix;
		
		newOptions[2] = fileDistMatrix.length() != 0 ? "-D" : "";
		newOptions[3] = fileDistMatrix;
		
		newOptions[4] = "-M";
		newOptions[5] = ""+similarityMethod;
		
		newOptions[6] = "-G";
		newOptions[7] = ""+gapOpenPenalty;
		
		if (normalize)
			newOptions[8] = "-N";
		else
			newOptions[8] = "";
		
		return newOptions;
	}

	/**
	   * Returns an enumeration describing the available options
	   *
	   * @return an enumeration of all the available options    
	   */
	 public Enumeration listOptions(){

	// The argument is only an initial capacity; five options are added.
	FastVector fv = new FastVector(3);

		fv.addElement(new Option("\tFile with similarity matrix.",
					 "S", 1,"-S '<file_name>'"));
		
		fv.addElement(new Option("\tFile with distance matrix.",
					 "D", 1,"-D '<file_name>'"));

		fv.addElement(new Option("\tGap-open penalty (default -1).",
				 "G", 1,"-G <num>"));


		fv.addElement(new Option("\tMethod for obtaining the distance matrix from similarity matrix (default: SIMILARITY_NORMALIZE).",
				"M", 1,"-M <num>"));
		
		fv.addElement(new Option("\tNormalization by the number of elementary operations.",
				 "N", 0,"-N"));

		return fv.elements();
	 }
	 

		/**
		 * Returns a description of this distance.
		 *
		 * @return a description of this distance.
		 */
		public String toString()  {
		  
		   StringBuffer text = new StringBuffer(super.toString());
		  
		   if (fileSimMatrix.length() != 0) { 
			   text.append("Similarity matrix: " + "\"" + fileSimMatrix + "\"\n");
		   }
		   if (fileDistMatrix.length() != 0) {
			   text.append("Distance matrix: " + "\"" + fileDistMatrix + "\"\n");
		   }
		   text.append("Method: " + similarityMethod + "\n");
		   text.append("Gap-open penalty: " + gapOpenPenalty + "\n");
		   text.append("Normalization by the number of elementary operations: " + normalize + "\n");
		   return text.toString();
		}	 
	 
	 /**
	  * Main for testing purposes.
	  */
	 public static void main(String[] args) {
		    
	    try {
			boolean verbose = Utils.getFlag('v', args);
			
			// Fixed sample sequences; command-line options choose the matrix and settings.
			String list1 = "STAKPPPGVC?PRLCSSD";
			String list2 = "STAKPGGVCPRLCSSD";

			String[] s1, s2;
			
			if ((list1.indexOf(",") == -1) && (list2.indexOf(",") == -1)) {
				s1 = list1.length() == 0 ? new String[0] : list1.split("");
				
				s2 = list2.length() == 0 ? new String[0] : list2.split("");
			}
			else {
				s1 = list1.split(",");
				s2 = list2.split(",");
			}

		    
		    FastVector fv1 = new FastVector();
		    FastVector fv2 = new FastVector();
		    
		    ListDistEdit listDistEdit = new ListDistEdit();
		    listDistEdit.setOptions(args);
		    
		    System.err.println(listDistEdit);
		    
		    System.err.println("\n" + "list1: " + list1);
		    System.err.println("list2: " + list2 + "\n");
		    
		    // The edit-table code shown does not read the relation, so null is passed.
		    System.err.println("Distance: " + listDistEdit.listDistance(null, s1, s2));
		    
			// Run again because listDistance keeps its traceback lists local.
			listDistEdit.traceBackEditTableDist(s1,s2,fv1,fv2);
			
			
			System.err.print("s1: ");
			// The traceback stored the alignment end first, so it is printed in reverse.
			for (int i = fv1.size()-1; i >= 0; i--) {
				System.err.print(fv1.elementAt(i));
			}
			System.err.print("\n");
			
			System.err.print("s2: ");
			for (int i = fv2.size()-1; i >= 0; i--) {
				System.err.print(fv2.elementAt(i));
			}
			System.err.println();

			if (verbose) {
				System.err.print("\nThe edit matrix:" + "\n");
				EMatrix editM = new EMatrix(listDistEdit.editMtx);
				System.err.println(editM.toString());

				System.err.print("The distance matrix:" + "\n");
				System.err.println(listDistEdit.distMatrix.toString());
				
				if (listDistEdit.isSimMatrixDefined()) {
					System.err.print("The similarity matrix:" + "\n");
					System.err.println(listDistEdit.simMatrix.toString());
				}
			}
	    }
		catch(Exception e) {
			e.printStackTrace();
		}
		  
	 }
}
